/*
 * Lets a user ask for a reminder about an ad by phone, email or both. onCreateCallToAction shows
 * the reminder text and date from the definition and keeps the ad id. onClick validates whichever
 * fields are filled, builds the reminder URL from settings with the ad id, phone and email, and
 * sends it on the application's shared executor. The HTTP status is carried back to the UI thread,
 * where a dialog id is passed to showDialog and built in onCreateDialog.
 */
package com.obdaro.android.mln.ads.adagogo.cta;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obdaro.android.common.ModifiableURL;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.CallToActionDefinition;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.settings.AppSettings;
import com.obdaro.android.tools.data.NetworkUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

public class RemindMeCallToAction extends BaseCTAActivity implements
		View.OnClickListener {
	/**
	 * Dialog ids handed to showDialog; onCreateDialog maps each to an alert and returns null for
	 * any other id.
	 */
	private static final int DIALOG_NEED_INFO = 1;
	private static final int DIALOG_SENT_PHONE = 2;
	private static final int DIALOG_SENT_EMAIL = 3;
	private static final int DIALOG_SENT_BOTH = 4;
	private static final int DIALOG_INVALID_PHONE = 5;
	private static final int DIALOG_INVALID_EMAIL = 6;
	private static final int DIALOG_UNABLE_TO_SEND = 7;
	/**
	 * Set in onCreateCallToAction from the ad and read by getReminderUrl, so it must be set before
	 * a click.
	 */
	private String mAdUid;

	/**
	 * Returns null when the configured base URL cannot be parsed. Otherwise each placeholder token
	 * is passed to replaceFirstMatchingValue with its value, and a null phone or email is replaced
	 * by an empty string.
	 */
	public ModifiableURL getReminderUrl(final String phone, final String email) {
		String baseUrl = MobileLocalNews.getSharedPreferences(this).getString(AppSettings.MLN_AD_REMINDER_URL, "http://adserving.company.example/reminder.php");
		ModifiableURL url = null;
		
		try {
			url = ModifiableURL.parse(baseUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		if (url != null) {
			url.replaceFirstMatchingValue("_AD_ID_", mAdUid);
			url.replaceFirstMatchingValue("_PHONE_NUMBER_", phone == null ? "" : phone);
			url.replaceFirstMatchingValue("_EMAIL_", email == null ? "" : email);
		}
		
		return url;
	}
	
	@Override
	protected AdagogoCallToActionType getType() {
		return AdagogoCallToActionType.REMINDER;
	}

	public void onClick(View v) {
		EditText phoneField = (EditText) findViewById(R.id.phoneNumber);
		EditText emailField = (EditText) findViewById(R.id.email);
		String phoneValue = phoneField.getText().toString();
		String emailValue = emailField.getText().toString();
		int successMessage;
		// Each field has three states: null when left empty, false when filled but not matching,
		// and true when it matches.
		Boolean validPhone = null;
		Boolean validEmail = null;

		if (phoneValue != null && phoneValue.length() > 0) {
			validPhone = false;
			// Accepts only digits, hyphens and parentheses: "(555)123-4567" passes, while "555
			// 1234" fails on the space.
			if (phoneValue.matches("[0-9\\-\\(\\)]*")) {
				validPhone = true;
			}
		}

		if (emailValue != null && emailValue.length() > 0) {
			validEmail = false;
			if (emailValue.matches("[\\w.+\\-]*@[\\w.\\-]*\\.[\\w\\-]*")) {
				validEmail = true;
			}
		}

		// When both fields are empty, the user is asked for information and nothing is sent.
		if (validPhone == null && validEmail == null) {
			showDialog(DIALOG_NEED_INFO);
			return;
		}

		// An invalid phone is reported before an invalid email, so with both bad only the phone
		// dialog shows, and its OK button focuses the phone field.
		if (validPhone != null && Boolean.FALSE.equals(validPhone)) {
			showDialog(DIALOG_INVALID_PHONE);
		} else if (emailValue != null && Boolean.FALSE.equals(validEmail)) {
			showDialog(DIALOG_INVALID_EMAIL);
		} else {
			final ModifiableURL url = getReminderUrl(phoneValue, emailValue);
			
			// The success text depends on what was supplied: an empty phone with a valid email
			// gives DIALOG_SENT_EMAIL, and two valid fields give DIALOG_SENT_BOTH.
			if (Boolean.TRUE.equals(validPhone) && Boolean.TRUE.equals(validEmail)) {
				successMessage = DIALOG_SENT_BOTH;
			} else if (Boolean.TRUE.equals(validPhone)) {
				successMessage = DIALOG_SENT_PHONE;
			} else {
				successMessage = DIALOG_SENT_EMAIL;
			}

			// Copied to a final local so the inner runnables can capture it.
			final int sentMessage = successMessage;
			// the request runs off the main thread, where Android forbids network access
			((MobileLocalNews) getApplicationContext()).getSharedExecutor().submit(new Runnable() {
				@Override
				public void run() {
					final int result = sendReminderRequest(url);
					// Dialogs must be shown on the UI thread, so the status is posted back there.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Show dialog if we got the success message
							if (HttpURLConnection.HTTP_OK == result) {
								// Only status 200 counts as success; any other code, or -1 from a
								// connection error, shows the unable-to-send dialog.
								showDialog(sentMessage);
							} else {
								showDialog(DIALOG_UNABLE_TO_SEND);
							}
						}
					});
				}
			});
		}
	}

	@Override
	protected void onCreateCallToAction(AdagogoAd ad,
			CallToActionDefinition ctaDef) {
		setContentView(R.layout.cta_reminder);

		Button reminderButton = (Button) findViewById(R.id.reminderButton);
		reminderButton.setOnClickListener(this);

		TextView reminderMsg = (TextView) findViewById(R.id.reminderMsg);
		reminderMsg.setText(ctaDef.getValue());

		TextView reminderDate = (TextView) findViewById(R.id.reminderDate);
		// The definition's simple displayable is shown as the reminder date text.
		reminderDate.setText(ctaDef.getSimpleDisplayable());

		// Stored for getReminderUrl, which puts it in place of the _AD_ID_ token.
		mAdUid = ad.getId();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		AlertDialog alert = null;
		Dialog dialog = null;
		// Alerts are built on the parent activity returned by getParent().
		final Context ctx = getParent();

		switch (id) {
		case DIALOG_NEED_INFO:
			builder = new AlertDialog.Builder(ctx);
			builder.setMessage(R.string.reminder_need_info).setCancelable(true)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			alert = builder.create();
			dialog = alert;
			break;
		case DIALOG_SENT_PHONE:
			builder = new AlertDialog.Builder(ctx);
			builder.setMessage(R.string.reminder_text_scheduled)
					.setCancelable(true)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			alert = builder.create();
			dialog = alert;
			break;
		case DIALOG_SENT_EMAIL:
			builder = new AlertDialog.Builder(ctx);
			builder.setMessage(R.string.reminder_email_scheduled)
					.setCancelable(true)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			alert = builder.create();
			dialog = alert;
			break;
		case DIALOG_SENT_BOTH:
			builder = new AlertDialog.Builder(ctx);
			builder.setMessage(R.string.reminder_both_scheduled)
					.setCancelable(true)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			alert = builder.create();
			dialog = alert;
			break;
		case DIALOG_INVALID_PHONE:
			builder = new AlertDialog.Builder(ctx);
			builder.setMessage(R.string.reminder_invalid_phone)
					.setCancelable(true)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog,
										int id) {
									// After the alert closes, focus returns to the phone field
									// with its text selected, so the user can retype it.
									runOnUiThread(new Runnable() {
										public void run() {
											EditText phoneField = (EditText) findViewById(R.id.phoneNumber);
											phoneField.requestFocus();
											phoneField.selectAll();
										}
									});
									dialog.cancel();
								}
							});
			alert = builder.create();
			dialog = alert;
			break;
		case DIALOG_INVALID_EMAIL:
			builder = new AlertDialog.Builder(ctx);
			builder.setMessage(R.string.reminder_invalid_email)
					.setCancelable(true)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog,
										int id) {
									// Same as the phone case, but it focuses and selects the email
									// field.
									runOnUiThread(new Runnable() {
										public void run() {
											EditText emailField = (EditText) findViewById(R.id.email);
											emailField.requestFocus();
											emailField.selectAll();
										}
									});
									dialog.cancel();
								}
							});
			alert = builder.create();
			dialog = alert;
			break;
		case DIALOG_UNABLE_TO_SEND:
			builder = new AlertDialog.Builder(ctx);
			builder.setMessage(getString(R.string.reminder_unable_to_schedule))
					.setCancelable(true)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			alert = builder.create();
			dialog = alert;
			break;
		}
		return dialog;
	}

    /**
     * Opens a connection through NetworkUtils and reads the response code, which makes the request
     * happen. The connection is closed in finally whether or not reading succeeded, and -1 is
     * returned on IOException.
     */
    private int sendReminderRequest(ModifiableURL url) {
        HttpURLConnection urlConnection = null;
        int status = -1;
        try {
            urlConnection = NetworkUtils.getHttpConnection(url);
            status = urlConnection.getResponseCode();
        } catch (IOException ioe) {
            // status stays -1 on connection errors
        }
        finally {
            NetworkUtils.closeHttpConnectionQuietly(urlConnection);
        }
        return status;
    }

}
