/*
 * Opens an ad's app-download link. onCreateCallToAction stores the link from the definition, shows
 * its image and wires the download button to onClick, which hands the link to the system as a view
 * intent. If starting the activity throws, a themed failure alert is shown instead.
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

public class DownloadCallToAction extends BaseCTAActivity implements View.OnClickListener {
	private String dlUrl;

	@Override
	protected AdagogoCallToActionType getType() {
		return AdagogoCallToActionType.APP_DOWNLOAD;
	}

	public void onClick(View v) {
		try {
			// ACTION_VIEW lets the system choose the app that handles the link's scheme, such as a
			// browser.
			Intent dlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(dlUrl));
			startActivity(dlIntent);
		} catch (Exception e) {
			// If we catch this, we probably don't have
			// an application to handle the intent
			Context context = new ContextThemeWrapper(v.getContext(), R.style.AlertDialogCustom);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.failure);
			builder.setMessage(getString(R.string.download_failure));
			builder.create().show();
		}
	}

	@Override
	protected void onCreateCallToAction(AdagogoAd ad, CallToActionDefinition ctaDef) {
		setContentView(R.layout.cta_download);
		// Stored for onClick, which reads it only when the button is pressed.
		dlUrl = ctaDef.getValue();
		
		loadImage(ctaDef.getSimpleDisplayable());
		
		Button dlButton = (Button) findViewById(R.id.downloadButton);
		dlButton.setOnClickListener(this);
	}

}
