package cz.obrirel.libmapy.widget.motion;

import android.content.Context;
import android.graphics.PointF;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Handles touch events of view. Differentiate click, double click, long click, drag, swipe,
 * multitouch(double touch), pinch(spread), squeeze, rotate. Handles click and double click events by
 * itself, gives computed data to classes that implement {@link OnClickListener} and {@link
 * OnMoveListener} interface. Under suitable conditions, notifies using callback when the double
 * touch occurred.
 */

public class ViewTouchController {


    private static final int MULTITOUCH_END_ZONE = 100;//ms   //interval in which you can not
    // change fingers after multi-touch
    private static final int CLICK_TIME = 250;//ms   //the expected time of click
    private static final int LONG_CLICK_TIME = 1000;//ms   //the expected time of long click
    private static int MIN_SIZE_TO_PINCH = 100;

    private enum TouchMode {None, Click, DoubleClick, LongClick, Drag, Pinch, DragToPinch}
    private enum CoordMode {Relative, Absolute}

    private double mP1x;
    private double mP1y;
    private double mP2x;
    private double mP2y;

    private int mPointerId1;
    private int mPointerId2;
    private double mStartPa;
    private double mStartPb;
    private double mPointersDist;
    private double mCompletePointersDist;
    private long mLastEventTime;
    private float mEventX;
    private float mEventY;
    private float mLastEventX;
    private float mLastEventY;
    private float mLastMoveVectorX;
    private float mLastMoveVectorY;
    private long mLastClickTime;
    private LongClickTimer mLongClickTimer;
    private ClickTimer mClickTimer;
    private TouchMode mTouchMode = TouchMode.None;
    private CoordMode mCoordMode = CoordMode.Relative;
    private long mLastTimeDiff;
    private long mMultiTouchStart;
    private long mMultiTouchEnd;
    private float mScaleSize;
    private VelocityTracker mVelocityTracker;
    private SparseArray<Coord> mCoordHistory;
    private PinchVelocityTracker mPinchVelocityTracker;
    private int mTouchSlop;

    private int mViewportWidth;
    private int mViewportHeight;
    private float mMoveSizeX;
    private float mMoveSizeY;
    private float mMinSizeToPinch;
    private double mMultitouchCenterX;
    private double mMultitouchCenterY;

    private OnClickListener mOnClickListener;
    private OnMoveListener mOnMoveListener;

    private int mClickTimeout = CLICK_TIME;

    /**
     * Callbacks that are fired on click, double click, long click and double touch.
     */
    public interface OnClickListener {
        /**
         * Callback that occurs after single click
         *
         * @param eventX x coord of event
         * @param eventY y coord of event
         * @return true if event was handled, false otherwise
         */
        boolean onClick(float eventX, float eventY);

        /**
         * Callback that occurs after double click
         *
         * @param eventX x coord of event
         * @param eventY y coord of event
         * @return true if event was handled, false otherwise
         */
        boolean onDoubleClick(float eventX, float eventY);

        /**
         * Callback that occurs after long click
         *
         * @param eventX x coord of event
         * @param eventY y coord of event
         */
        void onLongClick(float eventX, float eventY);

        /**
         * Callback that occurs after pinch start
         * @param p1x first pointer x
         * @param p1y first pointer y
         * @param p2x second pointer x
         * @param p2y second pointer y
         * @param distance distance between pointers
         */
        void onPinchDistanceAvailable(double distance, double p1x, double p1y, double p2x, double
                p2y);

        /**
         * Callback that occurs after double touch
         * @param x x coord of the multi-touch center
         * @param y y coord of the multi-touch center
         */
        void onDoubleTouch(float x, float y);
    }

    /**
     * Callbacks that are fired when a drag, a pinch or a touch event occurred.
     */
    public interface OnMoveListener {
        /**
         * Callback that occurs on drag
         *
         * @param eventX x coord of event
         * @param eventY y coord of event
         * @return true if event was handled, false otherwise
         */
        boolean onDrag(float eventX, float eventY);

        /**
         * Callback that occurs on move end
         *
         * @param speedX moving speed along x axis
         * @param speedY moving speed along y axis
         */
        void onDragEnd(float speedX, float speedY);

