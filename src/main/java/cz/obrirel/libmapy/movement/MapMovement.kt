package cz.obrirel.libmapy.movement

import cz.obrirel.libmapy.controller.MapSpaceController
import cz.obrirel.libmapy.core.jni.datatype.Vector3d

private const val MAXIMUM_PURE_MERCATOR_TILT = 65.0

/**
 * Represents continuous change of map viewport position (move, rotation,
 * tilt, zoom) with respect to viewport pivot
 * constructor parameter [mapSpaceController] is mapview's map space controller
 * constructor parameter [viewportPivotX] is x component of pivot in viewport coordinates
 * constructor parameter [viewportPivotY] is y component of pivot in viewport coordinates
 * constructor parameter [tiltRange] is allowed tilt range of mapview
 */
class MapMovement(
    private val mapSpaceController: MapSpaceController,
    val viewportPivotX: Double,
    val viewportPivotY: Double,
    val tiltRange: Double) {

    /**
     * Null when the pivot pixel maps to no position, and then moveTo does nothing.
     */
    private val pivotInMercators: Vector3d?
    private val startMercators: Double
    private val startRotation: Double
    private val startTilt : Double

    private val maxTiltDistance: Double
    private val minTiltDastence: Double


    init {
        pivotInMercators = mapSpaceController.convertPxToMapPosition(viewportPivotX, viewportPivotY)
        startMercators = mapSpaceController.mercatorsPerPx
        startRotation = mapSpaceController.rotation
        startTilt = mapSpaceController.tiltAngle

        // The tilt pixels still available, e.g. tiltRange 300 and startTilt 32.5 give 150 here and
        // -150 below.
        maxTiltDistance = (tiltRange - ((startTilt / MAXIMUM_PURE_MERCATOR_TILT) * tiltRange))
        minTiltDastence = -((startTilt / MAXIMUM_PURE_MERCATOR_TILT) * tiltRange)

        // Running camera animations are cancelled so they do not change the state captured above
        // while the gesture drives it.
        mapSpaceController.cancelCameraAnims()
    }

    /**
     * Set x,y components of viewpot pivot to [x] and [y] keeping map relative to viewport
     * such as currently [pivotInMercators] lay on x,y components of mapview's viewport
     * @param x component of new pivot in mapview viewport coordinates
     * @param y component of new pivot in mapview viewport coordinates
     */
    fun moveTo(x: Double, y: Double) {
        pivotInMercators?.let { pivot ->
            mapSpaceController.mapPosition?.let { center ->
                mapSpaceController.convertPxToMapPosition(x, y, pivot.z)?.let {
                    // Shifts the center so the original pivot lands under (x, y). With pivot (10,
                    // 10), center (0, 0) and (x, y) mapping to (12, 10), the new center is (-2,
                    // 0).
                    mapSpaceController.setMapPosition(
                        pivot.x + center.x - it.x,
                        pivot.y + center.y - it.y
                    )
                }
            }
        }
    }

    /**
     * Set x,y components of viewpot pivot to the original initial components
     * keeping map relative to viewport such as currently [pivotInMercators]
     * lay on x,y components of mapview's viewport
     */
    fun moveToPivot() {
        moveTo(viewportPivotX, viewportPivotY)
    }

    /**
     * Set rotation angle such as [angleInDegrees] is angle derived from
     * initial rotation angle from which view was started to rotate
     * @param angleInDegrees new rotation angle of mapview's view in degrees
     */
    fun rotateBy(angleInDegrees: Double) {
        // The angle is measured from the start rotation, not added to the current one.
        mapSpaceController.rotation = startRotation - angleInDegrees
    }

    /**
     * Set mercators per pixel such as [multiplicator] is multiplier of initial
     * mercators per pixel of mapview's view
     * @param multiplicator multiplier of initial mercators per pixel of view
     *                      to set new mercators per pixel
     */
    fun scaleMercatorsPerPixelBy(multiplicator: Float) {
        // Relative to the starting scale, so calling it twice with 2 gives twice the start, not
        // four times.
        mapSpaceController.setMercatorsPerPx((startMercators * multiplicator).toFloat())
    }

    /**
     * Set mercators per pixel to [newMPP]
     * @param newMPP new mercators per pixel value
     */
    fun setMPP(newMPP: Float) {
        mapSpaceController.setMercatorsPerPx(newMPP)
    }

    /**
     * Add to the current tilt angle an angle derived from [tiltPx]
     * relative to [tiltRange]
     * @param tiltPx tilt angle driver
     */
    fun tiltBy(tiltPx: Double) {
        // Unlike the other methods, this adds to the current tilt. With tiltRange 400, a tiltPx of
        // 100 adds 16.25 degrees.
        var tiltRelateivePx = tiltPx / tiltRange
        tiltRelateivePx *= MAXIMUM_PURE_MERCATOR_TILT
        this.mapSpaceController.tiltAngle = mapSpaceController.tiltAngle + tiltRelateivePx
    }
}
