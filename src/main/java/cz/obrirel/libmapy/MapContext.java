package cz.obrirel.libmapy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import cz.obrirel.libmapy.controller.INativeController;
import cz.obrirel.libmapy.controller.MapObjectController;
import cz.obrirel.libmapy.controller.MapSpaceController;
import cz.obrirel.libmapy.controller.StyleSetController;
import cz.obrirel.libmapy.core.MapSpaceInfo;
import cz.obrirel.libmapy.core.jni.NMapControl;
import cz.obrirel.libmapy.core.jni.NRenderInfo;
import cz.obrirel.libmapy.core.jni.poi.MapPoi;
import cz.obrirel.libmapy.core.jni.poi.MapPoiPoiArray;
import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.libmapy.state.MapState;
import cz.obrirel.libmapy.util.DebugInfo;
import cz.obrirel.libmapy.util.SystemUtils;
import cz.obrirel.nativesharedutils.NativeCallbackClass;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Class, which represents map. Other classes are to control content of map
 */
public class MapContext {
	
    public static final String LOGTAG = "MapContext";

    private final MapSpaceController mMapSpaceController;
    private final MapObjectController mMapObjectController;
    private final StyleSetController mStyleSetController;
    private NMapControl mMapControl;
    private final MapRender mMapRender;
    private Context mContext;
    private float mDensity;
    private InternalNativeMapListener mNativeMapListener;
    private InternalRenderStateListener mRenderStateListener;
    private DrawRequestHandler mRequestDrawHandler;
    private RenderStateController mRenderStateController = 
    		new RenderStateController();
    private BroadcastReceiver mConnectivityReceiver = 
    		new ConnectivityReceiver();
    private PoiVisibilityController mPoiVisibilityController = 
    		new PoiVisibilityController();
    /**
     * Not passed to the native map: NMapControl takes the language of the default locale.
     */
    private String mAppLocale = "en";
    private boolean mOfflineMode;
    /**
     * Last type seen by the receiver. Offline mode sends 0 instead but leaves this value
     * unchanged.
     */
    private int mConnectionType;
    private OnMapClickListener mOnMapClickListener;
    /**
     * Set in onPause() and applied and cleared by the next onResume().
     */
    private MapState mSavedState;
    private final MutableLiveData<MapContextState> mMapContextState = 
    		new MutableLiveData<>(MapContextState.Paused);
    private final MutableLiveData<MapViewportState> mMapViewportState = 
    		new MutableLiveData<>(new MapViewportState(false,0,0));
    private final MapControllerLifecycleOwner mLifecycleOwner = 
    		new MapControllerLifecycleOwner();
    private final Observer<MapViewportState> mViewportStateObserver = 
    		state -> onViewportStateChanged(state);
    /**
     * Each controller is connected in setup() and disconnected in onPause(), in list order.
     */
    private final LinkedList<INativeController> mNativeControllers = 
    		new LinkedList<>();
    private RenderListener mRenderListener;
    
    
  
	/**
	 * Builds only the Java-side objects; the native map exists only after setup(). The lifecycle
	 * reaches CREATED here.
	 */
	MapContext(Context context) {
		mContext=context;
		mDensity=context.getResources().getDisplayMetrics().density;
		
		mNativeMapListener=new InternalNativeMapListener();
		mRequestDrawHandler=new DrawRequestHandler();
		mRenderStateListener=new InternalRenderStateListener();
		
		mMapRender = new MapRender(mRequestDrawHandler,mRenderStateListener);
		mMapSpaceController = new MapSpaceController(mDensity,
				mRenderStateController);
		mMapObjectController = new MapObjectController();
		mStyleSetController = new StyleSetController();
		
		mNativeControllers.add(mMapRender);
		mNativeControllers.add(mMapSpaceController);
		mNativeControllers.add(mMapObjectController);
		mNativeControllers.add(mStyleSetController);
		
		// observeForever keeps the observer until destroy() removes it.
		mMapViewportState.observeForever(mViewportStateObserver);
		mLifecycleOwner.handleEvent(Lifecycle.Event.ON_CREATE);
	}
	
