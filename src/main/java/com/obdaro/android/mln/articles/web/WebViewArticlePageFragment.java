/*
 * Shows one article in a WebView and drives it from signals that the page's JavaScript sends back.
 * The WebView comes from a shared recycle bin when one is free and goes back there in onDestroy.
 * The HTML template loads on a background task. Content, the article id and the template can
 * arrive in any order, and each arrival calls setIfReady, which renders only once all of them are
 * present. The fragment also hosts full-screen video in the activity's decor view and records a
 * view metric at most once, while the page is visible.
 */
package com.obdaro.android.mln.articles.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.obdaro.android.common.TaskUtils;
import com.obdaro.android.common.time.Clock;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.web.extensions.ExtensibleWebClient;
import com.obdaro.android.mln.articles.web.extensions.FacebookAuthExtension;
import com.obdaro.android.mln.articles.web.extensions.MLNSignalExtension;
import com.obdaro.android.mln.content.Articles;
import com.obdaro.android.mln.content.VersionedSubcategoryContent;
import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.GeneralRecordableEvent;
import com.obdaro.android.mln.settings.AppSettings;
import com.obdaro.android.mln.views.RecycleBin;
import com.obdaro.android.mln.web.WebUtils;
import com.obdaro.android.mln.web.browser.WebBrowserChromeClient;
import com.obdaro.android.mln.web.signals.AppEventSignal;
import com.obdaro.android.mln.web.signals.NavigationSignal;
import com.obdaro.android.mln.web.signals.OpenSignal;
import com.obdaro.android.mln.web.signals.SignalReceiver;
import com.obdaro.android.tools.data.DataUtils;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;

@SuppressWarnings("all")
public class WebViewArticlePageFragment extends Fragment implements ArticlePage, SignalReceiver, WebBrowserChromeClient.WebViewVideoSupportCallback {

    private static final String TAG = WebViewArticlePageFragment.class.getSimpleName();

    /**
     * Argument key for the article id; onResume reads it and overwrites whatever setArticleId
     * stored earlier.
     */
    public static final String ARG_ARTICLE_ID = "ARTICLE_ID";
    public static final String ARG_FONT_SIZE = "FONT_SIZE";
    public static final String ARG_DEBUG = "DEBUG";

    /**
     * Static, so every instance of this fragment draws WebViews from and returns them to the same
     * pool.
     */
    public static final RecycleBin<InternalWebView> sRecycleBin = new RecycleBin<InternalWebView>();

    /**
     * Absent until onResume or setArticleId runs; getArticle calls get() on it, which throws while
     * it is absent.
     */
    private Optional<String> mArticleId = Optional.absent();
    /**
     * Set only after fireArticleMetric succeeds, so the metric fires at most once per fragment
     * instance.
     */
    private boolean mMetricRecorded = false;
    /**
     * Mirrors the user-visible hint: seeded in onCreateView and updated in setUserVisibleHint.
     */
    private boolean mIsVisible = false;

    private Subcategory mSubcategory;
    private VersionedSubcategoryContent mContent;

    /**
     * Passes this fragment as the video callback, so full-screen requests come back to
     * onShowCustomView and onHideCustomView.
     */
    private final WebChromeClient mChromeClient = new WebViewArticlePageChrome(WebViewArticlePageFragment.this);
    /**
     * Signal and auth extensions are attached to this client in configureWebview before it is set
     * on the WebView.
     */
    private final ExtensibleWebClient mViewClient = new ExtensibleWebClient();
    private FrameLayout mContentLayout;
    private InternalWebView mWebView;
    /**
     * Assigned on a background thread by primeArticleTemplate; it stays null if that fetch throws,
     * and then setIfReady never renders.
     */
    private ArticleTemplate mTemplate = null;
    private Resources mRes;
    // for full screen viewing
    private WebChromeClient.CustomViewCallback mCustomViewCallback = null;
    private Bitmap mDefaultVideoPoster = null;
    private View mVideoProgressView = null;
    private FrameLayout mFullscreenContainer = null;
    /**
     * Non-null exactly while a full-screen video view is attached; the back-press and
     * playback-stop logic test it.
     */
    private View mCustomView = null;
    private FrameLayout mCustomViewContainer;

    @Override
    public Bitmap getDefaultVideoPoster() {
        return mDefaultVideoPoster;
    }

