package cz.telsavan.widget;

/**
 * Told whenever a view's content scroll position changes.
 */
public interface OnViewScrollListener {
    void onScrollChanged(int left, int top, int oldLeft, int oldTop);
}
