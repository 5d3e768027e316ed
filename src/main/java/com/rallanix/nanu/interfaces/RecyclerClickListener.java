/*
 * Click callback for a list item, giving only its position.
 */
package com.rallanix.nanu.interfaces;

public interface RecyclerClickListener {
    public void onRecyclerItemClick(int position);
}
