/*
 * An ImageView that can derive its height from a width-to-height ratio, clip what it draws, and,
 * in scale mode, let the user pan, pinch-zoom and double-tap the image. In scale mode each measure
 * fits the drawable into the padded area through mScaleMatrix and records the fitted scale. Touch
 * events go to a ViewTouchController whose callbacks reach ImageTouchController, which edits that
 * same matrix and keeps mImageRect in step with it. Releases start timed animations (fling, settle
 * back into bounds, double-tap zoom) that also edit the matrix, and mAnimation keeps the latest
 * one so it can be stopped. The matrix and rect exist only after enableScaleMode(true), so every
 * method that uses them needs scale mode on.
 */
package cz.telsavan.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import cz.telsavan.os.AnuTimerTask;
import cz.telsavan.widget.motion.ViewTouchController;

import cz.dalretra.pubtran.R;

/**
 * Extended image view. Preview image and scale/move image interface. Aspect ratio for dynamically
 * sized views.
 */
public class AnuImageView extends ImageView {

    /**
     * Null unless scale mode is on; while set, onTouchEvent hands every event to it instead of to
     * ImageView.
     */
    private ViewTouchController mViewTouchController;

    private OnImageViewTouchActionListener mOnImageViewTouchActionListener;

    private View.OnClickListener mOnClickListener;

    /**
     * While true, every onMeasure re-fits the image, which also discards any pan or zoom the user
     * applied.
     */
    private boolean mScaleMode = false;

    /**
     * True enlarges small images to fill the area; false only shrinks images larger than the area
     * and shows smaller ones at intrinsic size.
     */
    private boolean mScaleFitView = true;

    /**
     * X scale of the fitted image as recorded by initImageRect; settleImage and zoomImage measure
     * the current zoom against it.
     */
    private float mInitScale = 1.0f;

    private Matrix mScaleMatrix;

    /**
     * Drawable bounds mapped through mScaleMatrix, in padded content coordinates; rebuilt after
     * every matrix change so the move limits always see the current position.
     */
    private RectF mImageRect;

    /**
     * Latest started animation; an older one that finishes later does not clear it, see
     * Animation.onFinish.
     */
    private Animation mAnimation;

    /**
     * Insets from the deprecated setCliping; draw uses them only while mClipRect is null and at
     * least one is positive.
     */
    private int mClipLeft;

    private int mClipTop;

    private int mClipRight;

    private int mClipBottom;

    /**
     * Absolute clip rectangle; once created it takes precedence over the insets for good, because
     * nothing resets it to null.
     */
    private Rect mClipRect;
    
    /**
     * Width divided by height; zero or negative keeps the height computed by ImageView.
     */
    private float mAspectRatio = -1f;

    /**
     * Intrinsic drawable size cached by initImageRect so mImageRect can be rebuilt from scratch
     * after each matrix edit.
     */
    private int mImageWidth;

    private int mImageHeight;

    public AnuImageView(Context context) {
        super(context);
        init(context, null);
    }