        /**
         * Callback that occurs on move start
         *
         * @param eventX x coord of event
         * @param eventY y coord of event
         */
        void onDragStart(float eventX, float eventY);

        /**
         * Callback that occurs when one of two pointers is lifted and pinch is discontinued
         */
        void onPinchDiscontinued();

        /**
         * Callback that occurs on pinch
         *
         * @param centerX center x coord of pinch
         * @param centerY center y coord of pinch
         * @param newDistance current distance between pointers
         * @param angle angle change since pinch start in degrees
         * @param onsetDrag true if pinch was started by dragging after double click
         */
        void onPinch(double centerX, double centerY, double newDistance, double angle, boolean onsetDrag);

        /**
         * Callback that occurs on pinch start
         *
         * @param eventX x coord of pinch center
         * @param eventY y coord of pinch center
         * @param distance distance between pointers
         * @param angle angle between pointers
         * @return true if event was handled, false otherwise
         */
        boolean onPinchStart(double eventX, double eventY, double distance, double angle);

        /**
         * Callback that occurs on pinch end
         *
         * @param velocity velocity of pinch along x and y axes
         * @param distance accumulated change of distance between fingers
         * @param scale scaling velocity
         */
        void onPinchEnd(PointF velocity, double distance, float scale);

        /**
         * Callback that occurs on start of touch
         *
         * @return true if event was handled, false otherwise
         */
        boolean onTouchStart();

        /**
         * Callback that occurs on end of touch
         *
         * @return true if event was handled, false otherwise
         */
        boolean onTouchEnd();
    }

    /**
     * Komplet x, y souradnicce jednoho pointeru
     */
    private static class Coord {
        float x;
        float y;
    }

    /**
     * CountDownTimer for detecting long click
     */
    private class LongClickTimer extends CountDownTimer {

        LongClickTimer() {
            super(LONG_CLICK_TIME,
                    ViewConfiguration.getLongPressTimeout());
        }

        @Override
        public void onFinish() {
            // LongClick mode means later movement never starts a drag and up only reports
            // onTouchEnd.
            mTouchMode = TouchMode.LongClick;
            onLongClick();
        }

        @Override
        public void onTick(long millisUntilFinished) { }
    }

    /**
     * CountDownTimer for detecting single click, used for distinguishing single and double clicks
     */
    private class ClickTimer extends CountDownTimer {

        ClickTimer() {
            // mClickTimeout is read when the timer is built, so setClickTimeout affects the next
            // click only.
            super(mClickTimeout,
                    ViewConfiguration.getTapTimeout());
        }

        @Override
        public void onFinish() {
            mTouchMode = TouchMode.Click;
            onClick();
        }

        @Override
        public void onTick(long millisUntilFinished) { }
    }

    private ViewTouchController() {
        mLongClickTimer = new LongClickTimer();

        mVelocityTracker = VelocityTracker.obtain();
        mCoordHistory = new SparseArray<>();
        // Averages up to the last five pinch samples with none skipped.
        mPinchVelocityTracker = new PinchVelocityTracker(5,
                0);
    }

    /**
     * Returns properly initialized touch controller
     *
     * @param context application or view context
     * @param viewportWidth view width
     * @param viewportHeight view height
     * @return touch controller created from {@link ViewTouchController}
     */
    public static ViewTouchController createControlInterface(Context context, int viewportWidth,
                                                             int viewportHeight) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        ViewTouchController controlInterface = new ViewTouchController();
        controlInterface.mViewportWidth = viewportWidth;
        controlInterface.mViewportHeight = viewportHeight;
        controlInterface.mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // 100 dp converted to pixels, e.g. density 2 gives 200 px.
        controlInterface.mMinSizeToPinch = MIN_SIZE_TO_PINCH * metrics.density;

        return controlInterface;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    private void onActionCancel() {
        if (mClickTimer != null) {
            mClickTimer.cancel();
            mClickTimer = null;
        }
        if (mLongClickTimer != null) {
            mLongClickTimer.cancel();
        }
        switch (mTouchMode) {
            case Drag:
                onMoveEnd();
                break;
            case DragToPinch:
            case Pinch:
                onPinchEnd();
                break;
        }
    }

    private void onActionDefault() {
        mTouchMode = TouchMode.None;
    }

