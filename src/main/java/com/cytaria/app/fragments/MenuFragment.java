/*
 * Shows the site list with names, colors and icons from resources. A click reports the site id and
 * its position to the host activity. The selected index is kept across recreation, and getSiteName
 * reads it.
 */
package com.cytaria.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.cytaria.app.R;
import com.cytaria.app.adapters.MenuItemAdapter;

/**
*  Lists the available sites.
*/
public class MenuFragment extends SherlockListFragment implements AdapterView.OnItemClickListener {
	
	private PageChangeListener listener;
	private int selection;
	private int[] siteIds;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.menu, container, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement PageChangeListener, otherwise the cast throws
		// ClassCastException when the fragment attaches.
		listener = (PageChangeListener) activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// siteIds is indexed by list position, in parallel with sites_names.
		siteIds = getActivity().getResources().getIntArray(R.array.default_sites_values_int);

		setListAdapter(new MenuItemAdapter(getActivity(), getResources().getStringArray(R.array.sites_names), getResources().getIntArray(R.array.sites_colors_drawables), new int[]{R.drawable.ic_menu_humanoid, R.drawable.ic_menu_frandroid, R.drawable.ic_menu_frawin, R.drawable.ic_menu_iaddict}));
		
        ListView lv = getListView();
        lv.setOnItemClickListener(this);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        if(savedInstanceState!=null){
	        selection = savedInstanceState.getInt("selection");
        }else{
        	selection = 0;
        }
	    // The restored index, or 0, becomes the list's selection.
	    lv.setSelection(selection);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("selection", selection);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The listener is told before the selection changes, so the saved index follows the click.
		if(listener != null)
			listener.onPageChanged(getSiteId(position), position);
		selection = position;
	}
	
	public String getSiteName(){
		return getResources().getStringArray(R.array.sites_names)[selection];
	}

	/**
	 * selected must be a valid index into siteIds; out-of-range positions throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public int getSiteId(int selected){
		return siteIds[selected];
	}

}
