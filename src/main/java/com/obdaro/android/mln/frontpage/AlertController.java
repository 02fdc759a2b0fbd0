/*
 * Drives the push-news alert bar and the badged notification icon in the action bar for one
 * activity. Content-bus events reach it through a ContentBusWatcher. A navigation update locates
 * the push category and asks the ContentWarden to refresh that category's first subcategory, and
 * the resulting subcategory update decides whether the alert bar slides in and how many recent
 * articles the badge counts. Alert state, text, target URI and badge count are shared by the
 * animation, menu and click paths, and they round-trip through onSaveInstanceState and the
 * constructor Bundle. Events arrive only after register, and the host activity must forward its
 * menu callbacks.
 */
package com.obdaro.android.mln.frontpage;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.widget.TextView;

import com.obdaro.android.common.time.Clock;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.bus.content.ContentBusWatcher;
import com.obdaro.android.mln.bus.content.NavigationUpdateEvent;
import com.obdaro.android.mln.bus.content.SubcategoryUpdateEvent;
import com.obdaro.android.mln.bus.subcategory.SubcategoryVisibleEvent;
import com.obdaro.android.mln.content.Articles;
import com.obdaro.android.mln.content.Categories;
import com.obdaro.android.mln.content.VersionedSubcategoryContent;
import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.obdaro.android.mln.content.warden.ContentWarden;
import com.obdaro.android.mln.push.NotificationCountDrawable;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.squareup.otto.Bus;

import java.lang.ref.WeakReference;
import java.util.List;

public class AlertController implements ContentBusWatcher.ContentBusWatcherDelegate {
	/**
	 * Receives the taps: handlePushArticle when the alert holds an article URI, handlePushCategory
	 * otherwise; the returned boolean becomes the menu or click result.
	 */
	public static interface PushActionHandler {
		public boolean handlePushArticle(Context context, MlnUri categoryUri);

		public boolean handlePushCategory(Context context, MlnUri categoryUri);
	}

	/**
	 * Consulted before each alert is shown; a null delegate, whether never given or already
	 * collected, counts as allowing the bar.
	 */
	public static interface AlertBarDelegate {
		public boolean shouldShowAlertBar();
	}

	/**
	 * SHOWN means the bar is on screen, DISMISSED means it was hidden by the user or by opening
	 * the push content, and EMPTY means there is nothing to show.
	 */
	public static enum AlertState {
		SHOWN, DISMISSED, EMPTY
	}

	private static final String TAG = AlertController.class.getSimpleName();

	/**
	 * SharedPreferences key for the clock timestamp of the last user dismissal, read back as a
	 * lower bound when deciding whether a new article is recent enough to alert.
	 */
	public static final String USER_CLOSED_ALERT_TIME = TAG + ".USER_CLOSED_ALERT";
	/**
	 * Weak references keep the controller from holding the activity and delegates alive; every use
	 * calls get() and copes with null.
	 */
	private WeakReference<Activity> wActivity = new WeakReference<Activity>(null);
	private WeakReference<AlertBarDelegate> wAlertBarDelegate = new WeakReference<AlertBarDelegate>(null);
	private WeakReference<PushActionHandler> wPushDelegate = new WeakReference<AlertController.PushActionHandler>(null);

	private ContentWarden mContentWarden;

	/**
	 * Found once from a navigation update and then cached; until it is set, the menu icon is not
	 * added and taps are not handled.
	 */
	private Category mPushCategory;
	private ContentBusWatcher mPushContentWatcher = null;

	/**
	 * Inflated lazily from the alertStub ViewStub; it stays null while the activity is gone or the
	 * stub is missing, and then updateAlert changes nothing.
	 */
	private View mAlertLayout = null;

