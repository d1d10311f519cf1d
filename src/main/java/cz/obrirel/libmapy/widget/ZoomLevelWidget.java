/*
 * Vertical zoom slider, drawn as a white circle centered on the view's right edge with a shadow on
 * its left and up and down icons. Dragging it moves mIndicatorPositionPercent between 0 (top) and
 * 1 (bottom) and reports zoom = (1 - percent)² to the ZoomListener, between onZoomStart and
 * onZoomEnd calls. setIndicatorPositionPercent applies the inverse when the zoom changes elsewhere
 * and is ignored during a drag. show and hide fade the view's alpha.
 */
package cz.obrirel.libmapy.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import androidx.core.view.ViewCompat;

import cz.obrirel.libmapy.core.RectD;
import cz.dalretra.pubtran.R;

public class ZoomLevelWidget extends View {

    /**
     * onZoomChanged receives the zoom value (1 - percent)² followed by the raw percent.
     */
    public interface ZoomListener {
        void onZoomChanged(float newZoom, float newIndicatorPositionPercent);

        void onZoomStart();
        void onZoomEnd(float endY);
    }

    /**
     * onMeasure keeps 60% of the height the parent measured.
     */
    private static final float HEIGHT_MODIFIER = 0.6f;
    private static final float FOCUS_SCALE = 1f;
    private static final int MIN_WIDTH = 0;
    /**
     * The radius is in dp, and init multiplies it by the display density, so at density 2 it is 46
     * px.
     */
    private static final int DEFAULT_ZOOM_CIRCLE_RADIUS = 23;
    
    
    private float mRadius;
    private int mColor = 0xffffffff;
    private Animator mFadeAnim;
    private Paint mPaint;
    /**
     * True from an accepted ACTION_DOWN until UP or CANCEL. While true, outside position updates
     * are refused.
     */
    private boolean mFocused;
    private ZoomListener mZoomListener;
    /**
     * The y of the previous touch event in a drag. Each move applies only the change since then.
     */
    private float mLastPosY;
    // [0-1]
    private float mIndicatorPositionPercent = 0.5f;
    private RadialGradient mShadow;
    private float mShadowSize;
    private float mShadowRadius;
    private float mMinWidth;
    private Bitmap mUpBitmap;
    private Bitmap mDownBitmap;
    private RectD mTouchRect;
    private VelocityTracker mVelocityTracker;
    
    public ZoomLevelWidget(Context context) {
        super(context);
        init(context);
    }

    public ZoomLevelWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomLevelWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public ZoomLevelWidget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        float scale = getResources().getDisplayMetrics().density;
        mRadius = DEFAULT_ZOOM_CIRCLE_RADIUS * scale;
        // The shadow is a 2 dp ring around the circle, 4 px at density 2.
        mShadowSize = 2 * scale;
        mShadowRadius = mRadius + mShadowSize;
        mMinWidth = MIN_WIDTH * scale;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        
        mTouchRect = new RectD();
        mVelocityTracker = VelocityTracker.obtain();
        // The gradient is opaque black at the center, 0x26 alpha at the circle's edge and
        // transparent at mShadowRadius. The white circle covers the inner part, so only the ring
        // outside it shows the fade.
        mShadow = new RadialGradient(0, 0, mShadowRadius, new int[] {
                0xff000000,
                0x26000000,
                0x00000000
        }, new float[] {
                0f,
                (mRadius / mShadowRadius),
                1f
        }, Shader.TileMode.MIRROR);

        mUpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_zoom_up);
        mDownBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_zoom_down);
    }

    /**
     * The zoom value inverts and squares the percent, the inverse of
     * setIndicatorPositionPercent. For example, 0.25 becomes 0.75² = 0.5625, and sqrt(0.5625) =
     * 0.75 maps back to 0.25.
     */
    private void onScaleChanged(float previousPercent, float currentPercent) {
        float scale = 1 - currentPercent;
        if (mZoomListener != null) {
            mZoomListener.onZoomChanged(scale * scale, currentPercent);
        }
    }
    
    private void onZoomEnd() {
    	if (mZoomListener != null) {
            // The end position passed to the listener is always 0, not the finger's position.
            mZoomListener.onZoomEnd(0);
        }
    }
    
    private void onZoomStart() {
    	if (mZoomListener != null) {
            mZoomListener.onZoomStart();
        }
    }

    public int getSliderBottom() {
        // The bottom edge of the circle including its shadow, in view pixels.
        return (int) (getIndicatorPosition() + mRadius + mShadowSize);
    }

    public int getSliderLeft() {
        // The circle's center is at getWidth() - mMinWidth, so this is the circle's leftmost x.
        return (int) (getWidth() - mMinWidth - mRadius);
    }

    public int getSliderTop() {
        return (int) (getIndicatorPosition() - mRadius - mShadowSize);
    }

    private float getIndicatorPosition() {
        // Indicator center in pixels. The offset of half the controller height keeps the circle
        // inside the view at percent 0. Example: at density 2 the controller is 100 px, so in a
        // 600 px view percent 0 gives 50, 0.5 gives 300 and 1 gives 550.
        return getControllerMaxHeight() * 0.5f + mIndicatorPositionPercent * getScrollableHeight();
    }

    private float getControllerMaxHeight() {
        // Diameter times FOCUS_SCALE plus the shadow above and below: 92 + 8 = 100 px at density
        // 2.
        return (mRadius * 2) * FOCUS_SCALE + mShadowSize * 2;
    }

    private float getScrollableHeight() {
        // The distance the indicator center can travel. It is 0 or negative when the view is not
        // taller than the controller.
        return getHeight() - getControllerMaxHeight();
    }

    public void hide() {
        // A running fade is cancelled first, so show and hide do not animate alpha against each
        // other.
        if (mFadeAnim != null) {
            mFadeAnim.cancel();
            mFadeAnim = null;
        }
        float alpha = getAlpha();
        // Fades out over 250 ms after a 1 s delay. A view that is already almost transparent is
        // hidden at once.
        if (alpha > 0.1f) {
            mFadeAnim = ObjectAnimator.ofFloat(this, "alpha", alpha, 0f);
            mFadeAnim.setDuration(250);
            mFadeAnim.setStartDelay(1000);
            mFadeAnim.start();
        } else {
            setAlpha(0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setStrokeCap(Paint.Cap.SQUARE);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Drawing is done relative to the circle center after the translate, and the outer save is
        // restored at the end.
        float circleX = getWidth() - mMinWidth;
        float circleY = getIndicatorPosition();
        canvas.save();
        canvas.translate(circleX, circleY);
        
        canvas.save();
        // Clipping to x ≤ 0 limits the shadow to the circle's left half, the part inside the view.
        canvas.clipRect(-mShadowRadius, -mShadowRadius, 0, mShadowRadius);
        mPaint.setShader(mShadow);
        canvas.drawCircle(0, 0, mShadowRadius, mPaint);
        canvas.restore();
        // The shader must be cleared, or the circle would be filled with the shadow gradient
        // instead of mColor.
        mPaint.setShader(null);
        mPaint.setColor(mColor);
        canvas.drawCircle(0, 0, mRadius, mPaint);
        float scale = getResources().getDisplayMetrics().density;
        // The up icon sits with its bottom on the circle's horizontal midline and the down icon
        // starts 1 dp below it, both 8 dp in from the circle's left edge.
        canvas.drawBitmap(mUpBitmap, -mRadius+8*scale, -mUpBitmap.getHeight(), mPaint);
        canvas.drawBitmap(mDownBitmap, -mRadius+8*scale, 1*scale, mPaint);
        canvas.restore();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The width is one radius plus padding, so only the left half of the circle, whose center
        // is on the right edge, is visible.
        int width = (int) (mRadius + getPaddingLeft() + getPaddingRight());
        // The height is the parent-measured height times HEIGHT_MODIFIER, so 1000 px becomes 600.
        int height = (int) (getMeasuredHeight() * HEIGHT_MODIFIER);
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 
        		MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        int posX = getMeasuredWidth() / 2;
        int posY = getMeasuredHeight() / 2;
        mTouchRect.set(posX - width / 2, posY - mRadius, posX + width / 2, posY + mRadius);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	boolean processed = false;
        float newY = ev.getY();
        // Masking drops the pointer index bits so multi-touch actions match the plain action
        // constants.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            //TODO: is getY() in case when finger is moving out of widget is > getHeight() ? presume yes
        	//TODO: in case when finger is moving out widget (move stage) we MUST change cursor to be focused?
            case MotionEvent.ACTION_DOWN:
                float posY = getIndicatorPosition();
                // A press counts only within one controller height above or below the indicator
                // center. Otherwise the method returns false, and Android then sends the rest of
                // that gesture elsewhere.
                if (newY < posY - getControllerMaxHeight() || newY > posY + getControllerMaxHeight())
                	break;
                onZoomStart();
                mLastPosY = ev.getY();
                mFocused = true;
                processed = true;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            	// CANCEL is handled like UP, so a gesture that is taken away still ends the zoom
            	// and clears the focus.
            	onZoomEnd();
                mLastPosY = 0;
                mFocused = false;
                ViewCompat.postInvalidateOnAnimation(this);
                processed = true;
                break;
            case MotionEvent.ACTION_MOVE:
            	processed = true;
                float dy = newY - mLastPosY;
                float sh = getScrollableHeight();
                // The finger's pixel change is turned into a change of percent along the track.
                // Example: with a 500 px track at 0.5, moving down 50 px gives (250 + 50) / 500 =
                // 0.6, which is reported as zoom 0.4² = 0.16.
                float newPercent = (sh * mIndicatorPositionPercent + dy) / sh;
                // Clamping keeps the indicator on the track. mLastPosY still takes the finger's y,
                // so after the finger passes an end, moving back moves the indicator at once.
                newPercent = newPercent < 0 ? 0: newPercent > 1 ? 1 : newPercent;
                // Called before the field is updated, so the listener's previousPercent is the old
                // value.
                onScaleChanged(mIndicatorPositionPercent, newPercent);
                
                mIndicatorPositionPercent = newPercent;
                mLastPosY = newY;
                ViewCompat.postInvalidateOnAnimation(this);
                break;
        }
        return processed;
    }

	/**
	 * @return true if the indicator position changed
	 */
	public boolean setIndicatorPositionPercent(float newPercentFromZoom) {
        // During a drag, outside zoom updates are ignored so the circle keeps following the
        // finger.
        if (mFocused)
            return false;
        
        //we use sqrt because we scale indicator to fit screen but in map we need multiply (or divide scale)
        newPercentFromZoom = 1 - (float) Math.sqrt(newPercentFromZoom);
        
        // This is an exact float comparison, so only an identical percent skips the redraw. For
        // example, zoom 0.16 gives percent 0.6.
        if (Float.compare(newPercentFromZoom, mIndicatorPositionPercent) == 0) {
        	return false;
        }
        
        mIndicatorPositionPercent = newPercentFromZoom;

        // postInvalidate, unlike invalidate, can be called from a thread other than the UI thread.
        postInvalidate();
        return true;
    }

    public void setZoomListener(ZoomListener zoomListener) {
        mZoomListener = zoomListener;
    }

    public void show() {
        if (mFadeAnim != null) {
            mFadeAnim.cancel();
            mFadeAnim = null;
        }
        float alpha = getAlpha();
        // Fades in over 250 ms with no delay, unlike hide. A view that is already almost opaque is
        // made fully opaque at once.
        if (alpha < 0.9f) {
            mFadeAnim = ObjectAnimator.ofFloat(this, "alpha", alpha, 1f);
            mFadeAnim.setDuration(250);
            mFadeAnim.start();
        } else {
            setAlpha(1);
        }
    }
}
