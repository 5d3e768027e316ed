/*
 * Implements the save-completed callback with an empty body, so the result is ignored.
 */
package com.rallanix.nanu.utils;

import com.rallanix.nanu.interfaces.OnSaveCompletedListener;

public class RegNewMessageAsyncCallback implements OnSaveCompletedListener
{

	@Override
	public void onSaveCompleted(boolean result) {
	}

}
