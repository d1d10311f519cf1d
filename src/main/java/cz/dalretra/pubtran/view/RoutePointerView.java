/*
 * Draws two filled triangles pointing at each other, one on the left edge and one on the right,
 * each 14 dp wide and tall, in grey until setColor changes the colour. The view is always 14 dp
 * high and takes its width from the parent.
 */
package cz.dalretra.pubtran.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import app.util.AppUtils;

public class RoutePointerView extends View {

    private static final int POINTER_WIDTH = AppUtils.dpToPx(14);
    private static final int POINTER_HEIGHT = AppUtils.dpToPx(14);

    private Paint paint;
    private Path path;

    public RoutePointerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        path = new Path();
        initPaint();
    }

    private void initPaint() {
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(0xFFBBBBBB);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();
        // Left triangle: its tip sits at half height, 14 dp in from the left edge; the second path
        // mirrors it from the right edge.
        path.moveTo(0, 0);
        path.lineTo(POINTER_WIDTH, POINTER_HEIGHT / 2f);
        path.lineTo(0, POINTER_HEIGHT);
        path.lineTo(0, 0);
        canvas.drawPath(path, paint);
        path.reset();
        path.moveTo(getWidth(), 0);
        path.lineTo(getWidth(), POINTER_HEIGHT);
        path.lineTo(getWidth() - POINTER_WIDTH, POINTER_HEIGHT / 2f);
        path.lineTo(getWidth(), 0);
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // Only UNSPECIFIED width is rejected; AT_MOST and EXACTLY both take the full offered
        // width.
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            throw new RuntimeException("The width wrap_content is not supported by this view");
        }
        setMeasuredDimension(widthSize, POINTER_HEIGHT);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }
}