	/**
	 * Requires a connected native map. Afterwards mMapControl is null, so the methods that check
	 * it do nothing.
	 */
	private void clearNativeComponents(){
		mMapControl.setOnMapClickListener(null);
		for (INativeController nc:mNativeControllers){
			nc.disconnectMapControl(mMapControl);
		}
		mMapControl = null;
	}
	
	
	/**
	 * Thresholds are in bytes: up to 256 MiB gives 5 MiB and above 1 GiB gives 50 MiB. In between,
	 * e.g. 768 MiB of RAM, it gives 24 MiB.
	 */
	private int getRecommendedCacheSizeByRAM(){
		long ramSize=SystemUtils.getTotalRAM();
		if(ramSize<=268435456){//256mb
			return 5*1024*1024;//5mb
		}else if(ramSize<=536870912){//512mb
			return 24*1024*1024;//24mb
		}else if(ramSize<=1073741824){//1024mb
			return 24*1024*1024;//24mb
		}else{
			return 50*1024*1024;//50mb
		}
	}
	
	private void onViewportStateChanged(MapViewportState state){
		// RESUMED is reached only when a sized viewport is reported while the owner is already
		// STARTED.
		if(state.initialized && mLifecycleOwner.getLifecycle().getCurrentState()==
        		Lifecycle.State.STARTED){
        	mLifecycleOwner.handleEvent(Lifecycle.Event.ON_RESUME);
        }
	}
	
	private void loadMapState() {
        // Applied once, then dropped, so a later resume does not apply it again.
        if (mSavedState != null) {
            mMapSpaceController.setLocation(mSavedState.location);
            mMapSpaceController.setRotation(mSavedState.rotation);
            mMapSpaceController.setMercatorsPerPx(mSavedState.metersPerPx);
            mSavedState = null;
        }
    }
	
	/**
	 * Destroys the context and releases its references
	 */
	public void destroy(){
		// After this mContext is null, so onResume() and setup() must not run again.
		mMapViewportState.removeObserver(mViewportStateObserver);
		mLifecycleOwner.handleEvent(Lifecycle.Event.ON_DESTROY);
		mContext=null;
		mNativeMapListener=null;
		mRenderStateListener=null;
	}

	/**
	 * @return density of device screen pixels
	 */
	public float getDensity() {
		return mDensity;
	}

	public LifecycleOwner getLifecycleOwner() {
        return mLifecycleOwner;
    }

	/**
	 * @return current controller state
	 */
    public LiveData<MapContextState> getMapContextState() {
        return mMapContextState;
    }

    /**
     * @return MapObjectController
     */
	public MapObjectController getMapObjectController() {
		return mMapObjectController;
	}
	
	/**
	 * @return MapSpaceController
	 */
	public MapSpaceController getMapSpaceController() {
		return mMapSpaceController;
	}
	
	public LiveData<MapViewportState> getMapViewportState() {
        return mMapViewportState;
    }
	
	/**
	 * @return native library C++ MapControl reference
	 */
	public NMapControl getNativeMapController() {
		return mMapControl;
	}

	/**
	 * @return PoiVisibilityController
	 */
	public PoiVisibilityController getPoiVisibilityController() {
		return mPoiVisibilityController;
	}
	
	MapRender getRender(){
		return mMapRender;
	}

	/**
	 * Returns current debug info about state of rendered GL scene
	 * @return actual debug info object
	 */
	public synchronized DebugInfo getRenderDebugInfo(){
		// Without a native map, an empty DebugInfo is returned rather than null.
		if(mMapControl!=null){
			NRenderInfo renderInfo=mMapControl.getMapRenderInfo();
			DebugInfo debugInfo=new DebugInfo();
			debugInfo.fps=mMapRender.getFps();
			debugInfo.nativeFps=renderInfo.getFps();
			debugInfo.drawCount=renderInfo.getDrawCount();
			debugInfo.renderObjects=renderInfo.getRenderObjectCount();
			debugInfo.triangles=renderInfo.getTriangleCount();
			MapSpaceInfo mapSpaceInfo=mMapSpaceController.getMapSpaceInfo();
			// Inverse of meters per pixel, e.g. 0.5 m/px gives a scale of 2.0.
			debugInfo.scale=1.0F/mapSpaceInfo.getMetersPerPx();
			debugInfo.zoom=mapSpaceInfo.getZoom();
			return debugInfo;
		}else{
			return new DebugInfo();
		}
	}

	/**
	 * @return current saved map state
	 */
	public MapState getSavedState() {
		return mSavedState;
	}

	/**
	 * @return StyleSetController
	 */
	public StyleSetController getStyleSetController() {
		return mStyleSetController;
	}

