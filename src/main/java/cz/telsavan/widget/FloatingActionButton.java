/*
 * Draws an ImageButton as a solid circle of fixed size with a simulated or platform elevation.
 * Every constructor calls init, which reads the custom attributes, resolves the fill color, picks
 * the background drawable for the platform level and decides whether a shadow must be painted by
 * hand. When that fake mode is on, draw paints a radial-gradient circle beneath the button and
 * then lets the superclass draw on top, using the size, elevation and offset fields that init set.
 */
package cz.telsavan.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;

import cz.dalretra.pubtran.R;

/**
 * An implementation of ImageButton that provides elevation effect. When in pressed state, ripple
 * effect is provided on Android 5.0. On Android 4.4 or lower, shadow is
 * drawn to simulate elevation on pre Lollipop devices. 
 * <p>
 * Can be set by attributes anuFabElevation, anuFabSize and anuFabFakeElevation. Setting anuFabElevation
 * will define how the FAB button shadow will look like (elevation amount). When anuFabFakeElevation
 * is true, the shadow will be drawn despite the fact, that the platform supports elevation.
 * </p>
 * <p> 
 * The FAB color can be customized via anuFabColor attribute, otherwise colorAccent of the theme
 * is used.
 * </p>
 *
 */
public class FloatingActionButton extends ImageButton {

	/**
	 * Sizes and elevation are in dp; init multiplies them by the display density, so at density 2
	 * the big size becomes 112 px.
	 */
	private static final int FAB_SIZE_BIG = 56;
	private static final int FAB_SIZE_SMALL = 40;
	private static final int FAB_ELEVATION = 5;
	//For drawing shadows
	private static final int FAB_SHADOW_OFFSET = 2;
	private static final int SHADOW_COLOR_END = 0;
	private static final int SHADOW_COLOR_START = 0xA9000000;
	
	private int mSize;
	/**
	 * Integer.MIN_VALUE marks that no color attribute was given, which makes init fall back to the
	 * theme's colorAccent.
	 */
	private int mPrimaryColor = Integer.MIN_VALUE;
	/**
	 * Used only as the ripple color of the API 21 background.
	 */
	private int mAccentColor = 0x33000000;
	private float mElevation;
	private float mShadowOffset;
	private boolean mFakeElevation;
	private Paint mElevationPaint;
	
	public FloatingActionButton(Context context) {
		super(context);
		init(context, null);
	}