	/**
	 * Present only while the state is SHOWN; it is cleared on EMPTY or DISMISSED, so a later tap
	 * opens the category instead.
	 */
	private Optional<MlnUri> mAlertArticleUri = Optional.absent();
	private Optional<String> mAlertText = Optional.absent();
	private int mBadgeCount = 0;
	private AlertState mAlertState = AlertState.EMPTY;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in the constructor.
	 */
	private String ALERT_STATE = TAG + ".ALERT_STATE";
	private String ALERT_TEXT = TAG + "ALERT_TEXT";
	private String ALERT_URI = TAG + "ALERT_URI";
	private String BADGE_COUNT = "BADGE_COUNT";

	/**
	 * Layered menu icon built once and reused across menu rebuilds: layer 0 is the push button
	 * image and layer 1 is the count drawable.
	 */
	private LayerDrawable sTest = null;
	private NotificationCountDrawable mPushAlertDrawable;

	public AlertController(Activity activity, ContentWarden contentWarden, Bundle inState,
			PushActionHandler pushDelegate, AlertBarDelegate alertBarDelegate) {
		wActivity = new WeakReference<Activity>(activity);
		wAlertBarDelegate = new WeakReference<AlertController.AlertBarDelegate>(alertBarDelegate);
		wPushDelegate = new WeakReference<PushActionHandler>(pushDelegate);
		mPushAlertDrawable = new NotificationCountDrawable(activity, Optional.<String> absent(), false);
		mPushContentWatcher = new ContentBusWatcher(this);
		mContentWarden = contentWarden;

		// Restores the badge first, then the alert; a missing state name falls back to EMPTY, and
		// restoring SHOWN needs the saved text, because updateAlert rejects SHOWN without a
		// message.
		if (inState != null) {
			int badgeCount = inState.getInt(BADGE_COUNT);
			updateBadge(badgeCount);

			AlertState alertState = AlertState.valueOf(inState.getString(ALERT_STATE, "EMPTY"));
			@SuppressWarnings("unchecked")
			Optional<MlnUri> oUri = (Optional<MlnUri>) inState.getSerializable(ALERT_URI);
			updateAlert(alertState, Optional.<String> fromNullable(inState.getString(ALERT_TEXT)), oUri.orNull());
		}
	}

	/**
	 * Events reach this controller only between register and unregister on the same bus.
	 */
	public void register(Bus bus) {
		if (mPushContentWatcher != null) {
			bus.register(mPushContentWatcher);
		}
	}

	public void unregister(Bus bus) {
		if (mPushContentWatcher != null) {
			bus.unregister(mPushContentWatcher);
		}
	}

	@Override
	public void processNavigationUpdateEvent(NavigationUpdateEvent event) {
		// Searches only until the category is found; later navigation updates reuse the cached
		// one.
		if (mPushCategory == null) {
			List<Category> categories = event.getCategories();
			if (!categories.isEmpty()) {
				// category type 5 is the push category
				Optional<Category> optCat = Iterables.tryFind(categories, Categories.getTypePredicate(5));
				if (optCat.isPresent()) {
					mPushCategory = optCat.get();
				}
			}
			if (mPushCategory == null) {
				return;
			}
		}

		// Every navigation update requests a refresh of the push category's first subcategory; the
		// answer returns as a SubcategoryUpdateEvent.
		Subcategory subcat = Iterables.getFirst(mPushCategory.getSubcategories(), null);
		mContentWarden.requestSubcategoryUpdate(subcat);
	}

	@Override
	public void processSubcategoryVisibleEvent(SubcategoryVisibleEvent event) {
		// nothing
	}

	@Override
	public void processSubcategoryUpdateEvent(SubcategoryUpdateEvent event) {
		// Ignores updates for subcategories of other categories, and all updates that arrive
		// before the push category is known.
		if (mPushCategory == null || !Objects.equal(event.getTarget().getParent().getId(), mPushCategory.getId())) {
			return;
		}

		processPushContentUpdated(mPushCategory.getId(), event.getTarget().getId(), event.getContent());
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(BADGE_COUNT, mBadgeCount);
		outState.putString(ALERT_STATE, mAlertState.name());
		outState.putString(ALERT_TEXT, mAlertText.orNull());
		// The Optional itself is stored as the serializable value, which the constructor casts
		// back.
		outState.putSerializable(ALERT_URI, mAlertArticleUri);
	}

