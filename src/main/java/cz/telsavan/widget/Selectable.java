package cz.telsavan.widget;

/**
 * A list item that keeps its own selected state.
 */
public interface Selectable {
	boolean isSelected();

	void setSelected(boolean selected);
}
