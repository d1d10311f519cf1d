/*
 * Keeps one map image module per point of interest, grouped by a source key, and keeps the map
 * controller's module list in step with that registry. Adding a poi replaces any module it already
 * had under the same key and takes the old one off the map. Removing takes modules off the map and
 * drops a key once its group is empty. Reordering sorts every registered poi with the Y-coordinate
 * comparator and gives each module a draw order from that position plus the order base. Every
 * method except the constructor and setOrderBase is synchronized on the instance.
 */
package cz.obrirel.libmapy.mapmodule.image;

import android.util.Log;

import cz.obrirel.libmapy.MapController;
import cz.obrirel.libmapy.poi.IPoi;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

public class PoiImageGroupController {
	/**
	 * Outer key is the source key and the inner map links each poi to its image module, so one poi
	 * can hold separate modules under several keys.
	 */
	private HashMap<String, HashMap<IPoi, ImageModule>> mRegisteredPois = new HashMap<>();
	private MapController mMapController;
	/**
	 * Added to each sorted position in reorder; changing it has no effect on existing modules
	 * until reorder runs again.
	 */
	private short mOrderBase;

	public PoiImageGroupController(MapController mapController){
		mMapController = mapController;
	}

	public void setOrderBase(short base){
		mOrderBase = base;
	}

	public synchronized ImageModule addPoi(IPoi poi, AbstractTextureSource texture, String sourceKey,
	                                       boolean refreshOrder, ImageModule.State state){

		HashMap<IPoi, ImageModule> registeresPoiMap = mRegisteredPois.get(sourceKey);
		if(registeresPoiMap == null){
			registeresPoiMap = new HashMap<IPoi, ImageModule>();
			mRegisteredPois.put(sourceKey, registeresPoiMap);
		}

		ImageModule imgModule = new ImageModule(texture);
		imgModule.setPosition(poi.getLocation().getLatitude(), poi.getLocation().getLongitude());
		imgModule.setTag(poi);
		imgModule.setState(state);
		// put returns the module this poi already had under the key, if any, and that module is
		// taken off the map so a poi never shows two modules from one key.
		ImageModule previousModule = registeresPoiMap.put(poi, imgModule);
		if(previousModule != null){
			mMapController.removeMapModule(previousModule);
		}
		mMapController.addMapModule(imgModule);

		// Callers adding many pois can pass false and call reorder once at the end.
		if(refreshOrder){
			reorder();
		}

		return imgModule;
	}

	public synchronized ImageModule addPoi(IPoi poi, AbstractTextureSource texture, String sourceKey){
		return addPoi(poi, texture, sourceKey, true, ImageModule.State.Normal);
	}

	/**
	 * The first argument is used as a source key, the same kind of key addPoi takes as sourceKey.
	 */
	public synchronized ImageModule getPoiImage(String textureName, IPoi poi){
		HashMap<IPoi, ImageModule> imgMap = mRegisteredPois.get(textureName);
		return imgMap == null ? null : imgMap.get(poi);
	}

	public synchronized void removePoi(IPoi poi, String sourceKey){
		HashMap<IPoi, ImageModule> imgMap = mRegisteredPois.get(sourceKey);
		if(imgMap == null){
			Log.w("PoiImageGroupController", "Attempt to remove non existing source :" + sourceKey);
			return;
		}else if(!imgMap.containsKey(poi)){
			Log.w("PoiImageGroupController", "Attempt to remove poi with no image!!!");
			return;
		}

		ImageModule imgModule = imgMap.get(poi);
		mMapController.removeMapModule(imgModule);
		imgMap.remove(poi);

		// Dropping empty groups means a key is registered only while it holds at least one poi.
		if(imgMap.isEmpty()){
			mRegisteredPois.remove(sourceKey);
		}
	}

	public synchronized void removePoiWithSource(String sourceKey){
		HashMap<IPoi, ImageModule> imgMap = mRegisteredPois.get(sourceKey);
		if(imgMap == null){
			Log.w("PoiImageGroupController", String.format("Has no source %s pois to remove",
					sourceKey));
			return;
		}

		for (IPoi poi: imgMap.keySet()) {
			mMapController.removeMapModule(imgMap.get(poi));
		}

		mRegisteredPois.remove(sourceKey);
	}


	public synchronized void reorder(){
		Collection<HashMap<IPoi, ImageModule>> registeredPoisMaps = mRegisteredPois.values();
		LinkedList<IPoi> allPois = new LinkedList<IPoi>();
		for (HashMap<IPoi, ImageModule> map: registeredPoisMaps) {
			allPois.addAll(map.keySet());
		}

		// Example: with an order base of 100 and three pois, the sorted pois get orders 100, 101
		// and 102; the sum is cast to short, so values past 32767 wrap.
		Collections.sort(allPois, new IPoi.YCoordComparator());
		short i = 0;
		for (IPoi poi: allPois) {
			// Every group is checked, so all modules of a poi get this position's order; a poi
			// registered under two keys appears twice in allPois, and its later position is the
			// one that stays.
			for (HashMap<IPoi, ImageModule> map: registeredPoisMaps) {
				ImageModule mod = map.get(poi);
				if(mod != null){
					mod.setOrder((short)(mOrderBase + i));
				}
			}
			i++;
		}
	}

}