    @Override
    public View getVideoLoadingProgressView() {
        // Inflated lazily and kept for reuse; if the fragment is detached before the first
        // inflation, this returns null.
        if (!isDetached()) {
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                mVideoProgressView = inflater.inflate(R.layout.video_loading_progress, null);
            }
        }
        return mVideoProgressView;
    }

    /**
     * Runs on every onCreateView, including for recycled WebViews, so settings and clients are
     * reapplied to whichever view this fragment received.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebview() {
        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setAppCachePath(MobileLocalNews.getWebViewCacheDir(mWebView.getContext()).getAbsolutePath());
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.requestFocus(View.FOCUS_DOWN);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        // Touch down or up pulls focus to the WebView so its page can take keyboard input;
        // returning false lets the WebView still handle the touch itself.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        // These extensions take this fragment, so page signals reach the SignalReceiver callbacks
        // such as onNavigationSignal and onOpenSignal.
        MLNSignalExtension mlnSignalExtension = new MLNSignalExtension(this);
        mViewClient.addExtension(mlnSignalExtension);

        FacebookAuthExtension fbAuthExtension = new FacebookAuthExtension(this);
        mViewClient.addExtension(fbAuthExtension);

        mWebView.setWebChromeClient(mChromeClient);
        mWebView.setWebViewClient(mViewClient);
    }

    @Override
    public void onAppEvent(AppEventSignal signal) {
        // record the event
        Context context = getActivity();
        // Signals can arrive after detachment, when getActivity is null; the event is then
        // dropped.
        if (context != null) {
            MLNSession session = MLNSession.getExistingInstance(context);
            Clock clock = session.getClock();
            GeneralRecordableEvent event = GeneralRecordableEvent.create(
                    clock.timestamp(),
                    signal.getEventCategory(),
                    signal.getEventAction(),
                    signal.getEventLabel());
            session.recordEvent(event);
        }
    }

    @Override
    public void onReady() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assumes a non-null container; the context comes from it rather than from the activity.
        Context context = container.getContext();

        mRes = context.getResources();

        mContentLayout = new FrameLayout(context);
        mCustomViewContainer = new FrameLayout(context);
        mCustomViewContainer.setVisibility(View.GONE);
        mContentLayout.addView(mCustomViewContainer);

        mIsVisible = getUserVisibleHint();

        // setup main web view
        mWebView = sRecycleBin.getRecycledView(context);
        // A null result means the pool had no free view, so a new one is made and registered so
        // that it can be recycled later.
        if (mWebView == null) {
            mWebView = new InternalWebView(context);
            sRecycleBin.registerNewView(mWebView);
        } else {
            try {
                // A recycled view was paused when last used, so onResume is called by reflection;
                // any failure is swallowed and the view is reused as is. resumeTimers is
                // process-wide and restarts timers for all WebViews.
                WebView.class.getMethod("onResume").invoke(mWebView);
            } catch (Exception e) {
            }
            mWebView.resumeTimers();
        }

        mContentLayout.addView(mWebView);

        sRecycleBin.dumpViewList();

        // prime template
        primeArticleTemplate();

        // Priming only starts the async load; configuration can finish before the template exists,
        // because the task's completion calls setIfReady itself.
        configureWebview();

        return mContentLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detach the WebView from this layout before recycling it, so another fragment can add it
        // to its own parent.
        mContentLayout.removeAllViews();
        sRecycleBin.recycleView(mWebView);
    }

    @Override
    public void onHideCustomView() {
        // Assumes the host is ViewArticleStreamSetActivity; the cast throws under any other
        // activity.
        ViewArticleStreamSetActivity activity = (ViewArticleStreamSetActivity) getActivity();
        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        decor.removeView(mFullscreenContainer);
        mFullscreenContainer = null;
        mCustomView = null;
        if (mCustomViewCallback != null) {
            mCustomViewCallback.onCustomViewHidden();
        }
    }

    @Override
    public void onNavigationSignal(NavigationSignal signal) {
        String url = signal.getTargetUrl();
        // The target URL is loaded as given, replacing the current page in the same WebView.
        mWebView.loadUrl(url);
    }

    @Override
    public void onOpenSignal(OpenSignal signal) {
        Context context = getActivity();
        Optional<Intent> oIntent = null;
        Article article = getArticle().orNull();
        if (article != null && context != null) {
            // Hands the signal a fixed snapshot of the subcategory's articles along with the
            // current article.
            ImmutableList<Article> articleImmutableList = ImmutableList.copyOf(mContent.getArticles());
            oIntent = signal.getIntent(context, mSubcategory, article, articleImmutableList);

            // getIntent may return absent, meaning the signal has nothing to launch and nothing
            // happens.
            if(oIntent.isPresent()) {
                signal.handleIntent(context, oIntent.get());
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "onPause");
        stopWebViewPlayback();

        // unregister article page with page manager
        Activity activity = getActivity();
        // Unregistering in onPause pairs with registering in onResume, so the manager only holds
        // pages that are resumed.
        if (activity instanceof ArticlePageManager) {
            ((ArticlePageManager) activity).unregisterArticlePage(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume resets the article id from the arguments, so any id given through
        // setArticleId after creation is replaced here. Optional.of throws if the argument is
        // missing.
        Activity activity = getActivity();

        // register article page with page manager
        mArticleId = Optional.of(getArguments().getString(ARG_ARTICLE_ID));
        if (activity instanceof ArticlePageManager) {
            ((ArticlePageManager) activity).registerArticlePage(this);
        }
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        ViewArticleStreamSetActivity activity = (ViewArticleStreamSetActivity) getActivity();
        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        // The video view is appended to a new container on the decor view, on top of the whole
        // window. 0xEE000000 is a nearly opaque black background.
        mFullscreenContainer = new FrameLayout(activity.getBaseContext());
        mFullscreenContainer.setBackgroundColor(0xEE000000);
        mFullscreenContainer.addView(view, -1);
        decor.addView(mFullscreenContainer, -1);
        mCustomView = view;
        mCustomViewCallback = callback;
    }

    private void recordArticleMetric() {
        // If the article is not yet found in the content, the flag stays false and a later call
        // can retry.
        if (!mMetricRecorded) {
            ViewArticleStreamSetActivity activity = (ViewArticleStreamSetActivity) getActivity();
            Optional<Article> optArticle = getArticle();
            if (optArticle.isPresent()) {
                activity.fireArticleMetric(optArticle.get());
                mMetricRecorded = true;
            }
        }
    }

    /**
     * Renders only when the id, subcategory, non-empty content, template and activity are all
     * present. Otherwise it returns quietly and waits for the next input to call it again. The
     * WebView's tag holds the subcategory type of the template last loaded into it, so a recycled
     * view can keep its template.
     */
    private void setIfReady(boolean forceLoad) {
        Context context = getActivity();

        if (mArticleId.isPresent() && mSubcategory != null && !mContent.isEmpty() && mTemplate != null && context != null) {

            Optional<Article> optArticle = getArticle();

            if (optArticle.isPresent()) {
                Article article = optArticle.get();

                // if subcategory types match call js, otherwise load whole thing
                Subcategory.SubcategoryType loadedSubcategoryType = Objects.firstNonNull(
                        (Subcategory.SubcategoryType) mWebView.getTag(R.id.article_web_view_loaded_tag),
                        Subcategory.SubcategoryType.UNKNOWN);

                // Example: a tag of ARTICLE, a subcategory of ARTICLE and forceLoad false reuse
                // the loaded page and pass the article as JSON to its loadArticle function. A
                // fresh view has no tag, counts as UNKNOWN, and takes the full-load branch.
                if (!forceLoad && mSubcategory.getType().equals(loadedSubcategoryType)) {

                    Gson gson = DataUtils.gson();
                    String json = gson.toJson(article);
                    String js = WebUtils.buildJsCall("loadArticle", json);
                    mWebView.loadUrl(js);

                } else {

                    // Load main article template
                    String displayableHTML = null;
                    String baseUrl = null;
                    if (article != null) {

                        // get reference to shared preferences chest
                        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);

                        // The stored font index defaults to 0, and the link id to an empty string,
                        // when the preferences lack them.
                        int textSize = prefs.getInt("ARTICLE_FONT_SIZE_INDEX", 0);
                        String linkId = prefs.getString("linkid", "");

                        // ARTICLE and PUSH share the single-article template and base URL. Every
                        // other type uses the stream template. The base URL comes from settings,
                        // with a built-in default.
                        if (mSubcategory.getType().equals(Subcategory.SubcategoryType.ARTICLE) || mSubcategory.getType().equals(Subcategory.SubcategoryType.PUSH)) {
                            displayableHTML = mTemplate.getDisplayableContentForArticle(article, textSize, MobileLocalNews.isInTestMode(), linkId);
                            baseUrl = prefs.getString(AppSettings.ARTICLE_BASE_URL, "https://templates.example/articleview/v1/default-template/");
                        } else {
                            displayableHTML = mTemplate.getDisplayableContentForArticleStream(article, textSize, MobileLocalNews.isInTestMode(), linkId);
                            baseUrl = prefs.getString(AppSettings.ARTICLE_STREAM_BASE_URL, "https://templates.example/articlestreamview/v1/default-template/");
                        }
                        // load content into webview
                        mWebView.loadDataWithBaseURL(baseUrl, displayableHTML, "text/html", "utf-8", null);
                        Log.d("MLN_TIMER", "called load article for article: " + article.getTitle());
                        if (shouldRecordArticleMetric()) {
                            recordArticleMetric();
                        }
                    }

                    // Tags the view with the type just rendered, so a later non-forced call can
                    // tell whether the JavaScript path applies.
                    mWebView.setTag(R.id.article_web_view_loaded_tag, mSubcategory.getType());
                }
            }
        }
    }

    @Override
    public void setFontSizeIndex(int index) {
        // Sends the index to the page's setFontSize function; it does not update the stored
        // preference that full loads read.
        String js = WebUtils.buildJsCall("setFontSize", Integer.toString(index));
        mWebView.loadUrl(js);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d(TAG, "setUserVisibilityHint: " + this + " to " + isVisibleToUser);

        // Hiding stops video and leaves full screen. Showing records the metric if it is still
        // unrecorded.
        mIsVisible = isVisibleToUser;
        if (!isVisibleToUser) {
            stopWebViewPlayback();
        } else if (shouldRecordArticleMetric()) {
            recordArticleMetric();
        }
    }

    @Override
    public boolean shouldOverrideBackPressed() {
        // While a video is full screen, back closes it and consumes the press; otherwise the
        // activity handles back.
        if (mCustomView != null) {
            onHideCustomView();
            return true;
        }
        return false;
    }

    /**
     * Forces a full reload of the article content.
     */
    @Override
    public void reloadContent() {
        // Always forces a full template load, even when the loaded template type matches.
        setIfReady(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // dummy entry so the saved state is never empty, a workaround for Android bug 19917
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    private boolean shouldRecordArticleMetric() {
        // Requires content to be set, the page to be visible and no metric recorded yet.
        return mContent != null && mIsVisible && !mMetricRecorded;
    }

    private void stopWebViewPlayback() {
        if (mWebView != null) {
            Log.d(TAG, "Calling onPause on internal webview: " + this);
            try {
                // Pauses and then resumes the WebView through reflection, leaving it active.
                // pauseTimers and resumeTimers act on all WebViews in the process. Reflection
                // failures are ignored.
                WebView.class.getMethod("onPause").invoke(mWebView);
                mWebView.pauseTimers();
                mWebView.resumeTimers();
                WebView.class.getMethod("onResume").invoke(mWebView);
            } catch (Exception e) {
            }
        }

        // Tells the activity full screen is ending and the chrome client that the view was hidden;
        // only mCustomView is cleared here, and the decor container is left in place.
        if (mCustomView != null) {
            ViewArticleStreamSetActivity activity = (ViewArticleStreamSetActivity) getActivity();
            activity.onChildEndingFullScreen();
            if (mCustomViewCallback != null) {
                Log.d(TAG, "setUserVisibilityHint: calling onCustomViewHidden" + this);
                mCustomViewCallback.onCustomViewHidden();
            }
            mCustomView = null;
        }
    }

    @Override
    public void setContent(Subcategory subcategory, VersionedSubcategoryContent content) {
        // Both values are required; null throws NullPointerException before any state changes.
        mSubcategory = Preconditions.checkNotNull(subcategory);
        mContent = Preconditions.checkNotNull(content);
        reloadContent();
    }

    @Override
    public void setArticleId(String articleId) {
        // Storing the id and reloading means setting the same id again still forces a full reload.
        mArticleId = Optional.of(articleId);
        reloadContent();
    }

    @Override
    public String getArticleId() {
        return mArticleId.orNull();
    }

    public Optional<Article> getArticle() {
        // Throws IllegalStateException before content is set, and also throws if no article id is
        // set yet.
        Preconditions.checkState(mContent != null, "Cannot request article before content is set");
        return Articles.getArticle(mArticleId.get(), mContent.getArticles());
    }

    private void primeArticleTemplate() {
        if (mTemplate == null) {
            // Fetches only when no template is held yet; if that fetch fails, a later onCreateView
            // starts another attempt.
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        mTemplate = ArticleTemplate.getInstance(getActivity());
                    } catch (Exception e) {
                        Log.d(TAG, "Could not fetch article template");
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Runs on the main thread after the fetch, forcing a full load, which can
                    // render now if content and id arrived first.
                    setIfReady(true);
                }
            };
            TaskUtils.execute(task);
        }
    }

    /**
     * Specialized web view for displaying inside a recycle bin.
     */
    public class InternalWebView extends WebView {
        public InternalWebView(Context context) {
            super(context);
        }

    }

    /**
     * Cancels every JavaScript alert, confirm and prompt and returns true, so the page gets a
     * cancelled result and no dialog appears; all other behaviour comes from
     * WebBrowserChromeClient.
     */
    public class WebViewArticlePageChrome extends WebBrowserChromeClient {

        public WebViewArticlePageChrome(WebViewVideoSupportCallback activity) {
            super(activity);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            result.cancel();
            Log.d(TAG, "blocking js alert from: " + url);
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            result.cancel();
            Log.d(TAG, "blocking js confirm from: " + url);
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            result.cancel();
            Log.d(TAG, "blocking js prompt from: " + url);
            return true;
        }
    }
}
