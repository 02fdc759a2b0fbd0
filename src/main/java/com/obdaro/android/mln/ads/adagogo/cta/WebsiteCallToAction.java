/*
 * Shows a website call-to-action screen with a display image and a button that opens the
 * definition's value as a URL in whatever app handles ACTION_VIEW for it. onCreateCallToAction
 * stores the URL, wires the button and loads the image, and onClick shows a failure dialog when
 * the launch throws.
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

public class WebsiteCallToAction extends BaseCTAActivity implements View.OnClickListener {

    String mWebSiteUrl = null;

    @Override
    protected AdagogoCallToActionType getType() {
        return AdagogoCallToActionType.WEB;
    }

    @Override
    public void onClick(View v) {
        // Any exception from building or starting the intent, such as having no installed app able
        // to view the link, lands in the catch and becomes an alert instead of a crash.
        try {
            Intent dlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mWebSiteUrl));
            startActivity(dlIntent);
        } catch (Exception e) {
            // The wrapper applies the custom alert style on top of the clicked view's own context.
            Context context = new ContextThemeWrapper(v.getContext(), R.style.AlertDialogCustom);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.failure);
            builder.setMessage(R.string.website_failure);
            builder.create().show();
        }
    }

    @Override
    protected void onCreateCallToAction(AdagogoAd ad, CallToActionDefinition ctaDef) {
        setContentView(R.layout.cta_website);
        Button viewButton = (Button) findViewById(R.id.viewButton);
        viewButton.setOnClickListener(this);
        mWebSiteUrl = ctaDef.getValue();

        String dispImg = ctaDef.getSimpleDisplayable();
        loadImage(dispImg);
    }
}