	public void onCreateOptionsMenu(Context context, Menu menu) {
		if (mPushCategory != null) {
			if (sTest == null) {
				Drawable baseDrawable = context.getResources().getDrawable(R.drawable.push_btn);
				Drawable[] drawables = new Drawable[] { baseDrawable, mPushAlertDrawable };
				sTest = new LayerDrawable(drawables);
				sTest.setId(0, R.id.notification_drawable_base);
				sTest.setId(1, R.id.notification_drawable_gfx);
			} else {
				sTest.invalidateSelf();
			}
			// The base layer follows the count: 0 shows push_btn_empty, while 3 shows push_btn
			// with the count drawable on top.
			if (mBadgeCount == 0) {
				sTest.setDrawableByLayerId(R.id.notification_drawable_base, context.getResources().getDrawable(
						R.drawable.push_btn_empty));
			} else {
				sTest.setDrawableByLayerId(R.id.notification_drawable_base,
						context.getResources().getDrawable(R.drawable.push_btn));
			}

			// Added under the notifications title, which onOptionsItemSelected compares to
			// recognise the tap.
			menu.add(0, 0, Menu.CATEGORY_SYSTEM,
					context.getResources().getString(R.string.notifications))
					.setTitle(context.getResources().getString(R.string.notifications))
					.setIcon(sTest).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Activity activity = wActivity.get();
		if (activity != null && activity.getString(R.string.notifications).equals(item.getTitle())) {
			handled = startPushCategoryActivity(activity);
		}
		return handled;
	}

	/**
	 * A ViewStub can be inflated only once, so the inflated layout is cached; bringToFront keeps
	 * the bar above its sibling views.
	 */
	private View getAlertLayoutView() {
		if (mAlertLayout == null) {
			Activity activity = wActivity.get();
			if (activity != null) {
				ViewStub stub = (ViewStub) activity.findViewById(R.id.alertStub);
				if (stub != null) {
					mAlertLayout = stub.inflate();
					mAlertLayout.bringToFront();
				}
			}
		}

		return mAlertLayout;
	}

	private void processPushContentUpdated(String categoryId, String subcategoryId,
			VersionedSubcategoryContent content) {
		if (!content.isEmpty()) {
			List<Article> articles = content.getArticles();
			// Only the first article can become the alert, while every article newer than the
			// badge epoch counts toward the badge.
			Article firstArticle = Iterables.get(articles, 0);

			long now = MobileLocalNews.getClock().timestamp();
			// Both epochs are millisecond lower bounds; getBadgeEpoch looks back 24 hours and
			// getCroutonEpoch two hours, each raised by later access or dismissal times.
			long badgeEpoch = getBadgeEpoch(now, content.getLastLocalAccess());
			long croutonEpoch = getCroutonEpoch(now, content.getLastLocalAccess(), getLastUserDismissal(wActivity.get()));
			if (shouldAlertForArticle(firstArticle, croutonEpoch)) {
				MlnUri uri = MlnUri.create(categoryId, subcategoryId, firstArticle.getGuid());
				updateAlert(AlertState.SHOWN, Optional.of(firstArticle.getTitle()), uri);
			} else {
				updateAlert(AlertState.EMPTY);
			}

			updateBadge(getBadgeCount(articles, badgeEpoch));
		} else {
			updateBadge(0);
			updateAlert(AlertState.EMPTY);
		}
		// Rebuilds the menu so the icon image and count redraw.
		invalidateOptionsMenu();
	}

	private int getBadgeCount(Iterable<Article> articles, long badgeEpoch) {
		Iterable<Article> filteredArticles = Articles.filterAfterDate(articles, badgeEpoch);
		return Iterables.size(filteredArticles);
	}

	/**
	 * True only when the delegate allows the bar, the first article was published strictly after
	 * minCroutonEpoch, and its title is non-empty; the publication epoch must be present, since
	 * Optional.get throws otherwise.
	 */
	private boolean shouldAlertForArticle(Article firstArticle, long minCroutonEpoch) {
		boolean result = false;
		AlertBarDelegate delegate = wAlertBarDelegate.get();
		if (delegate == null || delegate.shouldShowAlertBar()) {
			long firstArticlePubEpoch = firstArticle.getPubEpoch().get();
			if (firstArticlePubEpoch > minCroutonEpoch && !Strings.isNullOrEmpty(firstArticle.getTitle())) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Takes the latest of two hours ago, the last local access and the last dismissal. Example:
	 * now 10,000,000 gives 2,800,000; a last access of 3,000,000 raises it to 3,000,000; a
	 * dismissal of -1 leaves it there; an article published at exactly 3,000,000 is not alerted.
	 */
	private long getCroutonEpoch(long now, Optional<Long> lastLocalAccess, long lastUserDismissal) {
		// 2 hours ago
		long result = now - 2 * 60 * 60 * 1000L;
		if (lastLocalAccess.isPresent()) {
			result = Math.max(result, lastLocalAccess.get().longValue());
		}

		return Math.max(result, lastUserDismissal);
	}

	/**
	 * Takes the latest of 24 hours ago and the last local access; dismissals do not shrink the
	 * badge. Example: now 100,000,000 gives 13,600,000, and a last access of 50,000,000 raises it
	 * to 50,000,000.
	 */
	private long getBadgeEpoch(long now, Optional<Long> lastLocalAccess) {
		// 24 hours ago
		long badgeMaxEpoch = now - 24 * 60 * 60 * 1000L;
		if (lastLocalAccess.isPresent()) {
			badgeMaxEpoch = Math.max(badgeMaxEpoch,
					lastLocalAccess.get().longValue());
		}
		return badgeMaxEpoch;
	}

	/**
	 * Only a shown alert can be dismissed here; in other states nothing is recorded.
	 */
	public void dismissAlert(Context context) {
		if (AlertState.SHOWN.equals(mAlertState)) {
			recordUserDismissal(context);
			updateAlert(AlertState.DISMISSED);
			invalidateOptionsMenu();
		}
	}

	private void updateAlert(AlertState destinationState) {
		updateAlert(destinationState, Optional.<String> absent(), null);
	}

	private void updateAlert(AlertState destinationState, Optional<String> alertMessage, MlnUri uri) {
		// When the layout cannot be obtained, every transition is skipped, including the state
		// change.
		if (getAlertLayoutView() != null) {
			if (destinationState.equals(AlertState.SHOWN)) {
				if (!alertMessage.isPresent()) {
					throw new IllegalArgumentException("Cannot move to state SHOWN with absent alertMessage");
				}
				final String newMsg = alertMessage.get();
				// A new message while shown slides the old bar out and the new text in; the same
				// message while already shown changes nothing visible.
				final boolean msgChg = !newMsg.equals(mAlertText.orNull());
				if (msgChg) {
					if (mAlertState.equals(AlertState.SHOWN)) {
						animateAlertViewSwap(newMsg);
					} else {
						showAlertView(newMsg, true);
					}
				} else if (!mAlertState.equals(AlertState.SHOWN)) {
					showAlertView(newMsg, true);
				}

				mAlertState = AlertState.SHOWN;
				// Optional.of throws on null, so moving to SHOWN needs a non-null uri.
				mAlertArticleUri = Optional.of(uri);
			} else if (destinationState.equals(AlertState.EMPTY)) {
				// The hide animation runs only when leaving SHOWN; EMPTY to DISMISSED just changes
				// the state.
				if (mAlertState.equals(AlertState.SHOWN)) {
					hideAlertView();
				}
				mAlertState = AlertState.EMPTY;
				mAlertArticleUri = Optional.absent();
			} else if (destinationState.equals(AlertState.DISMISSED)) {
				if (mAlertState.equals(AlertState.SHOWN)) {
					hideAlertView();
				}
				mAlertState = AlertState.DISMISSED;
				mAlertArticleUri = Optional.absent();
			}
		}
	}

	/**
	 * The hide set plays first, the text is replaced in its end callback while the bar is off
	 * screen, then the show set slides it back.
	 */
	private void animateAlertViewSwap(final String msg) {
		AnimatorSet hideSet = getHideAlertAnimatorSet();
		hideSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				// NA
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				mAlertText = Optional.of(msg);
				TextView alertText = (TextView) mAlertLayout.findViewById(R.id.alertText);
				alertText.setText(msg);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				// NA
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
				// NA
			}
		});

		AnimatorSet showSet = getShowAlertAnimatorSet();

		AnimatorSet set = new AnimatorSet();
		set.playSequentially(hideSet, showSet);
		set.start();
	}