	/**
	 * Locks render refresh.
	 *
	 * Can be used to optimize rendering of more object explicitly.
	 * Example
	 * lockRenderDraw()
	 * addObject1
	 * addObject2
	 * ...
	 * addObjectN
	 * unlockRenderDraw()
	 */
	public void lockRenderDraw() {
		// Pair with unlockRenderDraw(); while locked, requestRenderStop() never stops rendering.
		mRenderStateController.lockRenderDraw();
	}

	void onClick(float x, float y) {
		// Clicks between pause and the next setup are dropped.
		if(mMapControl!=null){
			mMapControl.onClick(x, y);
		}
	}

	public void onEventMainThread(StartRenderEvent event) {
		requestRenderDraw();
	}

	void onLongClick(float x, float y) {
		if(mMapControl!=null){
			mMapControl.onLongClick(x, y);
		}
	}

	/**
	 * Must follow onResume(), since unregistering a receiver that is not registered throws. The
	 * state is captured before clearNativeComponents() nulls the native map.
	 */
	void onPause() {
		mMapContextState.setValue(MapContextState.Paused);
        mLifecycleOwner.handleEvent(Lifecycle.Event.ON_PAUSE);
        mLifecycleOwner.handleEvent(Lifecycle.Event.ON_STOP);
        mPoiVisibilityController.onPause();
		mContext.unregisterReceiver(mConnectivityReceiver);
		mSavedState = new MapState(this);
		clearNativeComponents();
		SznMaps.EVENT_BUS.unregister(this);
	}


