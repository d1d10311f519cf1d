/*
 * An Rx OnSubscribe that emits ConnectivityInfo values. On subscription it emits the current
 * network state at once, registers itself as a receiver for connectivity broadcasts, and emits
 * again on each change. Unsubscribing unregisters the receiver. mSubscriber, mConnectivityManager
 * and mLastActiveType are shared between call, onReceive and disconnect. Each call replaces
 * mSubscriber, so only the latest subscriber receives broadcasts.
 */
package cz.obrirel.libmapy.connectivity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

public class ConnectivityChangeObservable extends BroadcastReceiver implements Observable.OnSubscribe<ConnectivityInfo> {
	
	private Context mContext;

	private Subscriber<? super ConnectivityInfo> mSubscriber;
	
	private ConnectivityManager mConnectivityManager;

	/**
	 * Type of the last connected network, or -1 until one is seen. It changes only on connected
	 * events, so after a disconnect it still holds the last connected type.
	 */
	private int mLastActiveType = -1;

	ConnectivityChangeObservable(Context context) {
		// Only a non-Activity context such as the application context is accepted, because the
		// receiver stays registered for the whole subscription.
		if (context instanceof Activity) {
			throw new RuntimeException("Please, don't use activity as Context. Use application context instead, it reduces leak possibility ;)");
		}
		mContext = context;
	}
	
	@Override
    public void call(final Subscriber<? super ConnectivityInfo> subscriber) {
		Log.i(getClass().getSimpleName(), "Subscribing...");
		mSubscriber = subscriber;
		
		mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();
        
	    mContext.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        
    	// Unsubscribing runs disconnect, which unregisters the receiver and nulls the fields that
    	// onReceive checks.
    	mSubscriber.add(Subscriptions.create(new Action0() {
			@Override
			public void call() {
				disconnect();
			}
    	}));
    	
	    if (activeNetwork != null) {
	        
	    	// The previous type is -1 here because nothing has been observed before the first
	    	// emission.
	    	mSubscriber.onNext(new ConnectivityInfo(activeNetwork.isConnected(), activeNetwork.getType(), -1));
			if (activeNetwork.isConnected()) {
				mLastActiveType = activeNetwork.getType();
			}
	        
	    } else {
	    	mSubscriber.onNext(new ConnectivityInfo(false, -1, -1));
	    }
	}
	
	private void disconnect() {
		Log.i(getClass().getSimpleName(), "Disconnecting...");
		mContext.unregisterReceiver(this);
		mConnectivityManager = null;
		mSubscriber = null;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
	    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
	    	// Copies the fields into locals so the null checks and later uses see the same values
	    	// even if disconnect clears them in between.
	    	Subscriber<? super ConnectivityInfo> subscriber = mSubscriber;
	    	ConnectivityManager connectivityManager = mConnectivityManager;
	    	if (subscriber != null && connectivityManager != null && !subscriber.isUnsubscribed()) {
	    		// Captured before mLastActiveType is updated. A move from Wi‑Fi to mobile
	    		// therefore emits the mobile type with the Wi‑Fi type as previous.
	    		int previousType = mLastActiveType;
	    		
	    		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
	    		Log.i(getClass().getSimpleName(), "New info received " + activeNetwork);
		        if (activeNetwork != null) {
		        	subscriber.onNext(new ConnectivityInfo(activeNetwork.isConnected(), activeNetwork.getType(), previousType));
		        } else {
		        	subscriber.onNext(new ConnectivityInfo(false, -1, previousType));
		        }
		        
		        if (activeNetwork != null && activeNetwork.isConnected()) {
		        	mLastActiveType = activeNetwork.getType();
		        }
	    	}
	    }
	}
	
}
