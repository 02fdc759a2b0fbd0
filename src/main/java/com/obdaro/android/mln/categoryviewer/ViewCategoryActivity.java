/*
 * Shows one news category's subcategories as swipeable pages, optionally with a top selector strip
 * and a navigation drawer, and reacts to push notifications that target a category or article.
 * onCreate reads a target URI from saved state or intent extras and picks a layout by root mode,
 * but nothing is bound to a category until onNavigationAvailable supplies the category list and
 * calls configureWithCategory, which builds the pager and top bar and records an open event. Pager
 * swipes and top-selector picks go through setSelectedSubcategory, and drawer picks and pushes go
 * back through configureWithCategory, so mExistingPosition, mSubcategory and
 * mCurrentSubcategoryType stay in step. Bus registrations are paired between onResume and onPause,
 * and a global layout listener hides the ad and top bar while a keyboard-sized gap is present.
 */
package com.obdaro.android.mln.categoryviewer;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.NavigationDependentActivity;
import com.obdaro.android.mln.application.roots.CategoryRootMode;
import com.obdaro.android.mln.application.roots.RootMode;
import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity;
import com.obdaro.android.mln.bus.subcategory.SubcategoryVisibleEvent;
import com.obdaro.android.mln.categoryviewer.drawer.DrawerExpandableListAdapter;
import com.obdaro.android.mln.content.Categories;
import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.obdaro.android.mln.frontpage.AlertController;
import com.obdaro.android.mln.radio.AudioDashboardFragment;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.MLNEvent;
import com.obdaro.android.mln.session.events.MLNEventFactory;
import com.obdaro.android.mln.settings.AppSettings;
import com.obdaro.android.mln.settings.SettingsFragment;
import com.obdaro.android.mln.weather.WeatherWidget;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.squareup.otto.Bus;

import java.lang.ref.WeakReference;
import java.util.List;

import javax.annotation.Nullable;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Acts as its own listener for top-selector selection, root-view layout passes, the alert bar and
 * push routing, and audio dashboard visibility, so those callbacks all read and write the same
 * fields below.
 */
