/*
 * Static lookups that turn a site id and a theme string into Android resource ids for styles,
 * colors, list selectors and widget layouts, or into the name of a stylesheet file. The theme
 * string "0" picks the light variant, "1" the dark one and any other value the black one, except
 * in getStyleSheet, which only tells "0" apart from the rest. Site ids without their own case get
 * a shared fallback. The methods keep no state, and getDefaultTheme reuses getTheme. A null theme
 * throws a NullPointerException at theme.equals.
 */
package com.cytaria.app.utils;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;

import com.cytaria.app.R;
import com.cytaria.app.database.InitArticleJSON;

/**
 * Theme-related utils
 */
public class ThemeUtils {
	
	public static int getTheme(short siteId, String theme) {
		// The start value is also the TYPE_FRATIZEN result: the TYPE_FRATIZEN cases below leave it
		// untouched in all three modes, so that site gets one style whatever the theme.
		int myTheme = R.style.Theme_Humanoid_Fratizen;
		
		if (theme.equals("0")) {
			switch (siteId) {
			// The default branch catches every site id without its own case, TYPE_HUMANOID
			// included, so an unknown id gets the plain Humanoid style.
			default:
				myTheme = R.style.Theme_Humanoid;
				break;
			case InitArticleJSON.TYPE_FRANDROID:
				myTheme = R.style.Theme_Humanoid_FrAndroid;
				break;
			case InitArticleJSON.TYPE_FRAWIN:
				myTheme = R.style.Theme_Humanoid_FraWin;
				break;
			case InitArticleJSON.TYPE_FRATIZEN:
				// Fratizen keeps the initial theme
				break;
			case InitArticleJSON.TYPE_IADDICT:
				myTheme = R.style.Theme_Humanoid_iAddict;
				break;
			}
		} else if (theme.equals("1")) {
			switch (siteId) {
			default:
				myTheme = R.style.Theme_Humanoid_Dark;
				break;
			case InitArticleJSON.TYPE_FRANDROID:
				myTheme = R.style.Theme_Humanoid_FrAndroid_Dark;
				break;
			case InitArticleJSON.TYPE_FRAWIN:
				myTheme = R.style.Theme_Humanoid_FraWin_Dark;
				break;
			case InitArticleJSON.TYPE_FRATIZEN:
				break;
			case InitArticleJSON.TYPE_IADDICT:
				myTheme = R.style.Theme_Humanoid_iAddict_Dark;
				break;
			}
		} else {
			// Any theme string other than "0" and "1", for example "2", lands here and picks the
			// black styles.
			switch (siteId) {
			default:
				myTheme = R.style.Theme_Humanoid_Black;
				break;
			case InitArticleJSON.TYPE_FRANDROID:
				myTheme = R.style.Theme_Humanoid_FrAndroid_Black;
				break;
			case InitArticleJSON.TYPE_FRAWIN:
				myTheme = R.style.Theme_Humanoid_FraWin_Black;
				break;
			case InitArticleJSON.TYPE_FRATIZEN:
				break;
			case InitArticleJSON.TYPE_IADDICT:
				myTheme = R.style.Theme_Humanoid_iAddict_Black;
				break;
			}
		}
		return myTheme;
	}

	/**
	 * Uses the same three-way split on the theme string as getTheme, but the result does not
	 * depend on the site.
	 */
	public static int getBackgroundColor(Context context, String theme) {
		if (theme.equals("0")) {
			return context.getResources().getColor(R.color.background_listarticles);
		} else if (theme.equals("1")) {
			return context.getResources().getColor(R.color.background_dark);
		} else {
			return context.getResources().getColor(R.color.background_listarticles_black);
		}
	}

	public static void setSwipeRefreshColors(SwipeRefreshLayout swipeRefreshLayout, short siteId) {
		// There is no TYPE_FRATIZEN case, so that site and any other unlisted one use the four
		// Humanoid colors; the arguments are color resource ids.
		switch (siteId) {
		default:
			swipeRefreshLayout.setColorScheme(R.color.swipe_refresh_humanoid_1, R.color.swipe_refresh_humanoid_2, R.color.swipe_refresh_humanoid_3,
					R.color.swipe_refresh_humanoid_4);
			break;
		case InitArticleJSON.TYPE_FRANDROID:
			swipeRefreshLayout.setColorScheme(R.color.swipe_refresh_frandroid_1, R.color.swipe_refresh_frandroid_2, R.color.swipe_refresh_frandroid_3,
					R.color.swipe_refresh_frandroid_4);
			break;
		case InitArticleJSON.TYPE_FRAWIN:
			swipeRefreshLayout.setColorScheme(R.color.swipe_refresh_frawin_1, R.color.swipe_refresh_frawin_2, R.color.swipe_refresh_frawin_3,
					R.color.swipe_refresh_frawin_4);
			break;
		case InitArticleJSON.TYPE_IADDICT:
			swipeRefreshLayout.setColorScheme(R.color.swipe_refresh_iaddict_1, R.color.swipe_refresh_iaddict_2, R.color.swipe_refresh_iaddict_3,
					R.color.swipe_refresh_iaddict_4);
			break;
		}
	}
	
	public static int getDefaultTheme(short siteId) {
		// The default theme is the light one, theme "0".
		return getTheme(siteId, "0");
	}
	
