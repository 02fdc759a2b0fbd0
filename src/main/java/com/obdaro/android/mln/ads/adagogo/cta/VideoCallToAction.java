/*
 * Shows a video call-to-action screen whose one button hands the definition's value, as a direct
 * URL, to AdagogoMediaActivity for playback; onCreateCallToAction must run before a click so that
 * the URL is set.
 */
package com.obdaro.android.mln.ads.adagogo.cta;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.CallToActionDefinition;

public class VideoCallToAction extends BaseCTAActivity implements View.OnClickListener {
  /**
   * Stays null until onCreateCallToAction copies the definition's value into it, so a click before
   * then passes a null extra to the media activity.
   */
  private String mVideoUrl = null;

  @Override
  protected AdagogoCallToActionType getType() {
    return AdagogoCallToActionType.VIDEO;
  }

  @Override
  public void onClick(View v) {
    Context ctx = getApplicationContext();
    Intent playVidIntent = new Intent(ctx, AdagogoMediaActivity.class);
    playVidIntent.putExtra(AdagogoMediaActivity.EXTRA_DIRECT_URL, mVideoUrl);
    startActivity(playVidIntent);
  }

  @Override
  protected void onCreateCallToAction(AdagogoAd ad, CallToActionDefinition ctaDef) {
    setContentView(R.layout.cta_video);
    mVideoUrl = ctaDef.getValue();
    Button viewButton = (Button) findViewById(R.id.viewButton);
    viewButton.setOnClickListener(this);
  }
}
