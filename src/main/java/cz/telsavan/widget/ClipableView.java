package cz.telsavan.widget;

/**
 * A view that draws only inside a clip rectangle set from outside (in its own coordinates).
 */
public interface ClipableView {
	void setClipRect(int left, int top, int right, int bottom);
}
