/*
 * Shows an article's comments as a tree and lets the user post a new comment or a reply from a
 * sliding form. loadComments starts a loader for the article row, and handleLoadedCursor then
 * either reads cached comment rows through a second loader or fetches them from the network. Both
 * paths build a TreeModel on a background thread and set a CommentTreeAdapter on the UI thread.
 * The network and posting tasks report back through the listener methods, which swap between the
 * list, a loading view and an error view inside a container inflated on demand. articleId,
 * articleType, the discussion id and replyToId are shared by the loading, posting and reply paths.
 */
package com.cytaria.app.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cytaria.app.R;
import com.cytaria.app.activities.CommentsActivity;
import com.cytaria.app.adapters.CommentTreeAdapter;
import com.cytaria.app.adapters.CommentViewHolder;
import com.cytaria.app.adapters.listeners.ImageLoadListener;
import com.cytaria.app.database.Comment;
import com.cytaria.app.network.CommentPostListener;
import com.cytaria.app.network.CommentsFetchListener;
import com.cytaria.app.network.CommentsFetchTask;
import com.cytaria.app.network.PostCommentTask;
import com.cytaria.app.ui.fonts.RobotoButton;
import com.cytaria.app.ui.fonts.RobotoEditText;
import com.cytaria.app.ui.fonts.RobotoTextView;
import com.cytaria.app.ui.treeview.TreeBuilder;
import com.cytaria.app.ui.treeview.TreeModel;
import com.cytaria.app.utils.AnimationUtils;
import com.cytaria.app.utils.Link;
import com.cytaria.app.utils.LinkExtractor;
import com.cytaria.app.utils.ThemeUtils;
import com.cytaria.app.utils.UriUtils;
import com.cytaria.app.database.InitArticleJSON;
import com.slidinglayer.SlidingLayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;

/**
 * The fragment serves as its own loader callback, click, touch and item-click listener, and as the
 * listener for the fetch task, the post task and the adapter's image, reply and link events.
 */
public class CommentsFragment extends ActivityResultListFragment implements LoaderManager.LoaderCallbacks, View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener, ImageLoadListener, CommentsFetchListener, CommentPostListener {

    /**
     * Holds the loading and error state views; it is inflated the first time a state view is
     * needed.
     */
    private ViewStub commentsStub;
    SlidingLayer slidingLayer;
    private RelativeLayout stateContainer;
    /**
     * Joined with the article id to form the preference key that stores the last fetch time per
     * article.
     */
    private final String lastUpdatePrefix = "last_comment_update_";
    /**
     * Loader ids: 0 queries the article row and 1 queries its cached comments, and
     * handleLoadedCursor branches on them.
     */
    private final int articleLoaderId = 0;
    private final int commentLoaderId = 1;
    private final String nicknamePref = "nickname";
    private final String mailPref = "mail";
    /**
     * Read from the article row and replaced by the id each fetch callback reports; an empty value
     * makes the comment loader step fetch from the network instead.
     */
    private String disqusId;
    private int articleId;
    private short articleType;
    /**
     * Id of the comment being replied to; -1 means a top-level comment and is sent as "-1".
     */
    private int replyToId = -1;
    /**
     * Theme preference value; it defaults to "0" and is passed to every themed inflater and
     * adapter built here.
     */
    String theme;

    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        // The raw LoaderCallbacks signature delivers an Object, so it is cast back to the Cursor
        // that onCreateLoader's CursorLoader yields.
        handleLoadedCursor(loader, (Cursor) cursor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        theme = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity()).getString(getString(R.string.pref_readArticles_theme_key), "0");
        // The cloned inflater applies the activity's flat theme, so the form and list views pick
        // up the chosen theme's attributes.
        LayoutInflater contextInflater = inflater.cloneInContext(new ContextThemeWrapper(getSherlockActivity(), ThemeUtils.getFlatTheme(((CommentsActivity)getSherlockActivity()).getThemeType(), theme)));

        View view = contextInflater.inflate(R.layout.comments_fragment, container, false);
        slidingLayer = (SlidingLayer) view.findViewById(R.id.slidingLayer);
        slidingLayer.findViewById(R.id.cancelForm).setOnClickListener(this);
        slidingLayer.findViewById(R.id.sendForm).setOnClickListener(this);
        slidingLayer.setShadowDrawable(getShadowResource(((CommentsActivity)getSherlockActivity()).getThemeType()));

