/*
 * Click callback for a message row, giving the view, position and long-press flag.
 */
package com.rallanix.nanu.interfaces;

import android.view.View;

public interface MessageClickListener {
    public void onClick(View v, int position, boolean isLongClick);
}
