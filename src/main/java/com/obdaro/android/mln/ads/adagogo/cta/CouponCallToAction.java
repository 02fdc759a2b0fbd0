/*
 * Shows an ad's coupon image and offers two buttons. One shares the coupon link as plain text
 * through the system share sheet, and the other writes the displayed image into the device's image
 * store as a JPEG. onCreateCallToAction fills the layout, stores the coupon URL and company name
 * in fields, and starts loading the image. The click handlers read those fields later, at click
 * time. Save outcomes are reported through showDialog with the two dialog ids, which
 * onCreateDialog turns into alerts.
 */
package com.obdaro.android.mln.ads.adagogo.cta;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.CallToActionDefinition;

import java.io.OutputStream;
import java.util.Date;

public class CouponCallToAction extends BaseCTAActivity {
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; any other id makes
	 * onCreateDialog return a null dialog.
	 */
	private static final int DIALOG_IMG_SAVED = 1;
    private static final int DIALOG_IMG_SAVE_FAILED = 2;
	
	private String mCompanyTitle;
	private String mCouponUrl;
	
	/**
	 * Builds the save handler. It first inserts a new media row to get a content Uri, then
	 * compresses the ImageView's bitmap into that Uri's output stream. Any exception from opening
	 * the stream through closing it shows the failure dialog instead of the saved one.
	 */
	private View.OnClickListener getSaveOnClickListener() {
		return new View.OnClickListener() {			
			public void onClick(View v) {
				final ContentValues values = new ContentValues();
				// With company "Acme" the title becomes "Acme Coupon", and the same name fills the
				// caption string below.
				String title = mCompanyTitle + " Coupon";
				values.put(MediaStore.MediaColumns.TITLE, title);
				values.put(MediaStore.Images.ImageColumns.BUCKET_ID, "test");
	    		values.put(MediaStore.Images.ImageColumns.DESCRIPTION, 
	    				getString(R.string.coupon_caption, mCompanyTitle));
	        	values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
	        	// One timestamp in milliseconds is shared by every date column, so all of them
	        	// agree.
	        	Date d= new Date();
	        	values.put(MediaStore.Images.ImageColumns.DATE_ADDED, d.getTime());
	        	values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, d.getTime());
	        	values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, d.getTime());
	        	values.put(MediaStore.MediaColumns.DATE_ADDED, d.getTime());
	        	values.put(MediaStore.MediaColumns.DATE_MODIFIED, d.getTime());
	        	final Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	        	try {
	        	    OutputStream outstream = getContentResolver().openOutputStream(uri);
	        	    ImageView iv = (ImageView) findViewById(R.id.contentImage);
	        	    Drawable drawable = iv.getDrawable();
	        	    if (drawable instanceof BitmapDrawable) {
	        	    	Bitmap bm = ((BitmapDrawable) drawable).getBitmap();
	        	        // Quality 100 is the highest JPEG quality the compress call accepts.
	        	        bm.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
	        	    }
	        	    outstream.close();
	        	    showDialog(DIALOG_IMG_SAVED);
	        	    // The button is disabled only after a successful write, so a failed save can
	        	    // be retried but a saved coupon cannot be stored again from this screen.
	        	    v.setEnabled(false);
	        	} catch (Exception e) {
	        	    showDialog(DIALOG_IMG_SAVE_FAILED);
	        	}
			}		
		};
	}
	
	/**
	 * Builds the share handler, which sends the coupon URL as text to whatever app the user picks,
	 * with the formatted title as both subject and title.
	 */
	private View.OnClickListener getShareOnClickListener() {
		return new View.OnClickListener() {			
			public void onClick(View v) {
				String title = getString(R.string.coupon_send_title, mCompanyTitle);
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, mCouponUrl);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
				shareIntent.putExtra(Intent.EXTRA_TITLE, title);
				startActivity(shareIntent);
			}
		};
	}
	
	@Override
	protected AdagogoCallToActionType getType() {
		return AdagogoCallToActionType.COUPON;
	}

	@Override
	protected void onCreateCallToAction(AdagogoAd ad, CallToActionDefinition ctaDef) {
		setContentView(R.layout.cta_coupon);
		Button shareButton = (Button) findViewById(R.id.shareButton);
		Button saveButton = (Button) findViewById(R.id.saveButton);
		// The definition's value is the coupon link that the share handler sends.
		mCouponUrl = ctaDef.getValue();
		String displayable = ctaDef.getSimpleDisplayable();
		
        shareButton.setOnClickListener(getShareOnClickListener());
        saveButton.setOnClickListener(getSaveOnClickListener());
        
        // Store company name for later
        mCompanyTitle = ad.getCompany();
        
        // The displayable is an image url
        loadImage(displayable);
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        AlertDialog alert = null;
        Dialog dialog = null;
        // Alerts are built on the parent activity returned by getParent() rather than on this
        // activity.
        final Context ctx = getParent();
        
        switch(id) {
	        case DIALOG_IMG_SAVED:
	            builder = new AlertDialog.Builder(ctx);
	            builder.setMessage(getString(R.string.coupon_saved))
	                   .setCancelable(true)
	                   .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	                       public void onClick(DialogInterface dialog, int id) {
	                            dialog.cancel();
	                       }
	                   });
	            alert = builder.create();
	            dialog = alert;
	            break;
	        case DIALOG_IMG_SAVE_FAILED:
	            builder = new AlertDialog.Builder(ctx);
	            builder.setMessage(getString(R.string.coupon_save_failed))
	                   .setCancelable(true)
	                   .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	                       public void onClick(DialogInterface dialog, int id) {
	                            dialog.cancel();
	                       }
	                   });
	            alert = builder.create();
	            dialog = alert;
	            break;
        }
        return dialog;
    }
}
