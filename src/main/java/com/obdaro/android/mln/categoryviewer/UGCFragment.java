/*
 * Shows a form for sending a reader submission (title, story, email and at most one photo or
 * video) and drives the upload. onCreateView binds the views, fills in the email saved by an
 * earlier submission and wires three buttons: attach opens a selection dialog that reports back
 * through attachmentAdded or attachmentFailed, remove clears the attachment, and submit validates
 * the fields before building a UGCSubmissionTask. The task reports through onStarted, onProgress,
 * onCompleted and onFailed. Those callbacks drive the progress bar and re-enable the form, which
 * stays disabled from the submit tap until the task ends.
 */
package com.obdaro.android.mln.categoryviewer;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdaro.android.common.TaskUtils;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.images.ImageUtils;
import com.obdaro.android.mln.settings.AppSettings;
import com.obdaro.android.mln.ugc.UGCAttachmentInfo;
import com.obdaro.android.mln.ugc.UGCAttachmentSelectionFragment;
import com.obdaro.android.mln.ugc.UGCMessageFragment;
import com.obdaro.android.mln.ugc.UGCSubmission;
import com.obdaro.android.mln.ugc.UGCSubmissionTask;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class UGCFragment extends SubcategoryBaseFragment implements UGCAttachmentSelectionFragment.MediaSelectionController,
	UGCSubmissionTask.UGCSubmissionObserver {

    /**
     * Preferences key for the last email submitted, so the next visit to the form starts with it
     * filled in.
     */
    private static final String SUBMISSON_EMAIL_REMEMBER_KEY = UGCFragment.class.getSimpleName()
		    + ".EMAIL";
    private static final String TAG = UGCFragment.class.getSimpleName();
    private EditText title;
    private EditText story;
    private EditText email;
    private ViewGroup attachButton;
    private ViewGroup submitButton;
    private ViewGroup attachmentLayout;
    private ImageView attachmentImagePreview;
    private View removeAttachmentButton;
    private ProgressBar progressBar;
    /**
     * Holds the chosen attachment, absent until the selection dialog delivers one; it is read when
     * the submission is built.
     */
    private Optional<UGCAttachmentInfo> attachment = Optional.absent();
    private TextView attachmentDescription;

    /**
     * Packs the category and subcategory ids into the fragment arguments with the shared helper,
     * so they survive the fragment being recreated.
     */
    public static UGCFragment newInstance(final String catId, final String subcatId) {
	final UGCFragment f = new UGCFragment();
	final Bundle args = SubcategoryContentBaseFragment.createArguments(catId, subcatId);
	f.setArguments(args);
	return f;
    }

    @Override
    public void attachmentAdded(final UGCAttachmentInfo info) {
	// The attachment is kept even if the preview below fails or yields no bitmap, so it is still
	// sent with the submission.
	this.attachment = Optional.of(info);
	try {
	    Bitmap bm;
	    if (UGCAttachmentInfo.Type.PHOTO.equals(info.getFileType())) {
		// Photos are decoded from the file with bounds of 300 by 300; videos instead get a mini
		// thumbnail from the media framework.
		bm = ImageUtils.decodeFile(new File(info.getFileLocation()), 300, 300);
	    } else {
		bm = ThumbnailUtils.createVideoThumbnail(info.getFileLocation(),
			MediaStore.Video.Thumbnails.MINI_KIND);
	    }
	    // With no bitmap the preview stays hidden and the attach button stays visible, though the
	    // attachment is still set.
	    if (bm != null) {
		attachmentLayout.setVisibility(View.VISIBLE);
		attachmentImagePreview.setImageBitmap(bm);
		// For example, 2,500,000 bytes shows as "2 MB", because commons-io rounds down to whole
		// units.
		final String fileSize = FileUtils.byteCountToDisplaySize(info.getFileSize());
		String description = fileSize;
		if (info.getFileType().equals(UGCAttachmentInfo.Type.PHOTO)) {
		    description = getString(R.string.size_image, description);
		} else {
		    description = getString(R.string.size_video, description);
		}
		attachmentDescription.setText(description);
		// Hiding the attach button limits the form to one attachment; removeAttachment shows it
		// again.
		attachButton.setVisibility(View.GONE);
	    }
	} catch (final Throwable t) {
	    // Any error while building the preview is logged and swallowed, so a bad file cannot crash
	    // the form.
	    Log.d(TAG, "Caught something trying to attach preview thumb to activity");
	    t.printStackTrace();
	}
    }

    @Override
    public void attachmentFailed() {
	Toast.makeText(getActivity(), R.string.attachment_failed, Toast.LENGTH_LONG)
		.show();
    }

    @Override
    protected Subcategory.SubcategoryType getSubcatType() {
	return Subcategory.SubcategoryType.UGC;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
	    final Bundle savedInstanceState) {
	View root = inflater.inflate(R.layout.ugc_layout, container, false);
	title = (EditText) root.findViewById(R.id.submissionTitle);
	story = (EditText) root.findViewById(R.id.submissionContent);
	email = (EditText) root.findViewById(R.id.submissionEmail);
	attachButton = (ViewGroup) root.findViewById(R.id.attachmentButton);
	submitButton = (ViewGroup) root.findViewById(R.id.submitButton);
	attachmentLayout = (ViewGroup) root.findViewById(R.id.attachmentLayout);
	attachmentImagePreview = (ImageView) root.findViewById(R.id.attachmentPreview);
	attachmentDescription = (TextView) root.findViewById(R.id.attachmentDescriptionText);
	removeAttachmentButton = root.findViewById(R.id.removeAttachmentButton);
	progressBar = (ProgressBar) root.findViewById(R.id.progressBar);

	final Optional<String> remEmail = getRememberedEmail();
	if (remEmail.isPresent()) {
	    email.setText(remEmail.get());
	}

	final FragmentManager fragmentManager = getFragmentManager();
	attachButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(final View v) {
		final FragmentTransaction ft = fragmentManager.beginTransaction();
		// Any dialog already shown under the same tag is removed first, so only one dialog is open
		// at a time.
		final Fragment prev = fragmentManager.findFragmentByTag("dialog");
		if (prev != null) {
		    ft.remove(prev);
		}
		ft.addToBackStack(null);
		final DialogFragment dialog = (DialogFragment) UGCAttachmentSelectionFragment.newInstance(getId());
		// Setting this fragment as the target lets the dialog reach the MediaSelectionController
		// callbacks.
		dialog.setTargetFragment(UGCFragment.this, 0);
		dialog.show(ft, "dialog");
	    }
	});
	submitButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(final View v) {
		// The form is disabled before validation, so a second tap cannot start a second upload.
		// Each failed check turns it back on. On success it stays off until onCompleted or
		// onFailed.
		disableForm();
		final boolean formOk = isFormComplete();
		if (formOk) {
		    final String tTitle = title.getText().toString();
		    final String tStory = story.getText().toString();
		    final String tEmail = email.getText().toString();
		    // An email field that is filled in but badly formed gets its own message, separate
		    // from the missing-fields one.
		    if (!isValidEmail(tEmail)) {
			showDialog(R.string.error_title, R.string.invalid_email);
			enableForm();
		    } else {
			final UGCSubmissionTask task = createUGCSubmissionTask(tTitle, tStory, tEmail);
			TaskUtils.execute(task);
		    }
		} else {
		    showDialog(R.string.error_title, R.string.missing_info_error);
		    enableForm();
		}
	    }
	});
	removeAttachmentButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(final View v) {
		removeAttachment();
	    }
	});

	return root;
    }

    /**
     * Shows a titled message dialog, replacing any dialog open under the shared "dialog" tag. The
     * back stack entry lets Back undo the transaction.
     */
    void showDialog(final int titleId, final int msgId) {
	final FragmentTransaction ft = getFragmentManager().beginTransaction();
	final Fragment prev = getFragmentManager().findFragmentByTag("dialog");
	if (prev != null) {
	    ft.remove(prev);
	}
	ft.addToBackStack(null);
	final DialogFragment dialog = UGCMessageFragment.newInstance(titleId, msgId);
	dialog.show(ft, "dialog");
    }

    /**
     * The email field is left as it is, so repeat submitters keep their address.
     */
    private void clearForm() {
	title.setText("");
	story.setText("");
	removeAttachment();
    }

    private void rememberSubmissionEmail(final String email) {
	// Null or empty addresses are never stored, so a saved address is not wiped out. commit writes
	// synchronously.
	if (!Strings.isNullOrEmpty(email)) {
	    final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(getActivity());
	    final SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(SUBMISSON_EMAIL_REMEMBER_KEY, email);
	    editor.commit();
	}
    }

    private Optional<String> getRememberedEmail() {
	final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(getActivity());
	return Optional.fromNullable(prefs.getString(SUBMISSON_EMAIL_REMEMBER_KEY, null));
    }

    private void removeAttachment() {
	attachment = Optional.absent();
	attachmentLayout.setVisibility(View.GONE);
	attachmentImagePreview.setImageDrawable(null);
	attachmentDescription.setText("");
	attachButton.setVisibility(View.VISIBLE);
    }

    private void disableForm() {
	attachButton.setClickable(false);
	title.setEnabled(false);
	story.setEnabled(false);
	email.setEnabled(false);
	submitButton.setBackgroundColor(getResources().getColor(R.color.disabled_gray));
	submitButton.setClickable(false);
    }

    private void enableForm() {
	attachButton.setClickable(true);
	title.setEnabled(true);
	story.setEnabled(true);
	email.setEnabled(true);
	submitButton.setBackgroundColor(getResources().getColor(R.color.holo_cta_blue));
	submitButton.setClickable(true);
    }

    private boolean isFormComplete() {
	final boolean hasTitle = title.getText().length() > 0;
	final boolean hasStory = story.getText().length() > 0;
	final boolean hasEmail = email.getText().length() > 0;
	// True only when all three fields are non-empty. Text made only of spaces counts as filled.
	return !(!hasEmail || !hasStory || !hasTitle);

    }

    private boolean isValidEmail(final String emailValue) {
	boolean result = false;
	if (emailValue != null && emailValue.length() > 0) {
	    // The part before the @ must be one or more non-empty segments joined by single dots. The
	    // part after it needs at least one dot, and its labels must be non-empty. So consecutive
	    // dots, a leading dot, or a domain with no dot all fail to match.
	    final Pattern p = Pattern.compile("^([^.@]+)(\\.[^.@]+)*@([^.@]+\\.)+([^.@]+)$");
	    final Matcher m = p.matcher(emailValue);
	    result = m.matches();
	}
	return result;
    }

    @Override
    public void onProgress(final long uploaded, final long total) {
	Log.d(TAG, String.format("Received progress update: uploaded %d of %d", uploaded, total));
	// Both values are cast to int for the progress bar.
	progressBar.setMax((int) total);
	progressBar.setProgress((int) uploaded);
	// At 90% the bar switches to indeterminate, since the rest of the wait cannot be measured. For
	// example, 900 of 1000 gives 900 >= 900.0, so it turns indeterminate. onStarted resets this
	// for the next upload.
	if (uploaded >= total * 0.9) {
	    progressBar.setIndeterminate(true);
	}

    }

    @Override
    public void onCompleted() {
	submitButton.setVisibility(View.VISIBLE);
	Toast.makeText(getActivity(), R.string.report_sent, Toast.LENGTH_LONG).show();
	progressBar.setVisibility(View.GONE);
	// The title, story and attachment are cleared only on success. On failure they are kept so the
	// user can retry.
	clearForm();
	enableForm();
    }

    @Override
    public void onFailed() {
	Log.d(TAG, "Received failed msg");
	progressBar.setVisibility(View.GONE);
	showDialog(R.string.error_title, R.string.general_error);
	enableForm();
    }

    @Override
    public void onStarted() {
	progressBar.setVisibility(View.VISIBLE);
	progressBar.setIndeterminate(false);
    }

    private UGCSubmissionTask createUGCSubmissionTask(final String title, final String story,
	    final String email) {
	final Context context = getActivity();
	final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
	// The email is saved before the upload runs, so it is remembered even if the submission then
	// fails.
	rememberSubmissionEmail(email);
	// Reads the service URL from preferences with a null default and passes it to the task
	// unchanged.
	final String ugcUrl = prefs.getString(AppSettings.UGC_WEBSERVICE_URL, null);
	final UGCSubmission submission = new UGCSubmission(title, email, story, attachment.orNull());
	final UGCSubmissionTask task = new UGCSubmissionTask(context, ugcUrl, submission, this);
	return task;
    }
}
