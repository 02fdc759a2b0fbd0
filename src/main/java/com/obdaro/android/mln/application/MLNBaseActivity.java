/*
 * Gives activities access to application-wide buses, a shared executor and the content and
 * services wardens by casting the application context to MobileLocalNews. Each getter throws
 * ClassCastException if the app runs under a different Application class.
 */
package com.obdaro.android.mln.application;

import android.app.Activity;
import android.os.Bundle;

import com.obdaro.android.mln.content.warden.ContentWarden;
import com.obdaro.android.mln.services.warden.ServicesWarden;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.squareup.otto.Bus;

public class MLNBaseActivity extends Activity {

	public Bus getContentBus(){
		return ((MobileLocalNews) getApplicationContext()).getContentBus();
	}

	public Bus getServicesBus(){
		return ((MobileLocalNews) getApplicationContext()).getServicesBus();
	}

	public ListeningExecutorService getApplicationExecutor(){
		return ((MobileLocalNews) getApplicationContext()).getSharedExecutor();
	}

	protected ContentWarden getContentWarden() {
		return ((MobileLocalNews) getApplicationContext()).getContentWarden();
	}

	protected ServicesWarden getServicesWarden() {
		return ((MobileLocalNews) getApplicationContext()).getServicesWarden();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
