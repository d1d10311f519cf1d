/*
 * Turns Play services activity recognition updates into a shared RxJava Flowable. Subscribing
 * connects a GoogleApiClient, and once it is connected a broadcast receiver is registered and
 * updates are requested through a PendingIntent aimed at it. Each received intent is parsed and
 * pushed to the emitter. Cancelling removes the updates, unregisters the receiver and disconnects,
 * and interval changes are forwarded to the live subscription.
 */
package cz.obrirel.libmapy.motionactivity.provider;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;

import cz.obrirel.libmapy.util.GooglePlayServicesUtil;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.functions.Cancellable;

public class GMSMotionActivityProvider implements IMotionActivityProvider {

    private long mUpdateInterval;
    private MotionActivityFlowableOnSubscribe mMotionActivityFlowableOnSubscribe;
    private Flowable<MotionActivityRecognitionResult> mMotionActivityFlowable;

    public GMSMotionActivityProvider(long updateInterval) {
        mUpdateInterval = updateInterval;
    }

    @Override
    public boolean isSupported(Context context) {
        return GooglePlayServicesUtil.hasGooglePlayServices(context);
    }

    @Override
    public Flowable<MotionActivityRecognitionResult> obtainMotionActivityFlowable(Context ctx) {
        // The Flowable is built once and reused. share() gives all subscribers one upstream
        // subscription, so the client connects when the first subscriber arrives and cancel runs
        // after the last one leaves. Only the context from the first call is kept.
        if (mMotionActivityFlowable == null) {
            mMotionActivityFlowableOnSubscribe = new MotionActivityFlowableOnSubscribe(ctx, mUpdateInterval);
            // LATEST keeps just the newest pending result when downstream has not requested more.
            mMotionActivityFlowable = Flowable.create(mMotionActivityFlowableOnSubscribe, BackpressureStrategy.LATEST)
                    .share();
        }

        return mMotionActivityFlowable;
    }

    @Override
    public void setUpdateInterval(long updateInterval){
        mUpdateInterval = updateInterval;
        // Before any Flowable exists there is no subscription to update, and the stored value is
        // passed in when the Flowable is created.
        if (mMotionActivityFlowableOnSubscribe != null){
            mMotionActivityFlowableOnSubscribe.setUpdateInterval(updateInterval);
        }
    }

    private static class MotionActivityFlowableOnSubscribe
            implements FlowableOnSubscribe<MotionActivityRecognitionResult>,
            GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, Cancellable {

        private static final String ACTION_ACTIVITY_DETECTED
                = "cz.obrirel.libmapy.motionactivity.provider.ACTION_ACTIVITY_UPDATE_DETECTED";

        private long mInterval;
        private Context mContext;
        private GoogleApiClient mApiClient;

        private FlowableEmitter<MotionActivityRecognitionResult> mEmitter;

        private ActivityUpdatesBroadcastReceiver mReceiver;
        private boolean mMotionUpdatesEnabled;

        /**
         * Keeps the emitter that was current when the receiver was created. It forwards every
         * intent that carries a recognition result and ignores all other intents.
         */
        private static class ActivityUpdatesBroadcastReceiver extends BroadcastReceiver {
            private final FlowableEmitter<MotionActivityRecognitionResult> mEmitter;

            public ActivityUpdatesBroadcastReceiver(FlowableEmitter<MotionActivityRecognitionResult> emitter) {
                mEmitter = emitter;
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                if (ActivityRecognitionResult.hasResult(intent)) {
                    ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
                    mEmitter.onNext(GMSActivityParser.mapToMotionActivityRecognitionResult(result));
                }
            }
        }

        public MotionActivityFlowableOnSubscribe(Context ctx, long updateInterval) {
            mContext = ctx;
            mInterval = updateInterval;
            mApiClient = new GoogleApiClient.Builder(mContext)
                    .addApi(ActivityRecognition.API)
                    .addConnectionCallbacks(this).addOnConnectionFailedListener(this)
                    .build();
        }

        @Override
        public void subscribe(FlowableEmitter<MotionActivityRecognitionResult> e) throws Exception {
            mEmitter = e;

            connect();

            e.setCancellable(this);
        }

        private void connect() {
            mApiClient.connect();
        }

        private void disconnect() {
            // Skipped when the client is neither connected nor connecting, so cancelling after a
            // failed connection does nothing here.
            if (mApiClient.isConnected() || mApiClient.isConnecting()) {
                disableMotionActivityUpdates();
                mApiClient.disconnect();
            }
        }

        private PendingIntent getReceiverPendingIntent() {
            // The same context, request code 0 and action are used on every call, so the
            // PendingIntent built for removal matches the one used in the request. setPackage
            // keeps the broadcast within this app, and FLAG_MUTABLE lets the sender add the result
            // extras that onReceive reads.
            return PendingIntent.getBroadcast(mContext, 0,
                    new Intent(ACTION_ACTIVITY_DETECTED).setPackage(mContext.getPackageName()),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }

        private void requestMotionActivityUpdates() {
            // Prevents a second receiver and a repeated request if onConnected runs again while
            // updates are on.
            if (mMotionUpdatesEnabled) {
                return;
            }

            mReceiver = new ActivityUpdatesBroadcastReceiver(mEmitter);
            // From Android 13 the flag is required, and it stops other apps from sending to this
            // receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(mReceiver, new IntentFilter(ACTION_ACTIVITY_DETECTED), Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(mReceiver, new IntentFilter(ACTION_ACTIVITY_DETECTED));
            }

            ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(mApiClient, mInterval, getReceiverPendingIntent());

            mMotionUpdatesEnabled = true;
        }

        private void disableMotionActivityUpdates() {
            // The flag is cleared first. Updates are removed only while the client is connected,
            // and the receiver is unregistered only if one exists.
            mMotionUpdatesEnabled = false;
            if (mApiClient.isConnected()) {
                ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(mApiClient, getReceiverPendingIntent());
            }

            if (mReceiver != null) {
                mContext.unregisterReceiver(mReceiver);
                mReceiver = null;
            }
        }

        /* connection subscriptions */
        @Override
        public void onConnected(Bundle bundle) {
            requestMotionActivityUpdates();
        }

        @Override
        public void onConnectionSuspended(int error) {
            // Both failure callbacks end the stream with an error, unless the stream was cancelled
            // or cancel already cleared the emitter.
            if (mEmitter != null && !mEmitter.isCancelled()) {
                mEmitter.onError(new Exception("GoogleApiClient connection failed."));
            }
        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            if (mEmitter != null && !mEmitter.isCancelled()) {
                mEmitter.onError(new Exception("GoogleApiClient connection failed."));
            }
        }

        /* cancelling subscription unsubscribe & disconnection */
        @Override
        public void cancel() throws Exception {
            mEmitter = null;
            disconnect();
        }

        void setUpdateInterval(long updateInterval){
            // Passing the same value does nothing. A new value makes running updates get removed
            // and requested again, while a client that has not connected yet picks it up in
            // onConnected.
            if (mInterval != updateInterval){
                mInterval = updateInterval;

                if (mMotionUpdatesEnabled){
                    disableMotionActivityUpdates();
                    requestMotionActivityUpdates();
                }
            }
        }
    }
}
