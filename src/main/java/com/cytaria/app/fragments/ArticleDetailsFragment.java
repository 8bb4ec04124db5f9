/*
 * Shows one article in a themed WebView, reading it from local content providers through cursor
 * loaders and falling back to network requests run through a SpiceManager. onActivityCreated
 * starts the article loader, and handleLoadedCursor then either triggers a network load or chains
 * to the contents loader and, when the row is flagged, the table-of-contents loader. The contents
 * cursor supplies the body, paging and url, and buildArticleHtml wraps the body in asset-based CSS
 * and scripts before it is loaded with an asset base URL. Table-of-contents rows become an action
 * bar list whose selections scroll the page through JavaScript, while the WebView client sends
 * tapped links to intents, a store opener or an attachment loader. A lazily inflated view stub
 * hosts the loading and error states, which hide the WebView until a body is loaded.
 */
package com.cytaria.app.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.OnNavigationListener;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.octo.android.robospice.SpiceManager;
import com.cytaria.app.BaseApplication;
import com.cytaria.app.R;
import com.cytaria.app.activities.CommentsActivity;
import com.cytaria.app.activities.DetailsArticlesActivity;
import com.cytaria.app.adapters.StringArrayAdapter;
import com.cytaria.app.database.DBHelper;
import com.cytaria.app.network.ArticleContentRequest;
import com.cytaria.app.network.ArticleDetailRequest;
import com.cytaria.app.network.spiceservices.JacksonSpringAndroidWithoutNotificationSpiceService;
import com.cytaria.app.ui.fonts.RobotoButton;
import com.cytaria.app.ui.fonts.RobotoTextView;
import com.cytaria.app.utils.DeviceUtils;
import com.cytaria.app.utils.HttpUtils;
import com.cytaria.app.utils.IntentUtils;
import com.cytaria.app.utils.SiteUtils;
import com.cytaria.app.utils.ThemeUtils;
import com.cytaria.app.utils.UriUtils;
import com.cytaria.app.utils.receivers.URLReceiver;
import com.cytaria.app.database.InitArticleJSON;
import com.octo.android.robospice.persistence.DurationInMillis;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Details fragment showing a single article. The article is loaded from the
 * local DB or from the network if it wasn't previously stored.
 */
@SuppressWarnings("deprecation")
public class ArticleDetailsFragment extends ActivityResultFragment implements LoaderCallbacks<Cursor>, OnNavigationListener {

  /**
   * Loaders ids
   */
  private final int ARTICLE_LOADER_ID = 0;

  /**
   * Identifies the loader that reads the article body, page count, current page and url from the
   * contents provider; handleLoadedCursor starts it only after the article row has been found.
   */
  private final int CONTENTS_LOADER_ID = 1;

  /**
   * Identifies the loader started with AttachmentsLoaderCallbacks when an image or attachment link
   * is tapped; its results go to those callbacks, not to handleLoadedCursor, which treats every id
   * other than 0 and 1 as the table of contents.
   */
  private final int LINK_LOADER_ID = 2;

  /**
   * Identifies the loader for the table-of-contents anchor rows, started only when the article
   * row's has_a_table_of_content column equals InitArticleJSON.HAS_A_TABLE_OF_CONTENTS.
   */
  private final int TABLE_OF_CONTENTS_LOADER_ID = 3;


  /**
   * Url of the current article
   */
  private String url;


  /**
   * Webview used to display article details
   */
  WebView contentWebView;

  /**
   * Button to click for loading the next pages
   */
  RobotoButton loadNextPagesButton;

  /**
   * Number of pages
   */
  int pageCount;

  /**
   * Current page
   */
  int currentPage;

  /**
   * Type of the displayed article
   */
  short articleType;

  /**
   * Global site type for theming
   */
  short globalType;

