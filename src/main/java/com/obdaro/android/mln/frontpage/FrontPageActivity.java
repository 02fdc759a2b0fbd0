/*
 * Runs the front-page screen: it sets up the action bar, places CategorySelectorFragment in the
 * content area, and wires the alert controller and the audio dashboard. When the session is
 * expiring, onCreate skips all setup, so later callbacks check for a missing alert controller or
 * fragment. Back presses first close the settings screen opened from the menu, then give the audio
 * dashboard a chance to consume them. Push actions for categories and articles open a synthetic
 * task stack that always starts at the front page.
 */
package com.obdaro.android.mln.frontpage;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.NavigationDependentActivity;
import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity;
import com.obdaro.android.mln.bus.subcategory.SubcategoryVisibleEvent;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.FrontPageCategory;
import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.obdaro.android.mln.radio.AudioDashboardFragment;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.MLNEvent;
import com.obdaro.android.mln.settings.SettingsFragment;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.squareup.otto.Bus;

public class FrontPageActivity extends NavigationDependentActivity implements AlertController.AlertBarDelegate,
        AlertController.PushActionHandler, AudioDashboardFragment.DashboardVisibleListener {
	private static final String TAG = FrontPageActivity.class.getSimpleName();

	private ActionBar mActionbar = null;
	private CategorySelectorFragment mFragment;
	private AlertController mAlertController = null;
    private boolean mHasPushCat = false;
    /**
     * True while the audio dashboard is visible; shouldShowAlertBar hides the alert bar during
     * that time.
     */
    private boolean mAudioBarOut = false;

    /**
     * The front page reports "0" as both its category and subcategory id and "Front Page" as both
     * names.
     */
    @Override
    public String getCategoryId() {
        return "0";
    }

    @Override
    public String getCategoryName() {
        return "Front Page";
    }

    @Override
    public String getSubcategoryId() {
        return "0";
    }

    @Override
    public String getSubcategoryName() {
        return "Front Page";
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // When expiring, mAlertController, mActionbar and mFragment all stay null, which is why
        // onCreateOptionsMenu, onPause, onResume and onSaveInstanceState guard on null.
        if (isExpiring()) {
			Log.d(TAG, "onCreate: Expiring session so skipping front page creation");
        } else {
            setContentView(R.layout.frontpage_layout);
            mAlertController = new AlertController(this, getContentWarden(), savedInstanceState,
                    this, this);

            // Set up the action bar.
            mActionbar = getActionBar();

            mActionbar.setDisplayShowHomeEnabled(true);
            String appName = MobileLocalNews.getAppName();
            // Names up to 12 characters are shown as the title; longer ones hide the title and
            // leave only the logo.
            if (appName.length() <= 12) {
                mActionbar.setTitle(appName);
            } else {
                mActionbar.setDisplayShowTitleEnabled(false);
            }
            mActionbar.setDisplayUseLogoEnabled(true);

            mFragment = CategorySelectorFragment.create(getAdNetworkFillOption());

            FragmentManager manager = getFragmentManager();
            FragmentTransaction tx = manager.beginTransaction();
            tx.replace(R.id.content, mFragment);
            tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            tx.commit();

            // The layout must provide a fragment under this tag, or the next line throws a
            // NullPointerException; the activity then learns when the dashboard shows or hides.
            AudioDashboardFragment audioDashboard = (AudioDashboardFragment)
                    manager.findFragmentByTag(getString(R.string.audio_dashboard));
            audioDashboard.setVisibilityListener(this);
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (null != mAlertController) {
			mAlertController.onCreateOptionsMenu(this, menu);
		}

		// The literal title is replaced on the next line, and onOptionsItemSelected identifies
		// this item by the resource title because it was added with Menu.NONE as its id.
		MenuItem item = menu.add(0, Menu.NONE, 0x30000, "Settings");
		item.setTitle(getResources().getString(R.string.settings_menu)).setIcon(
				R.drawable.menu_gear).setShowAsAction(0);

		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The alert controller sees every selection first and wins if it handles it.
		boolean result = mAlertController.onOptionsItemSelected(item);
		if (result)
			return true;

		if (getResources().getString(R.string.settings_menu).equals(item.getTitle())) {
			FragmentManager manager = getFragmentManager();
			FragmentTransaction tx = manager.beginTransaction();
			// Settings replace the whole android.R.id.content area and go on the back stack;
			// enabling home-as-up also marks for onBackPressed that settings are open.
			tx.replace(android.R.id.content, new SettingsFragment());
			tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			tx.addToBackStack("settings");
			tx.commit();

			ActionBar actionBar = Preconditions.checkNotNull(getActionBar(),
                    "Frontpage is always supposed to have the action bar");
			actionBar.setDisplayHomeAsUpEnabled(true);
			return true;
		}
		return false;
	}

    @Override
    public void onBackPressed() {
        boolean eaten = false;
        boolean forward = false;

        // Check if we should turn off the home button.
        ActionBar actionBar = Preconditions.checkNotNull(getActionBar(),
                "FrontPage is always supposed to have the ActionBar");
        // Home-as-up set means settings are showing; clearing it and calling super pops that
        // back-stack entry.
        if ((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0) {
            actionBar.setDisplayHomeAsUpEnabled(false);

            // Call super so that we will close.
            forward = true;
            eaten = true;
        }

        if (!eaten) {
            // Check if the music is up.
            FragmentManager manager = getFragmentManager();
            Preconditions.checkNotNull(manager, "Wasn't able to retrieve the fragment manager");
            Fragment audioFragment = manager.findFragmentByTag(getString(R.string.audio_dashboard));

            if (audioFragment != null && audioFragment instanceof AudioDashboardFragment) {
                eaten = ((AudioDashboardFragment) audioFragment).onBackPressed();
            }
        }

        // Traces: settings open gives forward, so super runs; dashboard consumes the press, so
        // nothing else happens; neither gives not eaten, so super runs.
        if (!eaten || forward) {
            super.onBackPressed();
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
		Bus contentBus = getContentBus();
		if (null != mAlertController) {
			// The alert controller listens on the content bus only between onResume and onPause.
			mAlertController.unregister(contentBus);
		}
	}

	@Override
	protected void onNavigationAvailable() {
        // Runs the popups, then has the fragment reload categories (and possibly request an ad)
        // now that navigation data exists, then calls preparedForAds.
        launchUserPopups();

        // Also false when mFragment is null, which happens after an expiring-session onCreate.
        if (mFragment instanceof CategorySelectorFragment) {
			mFragment.contentUpdated();
		}

		preparedForAds();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Bus contentBus = getContentBus();
		if (null != mAlertController) {
			mAlertController.register(contentBus);
		}

		if (!isExpiring()) {
			// Finish loading the start-up, as the front page is now visible.
			if ((null != MobileLocalNews.STOPWATCH)
					&& (MobileLocalNews.STOPWATCH.isRunning())) {
				MobileLocalNews.STOPWATCH.stop();
				Log.d("LoadingTimer",
						"FrontPage visible: "
								+ MobileLocalNews.STOPWATCH.elapsedMillis());
			}
			MLNSession session = getSession();
			Category fpCat = FrontPageCategory.getInstance();
			// Each visible resume records a screen change and a category event for the front-page
			// category.
			MLNEvent event = session.getEventFactory().createCategoryEvent(fpCat);
			session.recordScreenChange("Front Page Screen");
			session.recordEvent(event);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (null != mAlertController) {
			mAlertController.onSaveInstanceState(outState);
		}
	}

    @Override
    public void processSubcategoryVisibleEvent(SubcategoryVisibleEvent event) {
        // Do nothing, which is fine.  The front-page should never display a subcategory banner.
    }

    @Override
    public boolean shouldShowAlertBar() {
        return !mAudioBarOut;
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            // The dashboard appearing dismisses any current alert before the flag hides the alert
            // bar.
            mAlertController.dismissAlert(this);
        }

        mAudioBarOut = visible;
    }

    @Override
    public boolean handlePushCategory(Context context, MlnUri targetUri) {
        // Both push handlers start the same kind of stack and always report the push as handled.
        TaskStackBuilder stackBuilder = getIntentStack(context, targetUri);
        stackBuilder.startActivities();
        return true;
    }

    @Override
    public boolean handlePushArticle(Context context, MlnUri targetUri) {
        TaskStackBuilder stackBuilder = getIntentStack(context, targetUri);
        stackBuilder.startActivities();
        return true;
    }

    /**
     * Builds front page, then a category screen if the uri has a category id, then an article
     * screen only if it also has both a subcategory id and an article guid; e.g. a uri with
     * category and guid but no subcategory yields two screens, and a null uri yields only the
     * front page.
     */
    private TaskStackBuilder getIntentStack(Context context, MlnUri uri){
        // On a push, we force the user to go back to the front page before popping to the category.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        Intent fpIntent = new Intent(context, FrontPageActivity.class);
        stackBuilder.addNextIntent(fpIntent);
        if(uri != null){
            Optional<String> oCatId = uri.getCategoryId();
            if (oCatId.isPresent()) {
                Intent catIntent = new Intent(context, ViewCategoryActivity.class);
                catIntent.putExtra(ViewCategoryActivity.EXTRA_TARGET_URI,uri);
                stackBuilder.addNextIntent(catIntent);

                Optional<String> oSubCat = uri.getSubcategoryId();
                Optional<String> oArticleGuid = uri.getArticleGuid();
                if(oSubCat.isPresent() && oArticleGuid.isPresent()){
                    Intent articleIntent = new Intent(context, ViewArticleStreamSetActivity.class);
                    articleIntent.putExtra(ArticleViewBaseActivity.EXTRA_TARGET_URI, uri);
                    articleIntent
                            .putExtra(ArticleViewBaseActivity.EXTRA_START_ARTICLE_ID,
                                    oArticleGuid.get());
                    stackBuilder.addNextIntent(articleIntent);
                }
            }
        }
        return stackBuilder;
    }

}
