/*
 * Posts a user-submitted story, with an optional file attachment, to a given URL as a multipart
 * HTTP request on a background thread, and reports the outcome to an observer. The AsyncTask
 * lifecycle drives the flow. onPreExecute signals the start, and doInBackground builds and sends
 * the request. Upload progress is relayed through publishProgress to onProgressUpdate, and
 * onPostExecute maps the HTTP status to completed or failed. The context and observer are held
 * only weakly, so each callback is skipped once its target has been collected.
 */
package com.obdaro.android.mln.ugc;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Map;

public class UGCSubmissionTask extends AsyncTask<Void, Long, Integer> {

    /**
     * Callbacks run on the UI thread through the AsyncTask hooks: onStarted once, onProgress zero
     * or more times, then exactly one of onCompleted or onFailed.
     */
    public static interface UGCSubmissionObserver {
        public void onStarted();
        public void onProgress(long done, long total);
        public void onCompleted();
        public void onFailed();
    }

    public static final String TAG = UGCSubmissionTask.class.getSimpleName();

    private static final int CONNECTION_TIMEOUT_IN_MS = 10000;
    private static final String MESSAGE_FORMAT = "<br>Name: %s<br>Phone Number: %s<br>Email: %s<br>Description: %s";
    private static final String FROM_PARAM_KEY = "from";
    private static final String FROM_PARAM_VALUE = "sender@app.example";
    private static final String ACTION_PARAM_KEY = "act";
    private static final String ACTION_PARAM_VALUE = "1";
    private static final String LATITUDE_PARAM_KEY = "lat";
    private static final String LONGITUDE_PARAM_KEY = "lng";
    private static final String LINKID_PARAM_KEY = "app_id";
    private static final String MESSAGE_PARAM_KEY = "message";
    private static final String TITLE_PARAM_KEY = "subject";
    private static final String UID_PARAM_KEY = "uid";

    /**
     * Held weakly so a running upload does not keep the Context alive; get() returns null once it
     * has been collected.
     */
    private final WeakReference<Context> wContext;
    private final String url;
    private UGCSubmission mSubmission;

    private WeakReference<UGCSubmissionObserver> wObserver;

    public UGCSubmissionTask(Context context, String url, UGCSubmission submission, UGCSubmissionObserver observer) {
        wContext = new WeakReference<Context>(context);

        this.mSubmission = Preconditions.checkNotNull(submission);
        this.url = Preconditions.checkNotNull(url);
        this.wObserver = new WeakReference<UGCSubmissionObserver>(observer);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (wObserver.get() != null) {
            wObserver.get().onStarted();
        }
    }

    /**
     * Builds the text form fields sent alongside any attachment. ImmutableMap.Builder rejects
     * duplicate keys and null values, so every key here must be distinct and every getter must
     * return non-null.
     */
    private Map<String, String> getUgcStringParameters(Context context, UGCSubmission submission) {
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();

        builder.put(ACTION_PARAM_KEY, ACTION_PARAM_VALUE);
        builder.put(FROM_PARAM_KEY, FROM_PARAM_VALUE);

        Location loc = MobileLocalNews.getDetectedLocation();
        if (loc != null) {
            builder.put(LATITUDE_PARAM_KEY, Double.toString(loc.getLatitude()));
            builder.put(LONGITUDE_PARAM_KEY, Double.toString(loc.getLongitude()));
        } else {
            builder.put(LATITUDE_PARAM_KEY, "-999");
            builder.put(LONGITUDE_PARAM_KEY, "-999");
        }

        String uid = MobileLocalNews.getUuidHash(context);
        builder.put(UID_PARAM_KEY, uid);

        String appId = MobileLocalNews.getAppId();
        builder.put(LINKID_PARAM_KEY, appId);

        // The name slot is always "Not Provided" and the phone slot is always empty, whatever the
        // submission holds; only email and story come from it.
        String contactInfo = String.format(MESSAGE_FORMAT, "Not Provided", "", submission.getEmail(), submission.getStory());
        builder.put(MESSAGE_PARAM_KEY, contactInfo);
        builder.put(TITLE_PARAM_KEY, submission.getTitle());

        return builder.build();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        Integer rc;
        try {
            HttpRequest request = HttpRequest.post(url);

            request.connectTimeout(CONNECTION_TIMEOUT_IN_MS);
            request.progress(new HttpRequest.UploadProgress() {

                @Override
                public void onUpload(long uploaded, long total) {
                    // Passes exactly two values, uploaded bytes then total bytes, which is the
                    // shape onProgressUpdate checks for.
                    publishProgress(new Long[]{uploaded, total});
                }
            });

            if (mSubmission.getAttachmentInfo().isPresent()) {
                UGCAttachmentInfo ugcAttachmentInfo = mSubmission.getAttachmentInfo().get();
                File tFile = new File(ugcAttachmentInfo.getFileLocation());
                // The attachment's uploaded name is "submission" plus an extension derived from
                // its MIME type, for example "image/jpeg" gives "submission.jpg". Without a MIME
                // type it stays "submission" and is sent as application/octet-stream.
                String fileName = "submission";
                String mt = "application/octet-stream";

                Optional<String> mimeType = ugcAttachmentInfo.getMimeType();
                if (mimeType.isPresent()) {
                    mt = mimeType.get();

                    MimeTypeMap map = MimeTypeMap.getSingleton();
                    fileName += "." + map.getExtensionFromMimeType(mt);
                }

                // The file part is written before the text fields, so it comes first in the
                // multipart body.
                request.part("userfile", fileName, mt, tFile);

            }

            Map<String, String> otherParams = getUgcStringParameters(wContext.get(), mSubmission);
            for (Map.Entry<String, String> entry : otherParams.entrySet()) {
                request.part(entry.getKey(), entry.getValue());
            }

            // code() finishes writing the request body and blocks until the response status is
            // read, so the upload actually happens here.
            rc = request.code();
        } catch (Exception e) {
            Log.w(TAG, "Connection exception while trying to post UGC", e);
            rc = null;
        }
        return rc;
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
        Preconditions.checkArgument(values.length == 2);
        if (wObserver.get() != null) {
            wObserver.get().onProgress(values[0], values[1]);
        }
    }

    @Override
    protected void onPostExecute(Integer rc) {
        super.onPostExecute(rc);
        if (wObserver.get() != null) {
            // Only 2xx counts as success: 201 leads to onCompleted, while 302, 500 or a null code
            // from an exception lead to onFailed.
            if (rc != null && rc >= HttpURLConnection.HTTP_OK && rc < HttpURLConnection.HTTP_MULT_CHOICE) {
                wObserver.get().onCompleted();
            } else {
                wObserver.get().onFailed();
            }
        }
    }
}
