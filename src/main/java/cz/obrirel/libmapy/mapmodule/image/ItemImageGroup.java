package cz.obrirel.libmapy.mapmodule.image;

import android.location.Location;
import android.util.Log;

import cz.obrirel.libmapy.controller.MapObjectController;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Class representing very simple ViewportItem/Viewport controller
 * <p>
 * It holds only small amount of meta information about every data in
 * viewport, that are used for ordering.
 * 
 * @param <T>
 *            Type of items, which you want to add to viewport.
 */
public class ItemImageGroup<T> {

	private MapObjectController mMapObjectController;
	/**
	 * Items are keyed first by source name and then by item. The same item under two source names
	 * gets two separate images.
	 */
	private HashMap<String, HashMap<T, ItemImageHolder>> mRegisteredItems = new HashMap<>();

	/**
	 * Defaults to 0. A change takes effect only on the next reorder.
	 */
	private short mOrderBase;

	public static interface Predicate<T> {
		boolean test(T t);
	}

	/**
	 * class to hold map between Data and Image object
	 */
	private static class ItemImageHolder {

		final ImageModule image;
		final Location location;

		private ItemImageHolder(ImageModule image, Location location) {
			this.image = image;
			this.location = location;
		}
	}

	/**
	 * Comparator to order images in viewport for item view
	 */
	private static class LocationComparator implements
			Comparator<ItemImageHolder> {

		@Override
		public int compare(ItemImageHolder o1, ItemImageHolder o2) {
			// Sorts by descending latitude, so the northern item comes first. For example, 50.1
			// gets mOrderBase + 0 and 50.0 gets mOrderBase + 1. Equal latitudes compare as 0 and
			// keep their collected order, which follows HashMap iteration.
			double delta = o2.location.getLatitude() - o1.location.getLatitude();

			if (delta > 0)
				return 1;
			else if (delta < 0)
				return -1;

			return 0;
		}
	}

	public ItemImageGroup(MapObjectController controller) {
		this.mMapObjectController = controller;
	}

	/**
	 * Add item to map view. Item will be wrapped in Image object.
	 * 
	 * @param item
	 *            item to add to viewport
	 * @param location
	 *            position of new added image object
	 * @param imageSrc
	 *            source of new image
	 * @param sourceName
	 *            item source
	 * @param reorderAfter
	 *            reorder viewport after adding of new item
	 * @param state
	 *            initial state of item
	 * @return added item
	 */
	public synchronized ImageModule addItem(T item, Location location,
			AbstractTextureSource imageSrc, String sourceName,
			boolean reorderAfter, ImageModule.State state) {

		HashMap<T, ItemImageHolder> imap;

		// for new item cache source will be required
		imap = mRegisteredItems.get(sourceName);
		if (imap == null) {
			imap = new HashMap<T, ItemImageHolder>();
			mRegisteredItems.put(sourceName, imap);
		}

		ImageModule imgObj;
		// The new module is built and its state set before any old module is removed.
		imgObj = new ImageModule(imageSrc);
		imgObj.setPosition(location.getLatitude(), location.getLongitude());
		imgObj.setTag(item);
		imgObj.setState(state);

		// replace item with new instance
		if (imap.containsKey(item)) {
			ItemImageHolder holder = imap.get(item);
			mMapObjectController.removeMapModule(holder.image);
		}
		// change the mapping between source and item;
		imap.put(item, new ItemImageHolder(imgObj, location));

		mMapObjectController.addMapModule(imgObj);
		// reorder items
		if (reorderAfter)
			this.reorder();

		return imgObj;
	}

	/**
	 * Method checks, if viewport especially for item group contains item
	 * instance
	 * 
	 * @param sourceName
	 * @param item
	 * @return Image object, which displays item, or <b>null</b>, if wanted image
	 *         for item unexists
	 */
	public synchronized ImageModule getItemImage(String sourceName, T item) {
		HashMap<T, ItemImageHolder> imap;

		imap = mRegisteredItems.get(sourceName);
		if (imap == null)
			return null;

		ItemImageHolder holder = imap.get(item);

		return holder != null ? holder.image : null;
	}

	public synchronized boolean hasItem(Predicate<T> predicate) {
		
		for (HashMap<T, ItemImageHolder> srcMap : mRegisteredItems.values()) {
			for (T item : srcMap.keySet()) {
				// Stops at the first match across all sources, in unspecified map order.
				if (predicate.test(item))
					return true;
			}
		}
		
		return false;
	}

	/**
	 * Remove item from map view.
	 * 
	 * @param item
	 *            item instance to remove
	 * @param sourcename
	 *            name of source
	 */
	public synchronized void removeItem(T item, String sourcename) {

		HashMap<T, ItemImageHolder> imap;

		imap = mRegisteredItems.get(sourcename);

		if (imap == null) {
			Log.w("ItemImageGroup",
					"Attempt to remove non existing source :" + sourcename);
			return;
		}

		if (!imap.containsKey(item)) {
			Log.w("ItemImageGroup", "Attempt to remove item with no image!!!");
			return;
		}

		ImageModule img = imap.get(item).image;
		mMapObjectController.removeMapModule(img);
		imap.remove(item);

		// remove the source entirely once it has no items
		if (imap.isEmpty())
			mRegisteredItems.remove(sourcename);

	}
	/**
	 * Remove all items by their sourcename
	 * 
	 * @param sourcename
	 *            String identificator of the item source
	 */
	public synchronized void removeItemsWithSource(String sourcename) {
		// search source tree
		HashMap<T, ItemImageHolder> imap = mRegisteredItems.get(sourcename);

		if (imap == null) {
			Log.w("ItemImageGroup", String.format("Has no source %s items to remove",
					sourcename));
			return;
		}

		for (ItemImageHolder item : imap.values()) {
			mMapObjectController.removeMapModule(item.image);
		}
		// Drops the whole source, so a later removeItem for it only logs a warning.
		mRegisteredItems.remove(sourcename);
	}

	/**
	 * Change order of items in viewport. You may call this method after adding
	 * new items to change their order.
	 */
	public synchronized void reorder() {
		Collection<HashMap<T, ItemImageHolder>> srcMap = mRegisteredItems
				.values();
		List<ItemImageHolder> holderList = new LinkedList<ItemImageHolder>();

		// collect holders of all sources
		for (HashMap<T, ItemImageHolder> imgMap : srcMap) {
			holderList.addAll(imgMap.values());
		}

		// sort all objects by their latitude
		Collections.sort(holderList, new LocationComparator());

		short i = 0;
		for (ItemImageHolder item : holderList) {
			// The sum is narrowed to short. With a base of 32760 and 10 items, the values past
			// 32767 wrap to negative.
			item.image.setOrder((short) (mOrderBase + i++));
		}
	}

	/**
	 * set base layer for viewport to use avoid image collision in group of
	 * viewports
	 * 
	 * @param base
	 */
	public void setOrderBase(short base) {
		this.mOrderBase = base;
	}
	
	public synchronized ImageModule addItem(T item, Location location,
			AbstractTextureSource imageSrc, String sourceName) {
		
		// This form reorders at once and starts the item in the Normal state.
		return this.addItem(item, location, imageSrc, sourceName, true,
					ImageModule.State.Normal);
	}
}
