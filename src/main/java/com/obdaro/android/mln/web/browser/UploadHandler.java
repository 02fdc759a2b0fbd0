package com.obdaro.android.mln.web.browser;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import com.google.common.base.Strings;

/**
 * Carries a web page's file upload request: it lets the user pick a file with the system chooser
 * and hands the picked file, or nothing, back to the page.
 */
public class UploadHandler {
    /**
     * The fragment's onActivityResult has to pass results for this request code on to onResult.
     */
    private static final int FILE_SELECTED = 111;

    private final Fragment mFragment;
    private ValueCallback<Uri> mUploadMessage;

    public UploadHandler(Fragment fragment) {
        mFragment = fragment;
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        // Only one callback is held at a time. A new request replaces an earlier one without
        // answering it.
        mUploadMessage = uploadMsg;
        final Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        // A null or empty accept type lets the user pick any file.
        pick.setType(Strings.isNullOrEmpty(acceptType) ? "*/*" : acceptType);
        mFragment.startActivityForResult(Intent.createChooser(pick, null), FILE_SELECTED);
    }

    public void onResult(int resultCode, Intent data) {
        // A cancel or an empty result answers the page with null. The callback is then cleared, so
        // each request is answered at most once.
        final Uri result = (resultCode == Activity.RESULT_OK && data != null) ? data.getData() : null;
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }
}
