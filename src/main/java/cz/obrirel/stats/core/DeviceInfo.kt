/*
 * Computes device descriptors once, at construction: an OS label, brand and model, a form-factor
 * class and the ANDROID_ID. Television UI mode is checked first. Otherwise the smaller screen side
 * in dp separates phones from tablets, and tablets are split by their physical diagonal in inches.
 * All values are read-only after the constructor.
 */
package cz.obrirel.stats.core

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings

class DeviceInfo(context: Context) {

    companion object {
        private const val DEVICE_TV = "tv"
        private const val DEVICE_PHONE = "phone"
        private const val DEVICE_TABLET = "tablet"
        private const val DEVICE_TABLET_10 = "tablet_10"
        private const val DEVICE_TABLET_7 = "tablet_7"
    }

    val osVersion: String = "Android_" + Build.VERSION.RELEASE
    val deviceModel: String
    val basicDeviceType: String
    val deviceType: String
    val deviceId: String

    init {
        deviceModel = Build.BRAND + '_' + Build.MODEL

        // Determine basic device info
        val resources = context.resources
        // uiMode also holds night-mode bits, so the mask keeps only the type bits before the
        // comparison.
        val uiModeType = resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
        var dispDensityDpi: Float
        var dispWidthDpi: Float
        var dispHeightDpi: Float

        if (uiModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            basicDeviceType = DEVICE_TV
            deviceType = DEVICE_TV
        } else {
            val displayMetrics = resources.displayMetrics
            dispDensityDpi = displayMetrics.density
            dispWidthDpi = displayMetrics.widthPixels / dispDensityDpi
            dispHeightDpi = displayMetrics.heightPixels / dispDensityDpi
            // Taking the smaller side makes the result independent of orientation. For example,
            // 1080x2340 px at density 2.625 gives about 411 dp, which is a phone.
            val dpWidth = Math.min(dispWidthDpi, dispHeightDpi)

            if (dpWidth > 500) {
                // xdpi and ydpi are pixels per inch, so each quotient is a side length in inches.
                // For example, 1200x1920 px at 224 dpi gives 5.36 and 8.57 inches and a diagonal
                // near 10.1, hence tablet_10.
                val diagDpi = Math.sqrt(((displayMetrics.widthPixels / displayMetrics.xdpi) * (displayMetrics.widthPixels / displayMetrics.xdpi) + (displayMetrics.heightPixels / displayMetrics.ydpi) * (displayMetrics.heightPixels / displayMetrics.ydpi)).toDouble())
                basicDeviceType = DEVICE_TABLET
                deviceType = if (diagDpi >= 9) DEVICE_TABLET_10 else DEVICE_TABLET_7
            } else {
                basicDeviceType = DEVICE_PHONE
                deviceType = DEVICE_PHONE
            }
        }

        // Resolve device id
        var candidate = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // A missing or empty ANDROID_ID is replaced with a fixed placeholder, so deviceId is never
        // empty.
        if (candidate.isNullOrEmpty()) {
            candidate = "unknownDeviceId"
        }
        deviceId = candidate
    }
}
