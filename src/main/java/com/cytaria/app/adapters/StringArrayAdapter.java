/*
 * Shows a list of labels while keeping a parallel array of entry values, so getEntry can turn a
 * selected position into its value.
 */
package com.cytaria.app.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/**
 * Simple adapter that maps every displayed label to an entry value.
 *
 */
public class StringArrayAdapter extends ArrayAdapter<String> {
	private String[] items;

    public StringArrayAdapter(Context context, int textViewResourceId, String[] objects, String[] items) {
        super(context, textViewResourceId, objects);

        this.items = items;
    }

	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {
		return super.getDropDownView(position, convertView, parent);
	}

	/**
	 * items must be at least as long as the label list; position 2 returns items[2].
	 */
	public String getEntry(int position) {
		return items[position];
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// A null observer is ignored instead of being passed to the base class.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}
}