public class ViewCategoryActivity extends NavigationDependentActivity
        implements AdapterView.OnItemSelectedListener, ViewTreeObserver.OnGlobalLayoutListener,
        AlertController.AlertBarDelegate, AlertController.PushActionHandler, AudioDashboardFragment.DashboardVisibleListener {
    /**
     * Request code for article screens; onActivityResult compares against it to set
     * mWaitingResumeAfterArticleView.
     */
    public static final int REQUEST_ARTICLE_VIEWED = 1;
    /**
     * Key for a serializable MlnUri, used both in the launching Intent's extras and in the
     * saved-instance Bundle, so readConfiguration can read either one.
     */
    public static final String EXTRA_TARGET_URI = ViewCategoryActivity.class.getSimpleName() + ".EXTRA_TARGET_URI";
    /**
     * Delay before the drawer is opened automatically on the first launch in
     * onNavigationAvailable.
     */
    public static final int OPEN_DRAWER_DELAY_MS = 1000;
    private static final String TAG = ViewCategoryActivity.class.getSimpleName();
    /**
     * Static, so runnables posted to it (the delayed drawer opening and ReadyForAdsWatcher
     * retries) can outlive a single activity instance.
     */
    private static Handler mHandler = new Handler();

    /**
     * Taken from the target URI in readConfiguration and used to look up the category once
     * navigation data arrives.
     */
    private String mCategoryId;
    /**
     * May be null, which makes getInitialSubcategory fall back to the category's first
     * subcategory.
     */
    private String mInitialSubcat;

    /**
     * Stays null until configureWithCategory runs; onNavigationAvailable uses null to mean "not
     * configured yet" so a repeat call does not reconfigure.
     */
    private Category mCategory;
    private Subcategory mSubcategory;
    private Subcategory.SubcategoryType mCurrentSubcategoryType;
    private DrawerExpandableListAdapter mDrawerAdapter;
    private View mRootView = null;
    /**
     * Starts true and is only recomputed when the mode shows all subcategories; in
     * single-subcategory mode it keeps its last value.
     */
    private boolean mMultiSubcatMode = true;
    /**
     * Set to true only when an article screen reports back, and cleared again in onResume.
     */
    private boolean mWaitingResumeAfterArticleView = false;

    private PullToRefreshAttacher mPullToRefreshAttacher;
    private SubcategoryListView mSubcatTopSelector = null;
    private View mSubcatTopSelectorSingleSubcat = null;
    private SubcategoryViewPager mContentViewPager = null;
    private SubcategoryPagerAdapter mSubcategoryContentAdapter = null;
    /**
     * Index of the current subcategory in both the pager adapter and the top selector, which are
     * built from the same list; setSelectedSubcategory compares against it to ignore repeat
     * selections.
     */
    private int mExistingPosition = 0;
    /**
     * Set only when onGlobalLayout itself hid the top selector, so it restores only what it hid.
     */
    private boolean mHidTopBar = false;
    private boolean mHidAd = false;
    /**
     * Mirrors the audio dashboard's visibility; while true the alert bar is suppressed.
     */
    private boolean mAudioBarOut = false;
    private DrawerLayout mDrawerLayout;
    private ExpandableListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private AlertController mAlertController = null;
    private DrawerExpandableItemClickListener mDrawerClickListener = null;
    private WeatherWidget mWeatherWidget;
    private OverScrollDrawerLauncher mOverScrollListener = null;

    /**
     * Tracked by the drawer toggle callbacks so title and menu changes happen once per open or
     * close, not on every slide event.
     */
    private boolean mDrawerIsOpen;

    @Nullable
    public OverScrollController.Listener getOverScrollListener() {
        return mOverScrollListener;
    }

    private void readConfiguration(final Bundle configBundle) {
        // Throws NullPointerException when there is no bundle or no URI in it; the category id
        // must be present (Guava Optional.get throws when absent), while the subcategory id may be
        // absent and becomes null.
        Preconditions.checkNotNull(configBundle, "Cannot configure category viewer without extras");
        MlnUri uri = (MlnUri) Preconditions.checkNotNull(configBundle.getSerializable(EXTRA_TARGET_URI), "Cannot start CategoryViewer from Intent w/o EXTRA_TARGET_URI");
        mCategoryId = uri.getCategoryId().get();
        mInitialSubcat = uri.getSubcategoryId().orNull();
    }

    /**
     * Resolves the subcategory id against the category, then delegates to the overload that takes
     * a Subcategory.
     */
    private void configureWithCategory(final Category category, final String initialSubcatId) {
        category.getSubcategories();
        final Subcategory target = getInitialSubcategory(category, initialSubcatId);
        configureWithCategory(category, target);
    }

    private void configureWithCategory(final Category category, final Subcategory subcategory) {
        // Both arguments must be non-null; an empty subcategory list earlier yields a null target,
        // which fails here.
        mCategory = Preconditions.checkNotNull(category);
        mSubcategory = Preconditions.checkNotNull(subcategory);
        Preconditions.checkState(category.hasSubcategories(), "Cannot start category viewer on category with no subcategories");
        mCurrentSubcategoryType = mSubcategory.getType();

        // Records a subcategory open event on every configuration, so drawer changes and
        // push-driven reconfigurations are each counted.
        sendOpenEvent();


        List<Subcategory> subcategories = category.getSubcategories();

        final String title;
        // In single-subcategory mode the pager holds only the chosen subcategory at position 0,
        // and the title is the subcategory name.
        if (!MobileLocalNews.getMode(this).doesViewingCategoryDisplaysAllSubcategories()) {
            subcategories = ImmutableList.of(mSubcategory);
            mExistingPosition = 0;
            title = mSubcategory.getName();

        } else {
            // With all subcategories shown, the pager starts on the target's index; for example
            // subcategories [A, B, C] with target B give position 1, multi mode true and the
            // category name as title.
            mMultiSubcatMode = willDisplayMultipleSubcategories(subcategories);
            mExistingPosition = subcategories.indexOf(mSubcategory);
            title = mCategory.getName();
        }
        setTitle(title);
        getActionBar().setTitle(title);
        setupMainPanePager(subcategories);
        // The top selector appears only when the mode has a slider and more than one subcategory
        // will be shown; otherwise hideTopBar may show the single-subcategory header instead.
        if (MobileLocalNews.getMode(this).hasSubcategorySelectionSlider() && mMultiSubcatMode) {
            setupTopBar(subcategories);
        } else {
            hideTopBar();
        }

        doneLoadingPager();

        // Opening a push-type subcategory clears every notification this app has posted.
        if (mCurrentSubcategoryType == Subcategory.SubcategoryType.PUSH) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
    }

    private void sendOpenEvent() {
        final MLNSession session = getSession();
        final MLNEvent event = session.getEventFactory().createSubcategoryEvent(mSubcategory);
        session.recordEvent(event);
    }

    /**
     * A null or empty id picks the first subcategory (null if there are none); an id with no match
     * throws IllegalArgumentException instead of falling back.
     */
    private Subcategory getInitialSubcategory(final Category category, final String initialSubcatId) {
        final Subcategory result;
        if (Strings.isNullOrEmpty(initialSubcatId)) {
            result = Iterables.getFirst(category.getSubcategories(), null);
        } else {
            Optional<Subcategory> subcatOpt = category.getChildById(initialSubcatId);
            if (subcatOpt.isPresent()) {
                result = subcatOpt.get();
            } else {
                throw new IllegalArgumentException("Intent specified subcategory id did not have a matching db entry");
            }
        }
        return result;
    }

    private boolean willDisplayMultipleSubcategories(List<Subcategory> subcategories) {
        // True only for two or more subcategories; a single one gets the plain header instead of a
        // selector.
        return (subcategories.size() > 1);
    }

    private void setupTopBar(List<Subcategory> subcategories) {
        // The single-subcategory header and the selector are alternatives, so one is hidden
        // whenever the other is shown.
        mSubcatTopSelectorSingleSubcat = findViewById(R.id.singleSubcatHeader);
        mSubcatTopSelectorSingleSubcat.setVisibility(View.GONE);
        mSubcatTopSelector = (SubcategoryListView) findViewById(R.id.header);
        // The selector lives in a ViewStub until first needed; a stub can be inflated only once,
        // so the inflated header is looked up first and the stub is used only when the header is
        // absent.
        if (mSubcatTopSelector == null) {
            ViewStub stub = (ViewStub) findViewById(R.id.headerStub);
            mSubcatTopSelector = (SubcategoryListView) stub.inflate();
        }
        mSubcatTopSelector.setVisibility(View.VISIBLE);
        mSubcatTopSelector.setScrollToSelection(true);
        mSubcatTopSelector.setOnItemSelectedListener(this);

        SubcategoryAdapter selectorAdapter = new SubcategoryAdapter(subcategories);
        mSubcatTopSelector.setAdapter(selectorAdapter);
        // If the selector reports this selection back through onItemSelected, the position equals
        // mExistingPosition and setSelectedSubcategory ignores it.
        mSubcatTopSelector.setSelection(mExistingPosition);
    }

    private void hideTopBar() {
        // The header may never have been inflated, so it can be null here.
        mSubcatTopSelector = (SubcategoryListView) findViewById(R.id.header);
        if (mSubcatTopSelector != null){
            mSubcatTopSelector.setVisibility(View.GONE);
        }
        if (MobileLocalNews.getMode(this).hasSubcategorySelectionSlider()) {
            mSubcatTopSelectorSingleSubcat = findViewById(R.id.singleSubcatHeader);
            mSubcatTopSelectorSingleSubcat.setVisibility(View.VISIBLE);
            // The single header is made at least as tall as the action bar, which overlays the
            // content in slider mode.
            int actionBarHeight = getActionBar().getHeight();
            mSubcatTopSelectorSingleSubcat.setMinimumHeight(actionBarHeight);
        }
    }

    private void setupMainPanePager(List<Subcategory> subcategories) {
        // The pager view is looked up once, but each configuration gets a new page listener and a
        // new adapter for the new subcategory list.
        if (mContentViewPager == null) {
            mContentViewPager = (SubcategoryViewPager) findViewById(R.id.pager);
        }
        mContentViewPager.setOnPageChangeListener(new SubcategoryPagerChangeListener(this));
        mSubcategoryContentAdapter = new SubcategoryPagerAdapter(this, getFragmentManager(), mCategory.getId(), subcategories);
        mContentViewPager.setAdapter(mSubcategoryContentAdapter);
        mContentViewPager.setCurrentItem(mExistingPosition);
    }

    /**
     * Asks for ads only once; later pager rebuilds skip the call when areAdsPrepared reports true.
     */
    void doneLoadingPager() {
        if (!areAdsPrepared()) {
            preparedForAds();
        }
    }

    private String getCategoryTitle(Category category) {
        // Falls back to a default string resource when the name is null or empty.
        String title = category.getName();
        if (Strings.isNullOrEmpty(title)) {
            title = getString(R.string.default_category_name);
        }
        return title;
    }

    /**
     * These getters throw NullPointerException if called before configureWithCategory has set
     * mCategory and mSubcategory.
     */
    public String getCategoryId() {
        return mCategory.getId();
    }

    public String getCategoryName() {
        return mCategory.getName();
    }

    public String getSubcategoryId() {
        return mSubcategory.getId();
    }

    public String getSubcategoryName() {
        return mSubcategory.getName();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code resets the flag to false.
        mWaitingResumeAfterArticleView = (requestCode == REQUEST_ARTICLE_VIEWED);
    }

    public PullToRefreshAttacher getPullToRefreshAttacher() {
        return mPullToRefreshAttacher;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An expiring activity finishes without setting a layout or reading its configuration.
        if (!isExpiring()) {
            final Bundle configurationInfo = getConfigurationInfo(savedInstanceState);
            readConfiguration(configurationInfo);
            RootMode mode = MobileLocalNews.getMode(this);
            // Window features must be requested before setContentView, so this comes before the
            // layout choice.
            if (mode.hasSubcategorySelectionSlider()) {
                requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            }
            // Only the single-subcategory mode uses the drawer layout, so mDrawerLayout,
            // mDrawerList and mDrawerToggle stay null in the other modes.
            if (!mode.doesViewingCategoryDisplaysAllSubcategories()) {
                setContentView(R.layout.categoryviewer_w_drawer_layout);
                setupDrawer();
            } else {
                setContentView(R.layout.categoryviewer_layout);
            }

            final FragmentManager fm = getFragmentManager();
            final AudioDashboardFragment dashboardFragment = (AudioDashboardFragment)fm.findFragmentByTag(getString(R.string.audio_dashboard));
            // The layout must contain the audio dashboard fragment under this tag, or onCreate
            // fails here.
            Preconditions.checkNotNull(dashboardFragment, "Unable to locate audio dashboard fragment in ViewCategoryActivity");

            // Overlay mode means reconfigure the action bar to be determined by the TOP audio
            // bar and then have the icon looked up below.
            if (MobileLocalNews.getMode(this).hasSubcategorySelectionSlider()) {
                dashboardFragment.setActionBarOverlayMode(true);
            }

            mPullToRefreshAttacher = PullToRefreshAttacher.get(this);

            // The visibility listener is registered only together with the alert controller, so
            // onVisibilityChanged can rely on mAlertController being non-null.
            if (mode.hasCategoryViewNotifications()) {
                mAlertController = new AlertController(this, getContentWarden(), savedInstanceState, this, this);
                dashboardFragment.setVisibilityListener(this);
            }
            ActionBar actionbar = getActionBar();
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setDisplayShowHomeEnabled(true);
            actionbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_semi_transparent));
            mRootView = findViewById(R.id.activityRootView);
            // Every layout pass of the root view calls onGlobalLayout, which uses it to detect an
            // on-screen keyboard.
            mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            mOverScrollListener = new OverScrollDrawerLauncher(this, mode.doesOverScrollOpenDrawer());
        } else {
            finish();
        }
    }

    private void setupDrawer() {
        // Runs before any category is known, so the toggle's titles are worked out later from
        // mCategory and mSubcategory.
        final CharSequence title = getTitle();
        final String appName = getResources().getString(R.string.app_id);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ExpandableListView) findViewById(R.id.left_drawer);
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
        final LinearLayout drawerLayout = (LinearLayout)findViewById(R.id.left_drawer_layout);
        final boolean hideWeather = prefs.getBoolean(AppSettings.HIDE_WEATHER_WIDGET_BOOL, false);
        // Unless the user preference hides it, the weather widget is inserted at index 0, above
        // the drawer list.
        if (!hideWeather) {
            mWeatherWidget = new WeatherWidget(this, R.layout.drawer_widget_current, false);
            drawerLayout.addView(mWeatherWidget, 0);
        }

        mDrawerAdapter = new DrawerExpandableListAdapter();
        mDrawerList.setAdapter(mDrawerAdapter);

        if (null != mDrawerLayout){
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        }
        mDrawerClickListener = new DrawerExpandableItemClickListener(this, mDrawerList);

        ActionBar actionBar =  getActionBar();
        // When the front page is reachable from here, the home button acts as up and
        // onOptionsItemSelected finishes; no drawer toggle is created in that case.
        if (MobileLocalNews.getMode(this).allowsFrontPageFromCategoryView()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        } else {
            mDrawerIsOpen = false;
            if (null != mDrawerLayout) {
                mDrawerToggle = new ActionBarDrawerToggle(this,
                        mDrawerLayout, R.drawable.ic_drawer,
                        R.string.drawer_open, R.string.drawer_close) {
                    @Override
                    public void onDrawerClosed(View view) {
                        // Restores the title only on an open-to-closed transition: a category with
                        // at most one subcategory shows its own name, otherwise the current
                        // subcategory's name is shown.
                        if (mDrawerIsOpen) {
                            final String name;
                            if (1 >= mCategory.getSubcategories().size()) {
                                name = getCategoryName();
                            } else {
                                name = getSubcategoryName();
                            }
                            getActionBar().setTitle(name);
                            mDrawerIsOpen = false;
                            invalidateOptionsMenu();
                        }
                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                        // Shows the app name while open and rebuilds the menu so
                        // onPrepareOptionsMenu can hide its items.
                        if (!mDrawerIsOpen) {
                            getActionBar().setTitle(MobileLocalNews.getAppName());
                            mDrawerIsOpen = true;
                        invalidateOptionsMenu();
                        }
                    }

                    public void onDrawerSlide(View drawerView, float slideOffset) {
                        // Switches state at the halfway point: an offset of 0.5 or less counts as
                        // closed and anything above counts as open, so the title flips mid-slide
                        // and the guards above keep repeated calls from doing anything.
                        if (slideOffset <= 0.5) {
                            onDrawerClosed(drawerView);
                        } else {
                            onDrawerOpened(drawerView);
                        }
                        super.onDrawerSlide(drawerView, slideOffset);
                    }
                };
                // Forwards every drawer event to the toggle, and around open and close also tracks
                // the user's drawer pick for the metric.
                mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                        mDrawerToggle.onDrawerSlide(drawerView, slideOffset);
                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                        // Clearing on open means the metric sent on close reflects only what was
                        // picked during this opening.
                        mDrawerClickListener.clearLastUserSelection();
                        mDrawerToggle.onDrawerOpened(drawerView);
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        // The selection is absent when the drawer was closed without a pick; the
                        // event is recorded either way.
                        final Optional<String> lastSelection = mDrawerClickListener.getLastUserSelection();
                        sendDrawerMetric(lastSelection);
                        mDrawerToggle.onDrawerClosed(drawerView);
                    }

                    @Override
                    public void onDrawerStateChanged(int newState) {
                        mDrawerToggle.onDrawerStateChanged(newState);
                    }
                });
                getActionBar().setDisplayHomeAsUpEnabled(true);
                getActionBar().setHomeButtonEnabled(true);
            } else {
                // Without a drawer layout there is nothing for the home button to open, so it is
                // disabled.
                getActionBar().setDisplayHomeAsUpEnabled(false);
                getActionBar().setHomeButtonEnabled(false);
            }
        }
    }

    @Override
    public boolean handlePushCategory(Context context, MlnUri targetUri) {
        // Throws IllegalStateException outside modes with category-view notifications.
        Preconditions.checkState(MobileLocalNews.getMode(this).hasCategoryViewNotifications(),
                "Category view is handling pushArticle activities and not in category root mode");
        final Optional<String> oCatId = targetUri.getCategoryId();
        boolean handled = true;

        // Returns false and logs when the URI has no category id or the id is not among the
        // current categories; otherwise it reconfigures in place.
        if (!oCatId.isPresent()) {
            Log.w(TAG, "Unable to locate Push Category");
            handled = false;
        } else {
            final Optional<Category> oCat = Iterables.tryFind(getCurrentCategories(), Categories.getIdPredicate(oCatId.get()));
            if (!oCat.isPresent()) {
                Log.w(TAG, "Unable to get category from from category id" + oCatId.get());
                handled = false;
            } else {
                String subCatId = targetUri.getSubcategoryId().orNull();
                configureWithCategory(oCat.get(), subCatId);
                // Clears the drawer's checked row, since the new category may not match the
                // previous selection.
                mDrawerList.clearChoices();
                mDrawerList.invalidateViews();
                mDrawerClickListener.setCheckedItem(-1L);
            }
        }
        return handled;
    }

    @Override
    public boolean handlePushArticle(Context context, MlnUri targetUri) {
        Preconditions.checkState(MobileLocalNews.getMode(this).hasCategoryViewNotifications(),
                "Category view is handling pushArticle activities and not in category root mode");
        final Optional<String> oArticleGuid = targetUri.getArticleGuid();

        // When the URI names an article, the article screen is started first; the category is then
        // switched as well, and the return value comes only from the category handling.
        if (oArticleGuid.isPresent()) {
            Intent articleIntent = new Intent(context, ViewArticleStreamSetActivity.class);
            articleIntent.putExtra(ArticleViewBaseActivity.EXTRA_TARGET_URI, targetUri);
            articleIntent.putExtra(ArticleViewBaseActivity.EXTRA_START_ARTICLE_ID, oArticleGuid.get());
            context.startActivity(articleIntent);
        }
        return handlePushCategory(context, targetUri);
    }

    private void sendDrawerMetric(final Optional<String> lastSelection) {
        final MLNSession session = getSession();
        final MLNEventFactory factory = session.getEventFactory();
        final Event interaction = factory.createDrawerInteractionEvent(lastSelection);
        session.recordEvent(interaction);
    }

    @Override
    public boolean shouldShowAlertBar() {
        // The alert bar is hidden while the audio bar is showing.
        return (!mAudioBarOut);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            // A newly shown audio bar dismisses any alert already on screen before the flag is
            // updated.
            mAlertController.dismissAlert(this);
        }
        mAudioBarOut = visible;
    }

    public void executeSubcategoryChangeFromDrawer(Subcategory subcategory) {
        // Rebuilds the whole view from the subcategory's parent, so a drawer pick can move to a
        // different category, not just a different page.
        configureWithCategory(subcategory.getParent(), subcategory.getId());
    }

    public void closeDrawer() {
        if (null != mDrawerLayout) {
            // Does nothing when the layout has no drawer.
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    public void openDrawer() {
        if (null != mDrawerLayout) {
            mDrawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    private Bundle getConfigurationInfo(final Bundle savedInstanceState) {
        final Bundle configurationInfo;

        // Saved state is preferred over the launch Intent, and onSaveInstanceState always writes
        // EXTRA_TARGET_URI, so readConfiguration finds the URI in either source.
        if (savedInstanceState != null){
            configurationInfo = savedInstanceState;
        } else {
            configurationInfo = getIntent().getExtras();
        }
        return configurationInfo;
    }

    @Override
    protected void onResume() {
        super.onResume();
        final Bus contentBus = getContentBus();
        // Registrations here are undone in onPause, so bus events arrive only while the activity
        // is in the foreground.
        contentBus.register(this);
        if (mAlertController != null) {
            mAlertController.register(contentBus);
        }
        if (mWeatherWidget != null) {
            mWeatherWidget.registerWithBus(getServicesBus());
        }

        // Recorded on each resume, including returns from an article screen.
        getSession().recordScreenChange("Category Screen");

        mWaitingResumeAfterArticleView = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        final Bus contentBus = getContentBus();
        contentBus.unregister(this);
        if (mAlertController != null) {
            mAlertController.unregister(contentBus);
        }
        if (mWeatherWidget != null) {
            mWeatherWidget.unregisterWithBus();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDrawerToggle != null) {
            // Sync the toggle state after onRestoreInstanceState has occurred.
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            // Pass any configuration change to the drawer toggles
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void processSubcategoryVisibleEvent(SubcategoryVisibleEvent event) {

    }

    @Override
    protected void onPrepareForAdsComplete(AdNetworkFillOption option) {

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate and re-reads the same saved URI, so the fields match what onCreate
        // already read from that bundle.
        readConfiguration(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("FAKE_KEY", "FAKE_VALUE");
        super.onSaveInstanceState(outState);
        if (mAlertController != null) {
            mAlertController.onSaveInstanceState(outState);
        }
        final MlnUri uri;
        // Saves the subcategory currently shown, not the one first requested; for example after
        // swiping to subcategory B of category X the URI is (X, B). Before any subcategory is set,
        // only the category id is saved.
        if (mSubcategory != null && mSubcategory.getId() != null) {
            uri = MlnUri.create(mSubcategory.getParent().getId(), mSubcategory.getId());
        } else {
            uri = MlnUri.create(mCategoryId);
        }
        outState.putSerializable(EXTRA_TARGET_URI, uri);
    }

    /**
     * Set the uiIndex of the selected item.
     *
     * @param position uiIndex of the selection
     */
    public void setSelectedSubcategory(final int position, final Subcategory subcat) {
        // The position guard breaks the loop between pager and selector: a swipe to page 2 calls
        // this with 2, moves the selector to 2, and the selector's echo of 2 then returns here
        // without effect.
        if (position != mExistingPosition) {
            mExistingPosition = position;

            // Ensure the count is tracked
            final MLNSession session = getSession();
            final MLNEvent event = session.getEventFactory().createSubcategoryEvent(subcat);
            session.recordEvent(event);

            if (mSubcatTopSelector != null) {
                mSubcatTopSelector.setSelection(position);
            }
            // The pager jumps without smooth scrolling, which matters when the change comes from
            // the selector.
            mContentViewPager.setCurrentItem(position, false);
            mSubcategory = subcat;
            mCurrentSubcategoryType = subcat.getType();

            // The menu is rebuilt because its contents may depend on the current subcategory.
            ActivityCompat.invalidateOptionsMenu(this);

        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
        // Selector positions map straight onto pager positions because both adapters were built
        // from the same subcategory list.
        Subcategory subcat = mSubcategoryContentAdapter.getSubcategory(position);
        setSelectedSubcategory(position, subcat);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onGlobalLayout() {
        // Compares the whole window height with the activity root's height; with density 2.0 the
        // threshold is 300 px, so a 600 px shrink counts as a keyboard while a 100 px difference
        // does not.
        int heightDiff = mRootView.getRootView().getHeight() - mRootView.getHeight();
        float displayDensity = getResources().getDisplayMetrics().density;
        float virtKeyPixels = 150 * displayDensity;
        int offset = (int) Math.ceil(virtKeyPixels);
        if (heightDiff > offset) {
            // probably an on screen keyboard is showing
            hideAd();
            mHidAd = true;

            // The top bar is hidden only if it was visible, and mHidTopBar records that so the
            // else branch restores only a bar hidden here.
            if ((mSubcatTopSelector != null) && (mSubcatTopSelector.getVisibility() != View.GONE)) {
                mSubcatTopSelector.setVisibility(View.GONE);
                mHidTopBar = true;
            }
        } else {
            // Probably no onscreen keyboard.
            if (mHidAd) {
                showAd();
                mHidAd = false;
            }
            if (mHidTopBar) {
                mHidTopBar = false;
                if (mSubcatTopSelector != null) {
                    mSubcatTopSelector.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void onNavigationAvailable() {
        // Guard select category from running again if orientation is flipped
        // Category type 1: regular categories only
        final Predicate<Category> regCatsOnly = Categories.getTypePredicate(1);
        // Only regular categories feed the drawer and the single-category check, while the id
        // lookups below search all current categories.
        final List<Category> categories = ImmutableList.copyOf(Iterables.filter(getCurrentCategories(), regCatsOnly));
        final RootMode mode = MobileLocalNews.getMode(this);
        // Configures only once, when categories exist and nothing is configured yet.
        if (!categories.isEmpty() && mCategory == null) {
            // Select category should be running
            Optional<Category> optCat = Iterables.tryFind(getCurrentCategories(), Categories.getIdPredicate(mCategoryId));

            if (optCat.isPresent()) {
                final Category cat = optCat.get();
                configureWithCategory(cat, mInitialSubcat);
            } else {
                // Falls back to the mode's root category, which assumes the mode is a
                // CategoryRootMode whenever the front page is not allowed here.
                if (!mode.allowsFrontPageFromCategoryView()) {
                    // Single category mode may permit orphaning and fall back to the default category
                    final CategoryRootMode catMode = (CategoryRootMode) mode;
                    optCat = Iterables.tryFind(getCurrentCategories(), Categories.getIdPredicate(catMode.getmRootCategoryId()));
                }
                if (optCat.isPresent()) {
                    configureWithCategory(optCat.get(), mInitialSubcat);
                } else if (mode.shouldFinishOnFailure()) {
                    finish();
                    return;
                } else {
                    // select category w/o the subcategory
                    mInitialSubcat = null;
                    configureWithCategory(getCurrentCategories().get(0), mInitialSubcat);
                }
            }
        }

        if (!mode.doesViewingCategoryDisplaysAllSubcategories()) {
            // guard against non single category mode
            if (1 == categories.size() && 1 == categories.get(0).getSubcategories().size()) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mDrawerToggle.setDrawerIndicatorEnabled(false);
                getActionBar().setDisplayHomeAsUpEnabled(false);
                getActionBar().setHomeButtonEnabled(false);
            }
            if (null != mDrawerAdapter) {
                // The drawer is refilled with the regular categories; the current category's group
                // is expanded and its current subcategory checked, unless the adapter returns -1
                // for a category it does not list.
                mDrawerAdapter.swapCategories(categories);
                final int catId = mDrawerAdapter.getCategoryPosition(mCategory);
                if (-1 != catId) {
                    if (!mDrawerList.isGroupExpanded(catId)) {
                        mDrawerList.expandGroup(catId);
                    }
                    final int scIdx = mDrawerAdapter.getSubCategoryPosition(catId, mSubcategory);
                    mDrawerClickListener.setCheckedItem(ExpandableListView.getPackedPositionForChild(catId, scIdx));
                }
            }
        }
        if (mode.doesCategoryViewLaunchUserPopups()) {
            launchUserPopups();
        }

        if (mode.shouldOpenDrawerOnFirstLoad()) {
            final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
            final boolean hasDrawerBeenShown = prefs.getBoolean(AppSettings.SHOWN_DRAWER_ON_FIRST_OPEN, false);
            // The flag is committed before the delayed opening runs, so the automatic opening is
            // tried at most once even if the activity finishes within the delay.
            if (!hasDrawerBeenShown) {
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        openDrawer();
                    }
                }, OPEN_DRAWER_DELAY_MS);
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(AppSettings.SHOWN_DRAWER_ON_FIRST_OPEN, true);
                editor.commit();
            }
        }
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;
        boolean requireSuperCall = false;

        // In notification mode a disabled drawer indicator means the settings fragment is showing,
        // because opening settings disables it; back then re-enables the indicator and calls super
        // to pop the settings back stack entry.
        if (MobileLocalNews.getMode(this).hasCategoryViewNotifications()) {
            Preconditions.checkNotNull(mDrawerToggle,
                    "Invalid assumptions: We have a settings menu in ViewCategory but there is no drawer toggle");
            if (!mDrawerToggle.isDrawerIndicatorEnabled()) {
                mDrawerToggle.setDrawerIndicatorEnabled(true);
                handled = true;
                requireSuperCall = true;
            }
        }
        // Otherwise the audio dashboard gets the first chance to consume back, and super runs only
        // when it did not.
        if (!handled) {
            // First, check if audio fragment captures this...
            FragmentManager fragmentManager = this.getFragmentManager();
            Preconditions.checkNotNull(fragmentManager, "Wasn't able to retrieve the fragment manager");
            final Fragment audioFragment = fragmentManager.findFragmentByTag(getString(R.string.audio_dashboard));

            if (null != audioFragment && audioFragment instanceof AudioDashboardFragment) {
                handled = ((AudioDashboardFragment) audioFragment).onBackPressed();
            }
        }

        if (!handled || requireSuperCall) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean result = false;

        // Handlers are tried in order: drawer toggle, alert controller, the settings item, then
        // home; the first one that handles the item stops the chain.
        if (mDrawerToggle != null) {
            if (mDrawerToggle.onOptionsItemSelected(item)) {
                result = true;
            }
        }
        if  (!result && (mAlertController != null)) {
            result = mAlertController.onOptionsItemSelected(item);
        }
        if (!result) {
            // The settings item is matched by its title, as onCreateOptionsMenu adds it without an
            // id.
            if (getResources().getString(R.string.settings_menu).equals(item.getTitle())) {
                FragmentTransaction tx = getFragmentManager().beginTransaction();
                tx.replace(android.R.id.content, new SettingsFragment());
                tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                tx.addToBackStack("settings");
                tx.commit();
                result = true;

                // Disabling the indicator marks settings as open, which onBackPressed reads to
                // restore it.
                mDrawerToggle.setDrawerIndicatorEnabled(false);
            }
        }

        // With the front page allowed, this screen is the front page, so home finishes it while
        // the method still returns false.
        if (!result && android.R.id.home == item.getItemId() &&
                MobileLocalNews.getMode(this).allowsFrontPageFromCategoryView()) {
            // If we allow front page from category view, that means this is the front page so really we can only finish
            finish();
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Alert actions and the settings item appear only in notification mode;
        // SHOW_AS_ACTION_NEVER keeps settings in the overflow menu.
        if(MobileLocalNews.getMode(this).hasCategoryViewNotifications()) {
            if (mAlertController != null) {
                mAlertController.onCreateOptionsMenu(this, menu);
            }
            MenuItem settingsItem = menu.add("Settings");
            settingsItem.setTitle(getResources().getString(R.string.settings_menu));
            settingsItem.setIcon(R.drawable.menu_gear);
            settingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // When a drawer layout exists, every item is visible only while the drawer is closed;
        // menus without a drawer are left unchanged.
        if (null != mDrawerLayout) {
            final boolean drawerOpen = !mDrawerIsOpen;
            for (int i = 0; i < menu.size(); ++i) {
                menu.getItem(i).setVisible(drawerOpen);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Holds the activity weakly so the pager's listener does not keep a finished activity alive;
     * page selection forwards to setSelectedSubcategory.
     */
    private static class SubcategoryPagerChangeListener implements ViewPager.OnPageChangeListener {
        private WeakReference<ViewCategoryActivity> wActivity;

        public SubcategoryPagerChangeListener(ViewCategoryActivity activity) {
            wActivity = new WeakReference<>(activity);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageSelected(int position) {
            ViewCategoryActivity activity = wActivity.get();
            if (activity != null) {
                // Looks up the subcategory by the same page index the adapter was built with, so
                // page and selection agree.
                Subcategory selectedSubcat = activity.mSubcategoryContentAdapter.getSubcategory(position);

                activity.setSelectedSubcategory(position, selectedSubcat);
                final Subcategory.SubcategoryType subcatType = activity.mSubcategoryContentAdapter.getSubcategoryType(position);
            }
        }
    }

    /**
     * Polls until the pager has a child view at its current index, then calls preparedForAds;
     * otherwise it reposts itself on the shared handler every 2000 ms and stops once the activity
     * has been collected.
     */
    private static class ReadyForAdsWatcher implements Runnable {
        private WeakReference<ViewCategoryActivity> wActivity;

        public ReadyForAdsWatcher(ViewCategoryActivity activity) {
            wActivity = new WeakReference<ViewCategoryActivity>(activity);
        }

        @Override
        public void run() {
            Log.d("ContentWatcher", "Determining if content is prepared!");
            ViewCategoryActivity activity = wActivity.get();
            if (activity != null) {
                Log.d("ContentWatcher", "Has Activity!");
                boolean ready = true;
                // With no pager at all, content counts as ready straight away.
                if (activity.mContentViewPager != null) {
                    Log.d("ContentWatcher", "Has Pager!");
                    int currentItem = activity.mContentViewPager.getCurrentItem();
                    View currentChild = activity.mContentViewPager.getChildAt(currentItem);
                    if (currentChild != null) {
                        Log.d("ContentWatcher", "Current child: " + currentItem + " v:" + currentChild + "!");
                        currentChild.findViewById(R.id.list);
                        ready = true;
                    } else {
                        ready = false;
                    }
                }
                if (ready) {
                    Log.d("ContentWatcher", "Content is prepared!");
                    activity.preparedForAds();
                } else {
                    Log.d("ContentWatcher", "Content is NOT prepared!");
                    mHandler.postDelayed(this, 2000);
                }
            }
        }
    }
}
