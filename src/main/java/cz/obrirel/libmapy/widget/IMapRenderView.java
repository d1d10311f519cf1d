/*
 * Contract for a view that draws the map through a GLSurfaceView.Renderer: lifecycle calls, render
 * mode, timed redraws, and access to the backing View.
 */
package cz.obrirel.libmapy.widget;

import android.opengl.GLSurfaceView;
import android.view.View;

public interface IMapRenderView {

    void onDestroy();

    void onPause();

    void onResume();

    void setRenderMode(int renderMode);

    void setRenderUpdateInterval(int milis);

    void setRenderer(GLSurfaceView.Renderer rendererInit);

    void requestRender();

    void startRender();

    void stopRender();

    View getView();
}
