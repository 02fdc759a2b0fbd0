/*
 * A dialog that lets the user attach a photo or video, either picked from existing content or
 * captured with a camera app. Each button starts an activity for result under its own request
 * code. onActivityResult turns the reply into a content URI and a media type, and AttachmentTask
 * then copies that content into a temp file off the main thread, building a UGCAttachmentInfo. The
 * outcome goes to the target fragment through a weakly held MediaSelectionController, and the
 * dialog dismisses itself either way. For photo captures, the destination URI is created before
 * launch and kept in pendingImageUri, which is what the capture reply uses.
 */
package com.obdaro.android.mln.ugc;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obdaro.android.common.TaskUtils;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.categoryviewer.UGCFragment;
import com.obdaro.android.mln.ugc.UGCAttachmentInfo.Type;
import com.google.common.base.Optional;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;

import static com.google.common.base.Optional.absent;
import static com.google.common.base.Optional.fromNullable;
import static com.google.common.base.Optional.of;

public class UGCAttachmentSelectionFragment extends DialogFragment {

  /**
   * Request codes are told apart in onActivityResult. Both select codes fall to its default
   * branch, where only RC_SELECT_VIDEO forces the video type.
   */
  static final int RC_CAPTURE_PHOTO = 10;
  static final int RC_SELECT_PHOTO = 20;
  static final int RC_CAPTURE_VIDEO = 30;
  static final int RC_SELECT_VIDEO = 40;
  private static final String UGC_PARENT_ID = "PARENT_ID";
  private static final String UGC_PREFIX = "UGC_";
  private static final String TAG = UGCAttachmentSelectionFragment.class.getSimpleName();
  /**
   * Starts as an empty reference, so get() returns null when no target was taken; every use checks
   * for null.
   */
  private WeakReference<MediaSelectionController> wController = new WeakReference<MediaSelectionController>(null);
  /**
   * Set just before a photo capture and cleared by either attachment outcome.
   */
  private Optional<Uri> pendingImageUri = Optional.absent();


  public UGCAttachmentSelectionFragment() {}

