/*
 * Draws a stop bullet on a route line: a filled circle as wide as the view, plus a thin bar from
 * the top edge and one from the bottom edge that meet at its centre. setState picks which bars
 * exist and which parts use the highlight colour instead of the route colour. It does not request
 * a redraw itself.
 */
package cz.dalretra.pubtran.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import cz.dalretra.pubtran.R;

import app.util.AppUtils;

public class RouteBulletView extends View {

    private static final int BULLET_WIDTH = AppUtils.dpToPx(2);

    /**
     * highlightPaint starts as a copy of normalPaint, so it keeps anti-aliasing and only its
     * colour changes in setState.
     */
    private Paint normalPaint, highlightPaint;

    private boolean hasTop, hasBottom;
    private boolean boarded, topBoarded, bottomBoarded;

    public RouteBulletView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        normalPaint = new Paint();
        normalPaint.setColor(ContextCompat.getColor(getContext(), R.color.route));
        normalPaint.setAntiAlias(true);
        highlightPaint = new Paint(normalPaint);
    }

    public void setState(int color, boolean hasTop, boolean topBoarded, boolean boarded, boolean bottomBoarded, boolean hasBottom) {
        highlightPaint.setColor(color);
        this.hasTop = hasTop;
        this.topBoarded = topBoarded;
        this.boarded = boarded;
        this.bottomBoarded = bottomBoarded;
        this.hasBottom = hasBottom;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Centres the 2 dp bar horizontally: on a 24 px wide view with a 2 px bar, it spans x 11
        // to 13.
        int startX = getWidth() / 2 - BULLET_WIDTH / 2;
        if (hasTop) {
            Paint convertedPaint = normalPaint;
            // A bar is highlighted only when this stop and its neighbour are both boarded, so the
            // highlight covers just the ridden stretch.
            if (boarded && topBoarded) {
                convertedPaint = highlightPaint;
            }
            canvas.drawRect(startX, 0, startX + BULLET_WIDTH, getHeight() / 2, convertedPaint);
        }
        if (hasBottom) {
            Paint convertedPaint = normalPaint;
            if (boarded && bottomBoarded) {
                convertedPaint = highlightPaint;
            }
            canvas.drawRect(startX, getHeight() / 2, startX + BULLET_WIDTH, getHeight(), convertedPaint);
        }
        Paint convertedPaint = normalPaint;
        if (boarded) {
            convertedPaint = highlightPaint;
        }
        canvas.drawCircle(getWidth() / 2, getHeight() / 2f, getWidth() / 2, convertedPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Width must be exact. Height keeps close to a square: EXACTLY keeps the given height,
        // AT_MOST caps it at the width (e.g. width 24 with at most 100 gives 24), and UNSPECIFIED
        // uses the width.
        if (widthMode != MeasureSpec.EXACTLY) {
            throw new IllegalArgumentException("Width must be specified explicitly.");
        }
        switch (heightMode) {
            case MeasureSpec.EXACTLY:
                break;
            case MeasureSpec.AT_MOST:
                height = Math.min(width, height);
                break;
            case MeasureSpec.UNSPECIFIED:
                height = width;
                break;
            default:
                throw new IllegalStateException("Unexpected height measure mode.");
        }
        setMeasuredDimension(width, height);
    }
}