  /**
   * SpiceManager needed to handle Http requests
   */
  private SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidWithoutNotificationSpiceService.class);

  /**
   * Root view
   */
  private View rootView;

  /**
   * Stores all the views displayed when there is a state to show
   */
  RelativeLayout stateContainer;


  /**
   * Id of the displayed article
   */
  public int articleId;

  // --- Contents / Table of contents ----------------------------------------------------------------------------------------------------------------------

  /**
   * Is navigated in the contents of the article
   */
  boolean navigationEnabled = true;

  /**
   * Table of contents adapter
   */
  StringArrayAdapter tableOfContentsAdapter;

  /**
   * Is there a table of contents ?
   */
  public boolean hasTableOfContents = false;

  /**
   * Currently selected item of the table of contents. -1 if no item is selected.
   */
  int selectedTocItem = -1;

  // --- Fragment life-cycle methods --------------------------------------------------------------------------------------------------------------------

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    // Every delivered cursor, whatever its loader id, is routed through handleLoadedCursor.
    handleLoadedCursor(loader, cursor);
  }


  /**
   * The ids are packed into arguments under the keys "type", "id" and "typeGlobal" so they survive
   * fragment re-creation; the keys must match the reads in onCreateView and onActivityCreated.
   */
  public static ArticleDetailsFragment newInstance(int articleId, short articleType, short globalType, boolean isTablet) {

    final ArticleDetailsFragment df = new ArticleDetailsFragment();

    final Bundle args = new Bundle();
    args.putShort("type", articleType);
    args.putInt("id", articleId);
    args.putShort("typeGlobal", globalType);
    df.setArguments(args);

    return df;
  }

  /**
   * Theming must happen before inflation: the inflater is cloned onto a ContextThemeWrapper built
   * from globalType and the stored reading-theme preference (default "0"), so theme attributes in
   * the layout resolve against that theme rather than the activity's own.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // globalType is read here rather than in onActivityCreated because onCreateView runs first and
    // the theme depends on it.
    globalType = getArguments().getShort("typeGlobal");

    final ContextThemeWrapper themeWrapper = new ContextThemeWrapper(getSherlockActivity(), ThemeUtils.getTheme(globalType, PreferenceManager.getDefaultSharedPreferences(getSherlockActivity()).getString(getString(R.string.pref_readArticles_theme_key), "0")));

      inflater = inflater.cloneInContext(themeWrapper);

    rootView = inflater.inflate(R.layout.detailsarticles_item, container, false);

    // These views are looked up once and kept in fields; configureWebView and the state methods
    // rely on them being set before onActivityCreated runs.
    contentWebView = (WebView) rootView.findViewById(R.id.contentArticle);
    loadNextPagesButton = (RobotoButton) rootView.findViewById(R.id.loadNextPages);

    return rootView;
  }

  /**
   * Runs after the views exist, so the WebView can be configured here; the article loader is
   * started last, after saved table-of-contents state is restored, because its results eventually
   * reach setupNavigation, which reads selectedTocItem.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    articleId = getArguments().getInt("id");
    articleType = getArguments().getShort("type");
    // Without this flag onCreateOptionsMenu is never called, and neither the share action nor the
    // comments item would appear.
    setHasOptionsMenu(true);


    // Configuration is applied before any content is loaded, so the first page already runs with
    // JavaScript, the file-access limits and the chosen cache mode.
    configureWebView();
    // The background comes from the same theme preference so the empty WebView matches the theme
    // before a body is loaded.
    contentWebView.setBackgroundColor(ThemeUtils.getBackgroundColor(getSherlockActivity(), PreferenceManager.getDefaultSharedPreferences(getSherlockActivity()).getString(getString(R.string.pref_readArticles_theme_key), "0")));
    // Below API 17 a page's script could reach any public method of the bridge through reflection.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
      contentWebView.addJavascriptInterface(new FragmentRef(this), "AndroidFunction");

    // The saved index is the action bar selection recorded in onSaveInstanceState; any value other
    // than -1 makes the first navigation callback scroll back to that entry.
    if (savedInstanceState != null) {
      hasTableOfContents = savedInstanceState.getBoolean("hasTableOfContents");
      selectedTocItem = savedInstanceState.getInt("itemSelected_tableOfContents");
    }

    // On re-creation initLoader reuses the existing loader instead of starting a new query and
    // delivers its last cursor to onLoadFinished.
    getLoaderManager().initLoader(ARTICLE_LOADER_ID, null, this);
  }

  /**
   * SpiceManager only processes requests passed to execute while it is started, so it is started
   * here and stopped in onStop; any exception during start is ignored.
   */
  @Override
  public void onStart() {
    super.onStart();
    try {
      spiceManager.start(getSherlockActivity());
    } catch (Exception e) {
    }
  }

  /**
   * Stops the manager started in onStart; any exception is ignored so the fragment still completes
   * onStop.
   */
  @Override
  public void onStop() {
    try {
      spiceManager.shouldStop();
    } catch (Exception e) {
    }
    super.onStop();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Only the flag and the selected index are saved; the adapter is rebuilt when the
    // table-of-contents loader delivers again.
    super.onSaveInstanceState(outState);
    outState.putBoolean("hasTableOfContents", hasTableOfContents);
    try {
      // If the action bar cannot be read, the index is not saved, and onActivityCreated then reads
      // the Bundle default of 0 instead of -1.
      outState.putInt("itemSelected_tableOfContents", getSherlockActivity().getSupportActionBar().getSelectedNavigationIndex());
    } catch (Exception e) {
    }
  }

  /**
   * Load next page of the article
   */
  final void loadNextPage() {
    // A new loading view is inflated only when the container has no loading text yet, so repeated
    // calls keep the existing view instead of replacing it.
    if (stateContainer == null || stateContainer.findViewById(R.id.loadingTxt) == null)
      showLoadingState();

    // The page sent is currentPage + 2: with currentPage 0 and pageCount 3, page 2 is requested
    // and the label below is formatted with 2 and 3.
    final ArticleContentRequest r = new ArticleContentRequest(url, currentPage + 2);
    // The one-minute value is the cache expiry argument; the result is handed to
    // ArticlePageCallback along with this fragment.
    spiceManager.execute(r, null, DurationInMillis.ONE_MINUTE, new ArticlePageCallback(this));

    try {
      // The request has already been sent, so a failure to find or update the label only leaves it
      // unset.
      stateContainer.findViewById(R.id.loadingArticleTxt).setVisibility(View.VISIBLE);
      ((RobotoTextView) stateContainer.findViewById(R.id.loadingArticleTxt)).setText(Html.fromHtml(getString(R.string.page, (currentPage + 2), pageCount)));
    } catch (Exception e) {

    }
  }

  /**
   * Fetches the article over the network and stores it in DB
   */
  private void loadArticle() {
    // The loading view replaces any error view and hides the WebView until the contents loader
    // delivers a body.
    showLoadingState();

    // Unlike fetchArticleOnce, this path does not consult the application's id set, so every call,
    // including the error view's retry, issues a new request; the two paths also differ in the
    // final boolean argument.
    final ArticleDetailRequest r = new ArticleDetailRequest(getSherlockActivity(), articleType, articleId, true);
    spiceManager.execute(r, null, DurationInMillis.ONE_MINUTE, new ArticleInsertCallback(this));
  }

  /**
   * Fetches the article over the network and stores it in DB if it wasn't previously fetched
   */
  final void fetchArticleOnce() {
    // The application-wide id set limits this to one fetch per article id while the set holds it:
    // the id is added before the request is sent, so another empty contents delivery for the same
    // article issues no second request.
    if (!BaseApplication.from(getSherlockActivity()).getArticleIds().contains(articleId)) {
      showLoadingState();
      BaseApplication.from(getSherlockActivity()).getArticleIds().add(articleId);

      final ArticleDetailRequest r = new ArticleDetailRequest(getSherlockActivity(), articleType, articleId, false);
      spiceManager.execute(r, null, DurationInMillis.ONE_MINUTE, new ArticleInsertCallback(this));
    }
  }

  /**
   * Display loading state
   */
  private void showLoadingState() {
    // A ViewStub can be inflated only once and is replaced in the hierarchy afterwards, so the
    // inflated container is cached in stateContainer and later calls reuse it.
    if (stateContainer == null)
      try {
        stateContainer = (RelativeLayout) ((ViewStub) rootView.findViewById(R.id.detailsarticles_viewstub)).inflate();
      } catch (Exception e) {

      }

    // Use a theme wrapper to display the loading view with current site colors
    final ContextThemeWrapper themeWrapper = new ContextThemeWrapper(getSherlockActivity(), ThemeUtils.getTheme(globalType, PreferenceManager.getDefaultSharedPreferences(getSherlockActivity()).getString(getString(R.string.pref_readArticles_theme_key), "0")));

    // The view is inflated without a parent, so its layout params are set explicitly, centering it
    // inside the RelativeLayout container.
    final View v = LayoutInflater.from(getSherlockActivity()).cloneInContext(themeWrapper).inflate(R.layout.detailsarticles_loading, null);
    final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.CENTER_IN_PARENT);

    v.setLayoutParams(params);

    // Clearing the container first keeps at most one state view, loading or error, in it.
    stateContainer.removeAllViews();
    stateContainer.addView(v);

    // INVISIBLE rather than GONE hides the WebView while keeping its layout space.
    contentWebView.setVisibility(View.INVISIBLE);
  }

  /**
   * Show the "next page" button
   */
  private void showNextPagesButton() {
    // Shown whenever the contents row reports a positive page count; the background selector is
    // picked from globalType, and any value not listed falls to the default case.
    loadNextPagesButton.setVisibility(View.VISIBLE);

    // Set view colors
    switch (globalType) {
      case InitArticleJSON.TYPE_FRANDROID:
        loadNextPagesButton.setBackgroundResource(R.drawable.list_selector_frandroid);
        break;
      case InitArticleJSON.TYPE_FRAWIN:
        loadNextPagesButton.setBackgroundResource(R.drawable.list_selector_frawin);
        break;
      case InitArticleJSON.TYPE_FRATIZEN:
        loadNextPagesButton.setBackgroundResource(R.drawable.list_selector_fratizen);
        break;
      case InitArticleJSON.TYPE_IADDICT:
        loadNextPagesButton.setBackgroundResource(R.drawable.list_selector_iaddict);
        break;
      default:
        loadNextPagesButton.setBackgroundResource(R.drawable.list_selector_humanoid);
        break;
    }

    loadNextPagesButton.setText(R.string.loadNextPages);
    loadNextPagesButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        // The button hides itself before the request so it cannot be tapped again while the next
        // page is loading.
        loadNextPagesButton.setVisibility(View.GONE);
        loadNextPage();
      }
    });
  }

  /**
   * Display error state
   */
  final void showErrorState() {
    // Uses the same lazy stub inflation as showLoadingState; only the inflated layout and the
    // retry action differ.
    if (stateContainer == null)
      try {
        stateContainer = (RelativeLayout) ((ViewStub) rootView.findViewById(R.id.detailsarticles_viewstub)).inflate();
      } catch (Exception e) {

      }

    // Use a theme wrapper to display the error view with current site colors
    final ContextThemeWrapper themeWrapper = new ContextThemeWrapper(getSherlockActivity(), ThemeUtils.getTheme(globalType, PreferenceManager.getDefaultSharedPreferences(getSherlockActivity()).getString(getString(R.string.pref_readArticles_theme_key), "0")));

    final View v = LayoutInflater.from(getSherlockActivity()).cloneInContext(themeWrapper).inflate(R.layout.detailsarticles_error, null);
    v.findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Retry goes through loadArticle, so it always switches back to the loading view and
        // issues a fresh network request.
        loadArticle();
      }
    });

    final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.CENTER_IN_PARENT);

    v.setLayoutParams(params);

    stateContainer.removeAllViews();
    stateContainer.addView(v);

    contentWebView.setVisibility(View.INVISIBLE);
  }

  // --- Loader Callbacks ----------------------------------------------------------------------------------------------------------------------------------------

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Builds one of three CursorLoaders by id; any id other than the article and table-of-contents
    // ids gets the contents query, which is how CONTENTS_LOADER_ID is served.
    Loader<Cursor> loader = null;
    if (id == ARTICLE_LOADER_ID) {

      final Uri uri = UriUtils.contentUri(getString(R.string.listarticles_provider));

      // Type 5 drops the type filter so the row is matched by rid alone: articleId 42 with type 3
      // gives "rid = 42 AND type = 3", with type 5 it gives "rid = 42".
      loader = new CursorLoader(getSherlockActivity(), uri, null, "rid = " + articleId + (articleType == 5 ? "" : " AND type = " + articleType), null, null);

    } else if (id == TABLE_OF_CONTENTS_LOADER_ID) {

      final Uri uri = UriUtils.contentUri(getString(R.string.tableofcontents_provider));

      // The same type-5 rule applies to the article_type column; only the anchor link and name are
      // projected, ordered by anchor_position so entries follow their order in the page.
      loader = new CursorLoader(getSherlockActivity(), uri, new String[]{"anchor_link", "anchor_name"}, "article_id = " + articleId + (articleType == 5 ? "" : " AND article_type = " + articleType), null, "anchor_position ASC");

    } else {
      // The contents provider takes its filter as query parameters instead of a selection; type 5
      // is sent as "0", so articleId 42 with type 5 yields rid=42 and type=0.
      final Uri uri = UriUtils.contentUri(getString(R.string.contents_provider)).buildUpon().appendQueryParameter("rid", articleId + "").appendQueryParameter("type", (articleType != 5 ? articleType + "" : "0")).build();

      loader = new CursorLoader(getSherlockActivity(), uri, null, null, null, null);
    }

    return loader;
  }

  /**
   * No cursor is kept in a field; table-of-contents rows are copied into string arrays, so there
   * is nothing to release on reset.
   */
  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
  }

  /**
   * Handles the loaded cursor and maybe triggers other loaders initialization in the process
   */
  public void handleLoadedCursor(Loader<Cursor> loader, Cursor cursor) {
    // Routes by loader id: the article row chooses between a network load and starting the
    // follow-up loaders, the contents cursor fills the WebView and paging state, and any other id
    // is treated as the table of contents.
    if (loader.getId() == ARTICLE_LOADER_ID) {
      if (cursor.getCount() == 0) {
        // The DB has no entry for this article, so we load it from the network
        loadArticle();
      } else {
        // This article is in db, initialize the article loader to display it and the ToC loader if there is one
        if (getLoaderManager().getLoader(CONTENTS_LOADER_ID) != null)
          getLoaderManager().restartLoader(CONTENTS_LOADER_ID, null, this);
        else
          getLoaderManager().initLoader(CONTENTS_LOADER_ID, null, this);

        if (cursor.getCount() != 0) {
          cursor.moveToFirst();
          // restartLoader is used when a loader already exists because initLoader would only
          // redeliver its old result; this way each new article row triggers fresh contents and
          // table-of-contents queries.
          if (cursor.getInt(cursor.getColumnIndex("has_a_table_of_content")) == InitArticleJSON.HAS_A_TABLE_OF_CONTENTS) {
            if (getLoaderManager().getLoader(TABLE_OF_CONTENTS_LOADER_ID) != null)
              getLoaderManager().restartLoader(TABLE_OF_CONTENTS_LOADER_ID, null, this);
            else
              getLoaderManager().initLoader(TABLE_OF_CONTENTS_LOADER_ID, null, this);
          }
        }
      }
    } else if (loader.getId() == CONTENTS_LOADER_ID) {
      // This method closes the contents cursor once it has been read, so a redelivered cursor
      // arrives closed and forceLoad queries the provider again.
      if (cursor.isClosed()) {
        loader.forceLoad();
      } else if (cursor.getCount() > 0) {
        cursor.moveToFirst();
        contentWebView.loadDataWithBaseURL("file:///android_asset/", buildArticleHtml(cursor.getString(cursor.getColumnIndex("content")), cursor.getString(cursor.getColumnIndex("title")), cursor.getLong(cursor.getColumnIndex("date")), cursor.getString(cursor.getColumnIndex("author"))), "text/html", "utf-8", "");
        contentWebView.setVisibility(View.VISIBLE);
        // url and currentPage are kept for loadNextPage, which requests page currentPage + 2 of
        // this url.
        url = cursor.getString(cursor.getColumnIndex("url"));
        pageCount = cursor.getInt(cursor.getColumnIndex("pages"));
        currentPage = cursor.getInt(cursor.getColumnIndex("current_page"));
        // Any positive page count shows the button; a count of 0 leaves it in its current state.
        if (pageCount > 0)
          showNextPagesButton();
        // Closed once its values are copied; the isClosed branch above handles this cursor coming
        // back.
        cursor.close();
      } else {
        // There is an article, but without content: fetch it
        fetchArticleOnce();
      }
    } else {
      // Table of contents loader
      if (cursor.getCount() > 0) {
        // Both arrays get one extra slot for the introduction entry pointing at the "top" anchor:
        // with 3 anchor rows they have length 4, index 0 is the introduction and the rows fill
        // indexes 1 to 3.
        final String[] entries = new String[cursor.getCount() + 1];
        final String[] entriesValues = new String[cursor.getCount() + 1];
        cursor.moveToFirst();
        entries[0] = getString(R.string.introduction);
        entriesValues[0] = "top";
        int i = 1;
        do {
          // Anchor names may contain html tags, we remove them for displaying a plain title
          entries[i] = Html.fromHtml(cursor.getString(cursor.getColumnIndex("anchor_name"))).toString();
          entriesValues[i] = cursor.getString(cursor.getColumnIndex("anchor_link"));
          i++;
        } while (cursor.moveToNext());

        // The closed spinner uses the white header layout and the open list uses the dropdown item
        // layout.
        tableOfContentsAdapter = new StringArrayAdapter(getSherlockActivity(), R.layout.listarticles_actionbar_header_white, entries, entriesValues);
        tableOfContentsAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        // Recorded so onSaveInstanceState can persist that a table of contents exists.
        hasTableOfContents = true;

        // Only the fragment whose article is the activity's current position installs its list in
        // the shared action bar; the others just keep their adapter.
        if (((DetailsArticlesActivity) getSherlockActivity()).isCurrentPosition(articleId))
          setupNavigation();
      }
    }
  }

    // --- Navigation callbacks ------------------------------------------------------------------------------------------------------------------------------------

  private boolean skipNextNavigation = false;

  /**
   * Called by the action bar list. The first call after setupNavigation with no restored selection
   * (selectedTocItem -1, navigationEnabled true) is refused and only clears navigationEnabled, so
   * that initial selection does not scroll; later selections, or a restored index, scroll to the
   * chosen anchor.
   */
  @Override
  public boolean onNavigationItemSelected(final int position, long itemId) {
    // When skipNextNavigation is set, exactly one callback is consumed and the flag is cleared.
    if (skipNextNavigation) {
      skipNextNavigation = false;
    } else if (tableOfContentsAdapter != null && (!navigationEnabled || selectedTocItem != -1)) {
      // Scroll the article to the selected anchor
      new Timer().schedule(new TimerTask() {
        // The TimerTask runs on the timer's own thread after 250 ms, so the WebView call is posted
        // to the UI thread; any exception while posting is swallowed and that scroll is dropped.
        public void run() {
          try {
            getSherlockActivity().runOnUiThread(new Runnable() {

              @Override
              public void run() {
                // The adapter's entry for the position is passed to the page's scrollTo function;
                // the flags are reset so later selections keep scrolling and a restored index is
                // not reused.
                contentWebView.loadUrl("javascript:scrollTo(\"" + tableOfContentsAdapter.getEntry(position) + "\");");
                selectedTocItem = -1;
                navigationEnabled = false;
              }
            });
          } catch (Exception e) {

          }
        }
      }, 250);
    } else {
      // Returning false reports the selection as not handled.
      navigationEnabled = false;
      return false;
    }
    return true;
  }

  // --- Configure the Webview ----------------------------------------------------------------------------------------------------------------------------------------

  @SuppressLint("SetJavaScriptEnabled")
  @TargetApi (Build.VERSION_CODES.JELLY_BEAN)
  private void configureWebView() {

    // Enable JS
    final WebSettings settings = contentWebView.getSettings();
    // JavaScript is needed for the bundled scripts and for the scrollTo calls made on navigation.
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      // On API 16 and above, scripts in file URLs, including this asset-based page, are denied
      // access to other file URLs and to content from any origin.
      settings.setAllowUniversalAccessFromFileURLs(false);
      settings.setAllowFileAccessFromFileURLs(false);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
      settings.setPluginState(WebSettings.PluginState.ON);
    settings.setBuiltInZoomControls(false);
    // Zoom controls stay off; setDisplayZoomControls exists only from API 11, hence the version
    // check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      settings.setDisplayZoomControls(false);

    // Enable cache for offline reading support
    final ConnectivityManager cm = (ConnectivityManager) getSherlockActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    // getActiveNetworkInfo returns null when no network is active, and the resulting
    // NullPointerException selects cache-only mode; a connected network uses the normal policy,
    // and a present but disconnected one prefers the cache and falls back to the network.
    try {
      if (cm.getActiveNetworkInfo().isConnected())
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
      else
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    } catch (NullPointerException e) {
      settings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
    }

    // Fullscreen custom view support
    contentWebView.setWebChromeClient(new WebChromeClient() {

      @Override
      public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // Forwards to the two-argument overload, dropping requestedOrientation.
        super.onShowCustomView(view, callback);
      }
    });


    contentWebView.requestFocus(View.FOCUS_DOWN);

    contentWebView.setWebViewClient(new WebViewClient() {
      public void onPageFinished(WebView view, String url) {
        // Invalidating the menu rebuilds it through onCreateOptionsMenu, which calls
        // createShareIntent, so the share intent is re-read from the DB once the page has loaded;
        // skipped when the fragment is detached.
        super.onPageFinished(view, url);
        if (isAdded())
          getSherlockActivity().invalidateOptionsMenu();
      }

      @Override
      public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        // Clicked ad links are opened outside of the article view
        if (url.startsWith("http://r.ligatus.com/") && (view.getHitTestResult().getType() > 0)) {
          // getType() > 0 excludes HitTestResult.UNKNOWN_TYPE (0), so only loads tied to a touched
          // element are handed to an ACTION_VIEW intent, after which the WebView's own load is
          // stopped.
          view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
          view.stopLoading();
        }
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, final String url) {

        // In-page "#" anchors return false and scroll within the page; any other asset url is
        // blocked.
        if (url.startsWith("file:///android_asset/")) {
          // Anchors inside the article are handled by the webview
          return !(url.startsWith("file:///android_asset/#"));
        } else if (url.startsWith("vnd.youtube:")) {
          // Youtube videos
          try {
            // A failure to build or start the video intent is ignored; the link is consumed either
            // way.
            startActivity(IntentUtils.createYoutubeIntent(getSherlockActivity(), url));
          } catch (Exception e) {
          }

          return true;
        } else if (url.contains("frandroid.com/m/")) {
          //Apps link
          // Open app in the store
          IntentUtils.openInStore(getSherlockActivity(), url.replace("http://www.frandroid.com/m/", "").replace("http://frandroid.com/m/", ""));
          // Request the link in the background
          new Thread(new Runnable() {

            // The GET runs on its own thread because network calls are not allowed on the main
            // thread; its response is not used here.
            @Override
            public void run() {
              HttpUtils.executeGet(url);
            }
          }).start();
          // The store was opened with the url after removing either http prefix form, so only the
          // trailing part of the link reaches openInStore.
          return true;
        } else if (url.matches("([^\\s]+(\\.(?i)(jpg|jpeg|png|gif|bmp))$)") || url.contains("/attachment/") || url.contains("attachment_id=")) {
          // Link is an image or an attach
          if (!isAdded()) return true;
          // Reached for non-whitespace urls ending in a listed image extension, case-insensitively
          // (a path ending in .JPG matches), or containing an attachment marker; restartLoader
          // replaces a previous attachment load so the new url is used.
          if (getLoaderManager().getLoader(LINK_LOADER_ID) != null)
            getLoaderManager().restartLoader(LINK_LOADER_ID, null, new AttachmentsLoaderCallbacks(ArticleDetailsFragment.this, url));
          else
            getLoaderManager().initLoader(LINK_LOADER_ID, null, new AttachmentsLoaderCallbacks(ArticleDetailsFragment.this, url));
          return true;
        } else if (url.startsWith("file://")) {
          // Other local files are ignored
          return true;
        } else {
          // External link

          if (!isAdded()) return true;

          // Every branch except in-page asset anchors returns true, so the WebView itself never
          // navigates away from the article; urls accepted by SiteUtils.isFrenchTechSiteUrl go to
          // URLReceiver.openUrl and all others to a generic view intent.
          if (SiteUtils.isFrenchTechSiteUrl(url)) {
            URLReceiver.openUrl(getSherlockActivity(), url, false);
          } else {
            startActivity(IntentUtils.createViewIntent(url));
          }
          return true;
        }
      }
    });

  }

  /**
   * Build the HTML for the article view
   */
  private String buildArticleHtml(String content, String title, long date, String author) {

    // Theme "0" is used when the fragment is detached, skipping the preference read; "1" and "2"
    // both count as dark and pick the _dark icon variants, and each adds its own override
    // stylesheet below.
    String theme = "0";
    if (isAdded())
      theme = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity()).getString(getString(R.string.pref_readArticles_theme_key), "0");

    final boolean isDarkMode = theme.equals("1") || theme.equals("2");
    // The long is boxed and passed to SimpleDateFormat.format, which treats a Number as
    // milliseconds since the epoch and formats it with the resource pattern under the French
    // locale.
    final SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.pattern_date), Locale.FRANCE);

    // Resource-driven sizes, which can differ by device configuration, are injected into an inline
    // style block, with h1font used as an em multiplier for the title.
    final int padding = getSherlockActivity().getResources().getInteger(R.integer.padding);
    final int fontSize = getSherlockActivity().getResources().getInteger(R.integer.font);
    final String h1Font = getSherlockActivity().getResources().getString(R.string.h1font);
    final int marginBottom = getSherlockActivity().getResources().getInteger(R.integer.marginBottom);

    final StringBuilder html = new StringBuilder();
    // Stylesheet order matters: style.css first, then the one ThemeUtils picks for theme and site,
    // then the dark or black override, so later rules win when specificity is equal.
    html.append("<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><head><link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\" />")

      .append("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + ThemeUtils.getStyleSheet(theme, globalType) + "\" />");

    if (theme.equals("1")) html.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"style_dark.css\" />");
    else if (theme.equals("2")) html.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"style_black.css\" />");
    html.append(new StringBuilder().append("<style type=\"text/css\">").append("body { line-height : 1.5; font-size:").append(fontSize).append("px; padding: 0 ").append(padding).append("px 0 ").append(padding).append("px;}\n").append("#rightBox {font-size:").append(fontSize).append("px;}\n").append("#details { margin-bottom:").append(marginBottom).append("px;}\n").append("#titleArticle {").append("font-size:").append(h1Font).append("em; margin-bottom:").append(marginBottom).append("px;}</style>"));

    // jQuery is loaded before the scripts that follow it.
    html.append("<script type='text/javascript' src='jquery.min.js'></script>").append("<script type='text/javascript' src='jquery.scrollorama.min.js'></script>").append("<script type='text/javascript' src='humanoid.js'></script>");

    // The span with id "top" and the introduction string as data-title pairs with entry 0 of the
    // table of contents, whose value is "top".
    html.append("</head>\n").append("<body>");

    // Header for table of contents
    html.append("<span class=\"index\" id=\"top\" data-title=\"" + getString(R.string.introduction) + "\"></span>")
      // Scroll to top anchor
      .append("<div id=\"top\"></div>")

        // Article title
      .append("<div id=\"titleArticle\">").append(title).append("</div>\n")

        // Line separator
      .append("<div class=\"line-separator\"></div>\n")

        // Date + author
      .append("<table style=\"width:100%\" id=\"details\">\n").append("<tr>\n").append("    <td id=\"splitpane\" style=\"width: 16px;\"><img src=\"clock" + (isDarkMode ? "_dark" : "") + ".png\" width=\"16px\" height=\"16px\"></td>\n").append("    <td id=\"rightBox\" style=\"text-align: left;\">").append(sdf.format(Long.valueOf(date))).append("</td>\n").append("    <td id=\"rightBox\" style=\"text-align: right;\">").append(author).append("</td>\n").append("    <td id=\"rightBox\" style=\"width: 16px;\"><img src=\"author" + (isDarkMode ? "_dark" : "") + ".png\" width=\"16px\" height=\"16px\"></td>\n").append("<tr>\n").append("</table>");

    // Content
    html.append(content);

    html.append("</body></html>");

    return html.toString();
  }

  // --- Options Menu ----------------------------------------------------------------------------------------------------------------------------------

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater mi) {
    // The share intent is rebuilt from the DB each time the menu is created, which onPageFinished
    // triggers through invalidateOptionsMenu; the history file name keeps share ranking in its own
    // named file.
    super.onCreateOptionsMenu(menu, mi);
    mi.inflate(R.menu.detailsarticles, menu);

    // Locate MenuItem with ShareActionProvider
    final MenuItem menuItem = menu.findItem(R.id.share);

    // Fetch and store ShareActionProvider
    final ShareActionProvider shareActionProvider = (ShareActionProvider) menuItem.getActionProvider();
    shareActionProvider.setShareHistoryFileName("share_history.xml");
    shareActionProvider.setShareIntent(createShareIntent());
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {
      // Opens comments with the article id, type and the activity's theme type;
      // overridePendingTransition is called right after startActivity so the custom animations
      // apply to that transition.
      case R.id.comments:

        if (!isAdded()) return true;

        final Intent intent = new Intent(getSherlockActivity(), CommentsActivity.class);
        intent.putExtra("articleId", articleId);
        intent.putExtra("articleType", articleType);
        intent.putExtra("globalType", ((DetailsArticlesActivity) getSherlockActivity()).getThemeType());
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.open_next, R.anim.close_main);
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Builds a plain-text ACTION_SEND intent from the DB row: an empty url falls back to the site
   * base url plus "?p=" and rid, so rid 1234 yields the base url followed by ?p=1234. With no row
   * only the type is set, and an exception leaves empty subject and text.
   */
  private Intent createShareIntent() {

    final Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");

    Cursor cursor = null;
    try {
      final DBHelper helper = new DBHelper(getSherlockActivity());

      cursor = helper.getArticleById(articleId, articleType, new String[]{"title", "url", "rid"});

      if (cursor.getCount() != 0) {

        cursor.moveToFirst();

        final String actualUrl = cursor.getString(cursor.getColumnIndex("url"));

        final String shareUrl = TextUtils.isEmpty(actualUrl) ? SiteUtils.getBaseUrl(getSherlockActivity(), articleType) + "?p=" + cursor.getInt(cursor.getColumnIndex("rid")) : actualUrl;

        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, cursor.getString(cursor.getColumnIndex("title")));
        // The text is the share_article string formatted with the title, the share url and the
        // account name from SiteUtils for this article type.
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.share_article, cursor.getString(cursor.getColumnIndex("title")), shareUrl, SiteUtils.getTwitterAccount(getSherlockActivity(), articleType)));
      }
    } catch (Exception e) {

      // null value
      shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
      shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");

    } catch (Throwable t) {
    } finally {
      // The cursor is closed in every path, including after an exception.
      if (cursor != null)
        cursor.close();
    }

    return shareIntent;
  }

  // ---

  /**
   * Setup the navigation callback and display and appropriate
   * navigation mode.
   */
  public void setupNavigation() {
    // Does nothing until the table-of-contents adapter exists; it then switches the shared action
    // bar to list navigation with this fragment as listener, hides the title on tablets and
    // selects selectedTocItem.
    if (tableOfContentsAdapter != null) {
      getSherlockActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
      getSherlockActivity().getSupportActionBar().setListNavigationCallbacks(tableOfContentsAdapter, this);
      if (DeviceUtils.isTablet(getSherlockActivity())) getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
      getSherlockActivity().getSupportActionBar().setSelectedNavigationItem(selectedTocItem);
    }
  }
}
