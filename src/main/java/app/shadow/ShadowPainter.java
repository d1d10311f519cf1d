/*
 * Draws soft shadows for pie-shaped arcs and rectangles using gradient paints built from one
 * shadow color, which setColors splits into three alpha levels. The gradient arrays are static and
 * refilled on every draw call, so all instances share them. Both draw methods change the RectF
 * passed in, and they apply the matrix only between save and restore.
 */
package app.shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

public class ShadowPainter
{
	private static final float[] linearPositions = new float[] {0f, 0.5f, 1f};
	private static final int[] radialColors = new int[4];
	private static final int[] linearColors = new int[3];
	private static final float[] radialPositions = new float[] {0f, 0f, 0.5f, 1f};

	private final Paint radialPaint;
	private final Paint solidPaint;
	private final Paint linearPaint;
	private final Path path = new Path();
	private int darkColor;
	private int midColor;
	private int lightColor;

	public ShadowPainter()
	{
		this(Color.BLACK);
	}

	/**
	 * setColors must run first because solidPaint takes darkColor; linearPaint copies
	 * radialPaint's dither flag and fill style.
	 */
	public ShadowPainter(int shadowColor)
	{
		setColors(shadowColor);
		radialPaint = new Paint(Paint.DITHER_FLAG);
		radialPaint.setStyle(Paint.Style.FILL);
		solidPaint = new Paint();
		solidPaint.setColor(darkColor);
		linearPaint = new Paint(radialPaint);
	}

	public void drawArcShadow(Canvas canvas, Matrix matrix, RectF rect, int size, float startAngle,
			float sweepAngle)
	{
		// A negative sweep draws an inner shadow over the unchanged rect, darkest at the rim.
		boolean inside = sweepAngle < 0;

		Path path = this.path;
		if (inside)
		{
			radialColors[0] = 0;
			radialColors[1] = lightColor;
			radialColors[2] = midColor;
			radialColors[3] = darkColor;
		}
		else
		{
			path.rewind();
			path.moveTo(rect.centerX(), rect.centerY());
			path.arcTo(rect, startAngle, sweepAngle);
			path.close();

			// Grows the caller's rect by size on each side; the wedge saved in path is later
			// clipped out, leaving only the outer band.
			rect.inset(-size, -size);
			radialColors[0] = 0;
			radialColors[1] = darkColor;
			radialColors[2] = midColor;
			radialColors[3] = lightColor;
		}

		float width = rect.width();

		// Where the band starts, as a fraction of the radius: width 200 and size 20 give 1 -
		// 20/100 = 0.8, so the positions become {0, 0.8, 0.9, 1}.
		float size05 = 1 - size / (width / 2);
		radialPositions[1] = size05;
		radialPositions[2] = (1 - size05) / 2 + size05;
		RadialGradient shader = new RadialGradient(rect.centerX(), rect.centerY(), width / 2,
				radialColors, radialPositions, Shader.TileMode.CLAMP);
		radialPaint.setShader(shader);


		canvas.save();
		canvas.concat(matrix);

		if (!inside)
			canvas.clipPath(path, Region.Op.DIFFERENCE);
		canvas.drawArc(rect, startAngle, sweepAngle, true, radialPaint);
		canvas.restore();
	}

	public void drawRectShadow(Canvas canvas, Matrix matrix, RectF rect, int size)
	{
		// With the offset below, the top moves up by size while the bottom stays put, so the
		// shadow reaches above the original rect.
		rect.bottom += size;
		rect.offset(0, -size);

		linearColors[0] = lightColor;
		linearColors[1] = midColor;
		linearColors[2] = darkColor;

		Shader shader =
				new LinearGradient(rect.left, rect.top, rect.left, rect.bottom, linearColors,
						linearPositions, Shader.TileMode.CLAMP);
		linearPaint.setShader(shader);

		canvas.save();
		canvas.concat(matrix);
		canvas.drawRect(rect, linearPaint);
		canvas.restore();
	}

	public Paint getSolidPaint()
	{
		return solidPaint;
	}

	public void setColors(int shadowColor)
	{
		// Alpha 68, 20 and 0 for the dark, middle and transparent gradient stops.
		darkColor = ColorUtils.setAlphaComponent(shadowColor, 68);
		midColor = ColorUtils.setAlphaComponent(shadowColor, 20);
		lightColor = ColorUtils.setAlphaComponent(shadowColor, 0);
	}
}