    void onResume() {
    	// Requires setup() beforehand, because the hidden POI list is read from the native map
    	// here.
    	mPoiVisibilityController.onResume(mMapControl.getHiddenPoiList());
    	mContext.registerReceiver(mConnectivityReceiver, 
    		new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        loadMapState();
        
         

	    // 0 is sent in offline mode, the same value the receiver uses for no connectivity.
	    if (mMapControl != null) {
	    	//request new connection type
            mMapControl.notifyNetworkTypeChanged(mOfflineMode ? 0 : mConnectionType);
        }
	    
	    SznMaps.EVENT_BUS.register(this);
	    mLifecycleOwner.handleEvent(Lifecycle.Event.ON_START);
	    // Resumed is published last, after the receiver, saved state and lifecycle are in place.
	    mMapContextState.setValue(MapContextState.Resumed);
    }
	    
    /**
     * This method is intent to request GL renderer to draw next frame of scene
     */
	public synchronized void requestRenderDraw() {
		mRenderStateController.requestRenderDraw();		
	}

	/**
	 * This method is intent to stop GL renderer draw loop caused by requestRenderDraw.
	 * It checks if there is no request for renderDraw and no lock of render draw.
	 */
	public synchronized void requestRenderStop() {
		// Nothing stops without a render listener. A pending draw request, which is consumed here,
		// or a draw lock keeps rendering going.
		if(mRenderListener!=null){
			boolean requestedRendering=mRenderStateController.consumeRenderDraw();
			boolean renderBlocked=mRenderStateController.isRenderDrawLocked();
			if(!(requestedRendering || renderBlocked)){
				mRenderListener.onRenderStop();
			}
		}
		
	}

	public void setAppLocale(String appLocale) {
		mAppLocale = appLocale;
	}

	public void setOfflineMode(boolean offlineMode) {
		// Stored even without a native map; onResume() sends the matching type later.
		mOfflineMode = offlineMode;
		if (mMapControl != null) {
			if (mOfflineMode) {
				mMapControl.notifyNetworkTypeChanged(0);
			} else {
				mMapControl.notifyNetworkTypeChanged(mConnectionType);
			}
		}
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mOnMapClickListener = listener;
	}

	/**
	 * Set listener to be informed about renderer events
	 * @param listener listener for renderer events
	 */
	void setRenderListener(RenderListener listener) {
		mRenderListener=listener;
		// The same listener is shared with the render state controller.
		mRenderStateController.setRenderListener(listener);
	}

	void setup(String packagePath) {
		// Needs mContext, so it must run before destroy(). Controllers are connected in list
		// order, and the click listener is attached last.
		//native library init (the app has no API key for it)
		mMapControl = new NMapControl(mContext,"",
				mOfflineMode ? 0 : mConnectionType,packagePath);
		for (INativeController nc : mNativeControllers) {
		    nc.connectMapControl(mMapControl);
		}
		mMapControl.setOnMapClickListener(mNativeMapListener);
	}
	
	/**
	 * Unlocks render refresh.
	 * 
	 * @see #lockRenderDraw()
	 */
	public void unlockRenderDraw() {
		mRenderStateController.unlockRenderDraw();
	}
	
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Tracked in offline mode too, so mConnectionType stays current.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                int connectionType = resolveConnectionType(intent);

                // The native map is notified only when online and the type changes.
                if (connectionType != mConnectionType && !mOfflineMode) {
                    mMapControl.notifyNetworkTypeChanged(connectionType);
                }

                mConnectionType = connectionType;
            }
        }

        public int resolveConnectionType(Intent intent) {
            // Any connectivity gives 2 and none gives 0; the kind of network is not distinguished.
            if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,false)) {
                return 2;
            }
            return 0;
        }
    }
    
    /**
     * Enumeration of controller possible states
     */
    public enum MapContextState {
    	/**
    	 * Controller is in running state
    	 */
    	Resumed,
    	/**
    	 * Controller is stopped, inactive and pause
    	 */
    	Paused
    }

	/**
	 * Class for listener on event
	 */
    public static class StartRenderEvent {}

    /**
	 * Implementation of {@link MapRender.IRenderStateListener}
	 */
    private class InternalRenderStateListener
    		implements MapRender.IRenderStateListener {

		@Override
		public void onRenderDestroyed() {
			// postValue accepts calls from any thread; observers get the value later on the main
			// thread.
			mMapViewportState.postValue(new MapViewportState(false, 0, 0));
		}

		@Override
		public void onRenderSizeChanged(int width, int height) {
			mMapViewportState.postValue(
					new MapViewportState(true, width, height));
			
		}
    }

	/**
	 * Implementation of {@link NMapControl.OnMapClickListener}
	 */
    private class InternalNativeMapListener
    		implements NMapControl.OnMapClickListener {

		@Override
		public void onMapLongClick(double longitude, double latitude) {
			// Clicks are dropped while no listener is set.
			if(mOnMapClickListener!=null){
				mOnMapClickListener.onMapLongClick(longitude, latitude);
			}
		}

		@Override
		public void onPoiClick(MapPoiPoiArray pois, double longitude,
				double latitude) {
			if(mOnMapClickListener!=null){
				// Copied into a Java list so the listener gets a plain List.
				int count = pois.size();
				ArrayList<MapPoi> retList=new ArrayList<>(count);
				for(int i=0;i<count;i++){
					retList.add(pois.getPoiAt(i));
				}
				mOnMapClickListener.onPoisClick(retList,
						AnuLocation.createLocationFromWGS(longitude, latitude,0.0F));
			}	
		}

		@Override
		public void onVoidClick(double longitude, double latitude) {
			if(mOnMapClickListener!=null){
				mOnMapClickListener.onVoidClick(
						AnuLocation.createLocationFromWGS(longitude, latitude,0.0F));
			}
		}

    }

	public interface OnMapSpaceChangedListener {
		void onMapSpaceChanged(MapSpaceInfo spaceInfo);
	}

	/**
	 * Handler called from native code to request drawing or stop of rendering.
	 */
	@NativeCallbackClass
	public class DrawRequestHandler {
				
		/**
		 * Called from native code; both calls go through synchronized MapContext methods.
		 */
		public void requestDraw(){
			requestRenderDraw();
		}
		
		public void requestRenderStop(){
			MapContext.this.requestRenderStop();
		}
	}

	interface RenderListener {

		void onRenderStart();

		void onRenderStop();
	}

    /**
	 * Map click listener provides possibility to react when click on specific location on map
	 */
	public interface OnMapClickListener {
		void onPoisClick(List<MapPoi> pois, AnuLocation location);
		void onMapLongClick(double longitude, double latitude);
		void onVoidClick(AnuLocation location);
	}
	
	/**
	 * Lifecycle for the controllers, driven only by MapContext events.
	 */
	private static class MapControllerLifecycleOwner implements LifecycleOwner {

        private LifecycleRegistry mRegistry = new LifecycleRegistry(this);

        @Override
        public Lifecycle getLifecycle() {
            return mRegistry;
        }

        private void handleEvent(Lifecycle.Event event) {
            mRegistry.handleLifecycleEvent(event);
        }

    }
	
}
