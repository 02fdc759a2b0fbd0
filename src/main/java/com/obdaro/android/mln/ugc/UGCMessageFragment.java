package com.obdaro.android.mln.ugc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * A dialog telling the reader why a submission was refused or failed: a title and a message,
 * both string resources, and an OK button.
 */
public class UGCMessageFragment extends DialogFragment {

  private static final String TITLE_ID_KEY = "TITLE_ID";
  private static final String MESSAGE_ID_KEY = "MESSAGE_ID";

  /**
   * The framework re-creates dialog fragments through this no-argument constructor, which is why
   * newInstance passes both IDs in the arguments bundle.
   */
  public UGCMessageFragment() {}

  public static UGCMessageFragment newInstance(int titleId, int messageId) {
    UGCMessageFragment result = new UGCMessageFragment();
    Bundle args = new Bundle();
    args.putInt(TITLE_ID_KEY, titleId);
    args.putInt(MESSAGE_ID_KEY, messageId);
    result.setArguments(args);
    return result;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Bundle args = getArguments();
    return new AlertDialog.Builder(getActivity())
        .setTitle(args.getInt(TITLE_ID_KEY))
        .setMessage(args.getInt(MESSAGE_ID_KEY))
        .setPositiveButton(android.R.string.ok, null)
        .create();
  }
}
