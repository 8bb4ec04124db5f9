/*
 * Pages through articles by building one ArticleDetailsFragment per position from parallel arrays
 * given at construction. It also keeps a position-to-fragment map, so callers can reach a live
 * fragment through getFragmentAt.
 */
package com.cytaria.app.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.cytaria.app.fragments.ArticleDetailsFragment;

import java.util.HashMap;

public class ArticleFragmentPagerAdapter extends FragmentStatePagerAdapter {
	/**
	 * getCount uses only this array's length, so iconTypes and pinned must hold at least as many
	 * entries; otherwise getItem throws ArrayIndexOutOfBoundsException.
	 */
	public int[] articleIds;
	private short[] iconTypes;
	private short layoutType;
	private boolean[] pinned;
	
	private HashMap<Integer, Fragment> fragments;

	public ArticleFragmentPagerAdapter(FragmentManager fm, int[] articleIds, short[] iconTypes, boolean[] pinned, short layoutType) {
		super(fm);
		this.articleIds = articleIds;
		this.iconTypes = iconTypes;
		this.layoutType = layoutType;
		this.pinned = pinned;
		
		fragments = new HashMap<Integer, Fragment>();
	}

	@Override
	public Fragment getItem(int position) {
		ArticleDetailsFragment fragment = ArticleDetailsFragment.newInstance(articleIds[position], iconTypes[position], layoutType, pinned[position]);
		// Entries are added here and removed in destroyItem, so getFragmentAt returns null for any
		// position that is not currently held. Fragments the superclass restores from saved state
		// do not pass through getItem.
		fragments.put(position, fragment);
		
		return fragment;
	}
	
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    	super.destroyItem(container, position, object);
    	fragments.remove(position);
    }
    
    public Fragment getFragmentAt(int position) {
    	return fragments.get(position);
    }

	@Override
	public int getCount() {
		return (articleIds == null ? 0 : articleIds.length);
	}
}