        commentsStub = (ViewStub) view.findViewById(R.id.comments_viewstub);
        final View childView = slidingLayer.getChildAt(0);

        // The layer's final height is known only after layout, so this listener runs once on the
        // first layout pass and copies the child's height onto the layer.
        childView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {

                // The first removal method exists only from API 16, and older releases offer only
                // the deprecated spelling. Removing the listener first keeps later layouts from
                // resizing the layer again.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    childView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    childView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                final ViewGroup.LayoutParams params = slidingLayer.getLayoutParams();
                params.height = childView.getHeight();
                slidingLayer.setLayoutParams(params);
                slidingLayer.requestLayout();
                slidingLayer.invalidate();

            }
        });

        return view;
    }

    /**
     * Three article types map to their own shadow drawables. Any other value, including an unknown
     * type, gets the default drawable.
     */
    private int getShadowResource(short type) {

        int resource;
        switch(type) {

            case InitArticleJSON.TYPE_HUMANOID:
                resource = R.drawable.sidebar_shadow_humanoid;
                break;
            case InitArticleJSON.TYPE_FRANDROID:
                resource = R.drawable.sidebar_shadow_frandroid;
                break;
            case InitArticleJSON.TYPE_IADDICT:
                resource = R.drawable.sidebar_shadow_iaddict;
                break;
            default:
                resource = R.drawable.sidebar_shadow_frawin;
                break;
        }

        return resource;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Item clicks open the reply form, and touches on the list are checked by onTouch before
        // the list handles them.
        getListView().setOnItemClickListener(this);
        getListView().setOnTouchListener(this);
        getListView().setSelector(ThemeUtils.getListSelector(((CommentsActivity)getSherlockActivity()).getThemeType()));
        //Set name and mail if already typed before
        ((RobotoEditText) slidingLayer.findViewById(R.id.senderName)).setText(PreferenceManager.getDefaultSharedPreferences(getSherlockActivity()).getString(nicknamePref, ""));
        ((RobotoEditText) slidingLayer.findViewById(R.id.senderMail)).setText(PreferenceManager.getDefaultSharedPreferences(getSherlockActivity()).getString(mailPref, ""));
        // Lets focusable children inside rows receive focus instead of only the row as a whole.
        getListView().setItemsCanFocus(true);
    }


    /**
     * Fetch cached comments.
     *
     * @param id
     *            id of the article for which you want to fetch comments.
     */
    public void loadComments(short type, int id) {

        // The type and id must be set before initLoader, because onCreateLoader builds its
        // selection from these fields.
        this.articleType = type;
        this.articleId = id;
        getLoaderManager().initLoader(articleLoaderId, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Loader 0 reads three columns of the one matching article row. Every other id reads all
        // columns of the rows whose article_id matches.
        if(id == articleLoaderId)
            return new CursorLoader(getSherlockActivity(), UriUtils.contentUri(getString(R.string.listarticles_provider)), new String[] {
                    "disqus", "author", "type" }, "rid = " + articleId + " AND type = " + articleType, null,
                    null);
        else
            return new CursorLoader(getSherlockActivity(), UriUtils.contentUri(getString(R.string.comments_provider)), null, "article_id = " + articleId, null,
                    null);
    }

    /**
     * Handle loaded cursor based on his id.
     *
     * @param cursor
     */
    public void handleLoadedCursor(Loader<Cursor> loader, final Cursor cursor) {

        // The article branch decides between cache and network. The comment branch turns cached
        // rows into a tree.
        if(loader.getId() == articleLoaderId) {

            if(cursor.getCount() > 0) {

                cursor.moveToFirst();
                String author = cursor.getString(cursor.getColumnIndex("author"));

                // Articles from these five author values are refused with a toast, and the
                // activity closes before any loader or fetch starts.
                if(author.equals("frandroid") || author.equals("frawin")
                        || author.equals("lesardoises") || author.equals("fratizen") || author.equals("iaddict")) {
                    Toast.makeText(getSherlockActivity(), R.string.error_crosspost_comments, Toast.LENGTH_LONG).show();
                    getSherlockActivity().finish();
                    return;
                }

                disqusId = cursor.getString(cursor.getColumnIndex("disqus"));

                // The cache is used only if the last fetch is under 10 minutes old. With no stored
                // time the default equals now minus 10 minutes, so the test fails and a fetch
                // runs. A fetch stored 4 minutes ago is later than now minus 10 minutes, so the
                // cache is read; one stored 15 minutes ago triggers a fetch.
                Calendar now = Calendar.getInstance();
                now.add(Calendar.MINUTE, -10);
                long lastUpdateTime = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity()).getLong(lastUpdatePrefix + articleId, now.getTimeInMillis());

                if(now.getTimeInMillis() < lastUpdateTime && !TextUtils.isEmpty(disqusId)) {

                    // restartLoader forces a fresh query when loader 1 already exists, for example
                    // after an earlier pass. initLoader creates it the first time.
                    if(getLoaderManager().getLoader(commentLoaderId) != null) {
                        getLoaderManager().restartLoader(commentLoaderId, null, this);
                    } else {
                        getLoaderManager().initLoader(commentLoaderId, null, this);
                    }
                } else {
                    fetchComments(true);
                }
            } else {
                getSherlockActivity().finish();
            }

        } else {

            // An empty cache is treated like a stale one and goes to the network.
            if(cursor.getCount() == 0) {

                fetchComments(true);

            } else {

                // The tree is built off the UI thread. Only setListAdapter is posted back, and
                // only while the fragment is still attached.
                new Thread(new Runnable() {

                    @Override
                    public void run() {

                        try {

                            final TreeModel<Comment> treeModel = new TreeModel<Comment>();
                            TreeBuilder<Comment> treeBuilder = new TreeBuilder<Comment>(treeModel);

                            // Each row's level column gives the node depth to TreeBuilder, which
                            // takes the rows in cursor order.
                            for(int i = 0; i != cursor.getCount(); i++) {
                                cursor.moveToPosition(i);
                                treeBuilder.addNode(new Comment(cursor), cursor.getInt(cursor.getColumnIndex("level")));
                            }

                            if(isAdded()) {
                                getSherlockActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        try {
                                            // Errors while building the adapter are dropped, so
                                            // the list simply stays as it was.
                                            setListAdapter(new CommentTreeAdapter(getSherlockActivity(),treeModel, 50, theme, CommentsFragment.this));
                                        } catch (Exception e) {}
                                    }
                                });
                            }

                        } catch (Exception e) {
                            // Any failure while building from the cache falls back to a network
                            // fetch, started on the UI thread since it shows the loading view.
                            if(isAdded()) {
                                getSherlockActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        fetchComments(true);
                                    }
                                });
                            }
                        }
                    }
                }).start();

            }
        }

    }

    @Override
    public void onLoaderReset(Loader loader) {}

    /**
     * Fetches comments from network.
     *
     * @param show_progress
     *            Should we show the loading view before fetching
     */
    private void fetchComments(boolean show_progress) {

        // When true, the list and form are hidden behind the loading view until a callback
        // replaces it.
        if(show_progress)
            showLoadingView();

        // The task gets the type, discussion id and article id, and reports back through
        // onCommentsLoaded, onRateLimited, onFetchError or onNoComments.
        new CommentsFetchTask(getSherlockActivity(), this.articleType, disqusId, articleId, this).execute();
    }

    private void sendComment(short type, String mail, String senderName, String message, String disqusId, String parent) {

        // The post task takes only strings, so the type is converted with "" + type. The result
        // arrives in onCommentPosted or onCommentFailed.
        new PostCommentTask(getSherlockActivity(), this).execute("" + type, mail, senderName, message, disqusId, parent);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.sendForm:

                String senderName = ((RobotoEditText) slidingLayer.findViewById(R.id.senderName)).getText().toString();
                String senderMail = ((RobotoEditText) slidingLayer.findViewById(R.id.senderMail)).getText().toString();
                String message = ((RobotoEditText) slidingLayer.findViewById(R.id.senderMessage)).getText().toString();

                // Fields are checked in order, and break stops at the first one that is blank
                // after trimming, so only that field shakes. The untrimmed values are what get
                // saved and sent.
                if(org.apache.commons.lang3.StringUtils.isEmpty(senderName.trim())) {
                    slidingLayer.findViewById(R.id.senderName).startAnimation(AnimationUtils.createShakeAnimation());
                    break;
                }

                if(org.apache.commons.lang3.StringUtils.isEmpty(senderMail.trim())) {
                    slidingLayer.findViewById(R.id.senderMail).startAnimation(AnimationUtils.createShakeAnimation());
                    break;
                }

                if(org.apache.commons.lang3.StringUtils.isEmpty(message.trim())) {
                    slidingLayer.findViewById(R.id.senderMessage).startAnimation(AnimationUtils.createShakeAnimation());
                    break;
                }

                //Save name and mail for use next time
                PreferenceManager.getDefaultSharedPreferences(getSherlockActivity()).edit().putString(mailPref, senderMail).putString(nicknamePref, senderName).commit();

                // replyToId is -1 for a new comment, or the rid set in onItemClick when replying.
                sendComment(articleType, senderMail, senderName, message, disqusId, "" + replyToId);
                // Puts the form in a sending state: progress bar shown, sliding disabled, shadow
                // transparent. onCommentPosted and onCommentFailed undo this.
                slidingLayer.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                slidingLayer.b(true);
                slidingLayer.setSlidingEnabled(false);
                slidingLayer.setShadowDrawable(R.drawable.transparent);
                ((RobotoTextView) slidingLayer.findViewById(R.id.senderTitle)).setText(getString(R.string.sending_comment));

                break;

            // Cancel clears only the message. The name and mail stay in their fields, and the
            // reply target goes back to -1.
            case R.id.cancelForm:
                ((RobotoTextView) slidingLayer.findViewById(R.id.senderTitle)).setText(getString(R.string.add_new_comment));
                //Clear text
                ((RobotoEditText) slidingLayer.findViewById(R.id.senderMessage)).setText("");
                replyToId = -1;
                slidingLayer.b(true);
                break;
        }

    }

    /**
     * Stores the fetched discussion id, removes the loading view, shows the list and form, then
     * builds the tree on a background thread. The whole body is wrapped so a failure here leaves
     * the screen unchanged.
     */
    @Override
    public void onCommentsLoaded(final ArrayList<Comment> list, String discussionId) {
        try {

            // Later fetches, retries and posts reuse this id, which may be filled in here even if
            // the article row had none.
            this.disqusId = discussionId;

            if(stateContainer != null)
                stateContainer.removeAllViews();

            getListView().setVisibility(View.VISIBLE);
            slidingLayer.setVisibility(View.VISIBLE);

            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Track last update time
                    saveLastUpdateTime();

                    //Create tree comments
                    final TreeModel<Comment> treeModel = new TreeModel<Comment>();
                    TreeBuilder<Comment> treeBuilder = new TreeBuilder<Comment>(treeModel);

                    for(int i = 0; i != list.size(); i++) {
                        treeBuilder.addNode(list.get(i), list.get(i).level);
                    }

                    if(isAdded()) {

                        getSherlockActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                // Checked again on the UI thread because the fragment can detach
                                // between posting the runnable and running it.
                                if(isAdded())
                                    setListAdapter(new CommentTreeAdapter(getSherlockActivity(), treeModel, 50, theme, CommentsFragment.this));
                            }
                        });
                    }
                }
            }).start();

        } catch (Exception e) {}
    }

    /**
     * Save last update time in preferences
     */
    final void saveLastUpdateTime() {

        // The key is per article; for article 42 it is "last_comment_update_42".
        // handleLoadedCursor compares it with now minus 10 minutes.
        PreferenceManager.getDefaultSharedPreferences(getSherlockActivity()).edit().putLong(lastUpdatePrefix + articleId, System.currentTimeMillis()).commit();
    }

    /**
     * Rate limiting and fetch errors both show an error view with a retry button and keep whatever
     * discussion id the task reported.
     */
    @Override
    public void onRateLimited(String discussionId) {

        this.disqusId = discussionId;

        if(isAdded())
            showErrorView(getString(R.string.error_loading_comments_api), getString(R.string.retry));

    }

    @Override
    public void onFetchError(String discussionId) {

        this.disqusId = discussionId;

        if(isAdded())
            showErrorView(getString(R.string.error_loading_comments), getString(R.string.retry));

    }

    /**
     * Recording the time here makes a reopen within 10 minutes take the cache path instead of
     * fetching right away.
     */
    @Override
    public void onNoComments(String discussionId) {

        this.disqusId = discussionId;

        // Track last update time
        if(isAdded()) {
            saveLastUpdateTime();

            showErrorView(getString(R.string.no_comment), null);
            // showErrorView hides the form, so it is shown again here to let the user post the
            // first comment.
            slidingLayer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null retry label hides the button. Otherwise the button restarts the fetch with the
     * loading view.
     */
    private void showErrorView(String title, String retry) {

        // A ViewStub can be inflated only once, so the result is kept in stateContainer and reused
        // by later state views.
        if(stateContainer == null) {
            try {
                stateContainer = (RelativeLayout) commentsStub.inflate();
            } catch (Exception e) {}
        }

        ContextThemeWrapper contextWrapper = new ContextThemeWrapper(getSherlockActivity(), ThemeUtils.getFlatTheme(((CommentsActivity)getSherlockActivity()).getThemeType(), theme));
        LayoutInflater contextInflater = LayoutInflater.from(getSherlockActivity()).cloneInContext(contextWrapper);
        // The error layout is inflated without a parent, so it gets explicit wrap-content, centred
        // params before being added.
        View errorView = contextInflater.inflate(R.layout.comment_error, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        errorView.setLayoutParams(params);
        RobotoButton button = ((RobotoButton)errorView.findViewById(R.id.button));

        if (retry == null) {
            button.setVisibility(View.GONE);
        } else {
            button.setText(retry);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // fetchComments hides the list again through showLoadingView, so the list ends
                    // up shown only when a success callback makes it visible.
                    fetchComments(true);
                    getListView().setVisibility(View.VISIBLE);
                }
            });
        }

        ((RobotoTextView) errorView.findViewById(R.id.title)).setText(title);
        // Clearing first keeps exactly one state view in the container.
        stateContainer.removeAllViews();
        stateContainer.addView(errorView);
        getListView().setVisibility(View.INVISIBLE);
        slidingLayer.setVisibility(View.INVISIBLE);
    }

    /**
     * Built the same way as the error view: lazy stub inflation, a themed inflater and a centred
     * view that replaces any previous state view.
     */
    private void showLoadingView() {

        if(stateContainer == null) {
            try {
                stateContainer = (RelativeLayout) commentsStub.inflate();
            } catch (Exception e) {}
        }

        ContextThemeWrapper contextWrapper = new ContextThemeWrapper(getSherlockActivity(), ThemeUtils.getFlatTheme(((CommentsActivity)getSherlockActivity()).getThemeType(), theme));
        LayoutInflater contextInflater = LayoutInflater.from(getSherlockActivity()).cloneInContext(contextWrapper);

        View loadingView = contextInflater.inflate(R.layout.comment_loading, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingView.setLayoutParams(params);

        stateContainer.removeAllViews();
        stateContainer.addView(loadingView);
        getListView().setVisibility(View.INVISIBLE);
        slidingLayer.setVisibility(View.INVISIBLE);
    }

    /**
     * Reset reply state
     */
    private void resetReplyState() {

        // Goes back to a top-level comment and restores the default form title.
        replyToId = -1;
        ((RobotoTextView) slidingLayer.findViewById(R.id.senderTitle)).setText(getString(R.string.add_new_comment));
    }

    /**
     * Hide form
     * @return false if the form is invisible
     */
    public boolean closeFormIfOpen() {

        // Returns true only when slidingLayer.a() is true; in that case it also calls b(true) and
        // clears the reply target. Otherwise nothing changes.
        if(slidingLayer.a()) {
            slidingLayer.b(true);
            resetReplyState();
            return true;
        }

        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {


        // A click that only dismisses the adapter's popup goes no further.
        if(((CommentTreeAdapter) getListAdapter()).dismissPopup())
            return;

        // When slidingLayer.a() is true, a row click calls b(true) and drops the reply target
        // instead of picking a new one.
        if(slidingLayer.a()) {

            slidingLayer.b(true);
            resetReplyState();
        } else {

            // The row view's tag holds its CommentViewHolder. The holder's rid becomes the reply
            // target, and its author name goes into the form title.
            CommentViewHolder holder = (CommentViewHolder) clickedView.getTag();
            slidingLayer.a(true);
            this.replyToId = holder.rid;
            ((RobotoTextView) slidingLayer.findViewById(R.id.senderTitle)).setText(getString(R.string.reply_to, holder.authorName.getText()));
        }
    }

    /**
     * Returning true consumes the touch when slidingLayer.a() is true, so the list does not act on
     * it. Otherwise the list handles it normally.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if(slidingLayer.a()) {
            slidingLayer.b(true);
            return true;
        } else
            return false;
    }

    /**
     * Restores the controls changed at send time, resets the reply target and clears the message.
     * The name and mail stay.
     */
    @Override
    public void onCommentPosted() {

        if(isAdded()) {
            de.keyboardsurfer.android.widget.crouton.Crouton.makeText(getSherlockActivity(), getString(R.string.comment_sent), de.keyboardsurfer.android.widget.crouton.Style.CONFIRM).show();
            slidingLayer.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
            slidingLayer.setSlidingEnabled(true);
            slidingLayer.setShadowDrawable(getShadowResource(((CommentsActivity)getSherlockActivity()).getThemeType()));
            resetReplyState();
            //Clear text
            ((RobotoEditText) slidingLayer.findViewById(R.id.senderMessage)).setText("");
        }
    }

    /**
     * Restores the controls but keeps the message and reply target, so the same comment can be
     * sent again. The title shows the failure text.
     */
    @Override
    public void onCommentFailed() {

        if(isAdded()) {
            de.keyboardsurfer.android.widget.crouton.Crouton.makeText(getSherlockActivity(), getString(R.string.comment_not_sent), de.keyboardsurfer.android.widget.crouton.Style.ALERT).show();
            slidingLayer.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
            slidingLayer.setSlidingEnabled(true);
            slidingLayer.setShadowDrawable(getShadowResource(((CommentsActivity)getSherlockActivity()).getThemeType()));
            ((RobotoTextView) slidingLayer.findViewById(R.id.senderTitle)).setText(getString(R.string.comment_not_sent));
        }
    }


    /**
     * Reuses onItemClick's reply path by passing it a new View tagged with the chosen holder. The
     * position, id and parent arguments are unused there.
     */
    @Override
    public void onReplySelected(CommentViewHolder holder) {
        try {
            if(slidingLayer.a()) {
                slidingLayer.b(false);
            }

            ((CommentTreeAdapter) getListAdapter()).dismissPopup();
            View view = new View(getSherlockActivity());
            view.setTag(holder);
            onItemClick(null, view , 0, 0);
        } catch (Exception e) {}

    }

    /**
     * Lists the links found in a comment's text. Picking one opens it with ACTION_VIEW, and the
     * adapter popup is dismissed whether or not any link was found.
     */
    @Override
    public void onLinksSelected(String text) {
        try {
            final LinkExtractor parser = new LinkExtractor();
            final Vector<Link> links = parser.extractLinks(text);

            if(links.size() == 0)
                Toast.makeText(getSherlockActivity(), R.string.no_link, Toast.LENGTH_SHORT).show();
            else {

                AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
                // linkTexts has the same order as links, so the dialog's which index picks the
                // matching link.
                String[] linkTexts = new String[links.size()];

                for(int i = 0; i != links.size(); i++) {
                    linkTexts[i] = links.get(i).text;
                }

                builder.setItems(linkTexts, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            getSherlockActivity().startActivity(
                                    new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(links.get(which).url.subSequence(1, links.get(which).url.length() - 1).toString())));
                        } catch (Exception e) {
                            try {
                                Toast.makeText(getSherlockActivity(), getString(R.string.errorLoadingURL), Toast.LENGTH_SHORT).show();
                            } catch (Exception e1) {}
                        }
                        dialog.cancel();
                    }
                });

                // The plural resource picks its wording from the link count, for example a
                // one-link or a three-link form.
                builder.setTitle(getResources().getQuantityString(R.plurals.links, links.size()));
                builder.create().show();
            }

            ((CommentTreeAdapter) getListAdapter()).dismissPopup();
        } catch (Exception e) {}

    }
}