    private boolean onActionDown(MotionEvent event) {
        mVelocityTracker.clear();
        mCoordHistory.clear();
        // Only a down soon after the previous tap's up becomes DoubleClick. Whether a double click
        // fires is decided again on up in onClickEnd.
        if ((mLastEventTime - mLastClickTime) < CLICK_TIME) {
            mTouchMode = TouchMode.DoubleClick;
        } else {
            mTouchMode = TouchMode.Click;
        }
        Coord c = new Coord();
        mCoordHistory.put(event.getPointerId(0), c);
        if (mCoordMode == CoordMode.Absolute) {
            mLastEventX = event.getRawX();
            mLastEventY = event.getRawY();
            c.x = event.getRawX();
            c.y = event.getRawY();
        } else {
            mLastEventX = event.getX();
            mLastEventY = event.getY();
            c.x = event.getX();
            c.y =  event.getY();
        }
        mMultiTouchStart = 0;
        mMultiTouchEnd = 0;
        mMoveSizeX = 0;
        mMoveSizeY = 0;
        mLongClickTimer.cancel();
        mLongClickTimer.start();
        // A second down before the click timer fires cancels the pending single click.
        if (mClickTimer != null) {
            mClickTimer.cancel();
            mClickTimer = null;
        }

        // Both listeners must be set before events arrive. This return value becomes the result of
        // onTouchEvent.
        return mOnMoveListener.onTouchStart();
    }

    private void onActionMoveEnd(MotionEvent event) {
        final int historySize = event.getPointerCount();
        for (int i = 0; i < historySize; i++) {
            int pid = event.getPointerId(i);
            Coord c = mCoordHistory.get(pid);
            if (c == null) {
                c = new Coord();
                mCoordHistory.put(pid, c);
            }
            // Stored coordinates are always view-relative, whatever the coordinate mode.
            c.x = event.getX(i);
            c.y = event.getY(i);
        }
        mLastEventX = mEventX;
        mLastEventY = mEventY;

        mMoveSizeX += mLastMoveVectorX;
        mMoveSizeY += mLastMoveVectorY;

        // Movement is summed since the down. Crossing the touch slop turns a Click into a Drag and
        // a DoubleClick into a one-finger zoom (DragToPinch).
        if ((Math.sqrt(mMoveSizeX * mMoveSizeX + mMoveSizeY * mMoveSizeY)) >= mTouchSlop) {
            if (mTouchMode == TouchMode.Click || mTouchMode == TouchMode.DoubleClick) {
                mLongClickTimer.cancel();

                if (mTouchMode == TouchMode.Click) {
                    mTouchMode = TouchMode.Drag;
                    mOnMoveListener.onDragStart(mEventX,
                            mEventY);
                } else {
                    mTouchMode = TouchMode.DragToPinch;
                    // Synthetic pinch points mirror the finger's y about 0 at a fixed x. Their
                    // distance is 2 * y, e.g. y = 300 gives 600 and y = 350 gives 700. The angle
                    // stays constant while y is positive.
                    onPinchStart(mViewportWidth / 2,
                            -event.getY(0),
                            mViewportWidth / 2,
                            event.getY(0),
                            0,
                            0);
                }
            }
        }
    }

    private void onActionMoveStart(MotionEvent event) {
        mVelocityTracker.addMovement(event);

        if (mCoordMode == CoordMode.Absolute) {
            mEventX = event.getRawX();
            mEventY = event.getRawY();
        } else {
            mEventX = event.getX();
            mEventY = event.getY();
        }
        // The previous position is updated only in onActionMoveEnd, so this is the step since the
        // last move.
        mLastMoveVectorX = mEventX - mLastEventX;
        mLastMoveVectorY = mEventY - mLastEventY;
    }

    private boolean onActionPinch(MotionEvent event) {

        if (event.getPointerCount() >= 2) {
            final int pId1 = event.getPointerId(0);
            final int pId2 = event.getPointerId(1);
            // The pinch continues only while the first two pointers keep their ids. Otherwise it
            // is re-based through setupPinch, which keeps the velocity history and the start time.
            if (pId1 == mPointerId1 && pId2 == mPointerId2) {
                return onPinch(event.getX(0),
                        event.getY(0),
                        event.getX(1),
                        event.getY(1));
            } else {
                setupPinch(event.getX(0),
                        event.getY(0),
                        event.getX(1),
                        event.getY(1),
                        pId1,
                        pId2);
                return true;
            }
        }
        return false;
    }

