package cz.obrirel.mapapp;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * For further documentation check C++ implementation
 *
 * Base class for all "page" elements, Page controller has Create and Start methods. They should be called
 * in this order.
 *
 * To start the PageController we must call Create and Start methods.
 */
@Name("MapApp::CPageController")
@Platform(include = "MapApplication/CPageController.h", library = "mapcontrol_jni")
public abstract class NPageController extends Pointer {

    /**
     * Creates essential resources for the page
     * @param app
     */
    public native void create(NMapApplication app);

    /**
     * Creates all visual resources
     */
    public native void start();

    /**
     * Destroys all visual resources
     */
    public native void stop();

    /**
     * Destroys essential resources
     */
    public native void destroy();

    /**
     * Determine if page is created
     */
    public native boolean isCreated();

    /**
     * Determine if page is started
     */
    public native boolean isStarted();
}
