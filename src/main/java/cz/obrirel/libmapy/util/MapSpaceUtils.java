package cz.obrirel.libmapy.util;

import android.graphics.Rect;

import cz.obrirel.libmapy.controller.MapSpaceController;
import cz.obrirel.libmapy.core.MapSpaceInfo;
import cz.obrirel.libmapy.core.RectD;
import cz.obrirel.libmapy.core.jni.utils.Point;
import cz.obrirel.libmapy.location.AnuLocation;

import java.util.List;

public class MapSpaceUtils {

	/**
	 * Compute new map center for a custom layout
	 * 
	 * @param currLocation current map center in mercator coordinates
	 * @param zoom current zoom
	 * @param mapSpaceInfo {@link MapSpaceInfo}
	 * @param rect custom layout
	 * @return new map center
	 */
	public static AnuLocation computeNewCenterLocation(AnuLocation currLocation, float zoom, MapSpaceInfo mapSpaceInfo, Rect rect) {
		// Integer division, so an odd viewport size rounds the center down.
		int viewportCenterX = mapSpaceInfo.getViewportWidth() / 2;
		int viewportCenterY = mapSpaceInfo.getViewportHeight() / 2;
		float density = mapSpaceInfo.getDensityScale();

		float metersPerPx = mapSpaceInfo.getMetersPerPx();
		// Moves the center up by half the rect height, converted from px using density. For
		// example, center 500, rect height 300 and density 2 give 500 - 75 = 425.
		double newViewportCenterYDp = viewportCenterY - (rect.bottom - rect.top) * 0.5f / density;
		double newViewportCenterXDp = viewportCenterX - (rect.right - rect.left) * 0.5f / density;
		// metersPerPx cancels out of diffX and diffY, so each offset is the center shift times
		// zoom. metersPerPx must be nonzero.
		double zoomRatio = zoom / metersPerPx;
		double diffY = (newViewportCenterYDp - viewportCenterY) * metersPerPx * zoomRatio;
		double diffX = (newViewportCenterXDp - viewportCenterX) * metersPerPx * zoomRatio;

		// The offsets are truncated toward zero before being added to the mercator coordinates.
		return AnuLocation.createLocationFromMercator(currLocation.getMercatorX() + (int) diffX,
				currLocation.getMercatorY() + (int) diffY, 0);
	}

	/**
	 * Compute {@link RectD} from source space to viewport space
	 * @param mapSpaceController controller used for the conversion
	 * @param src rect in source space
	 * @return viewport space {@link RectD}
	 */
	public static RectD computeViewportSpace(MapSpaceController mapSpaceController, RectD src) {
		// All four corners are converted and unioned, so the result bounds the source rect even
		// when the projection does not keep it axis-aligned.
		double[] viewCoords = mapSpaceController.convertMercatorToPx(src.left, src.top);
		double[] viewCoords2 = mapSpaceController.convertMercatorToPx(src.left, src.bottom);
		double[] viewCoords3 = mapSpaceController.convertMercatorToPx(src.right,src.top);
		double[] viewCoords4 = mapSpaceController.convertMercatorToPx(src.right, src.bottom);

		RectD rectD = new RectD();
		// If any corner fails to convert, the rect is returned unset.
		rectD.setUnset();
		if(viewCoords!=null && viewCoords2!=null && viewCoords3!=null && viewCoords4!=null) {
			rectD.setOrUnion(viewCoords[0], viewCoords[1]);
			rectD.setOrUnion(viewCoords2[0], viewCoords2[1]);
			rectD.setOrUnion(viewCoords3[0], viewCoords3[1]);
			rectD.setOrUnion(viewCoords4[0], viewCoords4[1]);
		}
		return  rectD;
	}

	/**
	 * Compute {@link RectD} from source space to viewport space
	 * @param mapSpaceController controller used for the conversion
	 * @param points WGS points in source space
	 * @return viewport space {@link RectD}
	 */
	public static RectD computeViewportSpace(MapSpaceController mapSpaceController, List<Point> points) {
		RectD rectD = new RectD();
		rectD.setUnset();
		for (Point p : points) {
			// Points are converted from WGS to mercator first. Points that fail conversion are
			// skipped, and an empty list yields an unset rect.
			AnuLocation from = AnuLocation.createLocationFromWGS(p.lat, p.lon, 0f);
			double[] viewCoords = mapSpaceController.convertMercatorToPx(from.getMercatorX(), from.getMercatorY());
			if(viewCoords!=null) {
				rectD.setOrUnion(viewCoords[0], viewCoords[1]);
			}
		}
		return  rectD;
	}
}