    private boolean onActionPointerDown(MotionEvent event) {
        final int pIdx = event.getActionIndex();
        final int pId1 = event.getPointerId(0);
        final int pId2 = event.getPointerId(pIdx);
        Coord c = new Coord();
        c.x = event.getX(pIdx);
        c.y = event.getY(pIdx);
        mCoordHistory.put(pId2, c);

        // Only the second finger starts a pinch; further fingers are just recorded. Coordinates
        // are truncated to whole pixels.
        if (event.getPointerCount() == 2) {
            mTouchMode = TouchMode.Pinch;
            return onPinchStart((int) event.getX(0),
                    (int) event.getY(0),
                    (int) event.getX(1),
                    (int) event.getY(1),
                    pId1,
                    pId2);
        }
        return true;
    }

    private boolean onActionPointerUp(MotionEvent event) {
        final int pIdx = event.getActionIndex();
        final int pId = event.getPointerId(pIdx);
        mCoordHistory.remove(pId);

        // The count still includes the lifted pointer, so 2 means going from two fingers to one.
        if (event.getPointerCount() == 2) {

            mMultiTouchEnd = mLastEventTime;
            // Two fingers down for under 150 ms without leaving Pinch is a two-finger tap. Setting
            // None makes the remaining finger's moves and its up produce no gesture.
            if (mMultiTouchEnd - mMultiTouchStart < 150 && mTouchMode == TouchMode.Pinch) {
                onDoubleTouch();
                mTouchMode = TouchMode.None;
            } else {
                mTouchMode = TouchMode.Drag;
                // The other finger of the first two keeps the gesture alive as a drag.
                int i = pIdx == 0 ? 1 : 0;
                mOnMoveListener.onDragStart(event.getX(i),
                        event.getY(i));
            }
            mOnMoveListener.onPinchDiscontinued();
        }
        return true;
    }

    private boolean onActionUp() {
        mLongClickTimer.cancel();
        switch (mTouchMode) {
            case DoubleClick:
            case Click:
                onClickEnd();
                break;
            case Drag:
                onDragEnd();
                break;
            // Plain Pinch needs no handling here, since a pointer up already switched it to Drag
            // or None.
            case DragToPinch:
                onPinchEnd();
                break;
        }
        return mOnMoveListener.onTouchEnd();
    }

    private void onClick() {

        // A handled click clears the stored time, so the next tap is not paired with it.
        if (mOnClickListener.onClick(mLastEventX,
                mLastEventY)) {
            mLastClickTime = 0;
        }
    }

    private void onClickEnd() {
        // mLastClickTime is the previous tap's up time. Otherwise the click is only reported once
        // ClickTimer runs out, unless another down cancels it first.
        if ((mLastEventTime - mLastClickTime) < ViewConfiguration.getDoubleTapTimeout()) {
            mLastClickTime = 0;
            onDoubleClick();
        } else {
            mLastClickTime = mLastEventTime;
            mClickTimer = new ClickTimer();
            mClickTimer.start();
        }
    }

    private void onDoubleClick() {
        mOnClickListener.onDoubleClick(mLastEventX,
                mLastEventY);
    }

    private void onDoubleTouch() {
        mOnClickListener.onDoubleTouch((float)mMultitouchCenterX, (float)mMultitouchCenterY);
    }

    private void onDrag(MotionEvent event) {

        // Moves within MULTITOUCH_END_ZONE ms after leaving a two-finger gesture are not reported
        // as drags.
        if (mLastEventTime - mMultiTouchEnd > MULTITOUCH_END_ZONE) {
            mOnMoveListener.onDrag(event.getX(),
                    event.getY());
        }
    }

    private void onDragEnd() {
        // A lift within that zone ends the gesture with pinch velocity instead of a drag fling.
        if (mLastEventTime - mMultiTouchEnd > MULTITOUCH_END_ZONE) {
            onMoveEnd();
        } else {
            onPinchEnd();
        }
    }

    private boolean onDragToPinch(MotionEvent event) {

        return onPinch(mViewportWidth / 2,
                -event.getY(0),
                mViewportWidth / 2,
                event.getY(0));
    }