	public static int getFlatTheme(short siteId, String theme) {
		// Has the same structure as getTheme but with the flat styles; TYPE_FRATIZEN again keeps
		// this start value for all three themes.
		int myTheme = R.style.Theme_Humanoid_Flat_Fratizen;
		
		if (theme.equals("0")) {
			switch (siteId) {
			default:
				myTheme = R.style.Theme_Humanoid_Flat;
				break;
			case InitArticleJSON.TYPE_FRANDROID:
				myTheme = R.style.Theme_Humanoid_Flat_FrAndroid;
				break;
			case InitArticleJSON.TYPE_FRAWIN:
				myTheme = R.style.Theme_Humanoid_Flat_Frawin;
				break;
			case InitArticleJSON.TYPE_FRATIZEN:
				// Fratizen keeps the initial theme
				break;
			case InitArticleJSON.TYPE_IADDICT:
				myTheme = R.style.Theme_Humanoid_Flat_iAddict;
				break;
			}
		} else if (theme.equals("1")) {
			switch (siteId) {
			default:
				myTheme = R.style.Theme_Humanoid_Flat_Dark;
				break;
			case InitArticleJSON.TYPE_FRANDROID:
				myTheme = R.style.Theme_Humanoid_Flat_FrAndroid_Dark;
				break;
			case InitArticleJSON.TYPE_FRAWIN:
				myTheme = R.style.Theme_Humanoid_Flat_Frawin_Dark;
				break;
			case InitArticleJSON.TYPE_FRATIZEN:
				break;
			case InitArticleJSON.TYPE_IADDICT:
				myTheme = R.style.Theme_Humanoid_Flat_iAddict_Dark;
				break;
			}
		} else {
			switch (siteId) {
			default:
				myTheme = R.style.Theme_Humanoid_Flat_Black;
				break;
			case InitArticleJSON.TYPE_FRANDROID:
				myTheme = R.style.Theme_Humanoid_Flat_FrAndroid_Black;
				break;
			case InitArticleJSON.TYPE_FRAWIN:
				myTheme = R.style.Theme_Humanoid_Flat_Frawin_Black;
				break;
			case InitArticleJSON.TYPE_FRATIZEN:
				break;
			case InitArticleJSON.TYPE_IADDICT:
				myTheme = R.style.Theme_Humanoid_Flat_iAddict_Black;
				break;
			}
		}
		return myTheme;
	}
	
	public static int getListSelector(short siteId) {
		// TYPE_FRATIZEN has no case, so this start value covers it and any unknown site id.
		int selector = R.drawable.list_selector_fratizen;
		switch(siteId) {
		case InitArticleJSON.TYPE_HUMANOID:
			selector = R.drawable.list_selector_humanoid;
			break;
		case InitArticleJSON.TYPE_FRANDROID:
			selector = R.drawable.list_selector_frandroid;
			break;
		case InitArticleJSON.TYPE_FRAWIN:
			selector = R.drawable.list_selector_frawin;
			break;
		case InitArticleJSON.TYPE_IADDICT:
			selector = R.drawable.list_selector_iaddict;
			break;
		}
		return selector;
	}
	
	public static int getWidgetLayout(short siteId) {
		// There is no TYPE_IADDICT case, so it and every site outside the three cases below get
		// the iAddict widget layout.
		int widget = R.layout.widget_iaddict;
		switch(siteId) {
		case InitArticleJSON.TYPE_HUMANOID:
			widget = R.layout.widget;
			break;
		case InitArticleJSON.TYPE_FRANDROID:
			widget = R.layout.widget_frandroid;
			break;
		case InitArticleJSON.TYPE_FRAWIN:
			widget = R.layout.widget_frawin;
			break;
		}
		return widget;
	}
	
	public static int getDefaultSiteIndex(Context context, int siteCode) {
		// Position of the site code in the default sites list, 0 when it is not listed
		int[] sites = context.getResources().getIntArray(R.array.default_sites_values_int);
		int length = sites.length;
		// The first match wins. With sites {3, 1, 5}, code 5 gives 2, while a missing code 9 gives
		// 0, which a caller cannot tell apart from the first listed site.
		for(int i=0; i!=length; i++) {
			if (sites[i] == siteCode) {
				return i;
			}
		}
		return 0;
		
	}

	public static String getStyleSheet(String theme, short siteId) {
		// Left unassigned here; every path through the switches below sets it, since each switch
		// has a default branch.
		String stylesheet;
		if (theme.equals("0")) {
			switch (siteId) {
			default:
				stylesheet = "style_humanoid.css";
				break;
			case InitArticleJSON.TYPE_FRANDROID:
				stylesheet = "style_frandroid.css";
				break;
			case InitArticleJSON.TYPE_FRAWIN:
				stylesheet = "style_frawin.css";
				break;
			case InitArticleJSON.TYPE_FRATIZEN:
				stylesheet = "style_fratizen.css";
				break;
			case InitArticleJSON.TYPE_IADDICT:
				stylesheet = "style_iaddict.css";
				break;
			case InitArticleJSON.TYPE_LESARDOISES:
				stylesheet = "style_lesardoises.css";
				break;
			}
		} else {
			// Every theme other than "0", dark or black, takes this branch. Only the default sites
			// and TYPE_LESARDOISES get a dark file; TYPE_FRANDROID, TYPE_FRAWIN, TYPE_FRATIZEN and
			// TYPE_IADDICT reuse their light stylesheet.
			switch (siteId) {
			default:
				stylesheet = "style_humanoid_dark.css";
				break;
			case InitArticleJSON.TYPE_FRANDROID:
				stylesheet = "style_frandroid.css";
				break;
			case InitArticleJSON.TYPE_FRAWIN:
				stylesheet = "style_frawin.css";
				break;
			case InitArticleJSON.TYPE_FRATIZEN:
				stylesheet = "style_fratizen.css";
				break;
			case InitArticleJSON.TYPE_IADDICT:
				stylesheet = "style_iaddict.css";
				break;
			case InitArticleJSON.TYPE_LESARDOISES:
				stylesheet = "style_lesardoises_dark.css";
				break;
			}
		}

		return stylesheet;
	}
}
