package cz.telsavan.widget;

/**
 * A row of a {@link SectionListAdapter}: either a section header or an ordinary item.
 */
public interface SectionListItem {
	boolean isSectionHeader();
}