  /**
   * onCreate treats the presence of these arguments as its cue to take the target fragment, cast
   * to UGCFragment, as controller, so callers must also set a target fragment.
   */
  public static Fragment newInstance(int ugcFragmentId) {
    Fragment result = new UGCAttachmentSelectionFragment();
    Bundle args = new Bundle();
    args.putInt(UGC_PARENT_ID, ugcFragmentId);
    result.setArguments(args);
    return result;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    Bundle args = getArguments();
    if(args != null) {
      UGCFragment fragment = (UGCFragment) getTargetFragment();
      wController = new WeakReference<MediaSelectionController>(fragment);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The defaults are no URI and photo type. If the controller is already gone, nothing is chosen
    // and the dialog simply closes.
    Optional<Uri> mediaUri = absent();
    Type mediaType = Type.PHOTO;
    if(wController.get() != null) {
      switch (requestCode) {
        case RC_CAPTURE_PHOTO:
          if (resultCode == Activity.RESULT_OK) {
            // The capture reply's data is not read; the photo was written to the URI made before
            // launch. If creating that URI failed, it stays absent and the dialog closes.
            mediaUri = pendingImageUri;
          }
          break;
        case RC_CAPTURE_VIDEO:
          if (resultCode == Activity.RESULT_OK && data != null) {
            mediaUri = Optional.fromNullable(data.getData());
            mediaType = Type.VIDEO;
          }
          break;
        default:
          // Covers both select codes. A picked item counts as video if it came from the video
          // chooser or its encoded path contains "Video" or "video", e.g. "/video/media/12".
          // Anything else stays a photo.
          if (resultCode == Activity.RESULT_OK && data != null) {
            mediaUri = fromNullable(data.getData());
            if (mediaUri.isPresent()) {
              String path = mediaUri.get().getEncodedPath();
              if (requestCode == RC_SELECT_VIDEO || path.contains("Video") || path.contains("video")) {
                mediaType = Type.VIDEO;
              }
            }
          }
          break;
      }
    }
    if(mediaUri.isPresent()) {
      showAttachingProgress();
      AttachmentTask task = new AttachmentTask(this, mediaUri.get(), mediaType);
      TaskUtils.execute(task);
    } else {
      hideAttachingProgress();
      dismiss();
    }
  }

  /**
   * Swaps the choice buttons for the progress layout. It uses getView() directly, so onCreateView
   * must already have run.
   */
  private void showAttachingProgress() {
    View root = getView();
    View attachGroup = root.findViewById(R.id.attachSelectionLayout);
    View progressGroup = root.findViewById(R.id.attachProgressLayout);
    attachGroup.setVisibility(View.GONE);
    progressGroup.setVisibility(View.VISIBLE);
  }

  private void hideAttachingProgress() {
    View root = getView();
    View attachGroup = root.findViewById(R.id.attachSelectionLayout);
    View progressGroup = root.findViewById(R.id.attachProgressLayout);
    attachGroup.setVisibility(View.VISIBLE);
    progressGroup.setVisibility(View.GONE);
  }

  private void preallocateImageUri(Uri photoUri) {
    pendingImageUri = of(photoUri);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.ugc_attachment_layout, container, false);
    Button selectExistingPhotoButton = (Button) v.findViewById(R.id.selectExistingPhoto);
    Button selectExistingVideoButton = (Button) v.findViewById(R.id.selectExistingVideo);
    selectExistingPhotoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent mediaChooser = new Intent(Intent.ACTION_GET_CONTENT);
        mediaChooser.setType("image/*");
        startActivityForResult(mediaChooser, RC_SELECT_PHOTO);
      }
    });
    selectExistingVideoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent mediaChooser = new Intent(Intent.ACTION_GET_CONTENT);
        mediaChooser.setType("video/*");
        startActivityForResult(mediaChooser, RC_SELECT_VIDEO);
      }
    });
    Button photoButton = (Button) v.findViewById(R.id.selectPhoto);
    // Capture buttons are wired only when some activity can handle the capture intent; otherwise
    // they are hidden, so a press never launches an intent with no handler.
    PackageManager pkgMgr = getActivity().getPackageManager();
    Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    List<ResolveInfo> intentInfo = pkgMgr.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
    if (!intentInfo.isEmpty()) {
      photoButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Inserts a non-private image entry titled with a fresh UGC_ name into external media
          // and passes its URI as EXTRA_OUTPUT, so the camera writes the picture there. Any
          // failure is swallowed, and the capture starts without an output URI.
          ContentValues values = new ContentValues();
          values.put(MediaStore.Images.Media.IS_PRIVATE, false);
          String name = getNewAttachmentName();
          values.put(MediaStore.Images.Media.TITLE, name);
          Uri photoUri = null;
          try {
            ContentResolver resolver = getActivity().getContentResolver();
            photoUri = resolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            preallocateImageUri(photoUri);
          } catch (Exception e) {
          }
          Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
          if (photoUri != null) {
            i.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
          }
          startActivityForResult(i, RC_CAPTURE_PHOTO);
        }
      });
    } else {
      photoButton.setVisibility(View.GONE);
    }
    Button videoButton = (Button) v.findViewById(R.id.selectVideo);
    Intent i1 = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    if (!pkgMgr.queryIntentActivities(i1, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
      videoButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
          // Quality 0 asks for low quality, and the size limit is given in bytes.
          i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
          i.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 15000000); //15MB
          startActivityForResult(i, RC_CAPTURE_VIDEO);
        }
      });
    } else {
      videoButton.setVisibility(View.GONE);
    }
    Button cancelButton = (Button) v.findViewById(R.id.cancel);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    return v;
  }

  /**
   * Both outcomes clear the pending photo URI so a later capture cannot reuse it, notify the
   * controller if it is still alive, and dismiss.
   */
  private void handleFailedAttachment() {
    pendingImageUri = absent();
    MediaSelectionController controller = wController.get();
    if(controller != null) {
      controller.attachmentFailed();
    }
    dismiss();
  }

  private void handleSuccessfulAttachment(UGCAttachmentInfo ugcAttachmentInfo) {
    pendingImageUri = absent();
    MediaSelectionController controller = wController.get();
    if(controller != null) {
      controller.attachmentAdded(ugcAttachmentInfo);
    }
    dismiss();
  }

  /**
   * The name is UGC_ followed by the current time in milliseconds, so two calls within the same
   * millisecond return the same name.
   */
  public static String getNewAttachmentName() {
    return UGC_PREFIX + System.currentTimeMillis();
  }

  /**
   * Holds the fragment weakly; if the fragment has been collected, the copy is skipped and nothing
   * is reported.
   */
  private class AttachmentTask extends AsyncTask<Void, Void, UGCAttachmentInfo> {
    private Uri mediaUri;
    private Type mediaType;
    private WeakReference<UGCAttachmentSelectionFragment> wFragment;

    private AttachmentTask(UGCAttachmentSelectionFragment fragment , Uri mediaUri, Type mediaType) {
      this.mediaUri = mediaUri;
      this.mediaType = mediaType;
      wFragment = new WeakReference<UGCAttachmentSelectionFragment>(fragment);
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      UGCAttachmentSelectionFragment fragment = wFragment.get();
      if(fragment != null) {
        fragment.showAttachingProgress();
      }
    }

    @Override
    protected UGCAttachmentInfo doInBackground(Void... params) {
      UGCAttachmentInfo result = null;
      UGCAttachmentSelectionFragment fragment = wFragment.get();
      if(fragment != null) {
        // Copies the whole stream into a new temp file in the default temp directory and uses the
        // copied byte count as the size. The MIME type comes from the resolver and may be absent.
        // Any exception yields null, which onPostExecute reports as a failure.
        ContentResolver resolver = fragment.getActivity().getContentResolver();
        try {
          InputStream mediaIs = resolver.openInputStream(mediaUri);
          File tFile = File.createTempFile("ugc_", "m"+ System.currentTimeMillis());
          FileOutputStream fileOutputStream = new FileOutputStream(tFile);
          long len = ByteStreams.copy(mediaIs, fileOutputStream);
          fileOutputStream.close();
          Optional<String> mimeGuess = Optional.fromNullable(resolver.getType(mediaUri));
          result = new UGCAttachmentInfo(tFile.getAbsolutePath(), mediaType, len, mimeGuess);
        } catch (Exception e) {
          Log.d(TAG, "Unable to complete attachment");
        }
      }
      return result;
    }

    @Override
    protected void onPostExecute(UGCAttachmentInfo ugcAttachmentInfo) {
      super.onPostExecute(ugcAttachmentInfo);
      UGCAttachmentSelectionFragment fragment = wFragment.get();
      if(fragment != null) {
        if (ugcAttachmentInfo != null) {
          fragment.handleSuccessfulAttachment(ugcAttachmentInfo);
        } else {
          fragment.handleFailedAttachment();
        }
      }
    }
  }

  public static interface MediaSelectionController {
    void attachmentAdded(UGCAttachmentInfo attachment);
    void attachmentFailed();
  }
}
