package com.rallanix.nanu;

import android.support.v4.view.ViewPager;

/**
 * This widget is a simple class that supplies public methods to related the indicators
 * with additional UI elements.
 *
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
    /**
     * Binds the indicator to the view pager.
     *
     * @param view
     */
    void setViewPager(ViewPager view);
    
    /**
     * Binds the indicator to the view pager.
     *
     * @param view
     * @param initialPosition
     */
    void setViewPager(ViewPager view, int initialPosition);

    /**
     * <p>Set the current page of both the ViewPager and indicator.</p>
     * 
     * <p>This <strong>must</strong> be used if you need to set the page before
     * the views are drawn on screen (e.g., default start page).</p>
     *
     * @param item
     */
	void setCurrentItem(int item);

	
	/**
	 * Set a page change listener which will receive forwarded events.
	 * 
	 * @param listener listener
	 */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
    
    /**
     * Notify the indicator that the fragment list has changed.
     */
    void notifyDataSetChanged();
}
