/*
 * Hosts one WebView in a fragment and loads a URL that each subclass supplies through
 * getTargetUrl, after filling placeholders in it with postal code, location, weather units and the
 * session run id. Location and weather values arrive as events through a ServiceBusWatcher, which
 * onCreateView registers on the application's services bus. The fields those events set are read
 * only when onCreateView builds the target URL, so later events don't change a URL that is already
 * built. Subclasses can override onWebViewCreated, getWebViewClient and getWebChromeClient to
 * adjust settings and clients before anything loads. A load happens only while the fragment is
 * visible to the user, and is skipped when the WebView already shows the target URL.
 */
package com.obdaro.android.mln.categoryviewer.webfragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obdaro.android.common.ModifiableURL;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.bus.services.LocationUpdatedEvent;
import com.obdaro.android.mln.bus.services.ServiceBusWatcher;
import com.obdaro.android.mln.bus.services.SettingsUpdatedEvent;
import com.obdaro.android.mln.bus.services.WeatherUpdatedEvent;
import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.settings.AppSettings;
import com.obdaro.android.mln.weather.WeatherUnit;
import com.obdaro.android.mln.web.FirstPageFinishWebClient;
import com.obdaro.android.mln.web.browser.DefaultChromeClient;
import com.obdaro.android.mln.web.browser.UploadHandler;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.squareup.otto.Bus;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;

/**
 * Subclasses must supply getTargetUrl; a null URL leaves mTargetUrl null, so nothing is built from
 * placeholders.
 */
