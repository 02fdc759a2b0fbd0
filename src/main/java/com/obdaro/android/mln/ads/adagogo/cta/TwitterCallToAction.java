/*
 * Opens an ad's Twitter link. onCreateCallToAction stores the URL from the definition, wires the
 * view button to onClick and loads the definition's image. onClick hands the URL to the system as
 * a view intent, and any exception while starting it shows a themed failure alert.
 */
package com.obdaro.android.mln.ads.adagogo.cta;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.CallToActionDefinition;

public class TwitterCallToAction extends BaseCTAActivity implements View.OnClickListener {
	private String mTwitterUrl = null;

	@Override
	protected AdagogoCallToActionType getType() {
		return AdagogoCallToActionType.TWITTER;
	}
	
	@Override
	public void onClick(View v) {
		try {
			Intent dlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mTwitterUrl));
			startActivity(dlIntent);
		} catch (Exception e) {
			// If we catch this, we probably don't have
			// an application to handle the intent
			final Context context = new ContextThemeWrapper(v.getContext(), R.style.AlertDialogCustom);
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.failure);
			builder.setMessage(R.string.twitter_failure);
			builder.create().show();
		}
	}

	@Override
	protected void onCreateCallToAction(final AdagogoAd ad, final CallToActionDefinition ctaDef) {
		setContentView(R.layout.cta_twitter);
		// Read by onClick at click time; it stays null until this runs.
		mTwitterUrl = ctaDef.getValue();
		
        final Button openButton = (Button) findViewById(R.id.viewButton);
        openButton.setOnClickListener(this);
        
        final String dispImg = ctaDef.getSimpleDisplayable();
        
        loadImage(dispImg);
	}
}
