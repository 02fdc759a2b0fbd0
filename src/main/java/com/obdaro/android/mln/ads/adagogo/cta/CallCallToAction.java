/*
 * Shows the phone number from the call-to-action definition and, on a button tap, opens the dialer
 * prefilled with it; the base class logs a CALL click before this screen is built.
 */
package com.obdaro.android.mln.ads.adagogo.cta;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.CallToActionDefinition;

/**
 * Shows a phone number and opens the dialer for it
 */
public class CallCallToAction extends BaseCTAActivity implements View.OnClickListener {

    private String mPhoneNumber;

    @Override
    protected AdagogoCallToActionType getType() {
        return AdagogoCallToActionType.CALL;
    }

    @Override
    public void onClick(View view) {
        // ACTION_DIAL only fills in the dialer. Letters become digits and dashes are dropped, so
        // "1-800-FLOWERS" becomes tel:18003569377. Any exception, such as no app handling the
        // intent, shows an error dialog instead.
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        try {
            String num = PhoneNumberUtils.convertKeypadLettersToDigits(mPhoneNumber);
            String telUri = "tel:" + num.replace("-", "");
            callIntent.setData(Uri.parse(telUri));
            startActivity(callIntent);
        } catch (Exception e) {

            Context context = new ContextThemeWrapper(view.getContext(), R.style.AlertDialogCustom);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.failure);
            builder.setMessage(getString(R.string.call_error));
            builder.create().show();
        }
    }

    @Override
    protected void onCreateCallToAction(AdagogoAd ad, CallToActionDefinition ctaDef) {
        setContentView(R.layout.cta_call);

        TextView phoneNumberTextView = (TextView) findViewById(R.id.contactInfo);
        // The number is shown exactly as the definition stores it and is kept for onClick.
        mPhoneNumber = ctaDef.getValue();
        phoneNumberTextView.setText(mPhoneNumber);

        Button callButton = (Button) findViewById(R.id.callButton);
        callButton.setOnClickListener(this);
    }
}