    private void onLongClick() {
        mOnClickListener.onLongClick(mLastEventX, mLastEventY);
    }

    private void onMoveEnd() {
        // Units of 1 give pixels per millisecond. Under 0.3 px/ms (300 px/s) on both axes, the end
        // speed is reported as zero.
        mVelocityTracker.computeCurrentVelocity(1);
        float vX = mVelocityTracker.getXVelocity();
        float vY = mVelocityTracker.getYVelocity();

        if ((Math.abs(vX) < 0.3) && (Math.abs(vY) < 0.3)) {
            vX = 0;
            vY = 0;
        }
        mOnMoveListener.onDragEnd(vX,
                vY);
    }

    private boolean onPinch(double p1x, double p1y, double p2x, double p2y) {
        double angle;
        double newPointersDist ;
        double newSubPa;
        double newSubPb;
        double sAngle;

        newSubPa = p2x - p1x;
        newSubPb = p2y - p1y;

        newPointersDist = Math.sqrt(newSubPa * newSubPa + newSubPb * newSubPb);
        // The angle is relative to the start vector and is not normalized, so it can lie anywhere
        // between -360 and 360 degrees.
        sAngle = Math.toDegrees(Math.atan2(newSubPb, newSubPa) - Math.atan2(mStartPb, mStartPa));

        double pinchCenterX;
        double pinchCenterY;

        if (mTouchMode == TouchMode.DragToPinch) {
            pinchCenterX = mViewportWidth / 2;
            pinchCenterY = mViewportHeight / 2;
        } else {
            pinchCenterX = p1x + (newSubPa / 2);
            pinchCenterY = p1y + (newSubPb / 2);
        }


        if (newPointersDist >= mMinSizeToPinch) {

            // This stores 1 minus the ratio from the previous sample, since mScaleSize is updated
            // below. After 200 to 220 px it is 1.1, so the next sample adds -0.1.
            mPinchVelocityTracker.addScale(1 - mScaleSize);

        }
        if (newPointersDist >= mMinSizeToPinch) {
            final float movX = (float) (pinchCenterX - mMultitouchCenterX);
            final float movY = (float) (pinchCenterY - mMultitouchCenterY);
            mPinchVelocityTracker.addMove(movX, movY);
        } else {
            final float movX = (float) (p1x - this.mP1x);
            final float movY = (float) (p1y - this.mP1y);
            mPinchVelocityTracker.addMove(movX, movY);
        }
        mPinchVelocityTracker.addDuration(mLastTimeDiff);
        this.mP1x = p1x;
        this.mP1y = p1y;
        this.mP2x = p2x;
        this.mP2y = p2y;
        mMultitouchCenterX = pinchCenterX;
        mMultitouchCenterY = pinchCenterY;
        mScaleSize = (float) (newPointersDist / mPointersDist);
        angle = sAngle;
        // This sums absolute changes, so 200 to 220 to 210 px accumulates 30.
        mCompletePointersDist += Math.abs(mPointersDist - newPointersDist);
        mPointersDist = newPointersDist;

        mOnMoveListener.onPinch(mMultitouchCenterX,
                mMultitouchCenterY,
                newPointersDist,
                angle, mTouchMode == TouchMode.DragToPinch);
        return true;
    }

    private void onPinchEnd() {
        mPinchVelocityTracker.computeCurrentVelocity();
        mOnMoveListener.onPinchEnd(mPinchVelocityTracker.getCurrentMoveVelocity(),
                mCompletePointersDist,
                mPinchVelocityTracker.getCurrentScaleVelocity());
    }

    private boolean onPinchStart(double p1x,
                                 double p1y,
                                 double p2x,
                                 double p2y,
                                 int pId1,
                                 int pId2) {

        mVelocityTracker.clear();
        mPinchVelocityTracker.clear();
        mLongClickTimer.cancel();
        mScaleSize = 1f;
        mLastMoveVectorX = 0;
        mLastMoveVectorY = 0;
        // Start time for the two-finger tap check in onActionPointerUp.
        mMultiTouchStart = mLastEventTime;
        setupPinch(p1x, p1y, p2x, p2y, pId1, pId2);
        return true;
    }

