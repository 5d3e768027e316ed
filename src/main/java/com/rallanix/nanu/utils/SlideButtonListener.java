/*
 * Adds a handleSlide callback to the seek bar change listener methods.
 */
package com.rallanix.nanu.utils;

import android.widget.SeekBar;

public interface SlideButtonListener extends SeekBar.OnSeekBarChangeListener
{
	public void handleSlide();
}
