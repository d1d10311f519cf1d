/*
 * Adds an optional circular paging mode to a ViewPager adapter. In circle mode the reported count
 * is the real page count multiplied by a large constant. Each pager position is reduced modulo the
 * real count before it reaches the subclass's create and destroy hooks, so subclasses only ever
 * see real page indexes.
 */
package cz.telsavan.widget;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public abstract class AnuPagerAdapter extends PagerAdapter {
	
	private static final int PAGE_COUNT_FOR_CIRCLE = 1000000;
	
	private PagingMode mPagingMode = PagingMode.PM_Normal;
	
	public AnuPagerAdapter() {}
	
	public AnuPagerAdapter(PagingMode mode) {
		mPagingMode = mode;
	}

	public void setPagingMode(PagingMode mode) {
		mPagingMode = mode;
	}
	
	public PagingMode getPagingMode() {
		return mPagingMode;
	}
	
	/**
	 * A single page is never multiplied. For example, 3 pages in circle mode report 3 000 000
	 * positions.
	 */
	@Override
	public final int getCount() {
		return (mPagingMode == PagingMode.PM_Normal || getPageCount() == 1 ? getPageCount() :
			getPageCount() * PAGE_COUNT_FOR_CIRCLE);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return false;
	}
	
	/**
	 * In circle mode the position wraps, so with 3 pages position 3 000 001 becomes page 1. Normal
	 * mode passes it through unchanged.
	 */
	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
		return anuInstantiateItem(container, mPagingMode == PagingMode.PM_Normal ? position :
			position % getPageCount());
	}

	@Override
	public final void destroyItem(ViewGroup container, int position, Object object) {
		anuDestroyItem(container, mPagingMode == PagingMode.PM_Normal ? position :
			position % getPageCount(), object);
	}

	public abstract int getPageCount();
	
	public abstract Object anuInstantiateItem(ViewGroup container, int position);
	
	public abstract void anuDestroyItem(ViewGroup container, int position, Object object);
	
	
	public static enum PagingMode {
		
		PM_Normal,
		PM_Circle
		
	}
	
	
}
