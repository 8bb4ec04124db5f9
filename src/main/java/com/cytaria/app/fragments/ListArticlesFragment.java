/*
 * Shows a paged list of articles for one site, identified by currentType, read from content
 * providers through cursor loaders. It sends network requests when the stored rows are missing,
 * short or stale. Loader 2 reads the covers first, and its result in showCursor picks the articles
 * loader: 1 shows the rows and also fetches, 0 shows the rows and fetches only when needed.
 * Article results build an AdInterleavedAdapter around an ArticleListAdapter, which takes the
 * covers pager as its header. Reaching the list's end raises currentPage, which widens the query
 * limit by 15 rows. changeSite resets the paging state and restarts the loaders.
 */
package com.cytaria.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.octo.android.robospice.SpiceManager;
import com.handmark.pulltorefresh.library.PullToRefreshAsyncListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.cytaria.app.BaseApplication;
import com.cytaria.app.R;
import com.cytaria.app.activities.DetailsArticlesActivity;
import com.cytaria.app.activities.HomeActivity;
import com.cytaria.app.adapters.AdInterleavedAdapter;
import com.cytaria.app.adapters.ArticleClickListener;
import com.cytaria.app.adapters.ArticleListAdapter;
import com.cytaria.app.adapters.ArticleListCursorAdapter;
import com.cytaria.app.adapters.ArticlePagerAdapter;
import com.cytaria.app.adapters.holders.ArticleViewHolder;
import com.cytaria.app.adapters.loaders.ThumbnailLoader;
import com.cytaria.app.network.ArticleDetailRequest;
import com.cytaria.app.network.ArticlesListRequest;
import com.cytaria.app.network.CoversRequest;
import com.cytaria.app.network.spiceservices.JacksonSpringAndroidWithoutNotificationSpiceService;
import com.cytaria.app.ui.ProgressWheel;
import com.cytaria.app.utils.HttpUtils;
import com.cytaria.app.utils.IntentUtils;
import com.cytaria.app.utils.SiteUtils;
import com.cytaria.app.utils.ThemeUtils;
import com.cytaria.app.utils.UriUtils;
import com.cytaria.app.utils.listener.Callback;
import com.cytaria.app.database.InitArticleJSON;
import com.octo.android.robospice.persistence.DurationInMillis;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
*  A fragment used for listing last articles from a site
*/
public class ListArticlesFragment extends ActivityResultFragment
		implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener,
					AbsListView.OnScrollListener,
					AdapterView.OnItemClickListener,
					PullToRefreshBase.OnRefreshListener<org.b.a.b_2>,
					ArticleClickListener {

	/**
	 * Type codes 0 to 3 are compared against currentType throughout. The value -1 in savedTop and
	 * savedPosition means there is no scroll position to restore. The SpiceManager is only created
	 * here; onStart starts it.
	 */
	public ListArticlesFragment() {
        this.typeFirst = 0;
        this.typeSecond = 1;
        this.typeThird = 2;
        this.typeFourth = 3;

        refreshing = false;
        exhausted = false;
        this.savedTop = -1;
        this.savedPosition = -1;

        this.spiceManager = new SpiceManager(JacksonSpringAndroidWithoutNotificationSpiceService.class);
        
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement Callback, otherwise the cast throws ClassCastException
		// when the fragment attaches.
		articlesHost = (Callback) activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		listView.setShowIndicator(false);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this); // small hack to see when we will reach the end of the list
		listView.setOnRefreshListener(this);

        // Thumbnails for the inner list view load through a ThumbnailLoader over the application's
        // shared bitmap cache, wrapped into the item manager that the builder produces.
        uk.co.senab.bitmapcache.BitmapLruCache bitmapCache = BaseApplication.from(getSherlockActivity()).getBitmapCache();
        ThumbnailLoader thumbnailLoader = new ThumbnailLoader(bitmapCache, getSherlockActivity());
        org.b.a.l itemManagerBuilder = new org.b.a.l(thumbnailLoader);
        itemManagerBuilder.a(true).a(5);
        itemManagerBuilder.b(4);
        
        listView.getRefreshableView().setItemManager(itemManagerBuilder.a());
        
		// If orientation changed, use savedinstance to retrieve the needed data
        if(savedInstanceState != null){
        	currentPage = savedInstanceState.getInt("currentPage");
        	previousPage =  savedInstanceState.getInt("oldCurrentPage");
        	category = savedInstanceState.getInt("category");

        	// An initialType above -1 overrides the saved type once and is then reset to -1.
        	// Example: initialType 2 with a saved type of 1 gives currentType 2, and a later
        	// restore gives the saved value.
        	if(initialType > -1){
        		currentType = initialType;
        		initialType = -1;
        	}
        	else{
        		currentType = savedInstanceState.getShort("currentType");
        	}
        	
        	savedPosition = savedInstanceState.getInt("previousPosition");
        	savedTop = savedInstanceState.getInt("top");
        }else{
        	// On first creation, paging starts at page 1 with category 0.
        	currentType = initialType;
        	previousPage = 1;
        	currentPage = 1;
        	category = 0;
        }
        
        // Load the covers first, the articles loader is started once they are read.
    	getLoaderManager().initLoader(2, null, this);

    	ThemeUtils.setSwipeRefreshColors(swipeContainer, currentType);

    	((HomeActivity) getSherlockActivity()).tracker.sendView(SiteUtils.getSiteName(getSherlockActivity(), currentType));

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// emptyView starts as the loading layout. showCursor replaces it with the empty layout
		// when the articles come back empty.
		View v = inflater.inflate(R.layout.listarticles, container, false);
		swipeContainer = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
		listView = (PullToRefreshAsyncListView) v.findViewById(R.id.list);
		
		// Set an empty view, when the database is EMPTY.
		emptyView = inflater.inflate(R.layout.listarticles_loading, null);
		listView.setEmptyView(emptyView);
		
		// Pull-to-refresh on the list is disabled, so refreshing goes through the
		// SwipeRefreshLayout, whose listener is set in onViewCreated.
		listView.setMode(PullToRefreshBase.Mode.DISABLED);
		
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		swipeContainer.setOnRefreshListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Requests only run between onStart and onStop, while the SpiceManager is started.
		try{
			spiceManager.start(getSherlockActivity());
		}catch(Exception e){;}
	}

	@Override
	public void onStop() {
		try{
			spiceManager.shouldStop();
		}catch(Exception e){;}
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys are read back in onActivityCreated. The first visible position and its
		// child's top offset let showCursor restore the scroll position.
		outState.putInt("currentPage", currentPage);
		outState.putShort("currentType", currentType);
		outState.putInt("oldCurrentPage", previousPage);
		outState.putInt("category", category);
		outState.putInt("previousPosition", listView.getRefreshableView().getFirstVisiblePosition());
		View v = listView.getRefreshableView().getChildAt(0);
		outState.putInt("top", (v == null) ? 0 : v.getTop());
	}

	/**
	 * Ids 0 and 1 query the articles, newest first, limited to currentPage*15 rows, so page 3
	 * reads up to 45 rows. typeFirst lists only rows without a published_on_id; other types filter
	 * on the type column. Any other id queries the covers, and for typeSecond that query also
	 * includes covers of type 0.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		// Load the articles from database
		if(id == 1 || id == 0){
			String[] articlesProjection = new String[] { "_id", "author", "title", "rid", "date", "icon_type", "category", "thumbnail", "excerpt", "type", "published_on_id" };
			Uri uri = UriUtils.contentUri(getString(R.string.listarticles_provider));
			uri = uri.buildUpon().appendQueryParameter("limit", ""+(currentPage*15)).build();
			
			String selection = null;
			
			if(currentType == typeFirst)
				selection = "published_on_id IS NULL";
			else{
				selection = "type = " + currentType;

			}
			
			loader = new CursorLoader(getSherlockActivity(), uri, articlesProjection, selection, null, "date DESC");			
		}
		//Load covers from database
		else{
			Uri uri = UriUtils.contentUri(getString(R.string.alaune_provider));
			String selection = "type = " + currentType;
			if(currentType == typeSecond)
				selection += " OR type = " + 0;
			loader = new CursorLoader(getSherlockActivity(), uri, null, selection, null, null);			
		}
		return loader;
	}
	
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Both the article loaders and the covers loader report here; showCursor separates them by
		// loader id.
		showCursor(loader, cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}

	// Order loader to query database OR send requests to the API
	@SuppressWarnings("deprecation")
	public void showCursor(Loader<Cursor> loader, Cursor cursor){
		// Loaders 0 and 1 hold the articles, the other ones the covers.
		if(loader.getId() <= 1){
		// In case of an empty DB, send API request
	    	if(cursor == null || cursor.getCount() == 0){
	    		
			    	// With no articles, only typeFirst notifies the host.
			    	if(currentType == typeFirst && articlesHost != null){
						articlesHost.onNoArticles();
					}

			    	// The empty layout is inflated only while emptyView is not a RelativeLayout;
			    	// once it is one, later empty results reuse it.
			    	if(!(emptyView instanceof RelativeLayout)){
			    		emptyView = LayoutInflater.from(
								getSherlockActivity()).inflate(R.layout.listarticles_empty, null);
			    		listView.setEmptyView(emptyView);
			    	}
			    	
			    	// The wheel is started only when it is not already spinning, so repeated empty
			    	// results leave it running.
			    	if(!((ProgressWheel) emptyView.findViewById(R.id.pgBar1)).isSpinning()){
			    		((ProgressWheel) emptyView.findViewById(R.id.pgBar1)).spin();
			    	}

			    	fetchArticles();
			    	
			    	if(cursor != null){
			    		cursor.close();
			    	}
		    }
		    else{
		    	// Loader 1 is chosen in the covers branch when the stored articles are older than
		    	// 20 minutes, so its rows are shown and a fetch is sent anyway.
		    	if(loader.getId() == 1){
		    		fetchArticles();
		    	}
		    	else{
				    // Fewer than 14 rows on loader 0 triggers a fetch. Type 7 never takes that
				    // branch: with 1 to 14 rows it is marked exhausted, which stops paging in
				    // onScroll and drops the next-page row.
				    if(loader.getId() == 0 && currentType != InitArticleJSON.TYPE_IADDICT && cursor.getCount() < 14){
				    	fetchArticles();

				    }else if(currentType == InitArticleJSON.TYPE_IADDICT && cursor.getCount() >= 1 && cursor.getCount() < 15){
				    	exhausted = true;
				    	
				    	// articlesAdapter is still null on the first result, and the next-page row
				    	// is dropped only when an adapter exists.
				    	if(articlesAdapter != null){
				    		articlesAdapter.disableNextPage();
				    	}
				    }
				    else{
				    	// Example: at 12:00 the threshold is 11:43. A stored update at 11:50 is
				    	// newer, so no fetch is sent. A missing preference defaults to the
				    	// threshold itself, so the comparison is equal and a fetch is sent.
				    	Calendar calendar = Calendar.getInstance();

				    	// At least 17 minutes between two updates of a site
				    	calendar.add(Calendar.MINUTE, -17); 
				    	Date lastUpdate = new Date(
				    			PreferenceManager.getDefaultSharedPreferences(getSherlockActivity()).getLong("articles_lastUpdate_" + currentType, calendar.getTimeInMillis()));
			    		try {
							if(calendar.getTimeInMillis() >= lastUpdate.getTime() && HttpUtils.isNetworkAvailable(getSherlockActivity())){
					    		swipeContainer.setRefreshing(true);

								fetchArticles();
			
					    	}
						} catch (Exception e) {
							
						}
				    }
				    
		    		// A loader 0 result ends the visible refresh: the options menu is rebuilt and
		    		// both refresh indicators stop.
		    		getSherlockActivity().invalidateOptionsMenu();
		    		listView.onRefreshComplete();
			    	swipeContainer.setRefreshing(false);
		    	}
	    	
		    	// The current scroll position is read before the adapter changes. A position saved
		    	// by onSaveInstanceState takes precedence once and is then reset to -1.
		    	int index = listView.getRefreshableView().getFirstVisiblePosition();
		    	View v = listView.getRefreshableView().getChildAt(0);
				int top = (v == null) ? 0 : v.getTop();
				
				if(savedTop != -1){
					top = savedTop;
					savedTop = -1;
				}
				
				if(savedPosition != -1){
					index = savedPosition;
					savedPosition = -1;
				}

			    // Create or update the ListView adapter
				if(articlesAdapter != null && currentPage > 1){
					// On later pages the wider cursor is swapped into the existing chain, which
					// keeps its ads and header. On page 1 a new chain is built: the cursor
					// adapter, wrapped by ArticleListAdapter with the covers pager as header,
					// wrapped by AdInterleavedAdapter.
					articlesAdapter.swapCursor(cursor);				
					articlesAdapter.notifyDataSetChanged();
				}
				else{
					articlesAdapter = new AdInterleavedAdapter(getSherlockActivity(),
			    			new ArticleListAdapter(getSherlockActivity(),
							new ArticleListCursorAdapter(getSherlockActivity(), cursor), alauneAdapter, currentType));
			    	
			    	listView.setAdapter(articlesAdapter);
				}

				// Example: a restored position 12 with top -40 puts row 12 forty pixels above the
				// list's top edge.
				listView.getRefreshableView().setSelectionFromTop(index, top);
		    }
	    }
		// Check the DB for the oldest cover.
		else{
			// Only sites other than typeFirst show covers.
			if(currentType != typeFirst){
				if(cursor == null || cursor.getCount() == 0){
					// Without stored covers the header is dropped and the covers are requested. No
					// articles loader starts from this branch.
					alauneAdapter = null;
	
					fetchAlaune();
				}
				else{
					// Covers are fetched again when their last update is 23 hours old or more, or
					// when none was recorded.
					Calendar calendar = Calendar.getInstance();
	    	    	calendar.add(Calendar.HOUR_OF_DAY, -23);	    	    	
	    	    	Date lastUpdate = new Date(
	    	    			PreferenceManager.getDefaultSharedPreferences(getSherlockActivity()).getLong("alaune_lastUpdate_" + currentType, calendar.getTimeInMillis()));

	    	    	if(calendar.getTimeInMillis() >= lastUpdate.getTime()){
	    	    		fetchAlaune();
	    	    	}

			    	// The pager is created once; later covers cursors are swapped into it.
			    	if(alauneAdapter == null){
			    		alauneAdapter = new ArticlePagerAdapter(cursor, getSherlockActivity(), this);
			    	}else{
			    		alauneAdapter.swapCursor(cursor);
			    	}
			    	
			    	// On the first covers result the articles loader is chosen. Example: a last
			    	// update 30 minutes ago is older than the 20-minute threshold, so with a
			    	// network loader 1 shows and fetches. At 10 minutes ago, or offline, loader 0
			    	// only shows.
			    	if(articlesAdapter == null){
				    	calendar = Calendar.getInstance();
				    	// At least 20 minutes between two updates of a site
				    	calendar.add(Calendar.MINUTE, -20); 
				    	Date lastArticlesUpdate = new Date(
				    			PreferenceManager.getDefaultSharedPreferences(getSherlockActivity()).getLong("articles_lastUpdate_" + currentType, calendar.getTimeInMillis()));
						try {
							if(calendar.getTimeInMillis() >= lastArticlesUpdate.getTime() && HttpUtils.isNetworkAvailable(getSherlockActivity())){			    		
								getLoaderManager().initLoader(1, null, this);
					    	}else{
					    		getLoaderManager().initLoader(0, null, this);
					    	}
						} catch (Exception e) {
							
						}			    	
					}else{
						// An existing list keeps its adapters and only takes the updated covers
						// pager as its header.
						articlesAdapter.sourceAdapter.setHeaderAdapter(alauneAdapter, currentType);
						// The list watches the wrapping adapter, which tells it of the new header row.
						articlesAdapter.notifyDataSetChanged();
					}
				}
			}else{
				// typeFirst has no covers header and goes straight to choosing the articles loader
				// with the same 20-minute rule.
				alauneAdapter = null;
		    	Calendar calendar = Calendar.getInstance();

		    	// At least 20 minutes between two updates of a site
		    	calendar.add(Calendar.MINUTE, -20);
		    	Date lastUpdate = new Date(
		    			PreferenceManager.getDefaultSharedPreferences(getSherlockActivity()).getLong("articles_lastUpdate_" + currentType, calendar.getTimeInMillis()));
	    		try {
					if(calendar.getTimeInMillis() >= lastUpdate.getTime() && HttpUtils.isNetworkAvailable(getSherlockActivity()))
				    	getLoaderManager().initLoader(1, null, this);
			    	else
			    		getLoaderManager().initLoader(0, null, this);
				} catch (Exception e) {
					
				}
			}
		}
	}
	
	// Requests the details of an article that was not requested yet
	void fetchArticleOnce(int articleId, short type){		
		// The id is recorded before the request is sent, so repeated calls for the same article send
		// only one request.
		if(!BaseApplication.from(getSherlockActivity()).getArticleIds().contains(articleId)){

			// The id is recorded before the request is sent, and onItemClick clears the set of
			// recorded ids.
			BaseApplication.from(getSherlockActivity()).getArticleIds().add(articleId);
			
			ArticleDetailRequest request = new ArticleDetailRequest(getSherlockActivity(), type, articleId, false);
			// ALWAYS_EXPIRED makes RoboSpice treat any cached result as expired, so the request
			// goes to the network. ArticleCacheCallback receives the result.
			spiceManager.execute(request, null, DurationInMillis.ALWAYS_EXPIRED, new ArticleCacheCallback(this));


		}
	}

	// Send an API request to retrieve the articles list
	final void fetchArticles(){
		// Requests the page held in currentPage for the current site. Setting refreshing blocks
		// loadNextPage from sending another page request; changeSite clears it.
		ArticlesListRequest request = new ArticlesListRequest( getSherlockActivity(), currentType, currentPage );
		this.spiceManager.execute( request, null, DurationInMillis.ALWAYS_EXPIRED, new ListArticlesCallback( this ) );	
		refreshing = true;
		getSherlockActivity().invalidateOptionsMenu();
	}
	
	// Another API request to get covers
	final void fetchAlaune(){
		// Covers are requested for the current site only. AlauneCallback receives the result.
		CoversRequest request = new CoversRequest( getSherlockActivity(), currentType );
		this.spiceManager.execute( request, null, DurationInMillis.ALWAYS_EXPIRED, new AlauneCallback( this ) );		
	}

	// Open the article once the user clicked on it
	@Override
	public void onArticleSelected(final int[] ids, short[] types, final int articleId){
		// The entry at getCurrentPage() decides the action. An id of 0 has no article, so its URL
		// is read from the covers provider and opened instead.
		final int index = articlesAdapter.getCurrentPage();

		// An entry of 0 at the pager's current page marks a cover without an article.
		if(ids[index] == 0){
			// restartLoader, since an existing loader would hand back the cover tapped before.
			getLoaderManager().restartLoader(3, null, new LoaderManager.LoaderCallbacks<Cursor>() {

				@Override
				public Loader<Cursor> onCreateLoader(int id, Bundle args) {
					// Looks up only the url column of the cover whose _id matches articleId.
					Uri uri = UriUtils.contentUri(getString(R.string.alaune_provider));
					return new CursorLoader(getSherlockActivity(), uri, new String[]{"url"}, "_id = " + articleId, null, null);
				}

				@Override
				public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
					openArticleUrl(loader, cursor);
				}

				public void openArticleUrl(Loader<Cursor> loader, Cursor cursor){
					// If no cover row matches, nothing is opened.
					if(cursor.getCount() != 0){

						cursor.moveToFirst();
						startActivity(IntentUtils.createViewIntent(cursor.getString(cursor.getColumnIndex("url"))));
					}
				}

				@Override
				public void onLoaderReset(Loader<Cursor> loader) {
					
				}

			});
		}else{
			// Zero ids are dropped, and the tapped article's position is recomputed in the
			// shortened array. Example: ids {0, 51, 0, 73} with index 3 give finalIds {51, 73} and
			// position 1.
			ArrayList<Integer> tempIds = new ArrayList<Integer>();
			int finalPosition = 0;
			for(int i = 0; i != ids.length; i++){
				if(ids[i] == 0)
					continue;
				
				tempIds.add(ids[i]);
			}
			
			final int[] finalIds = new int[tempIds.size()];
			final boolean[] useGlobalType = new boolean[tempIds.size()];
			for(int i = 0; i != tempIds.size(); i++){
	        	finalIds[i] = tempIds.get(i);
	        	if(finalIds[i] == ids[index])
	        		finalPosition = i;
	        	
	        	useGlobalType[i] = true;
	        }
						
			final Intent intent = new Intent(getActivity(), DetailsArticlesActivity.class);

			intent.putExtra("currentType", currentType);
			intent.putExtra("listArticles", finalIds);
			intent.putExtra("position", finalPosition);
			intent.putExtra("listArticlesTypes", types);
			intent.putExtra("useGlobalType", useGlobalType);
			
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The details screen is started from the host activity with request code 100,
					// using custom transition animations.
					getActivity().startActivityForResult(intent, 100);
					getActivity().overridePendingTransition(R.anim.open_next, R.anim.close_main);
				}
			});
		}
	}

	@Override
    public void onRefresh(PullToRefreshBase<org.b.a.b_2> refreshView) {
        // Both refresh listeners share refreshContent.
        refreshContent();
    }

	@Override
    public void onRefresh() {
    	refreshContent();
    }
    
    // Send requests for new articles and covers
	public void refreshContent(){
		// Covers are fetched again only on page 1 with an existing list, so loading later pages
		// fetches articles only.
		if(articlesAdapter != null && currentPage == 1)
			fetchAlaune();

		fetchArticles();
		((HomeActivity) getSherlockActivity()).tracker.sendEvent("refresh_content", SiteUtils.getSiteName(getSherlockActivity(), currentType), "page : " + currentPage , 0L);
	}
	
	//Load the next page, happen when the end of the list is reached.
	private void loadNextPage(){
		// While a request is in flight, further scrolls to the end do nothing. Otherwise the page
		// grows, for example from 2 to 3, which widens the loader limit from 30 to 45 rows.
		if(!refreshing){
			currentPage ++;
			
			refreshContent();
			((HomeActivity) getSherlockActivity()).tracker.sendEvent("load_next_page", SiteUtils.getSiteName(getSherlockActivity(), currentType), currentPage+"", 0L);
		}
	}
	
	// Switches the list to another site
	public void changeSite(short type){
		// Dropping the header and cancelling pending requests keeps the old site's covers and
		// responses out of the new list.
		alauneAdapter = null;
		((HomeActivity) getSherlockActivity()).tracker.sendEvent("new_site", "new : " + SiteUtils.getSiteName(getSherlockActivity(), type), "old : " + SiteUtils.getSiteName(getSherlockActivity(), currentType), 0L);
		
		try{
			spiceManager.cancelAllRequests();
		}catch(Exception e){;}

		// The new type must be set before the loaders restart, because onCreateLoader builds its
		// selection from currentType.
		currentType = type;

		exhausted = false;
		refreshing = false;
		previousPage = 1;
		currentPage = 1;
		category = 0;
		
		ThemeUtils.setSwipeRefreshColors(swipeContainer, type);
		
		listView.getRefreshableView().setSelector(ThemeUtils.getListSelector(type));

		try{
			listView.getRefreshableView().setSelectionFromTop(0, 0);

			// A loader that already exists is restarted so that it queries again with the new
			// type. typeFirst has no covers, so only loader 0 is started for it.
			if(type != typeFirst){
				
				if(getLoaderManager().getLoader(2) != null)
					getLoaderManager().restartLoader(2, null, this);
				else
					getLoaderManager().initLoader(2, null, this);
			}
			
			if(getLoaderManager().getLoader(0) != null)
				getLoaderManager().restartLoader(0, null, this);
			else
				getLoaderManager().initLoader(0, null, this);
		}catch(Exception e){;}
		
	}

	/**
	 * Null until the first article result reaches showCursor.
	 */
	AdInterleavedAdapter articlesAdapter;
	private ArticlePagerAdapter alauneAdapter;
	PullToRefreshAsyncListView listView;
	View emptyView;

	Callback articlesHost;
	public short currentType;
	public short initialType;
	
	/**
	 * One-based page count; each page adds 15 rows to the query limit.
	 */
	int currentPage;
	int previousPage;
	private int category;
	
	private final short typeFirst;
	private final short typeSecond;
	private final short typeThird;
	private final short typeFourth;
	
	/**
	 * Set by fetchArticles and cleared by changeSite.
	 */
	public boolean refreshing;
	/**
	 * Set in showCursor for a short type 7 result, which stops paging in onScroll; changeSite
	 * clears it.
	 */
	private boolean exhausted;

	/**
	 * Scroll offset restored once by showCursor; -1 means there is none to restore.
	 */
	private int savedTop;
	private int savedPosition;
    private SpiceManager spiceManager;
	
	SwipeRefreshLayout swipeContainer;

	@Override
	public void onItemClick(AdapterView<?> adapterView, final View view, int screenPosition, long id) {
		// Open ad's URL
		if(view.getId() == R.id.adview){
			// The click on an ad row is forwarded to the ad view inside it.
			view.findViewById(R.id.ad).performClick();
		}
		else if(view.getTag() instanceof ArticleViewHolder){
			
			// The cursor is walked on the UI thread, which also moves it while it draws the rows.
			// The activity is started through runOnUiThread.
			int position = 0;
			// Arrays sized to the cursor collect every row's id, type and type flag for the
			// details screen.
			final ArticleViewHolder viewHolder = (ArticleViewHolder) view.getTag();
			final Cursor cursor = articlesAdapter.getCursor();
			final int ids[] = new int[cursor.getCount()];
			final boolean[] useGlobalType = new boolean[cursor.getCount()];
			final short[] types = new short[cursor.getCount()];

			int index = 0;
			short type;
			
			try{
				if( cursor.moveToFirst() ) {
			        do {
			        	String author = cursor.getString(cursor.getColumnIndex("author"));
			        	
			        	// Rows by these four authors open through published_on_id with a fixed
			        	// type from 1 to 4 and useGlobalType false. Other rows use rid and the
			        	// row's own type.
			        	if(author.equals("frandroid")){
							type = 1;
							ids[index] = cursor.getInt(cursor.getColumnIndex("published_on_id"));
							useGlobalType[index] = false;
							types[index] = type;
			        	}
						else if(author.equals("lesardoises")){
							type = 2;
							ids[index] = cursor.getInt(cursor.getColumnIndex("published_on_id"));
							useGlobalType[index] = false;
							types[index] = type;
						}
						else if(author.equals("frawin")){
							type = 3;
							ids[index] = cursor.getInt(cursor.getColumnIndex("published_on_id"));
							useGlobalType[index] = false;
							types[index] = type;
		        		}
		        		else if(author.equals("fratizen")){
							type = 4;
							ids[index] = cursor.getInt(cursor.getColumnIndex("published_on_id"));
							useGlobalType[index] = false;
							types[index] = type;
		        		}
		        		else{
		        			ids[index] = cursor.getInt(cursor.getColumnIndex("rid"));
							useGlobalType[index] = true;
		        			types[index] = cursor.getShort(cursor.getColumnIndex("type"));
		        		}
			        		
		        		// The tapped row is matched by rid against the holder's id, so its index
		        		// becomes the starting position.
		        		if(cursor.getInt(cursor.getColumnIndex("rid")) == viewHolder.id)
		        			position = index;
		        		
		        		index++;
		        		
			        } while( cursor.moveToNext() );
			    }
			}catch (Exception e){;}
			
			try{
				final Intent intent = new Intent(getActivity(), DetailsArticlesActivity.class);
				intent.putExtra("currentType", currentType);
				intent.putExtra("listArticles", ids);
				intent.putExtra("position", position);
				intent.putExtra("listArticlesTypes", types);
				intent.putExtra("useGlobalType", useGlobalType);
				
				// Clearing the requested-id set lets fetchArticleOnce request those details again.
				BaseApplication.from(getSherlockActivity()).getArticleIds().clear();

				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						try{
							getActivity().startActivityForResult(intent, 100);
		
							getActivity().overridePendingTransition(R.anim.open_next, R.anim.close_main);
						}catch(Exception e){
							;
						}
					}
				});
			}catch (Exception e){;}
			
			
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if(isAdded()){
			// Small hack to avoid pull-to-refresh
	    	View first = listView.getRefreshableView().getChildAt(0);
	    	// The swipe refresh is enabled only when the list sits at its very top, so pulling
	    	// down mid-list scrolls instead of refreshing.
	    	if (listView.getRefreshableView().getFirstVisiblePosition() == 0 && (first == null || first.getTop() == 0))
	    		swipeContainer.setEnabled(true);
			 
			else
				swipeContainer.setEnabled(false);
	      
			// Seeing the last row loads the next page. Requiring a count above 0 keeps an empty
			// list from paging, and exhausted stops paging for good until the site changes.
			if ((firstVisibleItem + visibleItemCount >= totalItemCount) && (totalItemCount > 0) && !exhausted){
				loadNextPage();
			}
		}
		
	}
}
