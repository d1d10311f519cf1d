/*
 * GLSurfaceView renderer with an added callback for when the surface pauses.
 */
package cz.obrirel.libmapy.opengl;

import android.opengl.GLSurfaceView;

public interface CustomRenderer extends GLSurfaceView.Renderer {
    void onSurfacePause();
}
