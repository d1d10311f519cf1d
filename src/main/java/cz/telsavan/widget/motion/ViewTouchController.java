/*
 * Turns a stream of Android touch events into click, double-click, long-click, drag and two-finger
 * scale and rotate callbacks. A subclass decodes each event in checkTouchEvent and calls the
 * protected onAction* and pinch methods, which share the touchMode state. A down starts as CLICK
 * or DOUBLE_CLICK, movement past the touch slop turns it into DRAG or DRAG_TO_PINCH, and a second
 * pointer switches it to PINCH. Two count-down timers run beside this state: one delivers a
 * pending single click after a delay, the other fires a long click. During a move,
 * onActionMoveStart must run before the mode handler and onActionMoveEnd after it, because the
 * handler reads the step vector the first computes and the second commits.
 */
package cz.telsavan.widget.motion;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public abstract class ViewTouchController {
    /**
     * Milliseconds. A new down within this time of the last recorded click starts as DOUBLE_CLICK.
     * It is also the default delay before a pending single click is delivered.
     */
    public static final int CLICK_TIME = 250;
    public static final int LONG_CLICK_TIME = 1000;

    public enum CoordMode {
        Relative, Absolute;
    }

    static final int NONE = 0;
    static final int DRAG = 1;
    static final int DOUBLE_TOUCH = 3;
    static final int DOUBLE_CLICK = 4;
    static final int CLICK = 5;
    static final int LONG_CLICK = 6;
    static final int DRAG_TO_PINCH = 7;
    static final int PINCH = 2;

    /**
     * Thresholds for choosing pinch scale or rotate. They are static, so setTouchScaleSlop and
     * setTouchRotateSlop change them for every instance. The scale threshold is multiplied by
     * scaleFactor; the rotate threshold, in degrees, is not.
     */
    protected static float MIN_SIZE_TO_SCALE = 5;
    protected static float MIN_SIZE_TO_ROTATE = 5;

    protected int touchMode;
    protected PinchMode pinchMode = PinchMode.None;

    protected OnMoveListener onMoveListener;
    protected OnClickListener onClickListener;

    /**
     * Distance in pixels from the down point before a touch counts as a drag.
     */
    protected int mTouchSlop;
    private int mClickTimeout = CLICK_TIME;

    /**
     * Ratio of the current pinch distance to the previous event's distance; it is 1 at pinch
     * start.
     */
    protected float scaleSize;
    /**
     * Total movement since the down, compared against mTouchSlop.
     */
    protected float moveSizeX;
    protected float moveSizeY;
    /**
     * Step from the last committed position to the current event, as read by onMove.
     */
    protected float lastMoveVectorX;
    protected float lastMoveVectorY;

    protected float eventX;
    protected float eventY;
    protected float lastEventX;
    protected float lastEventY;

    protected float mActionStartX;
    protected float mActionStartY;

    protected VelocityTracker mVelocityTracker;

    /**
     * X and y offset from the first to the second pinch point at the previous event; used to give
     * the rotation a sign.
     */
    protected double lastPa;
    protected double lastPb;

    protected int clickType;
    protected ClickTimer clickTimer;

    protected float scaleFactor = 1;

    protected long lastEventTime;
    /**
     * Time of the last single-click release, used for double-click detection; 0 means no click to
     * pair with.
     */
    protected long lastClickTime = 0;

    /**
     * Running sums of scaleSize and rotation since pinch start, compared against the thresholds to
     * pick a PinchMode.
     */
    protected float completeScale;
    protected double completeAngle = 0;

    protected double p1x;
    protected double p1y;
    protected double p2x;
    protected double p2y;

    protected double lastAngle = 0;

    protected double pointersDiffX;
    protected double pointersDiffY;
    /**
     * Previous pinch distance, the denominator of scaleSize.
     */
    protected double pointersDist;

    protected double multitouchCenterX;
    protected double multitouchCenterY;

    protected long multiTouchStart;

    /**
     * The centre of this viewport is the pivot in DRAG_TO_PINCH mode.
     */
    protected int mViewportWidth = 0;
    protected int mViewportHeight = 0;

    protected LongClickTimer longClickTimer = new LongClickTimer();

    protected CoordMode coordMode = CoordMode.Relative;
    
    protected ViewTouchController() {
    	// One tracker for the controller's lifetime; it is cleared on each down and fed only by
    	// move events.
    	mVelocityTracker = VelocityTracker.obtain();        
    }
    
    public static ViewTouchController createControlInterface(Context context) {
	    return createControlInterface(context, 0, 0);
    }
    
	/**
	 * Always builds ViewTouchControllerAPI7, with the display density as scaleFactor and the
	 * system scaled touch slop. The one-argument overload passes a 0 by 0 viewport, so the
	 * DRAG_TO_PINCH pivot stays at (0,0) until setViewport is called.
	 */
	public static ViewTouchController createControlInterface(Context context, int viewportWidth, int viewportHeight) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
        ViewTouchController inst = new ViewTouchControllerAPI7();
        inst.setScaleFactor(dm.density);
        inst.mViewportWidth = viewportWidth;
        inst.mViewportHeight = viewportHeight;
        inst.setTouchSlop(ViewConfiguration.get(context).getScaledTouchSlop());
        return inst;
	}

	public void setCoordMode(CoordMode coordMode) {
		this.coordMode  = coordMode;
	}
	
	public void setTouchSlop(int touchSlop) {
		mTouchSlop = touchSlop;
	}
	
	public void setTouchScaleSlop(int touchScaleSlop) {
		MIN_SIZE_TO_SCALE = touchScaleSlop;
	}

	public void setTouchRotateSlop(int touchRotateSlop) {
		MIN_SIZE_TO_ROTATE = touchRotateSlop;
	}
	
	public boolean onTouchEvent(MotionEvent event) {
        lastEventTime =  event.getEventTime();
	    boolean result = checkTouchEvent(event);
	    // After dispatch, the event's action is overwritten with ACTION_CANCEL. Any handler that
	    // later sees this same MotionEvent therefore gets a cancel, not the original action.
	    event.setAction(MotionEvent.ACTION_CANCEL);
	    return result;
	}
    
    protected abstract boolean checkTouchEvent(MotionEvent event);

    protected boolean onActionDown(MotionEvent event) {
        mVelocityTracker.clear();

        // Example: a click released at 1000 ms sets lastClickTime to 1000, so a down at 1200 ms
        // (200 < 250) starts as DOUBLE_CLICK.
        if (lastEventTime - lastClickTime < CLICK_TIME) {
           touchMode = DOUBLE_CLICK;
        } else {
        	touchMode = CLICK;
        }

        // Absolute reads screen coordinates and Relative reads view coordinates. onActionMoveStart
        // makes the same choice, so all deltas use one space.
        if (coordMode == CoordMode.Absolute) {
        	lastEventX = mActionStartX = event.getRawX();
        	lastEventY = mActionStartY = event.getRawY();
        } else {
        	lastEventX = mActionStartX = event.getX();
        	lastEventY = mActionStartY = event.getY();
        }
        moveSizeX = 0;
        moveSizeY = 0;

        // Cancel before starting so a countdown left from an earlier touch does not also fire.
        longClickTimer.cancel();
        longClickTimer.start();

        // A new down drops any single click still waiting in clickTimer, so the first tap of a
        // double tap is not reported as a click.
        if (clickTimer != null) {
        	clickTimer.cancel();
            clickTimer = null;
        }

        if (onMoveListener != null) {
        	return onMoveListener.onTouchStart();
        } else {
        	return false;
        }
    }

    protected boolean onActionUp(MotionEvent event) {
        longClickTimer.cancel();

        // LONG_CLICK, PINCH and NONE send no end callback here. After a pointer-up, the subclass
        // has already set the mode to NONE.
        switch(touchMode) {
            case CLICK:
            case DOUBLE_CLICK:
                onClickEnd();
                break;
            
            case DRAG:
                onDragEnd();
                break;

            case DRAG_TO_PINCH:
                onPinchEnd();
                break;
        }

        if (onMoveListener != null) {
        	onMoveListener.onTouchEnd();
        }

        return true;
    }

    protected void onActionMoveStart(MotionEvent event) {
    	mVelocityTracker.addMovement(event);
    	
        if (coordMode == CoordMode.Absolute) {
            eventX = event.getRawX();
            eventY = event.getRawY();
        } else {
	        eventX = event.getX();
	        eventY = event.getY();
        }
        lastMoveVectorX = eventX - lastEventX;
        lastMoveVectorY = eventY - lastEventY;        
    }

    protected boolean onMove(MotionEvent event) {
    	if (onMoveListener != null) {
        	return onMoveListener.onMove(lastMoveVectorX, lastMoveVectorY);
    	} else {
    		return false;
    	}
    }

    /**
     * One finger after a double tap zooms. The first point is fixed at (0,0) and the second at
     * (0,y), so for positive y the angle stays 0. The scale ratio is the new y over the previous
     * y: for example, 200 to 220 gives 1.1, pivoting on the viewport centre.
     */
    protected boolean onDragToPinch(MotionEvent event) {
        return onPinch(0, 0, 0, event.getY(0));
    }
    
	/**
	 * Commits the step, then checks the slop. The mode changes only after this event's handler has
	 * run, so the move that crosses the slop is not itself sent to onMove.
	 */
	protected void onActionMoveEnd(MotionEvent event) {
        lastEventX = eventX;
        lastEventY = eventY;

        moveSizeX += lastMoveVectorX;
        moveSizeY += lastMoveVectorY;

        // Example: with a slop of 8, two steps of (3,4) total (6,8), a distance of 10, so the
        // touch becomes a drag.
        double s = Math.sqrt(moveSizeX * moveSizeX + moveSizeY * moveSizeY);

        if (s >= mTouchSlop) {
            // Only a click state can change here; once dragging or pinching, further slop checks
            // do nothing.
            if (touchMode == CLICK || touchMode == DOUBLE_CLICK) {
                longClickTimer.cancel();
                if (touchMode == CLICK) {
                	touchMode = DRAG;
                } else {
                	touchMode = DRAG_TO_PINCH;
                    onPinchStart(0, 0, 0, event.getY(0));
                }
                
                if (onMoveListener != null) {
                	onMoveListener.onMoveStart(moveSizeX, moveSizeY);
                }
            } 
        }
	}

	protected void onActionDefault(MotionEvent event) {
        touchMode = NONE;
	}

	protected void onActionCancel(MotionEvent event) {
        if (clickTimer != null) {
        	clickTimer.cancel();
        	clickTimer = null;
        }
        
        if (longClickTimer != null) {
        	longClickTimer.cancel();
        }
    }

    private void onClickEnd() {
        // Uses the system double-tap timeout, not CLICK_TIME. A release soon enough after the
        // recorded click reports a double click and clears lastClickTime, so a third tap starts
        // fresh.
        if (lastEventTime - lastClickTime < ViewConfiguration.getDoubleTapTimeout()) {
            lastClickTime = 0;
            onDoubleClick();
        } else {
            lastClickTime = lastEventTime;
            // The single click is held until ClickTimer finishes, unless a new down cancels it
            // first.
            clickTimer = new ClickTimer();
            clickTimer.start();
        }
    }

    protected boolean onPinchStart(double p1x, double p1y, double p2x, double p2y) {
        longClickTimer.cancel();
	    scaleSize = 1;
        lastMoveVectorX = 0;
        lastMoveVectorY = 0;
	    lastAngle = 0;
	    completeAngle = 0;
	    completeScale = 0;
        pinchMode = PinchMode.None;
        this.p1x = p1x;
        this.p1y = p1y;
        this.p2x = p2x;
        this.p2y = p2y;
        lastPa = p2x - p1x;
        lastPb = p2y - p1y;
        pointersDiffX = this.p2x - this.p1x;
        pointersDiffY = this.p2y - this.p1y;
        pointersDist = Math.sqrt(pointersDiffX * pointersDiffX + pointersDiffY * pointersDiffY);
        multitouchCenterX = this.p1x + (this.p2x - this.p1x) / 2;
        multitouchCenterY = this.p1y + (this.p2y - this.p1y) / 2;
        multiTouchStart = lastEventTime;
 
        double pDist = Math.sqrt(lastPa * lastPa + lastPb * lastPb);
        // Angle in degrees between the p1-to-p2 vector and the +y axis. acos gives only 0 to 180,
        // so it cannot tell left from right.
        lastAngle = (float) Math.toDegrees(Math.acos(lastPb / pDist));
        
        if (onMoveListener != null) {
        	return onMoveListener.onPinchStart();
        } else {
        	return false;
        }
        
    }

    protected boolean onPinch(double p1x, double p1y, double p2x, double p2y) {
    	boolean result = false;
        double pa = p2x - p1x;
        double pb = p2y - p1y;

        double pDist = Math.sqrt(pa * pa + pb * pb);
        double angle = Math.toDegrees(Math.acos(pb / pDist));

        double diffAngle = Math.abs(lastAngle - angle);

        // Sign of the rotation. If the x offsets of both the previous and the current event are
        // positive, an increasing angle counts as negative. If both are negative, a decreasing
        // angle counts as negative. If the x offset changes sign or is zero, the change stays
        // positive.
        if (lastPa > 0 && pa > 0) {
            if (lastAngle < angle)
            	diffAngle *= -1;
        } else if (lastPa < 0 && pa < 0) {
            if (lastAngle > angle)
            	diffAngle *= -1;
        }

        double dcx, dcy;

        // In PINCH mode, the pivot is the previous midpoint. If one pointer moved less than 2 px
        // on both axes, that pointer is the pivot instead, with the first pointer checked first.
        if (touchMode == PINCH) {
            dcx = multitouchCenterX;
            dcy = multitouchCenterY;

            if (Math.abs(this.p1x - p1x) < 2 && Math.abs(this.p1y - p1y) < 2) {
                dcx = (float) p1x;
                dcy = (float) p1y;
            } else if (Math.abs(this.p2x - p2x) < 2 && Math.abs(this.p2y - p2y) < 2) {
                dcx = (float) p2x;
                dcy = (float) p2y;
            }
            
        } else {
            dcx = mViewportWidth / 2;
            dcy = mViewportHeight / 2;
        }


        // completeScale adds each event's ratio, so it grows by about 1 per event even while the
        // spread is steady. Example: with a threshold of 5 and density 2, scale mode is chosen
        // once the sum passes 10.
        if (completeScale > MIN_SIZE_TO_SCALE * scaleFactor && pinchMode == PinchMode.None) {
        	pinchMode = PinchMode.Scale;
        }

        // Once Rotate is set, the Scale check, which needs None, never matches, so the choice
        // holds until the next onPinchStart.
        if (Math.abs(completeAngle) > MIN_SIZE_TO_ROTATE && pinchMode != PinchMode.Scale) {
        	pinchMode = PinchMode.Rotate;
        }

        // The scale, sums and pivot sent here come from earlier events; this event's scaleSize and
        // sums are stored below and take effect on the next call.
        if (pinchMode == PinchMode.Scale) {
        	result = onPinchScale(scaleSize, (float) dcx, (float) dcy);
        }
        
        if (pinchMode == PinchMode.Rotate) {
        	// Rotate mode also forwards the scale, but only the Scale branch's listener result is
        	// returned.
        	onPinchRotate(((float) diffAngle), (float) dcx, (float) dcy);
            onPinchScale(scaleSize, (float) dcx, (float) dcy);
        }

        this.p1x = p1x;
        this.p1y = p1y;
        this.p2x = p2x;
        this.p2y = p2y;
        lastPa = pa;
        lastPb = pb;

        multitouchCenterX = this.p1x + (this.p2x - this.p1x) / 2;
        multitouchCenterY = this.p1y + (this.p2y - this.p1y) / 2;

        // Example: pointer distance going from 100 to 110 gives 1.1.
        scaleSize = (float) (pDist / pointersDist);

        pointersDist = pDist;
        completeScale += scaleSize;
        lastAngle = angle;
        completeAngle += diffAngle;
        
        return result;
    }

    private boolean onPinchScale(float scaleFactor, float centerX, float centerY) {
    	if (onMoveListener != null) {
    		return onMoveListener.onPinchScale(scaleFactor, centerX, centerY);
    	}
    	return false;
    }    

    private void onPinchRotate(float angle, float centerX, float centerY) {
    	if (onMoveListener != null) {
    		onMoveListener.onPinchRotate(angle, centerX, centerY);
    	}
    }    

    protected void onPinchEnd() {
    	// A units value of 1 gives velocities in pixels per millisecond.
    	mVelocityTracker.computeCurrentVelocity(1);
    	if (onMoveListener != null) {
    		if (touchMode == DRAG_TO_PINCH) {
    			// The first pinch point is fixed at (0, 0); the single finger is the second point.
    			onMoveListener.onPinchEnd(0, 0, mVelocityTracker.getXVelocity(), mVelocityTracker.getYVelocity());
    		} else {
    			// Passes the velocity of the first pointer and of the pointer with id 1.
    			onMoveListener.onPinchEnd(mVelocityTracker.getXVelocity(), mVelocityTracker.getYVelocity(), mVelocityTracker.getXVelocity(1), mVelocityTracker.getYVelocity(1));
    		}
    	}
    }

    private void onDragEnd() {
    	mVelocityTracker.computeCurrentVelocity(1);
    	float velX = mVelocityTracker.getXVelocity();
    	float velY = mVelocityTracker.getYVelocity();
    	
    	if (onMoveListener != null) {
    		this.onMoveListener.onMoveEnd(velX, velY);
    	}
    }
    
    private void onClick() {
        // A true result clears lastClickTime, so the next quick tap starts as a plain CLICK.
        if (onClickListener != null && onClickListener.onClick(lastEventX, lastEventY)) {
            lastClickTime = 0;
        }
    }

    private void onLongClick() {
        if (onClickListener != null) {
            onClickListener.onLongClick(lastEventX, lastEventY);
        }
    }

    private void onDoubleClick() {
        if (onClickListener != null) {
            onClickListener.onDoubleClick(lastEventX, lastEventY);
        }
    }

    public void setOnMoveListener(OnMoveListener onMoveListener) {
        this.onMoveListener = onMoveListener;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    public void setViewport(int viewportWidth, int viewportHeight) {
        this.mViewportWidth = viewportWidth;
        this.mViewportHeight = viewportHeight;
    }
    
    public interface OnMoveListener {
        void onMoveStart(float moveX, float moveY);
        boolean onMove(float moveX, float moveY);
        void onMoveEnd(float velX, float velY);
        
        boolean onTouchStart();
        boolean onTouchEnd();
        
        boolean onPinchStart();
        boolean onPinchScale(float scale, float multiCenterX, float multiCenterY);
        boolean onPinchRotate(float angle, float multiCenterX, float multiCenterY);
        void onPinchEnd(float sourceX, float sourceY, float targetX, float targetY);
    }
    
    public interface OnClickListener {
        boolean onClick(float clickX, float clickY);
        void onLongClick(float clickX, float clickY);
        boolean onDoubleClick(float clickX, float clickY);
        void onDoubleTouch(float clickX, float clickY);
    }

    class ClickTimer extends CountDownTimer {
        public ClickTimer() {
            // onTick is empty; only onFinish acts, after mClickTimeout as it was when the timer
            // was created.
            super(mClickTimeout, ViewConfiguration.getTapTimeout());
        }

        public void onFinish() {
            // Resets the mode before reporting the delayed click.
            touchMode = CLICK;
            onClick();
        }

        public void onTick(long millisUntilFinished) {

        }
    }

    class LongClickTimer extends CountDownTimer {
        public LongClickTimer() {
            super(LONG_CLICK_TIME, ViewConfiguration.getLongPressTimeout());
        }

        public void onFinish() {
            // LONG_CLICK makes the following up send no click or drag end.
            touchMode = LONG_CLICK;
            onLongClick();
        }

        public void onTick(long millisUntilFinished) {

        }
    }

    /**
     * Stays None at pinch start until a threshold picks Scale or Rotate; only those two send
     * callbacks.
     */
    protected enum PinchMode {
        None, Scale, Rotate
    }

    @Override
    protected void finalize() throws Throwable {
    	super.finalize();
    }
    
    /**
     * Applies only to ClickTimers created afterwards.
     */
    public void setClickTimeout(int clickTimeout) {
    	mClickTimeout = clickTimeout;
    }
}
