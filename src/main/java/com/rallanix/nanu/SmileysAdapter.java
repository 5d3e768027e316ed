/*
 * Feeds a grid of smiley images. Each position indexes the supplied key list, and that key is
 * looked up in the emoticons map to get the drawable resource id that becomes the image
 * background. Count, item and id all come straight from the key list, with the id equal to the
 * position.
 */
package com.rallanix.nanu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class SmileysAdapter extends BaseAdapter{

	private ArrayList<String> arrayListSmileys=new ArrayList<String>();
	private HashMap<String, Integer> emoticons=new HashMap<String, Integer>();
	private ArrayList<String> showListSmileys=new ArrayList<String>();
	private Context context;
	
	public SmileysAdapter(ArrayList<String> arraylistSmileys,Context context,HashMap<String, Integer> emoticons) {
		
		this.arrayListSmileys=arraylistSmileys;
		this.context=context;	
		this.emoticons = emoticons;
	}
	
	@Override
	public int getCount() {
	
		return this.arrayListSmileys.size();
	}

	@Override
	public Object getItem(int position) {
		
		return this.arrayListSmileys.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A new grid_item view is inflated on every call and convertView is not reused.
		View v = LayoutInflater.from(context).inflate(R.layout.grid_item, null);
		
		ImageView imgSmiley =(ImageView) v.findViewById(R.id.imageView1);
		// Every key in the list must be in emoticons; a missing key returns null, which fails when
		// unboxed to the int resource id.
		imgSmiley.setBackgroundResource(	emoticons.get(arrayListSmileys.get(position)));
		return v;	
	
	}

}
