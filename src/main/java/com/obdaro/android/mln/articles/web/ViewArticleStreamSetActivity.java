/*
 * Shows a category's articles as a swipeable ViewPager and picks which article to open first from
 * the launching intent or from saved state. When the base class reports the first content,
 * onFirstSubcategoryContentUpdate looks up the starting article, builds the pager adapter once,
 * loads the articles, moves to the starting position and hands the content to every registered
 * ArticlePage. Page selection records swipe events only after the starting item has been shown,
 * and toggles the ad and action bar for interstitial pages. The shared pages list also receives
 * font size changes from the overlay and can veto the back press.
 */
package com.obdaro.android.mln.articles.web;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.RadioGroup;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.content.VersionedSubcategoryContent;
import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.obdaro.android.mln.radio.AudioDashboardFragment;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.MLNEventFactory;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class ViewArticleStreamSetActivity extends ArticleViewBaseActivity
    implements ViewPager.OnPageChangeListener, ArticlePageManager {

  protected static final String TAG = ViewArticleStreamSetActivity.class.getSimpleName();

  /**
   * Holds the current pager position as an int; it is written in onSaveInstanceState and read back
   * in onCreate.
   */
  protected static final String SS_CURRENT_INDEX_KEY = TAG + ".SS_CURRENT_ARTICLE_ID_KEY";

  private ViewPager mArticlePager;
  private ArticleFragmentPagerAdapter mArticlePagerAdapter;

  private RadioGroup fontSizeOverlay = null;
  private List<View> visibleOverlays = new ArrayList<>(1);

  /**
   * Fragments add themselves here through registerArticlePage and leave through
   * unregisterArticlePage.
   */
  private List<ArticlePage> pages = Lists.newArrayList();

  /**
   * Stays absent after a state restore, so findStart is skipped and the restored index is used
   * instead.
   */
  private Optional<String> mStartingArticleGuid = Optional.absent();
  private int mCurrentIndex = 0;

  /**
   * Position the pager should open on, either found by findStart or restored from the saved
   * bundle.
   */
  private int mStartingIndex = 0;
  /**
   * Becomes true once setCurrentIndex reaches mStartingIndex with a non-empty article list; it
   * gates the set-open and swipe events.
   */
  private boolean mPresentedStart = false;

  @Override
  public void onBackPressed() {
    boolean handled = false;
    final FragmentManager fragmentManager = getFragmentManager();
    Preconditions.checkNotNull(fragmentManager, "Wasn't able to retrieve the fragment manager");
    Fragment audioFragment = fragmentManager.findFragmentByTag(getString(R.string.audio_dashboard));
    if (null != audioFragment && audioFragment instanceof AudioDashboardFragment) {
      handled = ((AudioDashboardFragment) audioFragment).onBackPressed();
    }
    if (!handled) {
      boolean callSuper = true;
      if (!pages.isEmpty()) {
        // The loop does not stop at the first veto, so every page's shouldOverrideBackPressed
        // runs.
        for (ArticlePage page : pages) {
          if (page.shouldOverrideBackPressed()) {
            callSuper = false;
          }
        }
      }
      if (callSuper) {
        super.onBackPressed();
      }
    }
  }

  public void onChildEndingFullScreen() {
    getActionBar().show();
  }

  public void onChildGoingFullScreen() {
    getActionBar().hide();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A fresh launch reads the starting guid from the target uri, falling back to the plain extra;
    // a restore relies on the saved index only.
    if (null == savedInstanceState) {
      final Intent sourceIntent = getIntent();
      final MlnUri uri = (MlnUri) sourceIntent.getSerializableExtra(ArticleViewBaseActivity.EXTRA_TARGET_URI);
      if (null != uri && uri.getArticleGuid().isPresent()) {
        // we have an explicit article we're targeting
        mStartingArticleGuid = Optional.of(uri.getArticleGuid().get());
      } else {
        // we don't have an explicit starting point in the uri, the caller may name the article
        mStartingArticleGuid = Optional.fromNullable(sourceIntent.getStringExtra(EXTRA_START_ARTICLE_ID));
      }
    } else {
      mStartingArticleGuid = Optional.absent();
      mStartingIndex = savedInstanceState.getInt(SS_CURRENT_INDEX_KEY);
    }

    setContentView(R.layout.article_pager);

    getActionBar().setDisplayHomeAsUpEnabled(true);
    getActionBar().setDisplayShowHomeEnabled(true);
    getActionBar().setDisplayShowTitleEnabled(false);

    mArticlePager = (ViewPager) findViewById(R.id.articlePager);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    // The share item is added only when the pager position falls inside the article list and that
    // article has a non-empty share link.
    int index = mArticlePager.getCurrentItem();
    List<Article> articleList = getContent().getArticles();
    if (index < articleList.size()) {
      Article article = Iterables.get(articleList, index);
      final String articleLink = article.getShareLink();
      if (!Strings.isNullOrEmpty(articleLink)) {
        menu.add(0, 0, 196608, "Share").setIcon(R.drawable.ic_social_share).setShowAsAction(1);
      }
    }
    menu.add(0, 0, 196609, "Adjust Text").setIcon(R.drawable.size_text_btn).setShowAsAction(1);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean consumed = true;
    // Both custom items are added with id 0, so they are told apart by title.
    if ("Adjust Text".equals(item.getTitle())) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          showFontSizeOverlay();
        }
      });
    } else if ("Share".equals(item.getTitle())) {
      int index = mArticlePager.getCurrentItem();
      Article article = Iterables.get(getContent().getArticles(), index);
      final Intent chooser = getShareIntent(article);
      startActivity(chooser);
    } else {
      // Home finishes the activity, yet the method still reports the item as unconsumed.
      if (android.R.id.home == item.getItemId()) {
        finish();
      }
      consumed = false;
    }
    return consumed;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The screen change is recorded only while the activity is not expiring.
    if (!isExpiring()) {
      getSession().recordScreenChange("Article Web Screen");
    }

  }


  protected void onFirstSubcategoryContentUpdate(int startingPosition) {
    // The adapter is built only on the first call, and the set-open event is recorded only then
    // and only if the starting item has not yet been shown. Later calls just swap in the current
    // articles.
    if (null == mArticlePagerAdapter) {
      setupArticleAdapter();
      if (!hasPresentedStartingItem()) {
        final MLNSession session = getSession();
        final MLNEventFactory eventFactory = session.getEventFactory();
        final Event event = eventFactory.createArticleSetOpenEvent(getCategoryName(), getSubcategoryName());
        session.recordEvent(event);
      }
    }
    mArticlePagerAdapter.swapArticles(getContent().getArticles());
    // Set ViewPager Listener
    mArticlePager.setOnPageChangeListener(this);

    if (startingPosition == 0) {
      // onPageSelected is not called if the page does not change (in this
      // case the positions are the same). In order to make sure we get the
      // page, we will call setCurrentIndex manually.
      setCurrentIndex(0);
    } else {
      mArticlePager.setCurrentItem(startingPosition);
    }

    notifyPagesOfContent();
    preparedForAds();
  }

  private void setupArticleAdapter() {
    // The adapter starts with an empty list; the real articles arrive through swapArticles right
    // after.
    mArticlePagerAdapter = new ArticleFragmentPagerAdapter(getFragmentManager(), this, getCategory(), getSubcategory(),
                                                           ImmutableList.<Article> of(), getCurrentIndex());
    mArticlePager.setAdapter(mArticlePagerAdapter);
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    // do nothing
  }

  @Override
  public void onPageScrollStateChanged(int state) {

  }

  @Override
  public void onPageSelected(int position) {
    // The pager's jump to the starting position happens while mPresentedStart is still false, so
    // that jump is not recorded as a swipe.
    if (hasPresentedStartingItem()) {
      final MLNSession session = getSession();
      final Event event = session.getEventFactory().createSwipeArticleEvent();
      session.recordEvent(event);
    }

    final Fragment fragment = mArticlePagerAdapter.getItem(position);
    final ActionBar bar = getActionBar();
    // On an interstitial page, mCurrentIndex is left alone, so the saved index keeps pointing at
    // the last article page.
    if (fragment instanceof InterstitialAdFragment) {
      // This is a pretty safe assumption for now. If we are going to have multiple interstitial page types, we will
      // need to differentiate.
      hideAd();
      if (bar != null) {
        bar.hide();
      }
    } else {
      setCurrentIndex(mArticlePager.getCurrentItem());
      showAd();
      if (bar != null && !bar.isShowing()) {
        bar.show();
      }
    }
    // Rebuilds the menu so the share item matches the newly selected article.
    invalidateOptionsMenu();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Any touch that reaches the activity hides the listed overlays before the default handling
    // runs.
    if (!visibleOverlays.isEmpty()) {
      for (View view : visibleOverlays) {
        view.setVisibility(View.GONE);
      }
    }
    return super.onTouchEvent(event);
  }

  @Override
  public void registerArticlePage(ArticlePage page) {
    // Duplicate registrations are ignored. A page that registers after content has arrived gets it
    // at once; earlier pages get it from notifyPagesOfContent.
    if (!pages.contains(page)) {
      pages.add(page);

      final VersionedSubcategoryContent content = getContent();
      if (!content.isEmpty()) {
        final Subcategory subcategory = getSubcategory();
        page.setContent(subcategory, content);
      }
    }
  }

  private void notifyPagesOfContent() {
    final VersionedSubcategoryContent content = getContent();
    if (!content.isEmpty() && !pages.isEmpty()) {
      final Subcategory subcategory = getSubcategory();
      for (ArticlePage page : pages) {
        page.setContent(subcategory, content);
      }
    }
  }

  /**
   * The stub is inflated on the first call and the resulting group is reused after that. A tap on
   * the shield hides both the shield and the overlay.
   */
  private void showFontSizeOverlay() {
    final View shield = findViewById(R.id.overlayShield);
    if (null == fontSizeOverlay) {
      ViewStub dispOptStub = (ViewStub) findViewById(R.id.displayOptionStub);
      fontSizeOverlay = (RadioGroup) dispOptStub.inflate();
    } else {
      fontSizeOverlay.setVisibility(View.VISIBLE);
    }
    final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
    final int selectedId;
    // Stored indices 0 to 4 select size1 to size5, and any other value selects size3. With no
    // stored value, the index is 0, so size1 is checked.
    switch (prefs.getInt("ARTICLE_FONT_SIZE_INDEX", 0)) {
      case 0:
        selectedId = R.id.size1;
        break;
      case 1:
        selectedId = R.id.size2;
        break;
      case 2:
        selectedId = R.id.size3;
        break;
      case 3:
        selectedId = R.id.size4;
        break;
      case 4:
        selectedId = R.id.size5;
        break;
      default:
        selectedId = R.id.size3;
    }
    // The listener attached below is not yet in place on the first display, so checking the stored
    // choice does not write it back.
    fontSizeOverlay.check(selectedId);
    // Listen for fontSize change
    fontSizeOverlay.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        final int desiredSize;
        // This is the reverse of the mapping above. For example, picking size4 stores 3 and pushes
        // 3 to every registered page. An unknown id stores 2.
        switch (checkedId) {
          case R.id.size1:
            desiredSize = 0;
            break;
          case R.id.size2:
            desiredSize = 1;
            break;
          case R.id.size3:
            desiredSize = 2;
            break;
          case R.id.size4:
            desiredSize = 3;
            break;
          case R.id.size5:
            desiredSize = 4;
            break;
          default:
            desiredSize = 2;
            break;
        }

        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("ARTICLE_FONT_SIZE_INDEX", desiredSize);
        editor.commit();

        for (ArticlePage page : pages) {
          page.setFontSizeIndex(desiredSize);
        }
      }
    });
    shield.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        fontSizeOverlay.setVisibility(View.GONE);
        shield.setVisibility(View.GONE);
      }
    });
    shield.setVisibility(View.VISIBLE);
  }

  @Override
  public void unregisterArticlePage(ArticlePage page) {
    if (pages.contains(page)) {
      pages.remove(page);
    }
  }

  private void findStart() {
    // The value -1 means not found. For example, with guids [a, b, c] and target b, the search
    // stops at 1.
    int startIndex = -1;

    final VersionedSubcategoryContent content = getContent();
    List<Article> articles = content.getArticles();

    if (mStartingArticleGuid.isPresent()) {
      final String targetGuid = mStartingArticleGuid.get();
      for (int i = 0; i < articles.size(); i++) {
        final Article article = articles.get(i);
        if (targetGuid.equals(article.getGuid())) {
          startIndex = i;
          break;
        }
      }
      // If the target guid is not in the loaded articles, the activity finishes. The index still
      // clamps to 0 below.
      if (startIndex == -1) {
        Log.d(TAG, "we will never find the article so we should finish");
        // we've looked at all potential matches and have failed to match our article id
        finish();
      }
    } else {
      final String articleId = mStartingArticleGuid.or("0");
      for (int i = 0; i < articles.size(); i++) {
        final Article article = articles.get(i);
        if (article.getGuid().equals(articleId)) {
          startIndex = i;
          break;
        }
      }
    }
    // Clamping keeps the pager position valid when nothing matched. Both the current and starting
    // index are set so setCurrentIndex can detect arrival at the start.
    startIndex = Math.max(0, startIndex);
    mCurrentIndex = startIndex;
    mStartingIndex = startIndex;
  }

  protected void setCurrentIndex(int position) {
    mCurrentIndex = position;
    // Once true, mPresentedStart is never re-evaluated. For example, with a starting index of 3, a
    // call with 0 leaves it false, and a later call with 3 sets it true for good. An empty article
    // list leaves it unchanged.
    if (!mPresentedStart) {
      VersionedSubcategoryContent content = getContent();
      if (!content.getArticles().isEmpty()) {
        Log.d(TAG, "Starting index: " + mStartingArticleGuid.or("unset") + ", current:" + mCurrentIndex);
        mPresentedStart = position == mStartingIndex;
      } else {
        Log.d(TAG, "Empty article set");
      }
    }
  }

  protected boolean hasPresentedStartingItem() {
    return mPresentedStart;
  }

  protected int getCurrentIndex() {
    return mCurrentIndex;
  }

  protected int getStartingIndex() {
    return mStartingIndex;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putInt(SS_CURRENT_INDEX_KEY, mCurrentIndex);
    super.onSaveInstanceState(outState);
  }

  @Override
  protected final void onFirstSubcategoryContentUpdate() {
    // The base class's handling runs first so that getContent returns the delivered articles.
    // findStart runs only with a non-empty list and a known guid; otherwise mStartingIndex keeps
    // its restored or default value.
    super.onFirstSubcategoryContentUpdate();

    final VersionedSubcategoryContent content = getContent();
    final List<Article> articles = content.getArticles();

    if (!articles.isEmpty() && mStartingArticleGuid.isPresent()) {
      findStart();
    }

    onFirstSubcategoryContentUpdate(mStartingIndex);
  }
}