@SuppressLint("SetJavaScriptEnabled")
public abstract class SubcategoryBaseWebViewFragment extends SubcategoryBaseFragment implements
		FirstPageFinishWebClient.FirstPageCallback,
		ServiceBusWatcher.ServiceBusWatcherDelegate,
		DefaultChromeClient.WebChromeDefaultSupportCallback {
	/**
	 * Exposed to page JavaScript under the name in DOAPP_INTERNAL_KEY; each method sets a fixed
	 * load mode (1, 2 or 0) on the web client. The client is held weakly, so once it has been
	 * collected the calls do nothing.
	 */
	public static class InternalJSInterface {
		private final WeakReference<FirstPageFinishWebClient> wClient;

		public InternalJSInterface(final FirstPageFinishWebClient client) {
			wClient = new WeakReference<>(client);
		}

		@JavascriptInterface
		public void forceExternalLoad() {
			final FirstPageFinishWebClient client = wClient.get();
			if (null != client) {
				client.setLoadMode(1);
			}
		}

		@JavascriptInterface
		public void forceInternalLoad() {
			final FirstPageFinishWebClient client = wClient.get();
			if (null != client) {
				client.setLoadMode(2);
			}
		}

		@JavascriptInterface
		public void forceNormalLoad() {
			final FirstPageFinishWebClient client = wClient.get();
			if (null != client) {
				client.setLoadMode(0);
			}
		}
	}

	/**
	 * Exposed to page JavaScript under the name in DOAPP_INFO_KEY. Its coordinates are filled
	 * once, when the web view is created, and are not refreshed by later location events.
	 */
	public static class InfoHolder {
		private double latitude;
		private double longitude;
		private String defaultZip;

		@JavascriptInterface
		public double getLatitude() {
			return latitude;
		}

		void setLatitude(final double latitude) {
			this.latitude = latitude;
		}

		@JavascriptInterface
		public double getLongitude() {
			return longitude;
		}

		void setLongitude(final double longitude) {
			this.longitude = longitude;
		}

		@JavascriptInterface
		public String getDefaultZip() {
			return defaultZip;
		}

		void setDefaultZip(final String defaultZip) {
			this.defaultZip = defaultZip;
		}
	}

	/**
	 * Names of the global JavaScript objects that pages use to reach InfoHolder and
	 * InternalJSInterface.
	 */
	private static final String DOAPP_INFO_KEY = "obdaro_info";
	private static final String DOAPP_INTERNAL_KEY = "obdaro_internal";
	private WebView mWebView;
	private View mLoadingSpinner;
	private String mTargetUrl;
	private InternalJSInterface mJsInterface;
	private String defaultPostalCode;
	private String mWeatherPostalCode;
	private UploadHandler mPendingUpload;

	private Bus mServiceBus;
	/**
	 * Absent until the first location event; each event replaces it as a whole.
	 */
	private Optional<Location> mLocation;
	private ServiceBusWatcher mServiceWatcher;

	/**
	 * AUTOMATIC means no units parameter is added to the URL.
	 */
	private WeatherUnit mWeatherUnits;

	public SubcategoryBaseWebViewFragment() {
		super();
		mWebView = null;
		mLoadingSpinner = null;
		mTargetUrl = null;
		mJsInterface = null;
		mLocation = Optional.absent();
		mWeatherUnits = WeatherUnit.AUTOMATIC;
	}

	/**
	 * Returns null for a null url and then leaves the WebView settings untouched. It needs
	 * mWebView and an existing MLNSession. URLs ending in gif, jpg or png get a fixed background
	 * colour; all others get overview mode and a wide viewport. The suffix test is case-sensitive,
	 * so "photo.JPG" takes the page branch.
	 */
	private String convertToTargetUrl(final Context context, final String url) {
		String targetUrl = null;
		if (null != url) {
			final MLNSession session = MLNSession.getExistingInstance(context);
			final String runId = session.getSessionId();
			targetUrl = getUrlWithReplacements(context, url, runId);
			if (targetUrl.endsWith("gif") || targetUrl.endsWith("jpg") || targetUrl.endsWith("png")) {
				mWebView.setBackgroundColor(0xFFE9E9E9);
			} else {
				mWebView.getSettings().setLoadWithOverviewMode(true);
				mWebView.getSettings().setUseWideViewPort(true);
			}
		}
		return targetUrl;
	}

	/**
	 * The detected location wins. Otherwise the stored defaults are read as floats and widened to
	 * double, and each becomes 0 when it is unset.
	 */
	private InfoHolder getInfoHolderInterface(final SharedPreferences prefs) {
		final Location loc = MobileLocalNews.getDetectedLocation();
		final InfoHolder info = new InfoHolder();
		if (null != loc) {
			info.setLatitude(loc.getLatitude());
			info.setLongitude(loc.getLongitude());
		} else {
			final double lat = prefs.getFloat(AppSettings.DEFAULT_LATITUDE_FLOAT, 0);
			final double lng = prefs.getFloat(AppSettings.DEFAULT_LONGITUDE_FLOAT, 0);
			info.setLatitude(lat);
			info.setLongitude(lng);
		}
		return info;
	}

	protected InternalJSInterface getJavascriptInterface() {
		return this.mJsInterface;
	}

	/**
	 * Fills the placeholders of the given url with postal code, location, weather units and run id.
	 *
	 * @param url a base url containing placeholders
	 * @return the url with the placeholders replaced, or the given url if it can't be parsed
	 */
	private String getUrlWithReplacements(final Context ctx, final String url, final String runId) {
		ModifiableURL mUrl;
		try {
			mUrl = ModifiableURL.parse(url);
		} catch (final MalformedURLException e) {
			e.printStackTrace();
			return url;
		}
		// Each call replaces only the first matching placeholder, so a second "_POSTAL_CODE_" in
		// the same URL stays as it is.
		mUrl.replaceFirstMatchingValue("_DEFAULT_POSTAL_CODE_", defaultPostalCode);
		// The weather postal code is preferred, and a null or empty one falls back to the default.
		// For example, "" with a default of "-999" fills in "-999".
		mUrl.replaceFirstMatchingValue("_POSTAL_CODE_",
				Strings.isNullOrEmpty(mWeatherPostalCode) ? defaultPostalCode : mWeatherPostalCode);
		if (mLocation.isPresent()) {
			mUrl.replaceFirstMatchingValue("_LATITUDE_", Double.toString(mLocation.get().getLatitude()));
			mUrl.replaceFirstMatchingValue("_LONGITUDE_", Double.toString(mLocation.get().getLongitude()));

		} else {
			// No location: use placeholder values
			mUrl.replaceFirstMatchingValue("_LATITUDE_", "-999");
			mUrl.replaceFirstMatchingValue("_LONGITUDE_", "-999");
		}
		// A units parameter is added only for an explicit unit choice, not for AUTOMATIC.
		if (!WeatherUnit.AUTOMATIC.equals(mWeatherUnits)) {
			mUrl.addParam("units", WeatherUnit.getStringForUnit(mWeatherUnits));
		}
		// When the session has no id, the run id placeholder is left in the URL.
		if (null != runId) {
			mUrl.replaceFirstMatchingValue("_RUN_ID_", runId);
		}
		return mUrl.toString();
	}

	/**
	 * Default chrome client, with this fragment supplying the video and file chooser callbacks;
	 * returning null makes onCreateView keep the WebView's own chrome client.
	 */
	protected WebChromeClient getWebChromeClient(final Context context) {
		final DefaultChromeClient dcc = new DefaultChromeClient(this);
		return dcc;
	}

	/**
	 * Builds the client with this fragment as its page callback. A subclass that returns null gets
	 * neither a web client nor the internal JavaScript bridge.
	 */
	protected FirstPageFinishWebClient getWebViewClient(final FirstPageFinishWebClient.FirstPageCallback callback) {
		return new FirstPageFinishWebClient(this);
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// Registration lasts from attach to detach; the watcher's registration, by contrast,
		// follows the view's lifetime.
		mServiceBus = ((MobileLocalNews) activity.getApplicationContext()).getServicesBus();
		mServiceBus.register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The WebView is cycled on every pause of the fragment.
		stopWebView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mServiceBus.unregister(this);
	}

	/**
	 * Pauses the internal webview, cycles its timers and resumes it again.
	 */
	private void stopWebView() {
		if (null != mWebView) {
			Log.d(TAG, "Calling onPause on internal webview: " + this);
			try {
				// onPause and onResume are called through reflection. Any exception, including a
				// missing method, is swallowed, so the fragment's own onPause always completes.
				WebView.class.getMethod("onPause").invoke(mWebView);
				mWebView.pauseTimers();
				mWebView.resumeTimers();
				WebView.class.getMethod("onResume").invoke(mWebView);
			} catch (final Exception ignored) {
				// do nothing
			}
		}
	}

	/**
	 * Creates a view with a webview in it, configures the webview and loads the target url when
	 * the fragment is visible.
	 */
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View v = null;
		// Without a container, no view or WebView is created, and setUserVisibleHint then skips
		// loading because mWebView stays null.
		if (null != container) {
			v = inflater.inflate(R.layout.web_view_fragment, container, false);
			// Registered for each created view and unregistered in onDestroyView.
			mServiceWatcher = new ServiceBusWatcher(this);
			getServiceBus().register(mServiceWatcher);
			mWebView = (WebView) v.findViewById(R.id.webView);
			mLoadingSpinner = v.findViewById(R.id.loadingSpinner);
			final Context context = container.getContext();
			final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
			// Runs before the clients are set and before the URL is built, so subclass settings
			// apply to the first load.
			onWebViewCreated(mWebView, prefs);
			final FirstPageFinishWebClient client = getWebViewClient(this);
			if (null != client) {
				// The bridge wraps the same client instance that the WebView uses, so page calls
				// change the active client's load mode.
				mJsInterface = new InternalJSInterface(client);
				mWebView.addJavascriptInterface(mJsInterface, DOAPP_INTERNAL_KEY);
				mWebView.setWebViewClient(client);
			}
			final WebChromeClient chrome = getWebChromeClient(getActivity());
			if (null != chrome) {
				mWebView.setWebChromeClient(chrome);
			}
			final String url = getTargetUrl(prefs);
			mTargetUrl = convertToTargetUrl(context, url);
			Log.d(TAG, "Using URL: " + mTargetUrl);
			// When the fragment is not yet visible, setUserVisibleHint performs the load later.
			if (getUserVisibleHint()) {
				triggerUrlLoad();
			}
		}
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Skipped when no watcher was registered, for example after onCreateView had no container.
		if (null != mServiceWatcher) {
			mServiceBus.unregister(mServiceWatcher);
			mServiceWatcher = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The WebView is destroyed here, with the fragment, rather than when its view is
		// destroyed.
		if (null != mWebView) {
			mWebView.destroy();
		}
	}
	
	/**
	 * Called through the web client's FirstPageCallback. The spinner is swapped for the WebView
	 * only while the WebView is GONE, while a page-viewed event is recorded on every call.
	 */
	@Override
	public void onPageLoaded(final WebView view, final String url) {
		if (mWebView.getVisibility() == View.GONE) {
			mLoadingSpinner.setVisibility(View.GONE);
			mWebView.setVisibility(View.VISIBLE);
		}

		final Context context = view.getContext();
		final MLNSession session = MLNSession.getExistingInstance(context);
		final Event event = session.getEventFactory().createWebPageViewedEvent(url);
		session.recordEvent(event);
	}

	/**
	 * Keeps the saved state bundle from being empty.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		outState.putString("FAKE_KEY", "FAKE_VALUE");
		super.onSaveInstanceState(outState);
	}

	/**
	 * Offers a chance for the subcategory to access the webView before {@link
	 * android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, String)} is called.
	 *
	 * @param view  the webview prepared to load the url
	 * @param prefs the preferences
	 */
	protected void onWebViewCreated(final WebView view, final SharedPreferences prefs) {
		// This configures mWebView rather than the view parameter; in the base class both are the
		// same WebView. Overrides must call super so that JavaScript and the info bridge stay
		// enabled.
		mWebView.setFocusable(true);
		mWebView.setFocusableInTouchMode(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setDatabaseEnabled(true);
		mWebView.getSettings().setAppCacheEnabled(true);
		final String path = MobileLocalNews.getWebViewCacheDir(mWebView.getContext()).getAbsolutePath();
		mWebView.getSettings().setAppCachePath(path);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.requestFocus(View.FOCUS_DOWN);
		// Down and up touches take focus for the WebView so that page inputs can receive keys.
		// Returning false lets the WebView still handle the touch.
		mWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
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
		final InfoHolder info = getInfoHolderInterface(prefs);
		mWebView.addJavascriptInterface(info, DOAPP_INFO_KEY);
	}

	@Override
	public void setUserVisibleHint(final boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			// A visibility change that arrives before onCreateView is ignored here, and the load
			// then happens in onCreateView.
			if ((mWebView != null)) {
				triggerUrlLoad();
			}
		}
	}

	/**
	 * Requires mWebView. Objects.equal also treats two nulls as equal, so a null target on an
	 * empty WebView loads nothing; any other difference, such as a page that moved on, starts a
	 * fresh load.
	 */
	private void triggerUrlLoad() {
		final String existingUrl = mWebView.getUrl();
		if (!Objects.equal(existingUrl, mTargetUrl)) {
			mWebView.loadUrl(mTargetUrl);
		}
	}

	private Bus getServiceBus() {
		// Uses getActivity, so it only works while the fragment is attached.
		return ((MobileLocalNews) getActivity().getApplicationContext()).getServicesBus();
	}

	@Override
	public void processSettingsUpdatedEvent(final SettingsUpdatedEvent event) {
	}

	@Override
	public void processLocationUpdatedEvent(final LocationUpdatedEvent event) {
		mLocation = event.getLocation();
		final Optional<String> postalCode = event.getDefaultPostalCode();
		if (postalCode.isPresent()) {
			defaultPostalCode = postalCode.get();
		} else {
			// When no postal code is present, the "-999" marker is used, the same value used for
			// missing coordinates.
			defaultPostalCode = "-999";
		}
		Log.d(TAG, "Received Location update. Location: " + mLocation + ", defaultPostalCode: "
				+ defaultPostalCode);
	}

	@Override
	public void processWeatherUpdatedEvent(final WeatherUpdatedEvent event) {
		// Both fields are read only when a URL is next built.
		mWeatherPostalCode = event.getActivePostalCode();
		mWeatherUnits = event.getUnits();
	}

	@Override
	public Bitmap getDefaultVideoPoster() {
		return null;
	}

	@Override
	public View getVideoLoadingProgressView() {
		return null;
	}

	@Override
	public void onHideCustomView() {

	}

	@Override
	public void onShowCustomView(final View view, final WebChromeClient.CustomViewCallback callback) {

	}

	@Override
	public void onPickFileRequested(final ValueCallback<Uri> uploadMsg,
			final String acceptType) {
		// Only one upload may be pending; requests that arrive while one is pending are ignored.
		if(null == mPendingUpload) {
			mPendingUpload = new UploadHandler(this);
			mPendingUpload.openFileChooser(uploadMsg, acceptType);
		}
	}


	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
								 final Intent data) {
		// Request code 111 is routed to the pending upload, and the upload is cleared after any
		// result so the next pick can start.
		if(requestCode == 111) {
			if (null != mPendingUpload) {
				mPendingUpload.onResult(resultCode, data);
			}
			mPendingUpload = null;
		} else {
			// Everything else goes to the super class
			super.onActivityResult(requestCode, resultCode, data);
		}
	}



	/**
	 * Returns the URL template with placeholders, or null to load nothing.
	 */
	protected abstract String getTargetUrl(SharedPreferences prefs);
}
