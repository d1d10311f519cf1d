/*
 * Sets up a native map data controller and starts it once the native map assets are ready. init
 * builds an NAppSetup from the device, the locale, URLs read from AppPrefs and the app's files
 * directory, then creates the controller and registers this object as an asset manager callback.
 * The controller's init runs either when an asset build completes or right away when a map context
 * is created and the assets are already ready. init must run before the map context callbacks,
 * because until then the controller is null and the safe calls do nothing.
 */
package cz.obrirel.libmapy

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.os.Build
import android.provider.Settings
import app.util.AppPrefs
import cz.obrirel.libmapy.assets.INativeAssetManagerCallbacks
import cz.obrirel.libmapy.core.jni.NAppSetup
import cz.obrirel.libmapy.core.jni.mapdatacontroller.BaseMapDataController
import java.util.Locale

object MapComponentConnector : INativeAssetManagerCallbacks {

    /**
     * Stays null until init runs, so the callbacks below do nothing before that.
     */
    private var mapDataController: BaseMapDataController? = null

    /**
     * Getters read AppPrefs on each access, so init picks up the values current at that moment.
     */
    private val HOST_URL: String get() = AppPrefs.getString("MAP_HOST_URL")
    private val UPDATE_SERVER: String get() = AppPrefs.getString("MAP_UPDATE_URL")

    var appInstanceId: String = ""

    @SuppressLint("HardwareIds")
    fun init(context: Application) {

        var storagePath: String = context.filesDir.absolutePath
        // Adds a trailing slash, e.g. "/data/files" becomes "/data/files/", before the path is
        // passed twice to the setup.
        if (!storagePath.endsWith("/")) storagePath += "/"

        appInstanceId = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ANDROID_ID
        )


        val setup = NAppSetup(
            "Android",
            resolveAndroidVersion(),
            Locale.getDefault().language,
            "mapy",
            "8.2.0",
            Locale.getDefault().language,
            appInstanceId,
            HOST_URL,
            UPDATE_SERVER,
            storagePath,
            storagePath
        )

        val dpi = getDpi(context)

        this.mapDataController = BaseMapDataController(
            setup,
            dpi,
            false
        )

        val assetManager = SznMaps.obtainNativeAssetManager(context)
        assetManager.addCallbacks(this)
    }

    /**
     * For example, a density of 2.625 gives 72 * 2.625 = 189.
     */
    private fun getDpi(context: Context) = (72 * context.resources.displayMetrics.density).toInt()

    /**
     * A one-character release such as "9" is replaced by "0.0.0", while "14" is kept.
     */
    private fun resolveAndroidVersion() =
        Build.VERSION.RELEASE.let { if (it.length == 1) "0.0.0" else it }

    override fun onAssetBuildStart() {
    }

    override fun onAssetBuildComplete() {
        mapDataController?.init()
    }

    override fun onAssetBuildError() {
    }

    fun onMapContextCreated(context: Context, mapContext: MapContext) {
        mapDataController?.connectMapControl(mapContext.nativeMapController.mapControl)
        // The cast requires the application context to be an Application.
        checkNativeAssets(context.applicationContext as Application)
    }

    fun onMapContextDestroyed(context: Context, mapContext: MapContext) {
        mapDataController?.connectMapControl(null)
    }

    private fun checkNativeAssets(context: Application) {
        val assetManager = SznMaps.obtainNativeAssetManager(context)

        // If the assets are not ready, the controller init waits for onAssetBuildComplete.
        if (!assetManager.isAssetsReady()) {
            assetManager.buildAssets()
        } else mapDataController?.init()
    }
}