	public FloatingActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public FloatingActionButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	@TargetApi(21)
	public FloatingActionButton(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs);
	}
	
	@SuppressWarnings("deprecation")
	private void init(Context context, AttributeSet attrs) {
		boolean shadowCompat = false;
		setPadding(0, 0, 0, 0);
		setMinimumHeight(0);
		setMinimumWidth(0);
		
		float density = getResources().getDisplayMetrics().density;
		mShadowOffset = FAB_SHADOW_OFFSET * density;
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FloatingActionButton, 0, 0);
			mElevation = a.getDimensionPixelSize(R.styleable.FloatingActionButton_anuFabElevation, (int)(FAB_ELEVATION*density));
			// The size attribute is read as an integer number of dp, not as a dimension, and
			// scaled by density here.
			mSize = (int) (a.getInteger(R.styleable.FloatingActionButton_anuFabSize, FAB_SIZE_BIG)*density);
			mPrimaryColor = a.getColor(R.styleable.FloatingActionButton_anuFabColor, Integer.MIN_VALUE);
			shadowCompat = a.getBoolean(R.styleable.FloatingActionButton_anuFabFakeElevation, false);
			a.recycle();
		} else {
			mElevation = (FAB_ELEVATION*density);
			mSize = (int) (FAB_SIZE_BIG*density);
		}
		// getColor returns the sentinel default when the attribute is missing, so this also covers
		// the case with no attributes at all.
		if (mPrimaryColor == Integer.MIN_VALUE) {
			TypedValue typedValue = new TypedValue();
			Resources.Theme theme = context.getTheme();
			theme.resolveAttribute(R.attr.colorAccent, typedValue, true);
			mPrimaryColor = typedValue.data;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setBackground(createBackground21());
			if (!shadowCompat) {
				setElevation(mElevation);
			} else {
				setElevation(0);
				// In fake mode the elevation is halved because it becomes the extra shadow radius:
				// 5 dp at density 2 gives 10 px, then 5 px.
				mElevation /= 2;
				mFakeElevation = true;				
			}
		} else {
			setBackgroundDrawable(createBackground());
			mFakeElevation = true;
			mElevation /= 2;
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (mFakeElevation) {
			canvas.save();
			Rect r = canvas.getClipBounds();
			// Negative insets widen the clip by the elevation sideways and by elevation plus
			// shadow offset vertically, so the shadow circle, shifted down by the offset, is not
			// cut at the view edge.
			r.inset(-(int)mElevation, -(int)(mElevation+mShadowOffset));
			canvas.clipRect(r, Region.Op.REPLACE);
	        int width = getWidth();
	        int height = getHeight();
	        int x = width/2;
	        int y = height/2;
	        // For a 112 px button with 5 px elevation the shadow radius is 56 + 5 = 61 px.
	        float radius = mSize/2 + mElevation;
	        // The paint is built once on the first fake-elevation draw, so its gradient center and
	        // radius come from the size at that draw.
	        if (mElevationPaint == null) {
		        // With null positions the three colors are evenly spaced, so the shadow stays at
		        // full strength out to half the radius and then fades to the end color at the
		        // edge.
		        RadialGradient gradient = new RadialGradient(x, y+mShadowOffset, radius, 
		        		new int[] { SHADOW_COLOR_START, SHADOW_COLOR_START, SHADOW_COLOR_END }, 
		        		null, Shader.TileMode.CLAMP);
	        	mElevationPaint = new Paint();
	        	mElevationPaint.setDither(true);
	        	mElevationPaint.setShader(gradient);
	        	mElevationPaint.setStyle(Paint.Style.FILL);
	        	mElevationPaint.setAntiAlias(false);
	        }
	        canvas.drawCircle(x, y+mShadowOffset, radius, mElevationPaint);
	        canvas.restore();
			ViewParent p = getParent();
			if (p instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) p;
				// Parent clipping is turned off only for this draw so content may extend past the
				// view, and it is set back to its previous value afterwards.
				boolean clipChildren = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
						|| vg.getClipChildren();
				vg.setClipChildren(false);
				super.draw(canvas);
				vg.setClipChildren(clipChildren);
			} else {
				super.draw(canvas);
			}
		} else {
			super.draw(canvas);
		}
	}
	
	@TargetApi(21)
	private Drawable createBackground21() {
		// The oval is the ripple content and the mask is null, so the ripple is bounded by the
		// content drawable.
		return new RippleDrawable(ColorStateList.valueOf(mAccentColor), 
				createCustomOval(mPrimaryColor), 
				null);
	}
	
	private Drawable createBackground() {
		StateListDrawable states = new StateListDrawable();
		// The pressed state must be added before the empty state set, which matches any state;
		// each channel is scaled to 75%, so a red of 200 becomes 150.
		states.addState(new int[] {android.R.attr.state_pressed}, 
				createCustomOval(Color.rgb((int)(Color.red(mPrimaryColor) * 0.75), 
						(int)(Color.green(mPrimaryColor) * 0.75), 
						(int)(Color.blue(mPrimaryColor) * 0.75))));
		states.addState(new int[] {}, 
				createCustomOval(mPrimaryColor));
		return states;
	}
	
	private ShapeDrawable createCustomOval(int color) {
		// The shape ignores the view bounds, so the oval stays mSize across even when the view is
		// laid out larger.
		CustomOvalShape oval = new CustomOvalShape(mSize);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setShape(oval);
		drawable.setIntrinsicWidth(mSize);
		drawable.setIntrinsicHeight(mSize);
		drawable.getPaint().setColor(color);
		return drawable;
	}
	
	/** Oval shape with fixed size
	 * 
	 */
	private static class CustomOvalShape extends OvalShape {

		private int mFixedSize;
		
		private CustomOvalShape(int size) {
			mFixedSize = size;
		}
		
        @Override
        protected void onResize(float width, float height) {
            // Passing the fixed size instead of the given width and height keeps the oval's
            // rectangle at mSize by mSize on every resize.
            super.onResize(mFixedSize, mFixedSize);
        }
		
	}

}
