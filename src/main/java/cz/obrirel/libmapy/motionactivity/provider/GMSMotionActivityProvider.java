package cz.obrirel.libmapy.motionactivity.provider;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.google.android.gms.location.ActivityRecognitionResult;

import cz.obrirel.libmapy.util.GooglePlayServicesUtil;

import m5.a_2;
import m5.c_2;
import m5.d_2;
import m5.e_2;

import x1.b_2;

/**
 * Play services backed provider. It hands out one shared flowable for its whole lifetime, built
 * with the first context passed in.
 */
public class GMSMotionActivityProvider implements IMotionActivityProvider {

    private long mUpdateInterval;
    private MotionActivityFlowableOnSubscribe mMotionActivityFlowableOnSubscribe;
    private c_2<MotionActivityRecognitionResult> mMotionActivityFlowable;

    public GMSMotionActivityProvider(long updateInterval) {
        mUpdateInterval = updateInterval;
    }

    @Override
    public boolean isSupported(Context context) {
        return GooglePlayServicesUtil.hasGooglePlayServices(context);
    }

    @Override
    public c_2<MotionActivityRecognitionResult> obtainMotionActivityFlowable(Context ctx) {
        // The flowable is built once and reused, so later calls ignore their ctx argument. The
        // interval in effect now is captured, and later changes go through setUpdateInterval.
        if (mMotionActivityFlowable == null) {
            mMotionActivityFlowableOnSubscribe = new MotionActivityFlowableOnSubscribe(ctx, mUpdateInterval);
            // LATEST keeps only the newest result when the subscriber falls behind.
            mMotionActivityFlowable = c_2.g(mMotionActivityFlowableOnSubscribe, a_2.LATEST)
                    .r();
        }

        return mMotionActivityFlowable;
    }

    @Override
    public void setUpdateInterval(long updateInterval){
        mUpdateInterval = updateInterval;
        if (mMotionActivityFlowableOnSubscribe != null){
            mMotionActivityFlowableOnSubscribe.setUpdateInterval(updateInterval);
        }
    }

    private static class MotionActivityFlowableOnSubscribe
            implements e_2<MotionActivityRecognitionResult>,
            y1.e_2.b_2, y1.e_2.c_2, s5.c_2 {

        /**
         * The pending intent and the receiver's filter must use this same action, or results never
         * reach the emitter.
         */
        private static final String ACTION_ACTIVITY_DETECTED
                = "cz.obrirel.libmapy.motionactivity.provider.ACTION_ACTIVITY_UPDATE_DETECTED";

        private long mInterval;
        private Context mContext;
        private y1.e_2 mApiClient;

        private d_2<? super MotionActivityRecognitionResult> mEmitter;

        private ActivityUpdatesBroadcastReceiver mReceiver;
        private boolean mMotionUpdatesEnabled;

        private static class ActivityUpdatesBroadcastReceiver extends BroadcastReceiver {
            private final d_2<? super MotionActivityRecognitionResult> mEmitter;

            public ActivityUpdatesBroadcastReceiver(d_2<? super MotionActivityRecognitionResult> emitter) {
                mEmitter = emitter;
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                // Intents that carry no recognition result are ignored.
                if (ActivityRecognitionResult.n(intent)) {
                    ActivityRecognitionResult result = ActivityRecognitionResult.h(intent);
                    mEmitter.d(GMSActivityParser.mapToMotionActivityRecognitionResult(result));
                }
            }
        }

        public MotionActivityFlowableOnSubscribe(Context ctx, long updateInterval) {
            mContext = ctx;
            mInterval = updateInterval;
            // The client is built once per on-subscribe object and reused for every subscription.
            mApiClient = new y1.e_2.a_2(mContext)
                    .a(n2.a_2.c)
                    .b(this).c(this)
                    .d();
        }

        @Override
        public void subscribe(d_2<? super MotionActivityRecognitionResult> e) throws Exception {
            mEmitter = e;

            // Updates are requested only in onConnected, so nothing is emitted until the client
            // has connected.
            connect();

            // Registering this object lets cancel below run when the subscriber goes away.
            e.b(this);
        }

        private void connect() {
            mApiClient.d();
        }

        private void disconnect() {
            // Only a connected or connecting client is torn down; otherwise no updates were
            // requested.
            if (mApiClient.k() || mApiClient.l()) {
                disableMotionActivityUpdates();
                mApiClient.f();
            }
        }

        private PendingIntent getReceiverPendingIntent() {
            // Request code 0 with FLAG_UPDATE_CURRENT yields a matching pending intent each time,
            // so removal targets the one used for the request.
            return PendingIntent.getBroadcast(mContext, 0,
                    new Intent(ACTION_ACTIVITY_DETECTED),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        private void requestMotionActivityUpdates() {
            // Guards against a second receiver and a duplicate request if onConnected fires again.
            if (mMotionUpdatesEnabled) {
                return;
            }

            // The receiver is bound to the current emitter, so it is recreated on every request.
            mReceiver = new ActivityUpdatesBroadcastReceiver(mEmitter);
            mContext.registerReceiver(mReceiver, new IntentFilter(ACTION_ACTIVITY_DETECTED));

            n2.a_2.d.a(mApiClient, mInterval, getReceiverPendingIntent());

            mMotionUpdatesEnabled = true;
        }

        private void disableMotionActivityUpdates() {
            // The flag is cleared first so that a later request proceeds even when removal is
            // skipped.
            mMotionUpdatesEnabled = false;
            // Removing updates needs a connected client; the receiver is unregistered either way.
            if (mApiClient.k()) {
                n2.a_2.d.b(mApiClient, getReceiverPendingIntent());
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
            // No error is sent to an emitter that was cancelled or already released.
            if (mEmitter != null && !mEmitter.isCancelled()) {
                mEmitter.a(new Exception("GoogleApiClient connection failed."));
            }
        }

        @Override
        public void onConnectionFailed(b_2 connectionResult) {
            if (mEmitter != null && !mEmitter.isCancelled()) {
                mEmitter.a(new Exception("GoogleApiClient connection failed."));
            }
        }

        /* cancelling subscription unsubscribe & disconnection */
        @Override
        public void cancel() throws Exception {
            // The emitter is cleared before disconnecting so connection callbacks during teardown
            // report no error.
            mEmitter = null;
            disconnect();
        }

        void setUpdateInterval(long updateInterval){
            // An unchanged interval does nothing. A changed one re-registers only while updates
            // are active; otherwise onConnected picks it up.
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
