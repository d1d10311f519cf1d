package cz.obrirel.libmapy.widget.motion;

import android.graphics.Point;
import android.graphics.PointF;

/**
 * Rozsireny Point trida o vzdalenost k bodu
 *
 */
public class MotionPoint extends PointF {

	/* Konstruktory */
	public MotionPoint() {
		super();
	}
	public MotionPoint(float x, float y) {
		super(x, y);
	}
	public MotionPoint(Point origins) {
		super(origins);
	}
	
	/* Metody tridy */
	
	/**
	 * Vypocte Euclidovskou vzdalenost mezi timto bodem a cilovym bodem.
	 * @param pFinish - cilovy bod
	 * @return double - vraci velikost vzdalenosti bodu v px
	 */
    public double distanceTo(PointF pFinish) {

    	// The differences are taken in float and squared in double; from (0,0) to (3,4) the result
    	// is 5 px.
    	double a = (pFinish.x - this.x);
    	double b = (pFinish.y - this.y);
    	
    	/* Euclídovská vzdálenost */
    	return Math.sqrt((a * a) + (b * b));
    }

}