	private void hideAlertView() {
		AnimatorSet set = getHideAlertAnimatorSet();
		set.start();
	}

	private AnimatorSet getHideAlertAnimatorSet() {
		// The text is cleared as soon as a hide set is built, so a later SHOWN with the same
		// message counts as a change and shows the bar again.
		mAlertText = Optional.absent();

		Animation activeAnimation = mAlertLayout.getAnimation();
		if (activeAnimation != null) {
			activeAnimation.cancel();
		}

		ObjectAnimator visibilityAnimator = ObjectAnimator.ofInt(mAlertLayout, "visibility", View.INVISIBLE);
		visibilityAnimator.setDuration(0);

		float startHeight = mAlertLayout.getY();
		// 60 density-independent pixels in screen pixels, e.g. 90 at density 1.5, so the bar
		// slides fully above the top edge.
		float height = mAlertLayout.getResources().getDisplayMetrics().density * 60;
		ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(mAlertLayout, "Y", startHeight, -height);
		slideAnimator.setDuration(500);

		AnimatorSet set = new AnimatorSet();
		// The slide runs first, then the zero-length switch to INVISIBLE.
		set.play(slideAnimator).before(visibilityAnimator);

		set.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				// NA
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Once the bar is gone, the count drawable's alert mark is turned off and the menu
				// redrawn.
				if (mPushAlertDrawable != null) {
					mPushAlertDrawable.setAlertEnabled(false);
					invalidateOptionsMenu();
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				// NA
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
				// NA
			}
		});
		return set;
	}

	private void showAlertView(String msg, boolean animate) {
		mPushAlertDrawable.setAlertEnabled(true);

		if (animate) {
			AnimatorSet set = getShowAlertAnimatorSet();
			set.start();
		}

		mAlertText = Optional.of(msg);

		TextView alertText = (TextView) mAlertLayout.findViewById(R.id.alertText);
		alertText.setText(mAlertText.get());
		// Listeners are set again on each show; they read the activity and the alert URI at tap
		// time.
		alertText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Activity activity = wActivity.get();
				if (activity != null) {
					startPushArticleActivity(activity);
				}
			}
		});
		View closeIcon = mAlertLayout.findViewById(R.id.close);
		closeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Records the dismissal time the same way dismissAlert does, but without checking
				// the current state.
				recordUserDismissal(view.getContext());
				updateAlert(AlertState.DISMISSED);
				invalidateOptionsMenu();
			}
		});
	}

	private AnimatorSet getShowAlertAnimatorSet() {
		ObjectAnimator visibilityAnimator = ObjectAnimator.ofInt(mAlertLayout, "visibility", View.VISIBLE);
		visibilityAnimator.setDuration(0);

		float height = mAlertLayout.getResources().getDisplayMetrics().density * 60;
		ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(mAlertLayout, "Y", -height, 0);
		slideAnimator.setDuration(500);

		AnimatorSet set = new AnimatorSet();
		// The bar becomes visible before it slides in, so the slide can be seen.
		set.play(visibilityAnimator).before(slideAnimator);

		return set;
	}

	private void recordUserDismissal(Context context) {
		SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
		Clock clock = MobileLocalNews.getClock();

		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(USER_CLOSED_ALERT_TIME, clock.timestamp());
		// commit writes synchronously before returning.
		editor.commit();
	}

	private long getLastUserDismissal(Context context) {
		// -1 when the activity is gone or nothing was recorded, so the other bounds decide the
		// alert epoch.
		long lastDismissal = -1;
		if (context != null) {
			SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
			lastDismissal = prefs.getLong(USER_CLOSED_ALERT_TIME, -1);
		}
		return lastDismissal;
	}

	/**
	 * Example: 0 shows no text, 7 shows "7", and 12 shows "9+".
	 */
	private void updateBadge(int badgeCount) {
		mBadgeCount = badgeCount;
		if (mBadgeCount == 0) {
			mPushAlertDrawable.setText(Optional.<String> absent());
		} else if (mBadgeCount <= 9) {
			mPushAlertDrawable.setText(Optional.fromNullable(Integer.toString(mBadgeCount)));
		} else {
			mPushAlertDrawable.setText(Optional.<String> fromNullable("9+"));
		}
		invalidateOptionsMenu();
	}

	private void invalidateOptionsMenu() {
		Activity activity = wActivity.get();
		if (activity != null) {
			activity.invalidateOptionsMenu();
		}
	}

	/**
	 * Opens the alerted article if a URI is held, else the push category; notifications and the
	 * alert are cleared before the delegate runs, even if it then returns false.
	 */
	private boolean startPushArticleActivity(Context context) {
		boolean handled = false;
		if (mPushCategory != null) {
			PushActionHandler pushDelegate = wPushDelegate.get();
			if (pushDelegate == null) {
				Log.e(TAG, "PushDelegate is null when handling a push, looks like the view is going away");
			} else {
				boolean hasArticle = mAlertArticleUri.isPresent();
				MlnUri target = mAlertArticleUri.or(MlnUri.create(mPushCategory.getId()));

				clearPendingNotifications(context);
				clearPendingAlerts();

				handled = hasArticle ? pushDelegate.handlePushArticle(context, target)
						: pushDelegate.handlePushCategory(context, target);
			}
		}
		return handled;
	}

	/**
	 * Always opens the push category, whatever article the alert holds.
	 */
	private boolean startPushCategoryActivity(Context context) {
		boolean handled = false;
		if (mPushCategory != null) {
			PushActionHandler pushDelegate = wPushDelegate.get();
			if (pushDelegate == null) {
				Log.e(TAG, "PushDelegate is null when handling a push, looks like the view is going away");
			} else {
				MlnUri target = MlnUri.create(mPushCategory.getId());

				clearPendingNotifications(context);
				clearPendingAlerts();

				handled = pushDelegate.handlePushCategory(context, target);
			}
		}
		return handled;
	}

	private void clearPendingNotifications(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// cancelAll removes every notification this app has posted, not just push ones.
		notificationManager.cancelAll();
	}

	private void clearPendingAlerts() {
		updateAlert(AlertState.DISMISSED);
		updateBadge(0);
	}

	/**
	 * Resets the badge and alert before launching the stack; returns false only for a null stack.
	 */
	private boolean startTaskStack(TaskStackBuilder taskStack) {
		boolean started = false;
		if (taskStack != null) {
			updateBadge(0);
			updateAlert(AlertState.DISMISSED);
			taskStack.startActivities();
			started = true;
		}
		return started;
	}
}
