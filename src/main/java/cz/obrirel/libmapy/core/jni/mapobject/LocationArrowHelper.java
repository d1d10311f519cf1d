/*
 * Decodes a bitmap resource into an arrow texture and records its size in density-independent
 * units. The pixel size is divided by the screen density from the display metrics.
 */
package cz.obrirel.libmapy.core.jni.mapobject;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class LocationArrowHelper {
    static class ArrowTexture {
        Object texture;
        float textureWidth;
        float textureHeight;
    }

    /**
     * The context is cast to an Android Context without a check. If the resource fails to decode,
     * BitmapFactory returns null and the getWidth call throws.
     */
    static ArrowTexture prepareTexture(Object context, int bitmapResId) {
        Resources res = ((Context)context).getResources();
        final float textureDensityScale = res.getDisplayMetrics().density;
        Bitmap texture = BitmapFactory.decodeResource(res, bitmapResId);

        ArrowTexture arrowTexture = new ArrowTexture();
        arrowTexture.texture = texture;
        // For example, a 96 by 48 pixel bitmap at density 2.0 gives a textureWidth of 48 and a
        // textureHeight of 24.
        arrowTexture.textureWidth = texture.getWidth() / textureDensityScale;
        arrowTexture.textureHeight = texture.getHeight() / textureDensityScale;
        return arrowTexture;
    }
}
