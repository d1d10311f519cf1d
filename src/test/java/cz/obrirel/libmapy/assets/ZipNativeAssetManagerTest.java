/*
 * Checks that the asset manager unpacks its bundled assets into the app's files folder, reports
 * completion through the callbacks it was given, and stores stamps in shared preferences so that a
 * new manager instance counts the assets as ready. The second test fills those stamps with a value
 * from another version and expects the manager to reject them. Both tests run under Robolectric,
 * where work posted to the main looper runs only when the test idles it.
 */
package cz.obrirel.libmapy.assets;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import cz.obrirel.libmapy.SznMaps;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZipNativeAssetManagerTest {

    @Test
    public void unzipsTheRawAssetsOnceAndThenReportsThemReady() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ZipNativeAssetManager manager = new ZipNativeAssetManager(app);
        AtomicBoolean complete = new AtomicBoolean();
        manager.addCallbacks(new INativeAssetManagerCallbacks() {
            @Override public void onAssetBuildStart() { }
            @Override public void onAssetBuildComplete() { complete.set(true); }
            @Override public void onAssetBuildError() { }
        });
        assertFalse(manager.isAssetsReady());

        manager.buildAssets();
        // Polls up to 100 times at 20 ms, about two seconds in all, and idles the paused main
        // looper each round so that work posted there can run; if completion never comes, the
        // assert below fails.
        for (int i = 0; i < 100 && !complete.get(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(complete.get());
        assertTrue(new File(app.getFilesDir(), "licence-documents/README.txt").isFile());
        assertTrue(new File(app.getFilesDir(), "map-essentials/README.txt").isFile());
        // a new manager sees the stamps in the preferences
        assertTrue(new ZipNativeAssetManager(app).isAssetsReady());
    }

    @Test
    public void assetsExtractedUnderAnotherVersionAreNotReady() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor stamps = app.getSharedPreferences(SznMaps.SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
        // Each of the four keys is set to 1, standing for a different asset version; commit()
        // writes synchronously, so the manager built below already sees these stamps.
        for (String key : new String[]{"assetVersion", "lastAssetVersion_catalogue", "navigationIconVersion", "lastAssetVersion_licence-documents"}) {
            stamps.putInt(key, 1);
        }
        stamps.commit();
        assertFalse(new ZipNativeAssetManager(app).isAssetsReady());
    }
}
