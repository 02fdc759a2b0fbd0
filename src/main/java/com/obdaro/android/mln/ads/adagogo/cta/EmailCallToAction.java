/*
 * Offers to email the address an ad supplies. onCreateCallToAction stores the address, shows it in
 * the contact text view and wires the send button. onClick then builds a send intent, wraps it in
 * a chooser and starts it. If starting it throws, a themed failure alert is shown.
 */
package com.obdaro.android.mln.ads.adagogo.cta;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;

import com.obdaro.android.common.views.AutoResizeTextView;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.CallToActionDefinition;

public class EmailCallToAction extends BaseCTAActivity implements View.OnClickListener {
	private String emailAdd;

	@Override
	protected AdagogoCallToActionType getType() {
		return AdagogoCallToActionType.EMAIL;
	}
	
	public void onClick(View v) {
		try {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			// The message/rfc822 type narrows the chooser to apps that handle email messages.
			sendIntent.setType("message/rfc822");
			// EXTRA_EMAIL takes an array of recipients; here it holds only the one address.
			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAdd });
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
			
			// The chooser makes the user pick an app each time, with the send_email string as its
			// title.
			Intent chooserIntent = Intent.createChooser(sendIntent, getString(R.string.send_email));
			
			startActivity(chooserIntent);
		} catch (Exception e) {
			// If we catch this, we probably don't have
			// an application to handle the intent
			Context context = new ContextThemeWrapper(v.getContext(), R.style.AlertDialogCustom);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.failure);
			builder.setMessage(getString(R.string.send_email_failed));
			builder.create().show();
		}
	}
	
	@Override
	protected void onCreateCallToAction(AdagogoAd ad, CallToActionDefinition ctaDef) {
		setContentView(R.layout.cta_email);
		emailAdd = ctaDef.getValue();
		
		AutoResizeTextView emailTextView = (AutoResizeTextView) findViewById(R.id.contactInfo);
		// Sets 4 as the smallest text size the auto-resizing view may use for the address.
		emailTextView.setMinTextSize(4F);
        emailTextView.setText(emailAdd);
		
		Button sendEmail = (Button) findViewById(R.id.sendButton);
		sendEmail.setOnClickListener(this);
	}
}