    private void setupPinch(double p1x,
                            double p1y,
                            double p2x,
                            double p2y,
                            int pId1,
                            int pId2) {

        double angle;
        mCompletePointersDist = 0;
        mPointerId1 = pId1;
        mPointerId2 = pId2;
        this.mP1x = p1x;
        this.mP1y = p1y;
        this.mP2x = p2x;
        this.mP2y = p2y;
        mStartPa = p2x - p1x;
        mStartPb = p2y - p1y;

        // The angle is measured from the x axis and normalized to 0..360. Pointers at (0,0) and
        // (0,100) give -90, stored as 270.
        angle = Math.toDegrees(Math.atan2(0,
                1) - Math.atan2(mStartPb,
                mStartPa));
        if (angle < 0) {
            angle += 360;
        }
        mPointersDist = Math.sqrt(mStartPa * mStartPa + mStartPb * mStartPb);

        if (mTouchMode == TouchMode.DragToPinch) {
            mMultitouchCenterX = mViewportWidth / 2;
            mMultitouchCenterY = mViewportHeight / 2;
        } else {
            mMultitouchCenterX = mP1x + ((mP2x - mP1x) / 2);
            mMultitouchCenterY = mP1y + ((mP2y - mP1y) / 2);
        }

        mOnMoveListener.onPinchStart(mMultitouchCenterX,
                mMultitouchCenterY,
                mPointersDist,
                angle);
        // Only a real two-finger pinch reports its start distance to the click listener.
        if (mTouchMode != TouchMode.DragToPinch) {
            mOnClickListener.onPinchDistanceAvailable(mPointersDist, mP1x , mP1y, mP2x,
                    mP2y);
        }
    }

    /**
     * process motion events returned by onTouch in view, sets timers
     *
     * @param event motion event for computing states
     */
    public boolean onTouchEvent(MotionEvent event) {

        // The difference is taken before the time is overwritten. Handlers read mLastEventTime as
        // the current event's time.
        mLastTimeDiff = event.getEventTime() - mLastEventTime;
        mLastEventTime = event.getEventTime();

        // Masking drops the pointer index so that pointer down and up match.
        int action = (event.getAction() & MotionEvent.ACTION_MASK);
        switch (action) {
            case MotionEvent.ACTION_DOWN: {

                return onActionDown(event);
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                return onActionPointerDown(event);
            }

            case MotionEvent.ACTION_POINTER_UP:
                return onActionPointerUp(event);

            case MotionEvent.ACTION_UP:
                return onActionUp();

            case MotionEvent.ACTION_CANCEL:
                onActionCancel();
                return true;

            case MotionEvent.ACTION_MOVE:
                // Order matters. The step vector is taken from the previous position first, the
                // mode handler runs, and only then is the slop checked. A mode change made there
                // takes effect on the next move.
                onActionMoveStart(event);

                if (mTouchMode == TouchMode.Drag) {
                    onDrag(event);
                } else if (mTouchMode == TouchMode.Pinch) {
                    onActionPinch(event);
                } else if (mTouchMode == TouchMode.DragToPinch) {
                    onDragToPinch(event);
                }
                onActionMoveEnd(event);
                return true;

            default: {
                // Any other action resets the mode to None.
                onActionDefault();
            }
        }
        return true;
    }

    /**
     * Sets delay for determining single click events
     *
     * @param timeout delay in ms
     */
    public void setClickTimeout(int timeout) {
        this.mClickTimeout = timeout;
    }

    /**
     * Sets listener to detect click, double click, long click.
     *
     * @param onClickListener OnClickListener with methods onClick, onDoubleClick, onLongClick
     */
    public void setOnClickListener(OnClickListener onClickListener) {
        this.mOnClickListener = onClickListener;
    }

    /**
     * Sets listener to detect drag, pinch, touch events.
     *
     * @param onMoveListener OnMoveListener with methods onDrag, onPinch, onTouchStart, onTouchEnd
     */
    public void setOnMoveListener(OnMoveListener onMoveListener) {
        this.mOnMoveListener = onMoveListener;
    }

    /**
     * Sets width and height of view, used for the pinch center when pinching by drag.
     *
     * @param width view width in pixels
     * @param height view height in pixels
     */
    public void setViewport(int width, int height) {
        this.mViewportWidth = width;
        this.mViewportHeight = height;

    }
}