    public AnuImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AnuImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }
    
    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AnuImageView);
            // A missing attribute yields 0, which disables the ratio; views built without attrs
            // keep the default -1.
            mAspectRatio = a.getFloat(R.styleable.AnuImageView_anuImageAspectRatio, 0f);
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: measured width 300 with ratio 1.5 gives height 200; the division is truncated
        // to whole pixels.
        if (mAspectRatio > 0) {
            int width = getMeasuredWidth();
            setMeasuredDimension(width, (int) (width / mAspectRatio));
        }
        if (mScaleMode) {
            setScaleType(ScaleType.MATRIX);
            initImageRect();
        }
        // Runs after the ratio adjustment so the controller gets the final measured size.
        if (mViewTouchController != null) {
            mViewTouchController.setViewport(getMeasuredWidth(), getMeasuredHeight());
        }
    }

    /**
     * Builds the fitted, centered matrix for the current drawable and content size, then derives
     * mImageRect and mInitScale from it.
     */
    private void initImageRect() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            mImageWidth = drawable.getIntrinsicWidth();
            mImageHeight = drawable.getIntrinsicHeight();
            // Content size inside the padding; all translations below are relative to this area.
            int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
            int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
            float scale = 1.0f;
            // The smaller ratio keeps the whole image visible. Example: an 800x400 image in a
            // 400x400 area gives min(0.5, 1.0) = 0.5, shown as 400x200.
            if (mImageWidth > width || mImageHeight > height || mScaleFitView) {
                scale = Math.min((float) width / mImageWidth, (float) height / mImageHeight);
            }
            // Centers the scaled image, rounded to a whole pixel; in the example, translateY is
            // (400 - 200) * 0.5 + 0.5 = 100.5, stored as 100.
            float translateX = (int) (((width - mImageWidth * scale) * 0.5f) + 0.5f);
            float translateY = (int) (((height - mImageHeight * scale) * 0.5f) + 0.5f);

            mScaleMatrix.reset();
            mScaleMatrix.setScale(scale, scale);
            mScaleMatrix.postTranslate(translateX, translateY);
            mImageRect.set(0, 0, mImageWidth, mImageHeight);
            mScaleMatrix.mapRect(mImageRect);
            float[] matrixValues = new float[9];
            mScaleMatrix.getValues(matrixValues);
            // Index 0 is the X scale; with no rotation or skew applied, it equals the scale chosen
            // above.
            mInitScale = matrixValues[0];
            setImageMatrix(mScaleMatrix);
        } else {
            // Without a drawable the size and rect become empty so later rect rebuilds also stay
            // empty.
            mImageWidth = 0;
            mImageHeight = 0;
            mImageRect.setEmpty();
            mScaleMatrix.reset();
        }
    }

    /**
     * Enable and disable scaling and moving image. Enable this option in onCreate method.
     */
    public void enableScaleMode(boolean scaleMode) {
        mScaleMode = scaleMode;
        if (mScaleMode) {
            setScaleType(ScaleType.MATRIX);
            // A fresh identity matrix and rect each time; the real fit is computed at the next
            // measure.
            mScaleMatrix = new Matrix();
            mScaleMatrix.reset();
            setImageMatrix(mScaleMatrix);
            mImageRect = new RectF();
            // One ImageTouchController instance receives both the move and the click callbacks.
            ImageTouchController imageViewTouchController = new ImageTouchController();
            mViewTouchController = ViewTouchController.createControlInterface(getContext());
            mViewTouchController.setOnMoveListener(imageViewTouchController);
            mViewTouchController.setOnClickListener(imageViewTouchController);
            mViewTouchController.setCoordMode(ViewTouchController.CoordMode.Absolute);
        } else {
            // Dropping the controller makes onTouchEvent fall back to ImageView; the scale type is
            // left as MATRIX.
            mScaleMatrix = null;
            setImageMatrix(null);
            mViewTouchController = null;
            mImageRect = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mViewTouchController != null) {
            // In scale mode ImageView's own click handling is bypassed; clicks reach the listener
            // through ImageTouchController.onClick.
            return mViewTouchController.onTouchEvent(event);
        } else {
            return super.onTouchEvent(event);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Each clipping branch saves and restores the canvas so the clip does not leak into later
        // drawing. Inset example: all insets 10 on a 200x100 view clip to (10, 10, 190, 90).
        if (mClipRect != null) {
            canvas.save();
            canvas.clipRect(mClipRect);
            super.draw(canvas);
            canvas.restore();
        } else if (mClipLeft <= 0 && mClipTop <= 0 && mClipBottom <= 0 && mClipRight <= 0) {
            super.draw(canvas);
        } else {
            canvas.save();
            canvas.clipRect(mClipLeft, mClipTop, getWidth() - mClipRight, getHeight()
                    - mClipBottom);
            super.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Pans by the given distance but clamps it so an image edge never moves inside the content
     * area. Example: left at -30 and distanceX 50 would reach 20, so distanceX becomes 30 and left
     * lands on 0.
     */
    private void moveImage(float distanceX, float distanceY) {
        int leftLimit = 0;
        int rightLimit = getWidth() - getPaddingLeft() - getPaddingRight();
        int topLimit = 0;
        int bottomLimit = getHeight() - getPaddingTop() - getPaddingBottom();

        // An image that fits horizontally cannot move horizontally at all; the vertical block
        // below follows the same rule.
        if (leftLimit <= mImageRect.left && rightLimit >= mImageRect.right) {
            distanceX = 0;
        } else if (distanceX > 0 && mImageRect.left + distanceX > leftLimit) {
            distanceX = -mImageRect.left;
        } else if (distanceX < 0 && mImageRect.right + distanceX < rightLimit) {
            distanceX = rightLimit - mImageRect.right;
        }

        if (topLimit <= mImageRect.top && bottomLimit >= mImageRect.bottom) {
            distanceY = 0;
        } else if (distanceY > 0 && mImageRect.top + distanceY > topLimit) {
            distanceY = -mImageRect.top;
        } else if (distanceY < 0 && mImageRect.bottom + distanceY < bottomLimit) {
            distanceY = bottomLimit - mImageRect.bottom;
        }
        mScaleMatrix.postTranslate(distanceX, distanceY);
        setImageMatrix(mScaleMatrix);
        // The rect is rebuilt from the intrinsic size instead of offset, so it always matches the
        // matrix exactly.
        mImageRect.set(0, 0, mImageWidth, mImageHeight);
        mScaleMatrix.mapRect(mImageRect);
    }

    /**
     * Translate, scale, translate back scales about the focus point; nothing clamps here,
     * settleImage corrects the result when the pinch ends.
     */
    private void scaleImage(float scale, float focusX, float focusY) {
        mScaleMatrix.postTranslate(-focusX, -focusY);
        mScaleMatrix.postScale(scale, scale);
        mScaleMatrix.postTranslate(focusX, focusY);
        setImageMatrix(mScaleMatrix);
        mImageRect.set(0, 0, mImageWidth, mImageHeight);
        mScaleMatrix.mapRect(mImageRect);
    }

    /**
     * Computes the shift and scale needed to bring the image back into place, and animates them
     * when any is non-zero.
     */
    private void settleImage() {
        int conteinerLeft = 0;
        int conteinerRight = getWidth() - getPaddingLeft() - getPaddingRight();
        int conteinerTop = 0;
        int conteinerBottom = getHeight() - getPaddingTop() - getPaddingBottom();

        float conteinerWidth = conteinerRight - conteinerLeft;
        float conteinerHeight = conteinerBottom - conteinerTop;

        float moveByX = 0f;
        float moveByY = 0f;

        // A narrower image is centered. Example: container 400, rect width 300 with centerX 180
        // gives moveByX = 200 - 180 = 20; a wider image only has gaps at its edges closed.
        if (mImageRect.width() < conteinerWidth) {
            moveByX = conteinerWidth * 0.5f - mImageRect.centerX();
        } else if (mImageRect.left > conteinerLeft) {
            moveByX = conteinerLeft - mImageRect.left;
        } else if (mImageRect.right < conteinerRight) {
            moveByX = conteinerRight - mImageRect.right;
        }

        if (mImageRect.height() < conteinerHeight) {
            moveByY = conteinerHeight * 0.5f - mImageRect.centerY();
        } else if (mImageRect.top > conteinerTop) {
            moveByY = conteinerTop - mImageRect.top;
        } else if (mImageRect.bottom < conteinerBottom) {
            moveByY = conteinerBottom - mImageRect.bottom;
        }

        // Truncated fitted width; an image shown narrower is scaled back, e.g. fitted 400 and
        // current 200 give scale 2, while 0 means no rescale.
        int width = (int) (mImageWidth * mInitScale);
        float scale = 0;
        if (mImageRect.width() < width) {
            scale = width / mImageRect.width();
        }

        if (moveByX != 0 || moveByY != 0 || scale != 0) {
            mAnimation = new SettleImageAnimation(scale, moveByX, moveByY, 250L);
            mAnimation.start();
        }
    }

    /**
     * Double-tap toggle: returns a zoomed image to the fitted scale, otherwise zooms to an
     * absolute matrix scale of 2, animated about the tapped point.
     */
    private void zoomImage(float focusX, float focusY) {
        int leftLimit = getLeft() + getPaddingLeft();
        int rightLimit = getRight() - getPaddingRight();
        int topLimit = getTop() + getPaddingTop();
        int bottomLimit = getBottom() - getPaddingBottom();
        int containerWidth = leftLimit - rightLimit;
        int containerHeight = topLimit - bottomLimit;

        float[] matrixValues = new float[9];
        mScaleMatrix.getValues(matrixValues);
        float curentScale = matrixValues[0];
        float scaleRatio = mInitScale / curentScale;

        // Zoomed-out branch needs current above about 1.11 times the fitted scale. Example: fitted
        // 0.5, current 2.0 gives 0.25 and returns to 0.5; fitted 0.5, current 0.5 gives 1.0, so
        // the else branch yields 2 / 0.5 = 4.
        if (curentScale > mInitScale && scaleRatio < 0.9f) {
            scaleRatio = mInitScale / curentScale; // Image is zoom
        } else {
            scaleRatio = 2f / curentScale; // Image is fit to the panel
        }
        float scale = scaleRatio;

        Matrix matrix = new Matrix(mScaleMatrix);
        matrix.postTranslate(-focusX, -focusY);
        matrix.postScale(scale, scale);
        matrix.postTranslate(focusX, focusY);
        RectF rectF = new RectF(0, 0, mImageWidth, mImageHeight);
        matrix.mapRect(rectF);

        // The animation's onFinish calls settleImage, which pulls the zoomed image back inside the
        // bounds.
        mAnimation = new ScaleImageAnimation(scale, focusX, focusY, 250L);
        mAnimation.start();
    }

    /**
     * Set Listener for touch events.
     * 
     * @param onImageViewTouchActionListener
     */
    public void setOnImageViewTouchActionListener(OnImageViewTouchActionListener onImageViewTouchActionListener) {
        mOnImageViewTouchActionListener = onImageViewTouchActionListener;
    }

    /**
     * Tells whether the image overhangs the content area on the side a gesture would reveal. With
     * no direction, any overhang counts. A mostly horizontal positive dx needs overhang on the
     * left, a negative one on the right; ties and vertical gestures check top or bottom.
     */
    private boolean isImageMovable(float dx, float dy) {
        int leftLimit = 0;
        int rightLimit = getWidth() - getPaddingLeft() - getPaddingRight();
        int topLimit = 0;
        int bottomLimit = getHeight() - getPaddingTop() - getPaddingBottom();
        if (dx == 0 && dy == 0) {
            return leftLimit > mImageRect.left || rightLimit < mImageRect.right
                    || topLimit > mImageRect.top || bottomLimit < mImageRect.bottom;
        } else {
            if (dx > 0 && Math.abs(dx) > Math.abs(dy)) {
                return leftLimit > mImageRect.left;
            } else if (dx < 0 && Math.abs(dx) > Math.abs(dy)) {
                return rightLimit < mImageRect.right;
            } else {
                return topLimit > mImageRect.top || bottomLimit < mImageRect.bottom;
            }
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // The copy lets ImageTouchController.onClick call the listener, because in scale mode
        // touches never reach ImageView's click handling.
        super.setOnClickListener(l);
        mOnClickListener = l;
    }

    /**
     * Cancel all running animations in this view. This should call in activity lifecycle methods.
     */
    public void cancelAnimation() {
        // Stops the current task and forgets it so later finish callbacks do not act on it.
        if (mAnimation != null) {
            mAnimation.stop();
            mAnimation = null;
        }
    }

    /**
     * Magnify or compress image to fit the panel.
     * 
     * @param magnify Sets whether the image is always magnified or compressed. When this field is
     * set to true, the small images will be magnified to the minimum initial size of the view. When
     * this field is set to false, the small images will be displayed with the original resolution.
     */
    public void setScaleFitView(boolean magnify) {
        // Takes effect at the next measure, when initImageRect runs again.
        mScaleFitView = magnify;
    }

    /**
     * Set the clipping area for image view.
     * 
     * @param left
     * @param top
     * @param right
     * @param bottom
     */
    public void setClipRect(int left, int top, int right, int bottom) {
        // The Rect is reused across calls; no redraw is requested, so the new clip appears at the
        // next draw.
        if (mClipRect == null) {
            mClipRect = new Rect();
        }
        mClipRect.set(left, top, right, bottom);
    }
    
    /**
     * Set ratio of width to height. If aspect ratio is >0 then imageView is measured 
     * with this aspect ratio.
     * 
     * @param aspectRatio
     */
    public void setAspectRatio(float aspectRatio) {
        // No layout is requested here; the ratio applies at the next measure.
        mAspectRatio = aspectRatio;
    }
    
    /**
     * @return ratio of width to height, returns value <=0 if aspect ratio is not set.
     */
    public float getAspectRatio() {
        return mAspectRatio;
    }
    
    
    /**
     * Set the clipping insets for image view.
     * 
     * @param left
     * @param top
     * @param right
     * @param bottom
     */
    @Deprecated
    public void setCliping(int left, int top, int right, int bottom) {
        // Insets are measured inward from each edge of the view and are ignored once setClipRect
        // has been called.
        mClipLeft = left;
        mClipTop = top;
        mClipRight = right;
        mClipBottom = bottom;
    }

    /**
     * Handles touch gestures: clicks, moving and pinch scaling.
     */
    private class ImageTouchController implements ViewTouchController.OnMoveListener,
            ViewTouchController.OnClickListener {

        @Override
        public boolean onClick(float x, float y) {
            // Returns true only when a listener was there to handle the click.
            if (mOnClickListener != null) {
                mOnClickListener.onClick(AnuImageView.this);
                return true;
            }
            return false;
        }

        @Override
        public boolean onDoubleClick(float x, float y) {
            zoomImage(x, y);
            return true;
        }

        @Override
        public boolean onTouchStart() {
            // Notifies the listener only when the mapped image extends past both the left and
            // right limits computed from the view's position and padding; the touch is consumed
            // either way.
            int leftLimit = getLeft() + getPaddingLeft();
            int rightLimit = getRight() - getPaddingRight();
            if (leftLimit > mImageRect.left && rightLimit < mImageRect.right) {
                if (mOnImageViewTouchActionListener != null) {
                    mOnImageViewTouchActionListener.onTouchActionStart();
                }
            }
            return true;
        }

        @Override
        public void onMoveStart(float x, float y) {
            // The start coordinates are passed to isImageMovable as a direction.
            if (isImageMovable(x, y) && mOnImageViewTouchActionListener != null) {
                mOnImageViewTouchActionListener.onTouchActionStart();
            }
        }

        @Override
        public void onMoveEnd(float velocityX, float velocityY) {
            // The end is always reported, but a fling starts only if the image can move in the
            // velocity's direction.
            if (mOnImageViewTouchActionListener != null) {
                mOnImageViewTouchActionListener.onTouchActionEnd();
            }
            if (isImageMovable(velocityX, velocityY)) {
                mAnimation = new KineticMoveAnimation(velocityX, velocityY, 500L);
                mAnimation.start();
            }
        }

        @Override
        public boolean onMove(float distanceX, float distanceY) {
            if (isImageMovable(distanceX, distanceY)) {
                moveImage(distanceX, distanceY);
            }
            return true;
        }

        @Override
        public boolean onPinchRotate(float angle, float focusX, float focusY) {
            // Rotation is not handled, so the image never rotates and the X scale read elsewhere
            // stays the plain scale.
            return false;
        }

        @Override
        public boolean onPinchStart() {
            if (mOnImageViewTouchActionListener != null) {
                mOnImageViewTouchActionListener.onTouchActionStart();
            }
            return true;
        }

        @Override
        public boolean onPinchScale(float scale, float focusX, float focusY) {
            scaleImage(scale, focusX, focusY);
            return true;
        }

        @Override
        public void onPinchEnd(float scale, float focusX, float focusY, float angle) {
            if (mOnImageViewTouchActionListener != null) {
                mOnImageViewTouchActionListener.onTouchActionEnd();
            }
            // Settling after the pinch fixes any overhang or under-zoom that scaleImage allowed.
            settleImage();
        }

        @Override
        public boolean onTouchEnd() {
            return true;
        }

        @Override
        public void onDoubleTouch(float x, float y) {
        }

        @Override
        public void onLongClick(float x, float y) {
        }
    }

    /**
     * Animation for kinetic and rollback move.
     */
    private class KineticMoveAnimation extends Animation {

        private DecelerateInterpolator mInterpolator = new DecelerateInterpolator();

        private float mSpeedX;

        private float mSpeedY;

        public KineticMoveAnimation(float speedX, float speedY, long totalTime) {
            super(totalTime);
            // Velocity is multiplied by 18 and divided by screen density to give a per-tick step.
            float density = getResources().getDisplayMetrics().density;
            int kineticMultiplier = 18;
            mSpeedX = speedX * kineticMultiplier / density;
            mSpeedY = speedY * kineticMultiplier / density;
        }

        @Override
        public void onTick(long tillFinish) {
            long totalTimeInMillis = getDuration();
            long currentTimeInMillis = totalTimeInMillis - tillFinish;
            float ratio = currentTimeInMillis / (float) totalTimeInMillis;
            if (ratio > 1) {
                return;
            }
            float interpolation = 1 - mInterpolator.getInterpolation(ratio);
            float dx = mSpeedX - mSpeedX * (1 - interpolation);
            float dy = mSpeedY - mSpeedY * (1 - interpolation);
            // moveImage clamps each step, so the fling stops at the image edges.
            moveImage(dx, dy);
        }
    }

    /**
     * Animation for rollback image to default size and zooming on double touch effect.
     */
    private class ScaleImageAnimation extends Animation {
        private DecelerateInterpolator mInterpolator = new DecelerateInterpolator();

        private float mScaleFactor;

        private float mCurrentScaleFactor;

        private float mScale;

        private float mPivotX;

        private float mPivotY;

        public ScaleImageAnimation(float scale, float pivotX, float pivotY, long totalTime) {
            super(totalTime);
            // The cumulative factor runs from 1 to the target scale; each tick applies only the
            // increment since the last tick.
            mCurrentScaleFactor = 1;
            mScale = scale;
            mPivotX = pivotX;
            mPivotY = pivotY;
            mScaleFactor = scale - mCurrentScaleFactor;
        }

        @Override
        public void onTick(long tillFinish) {
            long totalTimeInMillis = getDuration();
            long currentTimeInMillis = totalTimeInMillis - tillFinish;
            float ratio = currentTimeInMillis / (float) totalTimeInMillis;
            if (ratio > 1) {
                return;
            }
            float interpolation = mInterpolator.getInterpolation(ratio);
            if (mScale != 0) {
                float scale = 1 + mScaleFactor * interpolation;
                // Example: target 4 at interpolation 0.75 gives 1 + 3 * 0.75 = 3.25; if 2.5 was
                // already applied, this tick scales by 1.3, so the product ends at exactly 4.
                float s = scale / mCurrentScaleFactor;
                mCurrentScaleFactor = scale;
                mScaleMatrix.postTranslate(-mPivotX, -mPivotY);
                mScaleMatrix.postScale(s, s);
                mScaleMatrix.postTranslate(mPivotX, mPivotY);
            }
            setImageMatrix(mScaleMatrix);
            mImageRect.set(0, 0, mImageWidth, mImageHeight);
            mScaleMatrix.mapRect(mImageRect);
        }

        @Override
        public void onFinish() {
            // The base onFinish clears mAnimation first, so settleImage can start a new settle
            // animation in its place.
            super.onFinish();
            settleImage();
        }
    }

    /**
     * Animation for moving the image back into the view bounds and restoring its initial size.
     */
    private class SettleImageAnimation extends Animation {

        private DecelerateInterpolator mInterpolator = new DecelerateInterpolator();

        private float mScaleFactor;

        private float mCurrentScaleFactor;

        private float mMoveByX;

        private float mMoveByY;

        private float mPivotX;

        private float mPivotY;

        private float mElapsedX;

        private float mElapsedY;

        private float mScale;

        public SettleImageAnimation(float scale, float moveByX, float moveByY, long totalTime) {
            super(totalTime);
            mCurrentScaleFactor = 1;
            mScale = scale;
            mMoveByX = moveByX;
            mMoveByY = moveByY;
            mScaleFactor = mScale - mCurrentScaleFactor;
        }

        @Override
        public void onTick(long tillFinish) {
            long totalTimeInMillis = getDuration();
            long currentTimeInMillis = totalTimeInMillis - tillFinish;
            float ratio = currentTimeInMillis / (float) totalTimeInMillis;
            if (ratio > 1) {
                return;
            }
            float interpolation = mInterpolator.getInterpolation(ratio);

            if (mScale != 0) {
                float scale = 1 + mScaleFactor * interpolation;
                float s = scale / mCurrentScaleFactor;
                mCurrentScaleFactor = scale;
                // The pivot follows the image center on every tick, so the rescale keeps the image
                // centered while it moves.
                mPivotX = mImageRect.centerX();
                mPivotY = mImageRect.centerY();
                mScaleMatrix.postTranslate(-mPivotX, -mPivotY);
                mScaleMatrix.postScale(s, s);
                mScaleMatrix.postTranslate(mPivotX, mPivotY);
            }

            if (mMoveByX != 0 || mMoveByY != 0) {
                // The translation is applied as the difference from what is already applied.
                // Example: moveByX 20 at interpolation 0.75 gives 15; with 10 applied, this tick
                // moves 5.
                float tX = interpolation * mMoveByX;
                float tY = interpolation * mMoveByY;
                float dx = tX - mElapsedX;
                float dy = tY - mElapsedY;
                mElapsedX = tX;
                mElapsedY = tY;
                mScaleMatrix.postTranslate(dx, dy);
            }

            setImageMatrix(mScaleMatrix);
            mImageRect.set(0, 0, mImageWidth, mImageHeight);
            mScaleMatrix.mapRect(mImageRect);
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // When a rescale was requested, the layout is rebuilt from scratch so accumulated
            // float error does not linger; a settle with scale 0 keeps the animated result.
            if (mScale >= 1) {
                initImageRect();
            }
        }
    }

    /**
     * Timed base for the image animations; getDuration feeds the elapsed-time ratio each onTick
     * computes from the remaining time.
     */
    private abstract class Animation extends AnuTimerTask {

        private long mDuration;

        public Animation(long totalTime) {
            super(totalTime, 16L);
            mDuration = totalTime;
        }

        @Override
        public void onFinish() {
            // Only the current animation clears mAnimation, so an older one finishing does not
            // cancel a newer one.
            if (mAnimation == this) {
                cancelAnimation();
            }
        }

        public long getDuration() {
            return mDuration;
        }

    }

    /** Listener for touch events. */
    public static interface OnImageViewTouchActionListener {

        /**
         * Fired on pinch start, on a drag start the image can follow, and on touch start with
         * horizontal overhang, so it can fire more than once per gesture.
         */
        void onTouchActionStart();

        /**
         * Fired at the end of every drag and every pinch, whether or not the start was reported.
         */
        void onTouchActionEnd();

        void onMoveStart();

    }
}
