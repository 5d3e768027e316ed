/*
 * Adapter for a contact list that shows each contact's name or number, photo and a logo when its
 * isNanu value is "true", and supports name search. The constructor keeps a clone of the full list
 * in items and points filtered at the caller's list; getView and getByPosition index filtered.
 * MangaNameFilter matches the query against names on a worker thread, then publishResults on the
 * UI thread replaces filtered and refills the adapter. Section lookups go through a sections array
 * built from alphaIndexer.
 */
package com.rallanix.nanu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ContactsListAdapter extends ArrayAdapter<ContactsDBModel> {

	private Activity activity;
	/**
	 * Full contact list; every search starts from this clone, so the adapter's own list can be
	 * cleared and refilled without losing contacts.
	 */
	private List<ContactsDBModel> items;
	public List<ContactsDBModel> filtered;
	private ContactsDBModel objBean;
	private int row;
	private Filter filter;
	private String[] sections;
	private HashMap<String, Integer> alphaIndexer;

	/**
	 * True while the last query was non-empty; written on the filter's worker thread.
	 */
	private boolean isSearchingContact = false;

	private boolean enableSections = true;

	private String fontPathLight = "fonts/HelveticaNeueLTStd-Lt.otf";
	private Typeface tfLight;

	private Context context;
	private static String previousSectionHeader = "";

	public ContactsListAdapter(Context context, int row, ArrayList<ContactsDBModel> items) {

		super(context, row, items);
		
		//duplicate model as backup for search result
		this.filtered = items;
		// The clone keeps the full list apart from the list handed to super, which clear and add
		// in publishResults change.
		this.items = (ArrayList<ContactsDBModel>) items.clone();

		this.context = context;

		sections = new String[0];

		this.filter = new MangaNameFilter();

		tfLight = Typeface.createFromAsset(context.getAssets(), fontPathLight);  // Helvetica

		if (enableSections) {
			// alphaIndexer starts empty and nothing is added before its keys are read, so sections
			// ends with length 0.
			alphaIndexer = new HashMap<String, Integer>();
			Set<String> sectionLetters = alphaIndexer.keySet();

			// create a list from the set to sort
			ArrayList<String> sectionList = new ArrayList<String>();
			Iterator<String> it = sectionLetters.iterator();
			while (it.hasNext()) {
				sectionList.add(it.next());
			}
			Collections.sort(sectionList);

			sections = new String[sectionList.size()];

			sectionList.toArray(sections);
		}
	}

	public ContactsDBModel getByPosition(int position) {
		// Indexes the current search result, so positions match the rows shown.
		return filtered.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
	
		// Rows are inflated only when no recycled view is passed in.
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.alluser_row, null);
		}

		// Positions past the end of filtered return the view unfilled.
		if (position < filtered.size()) {
			ContactsDBModel o = filtered.get(position);

			if (o != null) {
				TextView txtTitle = (TextView) view.findViewById(R.id.tvname);
				ImageView nanuLogo = (ImageView) view.findViewById(R.id.list_nanuicon);
				ImageViewRounded itThumbnailView = (ImageViewRounded) view.findViewById(R.id.list_image);

				txtTitle.setTypeface(tfLight);

				// Reset to the placeholder first, since a recycled row may still hold the previous
				// contact's photo; it stays if loading fails.
				itThumbnailView.setImageResource(R.drawable.blank_photo);

				// fall back to the number when there is no name
				if (o.getContactName() != null
						&& o.getContactName().length() > 0) {
					txtTitle.setText(o.getContactName());
				} else {
					txtTitle.setText(o.getContactNumber());
				}
				
				if (o.getPhotoURI() != null) {
					try {
						Bitmap bitmap = null;
						try {
							// Decoding errors, including running out of memory, are printed and
							// leave the placeholder in place.
							bitmap = MediaStore.Images.Media.getBitmap(view.getContext().getContentResolver(), Uri.parse(o.getPhotoURI()));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (OutOfMemoryError err) {
							err.printStackTrace();
						}
	
						// display thumbnail
						if (bitmap != null) {
							itThumbnailView.setImageBitmap(bitmap);
						}
					} catch( Exception err ) {
						err.printStackTrace();
					}
				}

				// Only "true" shows the logo. When the value is null, the logo is hidden.
				nanuLogo.setVisibility(View.GONE);
				if (o.getIsNanu() != null) {
					if (o.getIsNanu().equals("true")) {
						nanuLogo.setVisibility(View.VISIBLE);
					} else if (o.getIsNanu().equals("false")) {
						nanuLogo.setVisibility(View.GONE);
					} else {
						nanuLogo.setVisibility(View.GONE);
					}

				}				
			}
		}
		return view;
	}

	/**
	 * Left empty, so the call at the end of publishResults does nothing.
	 */
	@Override
	public void notifyDataSetInvalidated() {

	}

	// returns the list position where the given section begins
	public int getPositionForSection(int section) {
		if (!enableSections) {
			return 0;
		}
		// Get the letter for this section, and then ask the HashMap for the
		// position where the items starting with that letter begin.
		String letter = sections[section];
		return alphaIndexer.get(letter);
	}

	/**
	 * Returns the first section whose start lies past position; with the empty sections array the
	 * loop never runs and 0 is returned.
	 */
	public int getSectionForPosition(int position) {
		if (!enableSections) {
			return 0;
		}
		int prevSection = 0;
		for (int i = 0; i < sections.length; i++) {
			if (getPositionForSection(i) > position
					&& prevSection <= position) {
				return i;
			}

			prevSection = i;
		}
		return prevSection;
	}

	public Object[] getSections() {

		return sections;

	}

	@Override
	public Filter getFilter() {

		if (filter == null)

			filter = new MangaNameFilter();

		return filter;

	}

	/**
	 * Filtering runs on a worker thread and publishing on the UI thread, as Filter does for any
	 * subclass.
	 */
	private class MangaNameFilter extends Filter {
	
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Query and names are lowercased so the match ignores case; contacts with no name
			// never match, and numbers are not searched.
			constraint = constraint.toString().toLowerCase();
			FilterResults result = new FilterResults();
			if (constraint != null && constraint.toString().length() > 0) {
				isSearchingContact = true;
				ArrayList<ContactsDBModel> filt = new ArrayList<ContactsDBModel>();
				ArrayList<ContactsDBModel> lItems = new ArrayList<ContactsDBModel>();
				// The copy is made under a lock on the filter object before the loop reads it.
				synchronized (this) {
					lItems.addAll(items);//duplicate items
				}

				int l = lItems.size();
				for (int i = 0; i < l; i++) {
					ContactsDBModel m = lItems.get(i);
					if (m.getContactName() != null && m.getContactName().toLowerCase().contains(constraint))
						filt.add(m);
				}

				result.count = filt.size();
				result.values = filt;
			} else {
				isSearchingContact = false;
				
				// An empty query returns the full list itself rather than a copy.
				synchronized (this) {
					result.values = items;
					result.count = items.size();
				}
			}
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {

			// filtered is replaced before clear and add refill the adapter with it, so
			// getByPosition and getView see the new rows.
			filtered = (ArrayList<ContactsDBModel>) results.values;

			notifyDataSetChanged();
			clear();

			int l = filtered.size();
			for (int i = 0; i < l; i++){
				add(filtered.get(i));
				
			}
			notifyDataSetInvalidated();

		}

	}
	
	public class ViewHolder {
		public TextView sender,messageDate,message;
	}
	
}
