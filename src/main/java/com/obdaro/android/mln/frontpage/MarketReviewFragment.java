/*
 * Shows a dialog, titled with the app's name, that asks the reader to rate the app. The positive
 * button opens the app's market page; the negative one only closes the dialog.
 */
package com.obdaro.android.mln.frontpage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;

/**
 * Asks the reader to rate the app in the market.
 */
public class MarketReviewFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.rate_app_title, MobileLocalNews.getAppName()))
                .setMessage(R.string.rate_app_message)
                .setPositiveButton(R.string.rate_app, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openMarket();
                    }
                })
                .setNegativeButton(R.string.rate_later, null)
                .create();
    }

    private void openMarket() {
        // The market url carries this app's package name, so the page opened is this app's own
        // listing.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + getActivity().getPackageName()));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            dismiss();
        }
    }
}
