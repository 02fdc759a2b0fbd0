/*
 * Drives the reader-upload form end to end against the harness's stub content server. Each test
 * starts from the form tab that setUp opens, fills the three text fields through fill, and clicks
 * submit. It then checks the result through toasts, the fragment tagged "dialog", the shadow alert
 * dialog and the requests the server recorded. The main looper is advanced by idle, and waitFor
 * polls a condition between idles, because the upload result arrives from another thread. The
 * failing-server case points the upload-URL preference at a local HttpServer that answers 500, so
 * the error path runs without the stub server.
 */
package com.obdaro.android.mln.categoryviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obdaro.android.mln.AppHarness;
import com.obdaro.android.mln.AppTestRunner;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.ugc.UGCAttachmentSelectionFragment;
import com.obdaro.android.mln.ugc.UGCMessageFragment;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.ContentServer;

/** Reader uploads: the UGC form, its attachment and its submission. */
@RunWith(AppTestRunner.class)
public class UGCFragmentTest {
    /**
     * Robolectric's application, used to read string resources for the expected messages and to
     * reach the app's shared preferences.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private AppHarness mHarness;
    private ContentServer mServer;
    private Activity mActivity;

    /** Opens the front page's "Listen and Share" tile and swipes to its second tab, the upload form. */
    @Before
    public void setUp() throws Exception {
        mHarness = AppHarness.withServer();
        mServer = mHarness.server();
        mHarness.launch();
        mHarness.tap("Listen and Share");
        mActivity = mHarness.frontActivity();
        ((SubcategoryViewPager) mActivity.findViewById(R.id.pager)).setCurrentItem(1);
        // Lets the page switch settle so the form's views exist before a test looks them up.
        mHarness.runUntilRest();
    }

    @After
    public void tearDown() {
        mHarness.stop();
    }

    /** The upload URL the settings give (setting 100023). */
    private void uploadTo(String url) {
        // commit writes synchronously, so the URL is stored before the next step of the test runs.
        MobileLocalNews.getSharedPreferences(mApp).edit().putString("100023", url).commit();
    }

    /**
     * Looks each field up by id inside the given view, which in the tests is the pager, so the ids
     * are found across its pages.
     */
    private static void fill(View form, String title, String story, String email) {
        ((TextView) form.findViewById(R.id.submissionTitle)).setText(title);
        ((TextView) form.findViewById(R.id.submissionContent)).setText(story);
        ((TextView) form.findViewById(R.id.submissionEmail)).setText(email);
    }

    private static void idle() {
        // Runs the tasks now queued on the main looper, such as a dialog being shown or an
        // activity result being handled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls for up to ten seconds of wall time. Each round idles the main looper so that
        // results posted from background threads get delivered, then sleeps 20 ms. An expired
        // deadline fails with "timed out" instead of looping forever.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }

    /**
     * Counts POST requests among everything the stub server has recorded since the harness
     * started, including any made during start-up.
     */
    private int posts() {
        int count = 0;
        for (ContentServer.Request request : mServer.requests()) {
            count += "POST".equals(request.method) ? 1 : 0;
        }
        return count;
    }

    private Object dialog() {
        // The form adds its attachment chooser and its messages as fragments under the tag
        // "dialog"; this returns null when none is added.
        return mActivity.getFragmentManager().findFragmentByTag("dialog");
    }

    /**
     * After a picture is picked, the multipart POST must carry the form fields and the exact file
     * bytes, and the success toast comes with title, story and attachment row cleared.
     */
    @Test
    public void storyWithPictureIsPostedWithFieldsAndFileAndFormClears() throws Exception {
        View form = mActivity.findViewById(R.id.pager);
        fill(form, "Flooded street", "Water on Main St.", "reader@mail.example.com");

        form.findViewById(R.id.attachmentButton).performClick();
        idle();
        UGCAttachmentSelectionFragment chooser = (UGCAttachmentSelectionFragment) dialog();
        chooser.getView().findViewById(R.id.selectExistingPhoto).performClick();
        // The chooser asks for a content picker of images; the shadow records the intent instead
        // of starting anything.
        Intent pick = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        File picture = new File(AppHarness.DATA_DIR, "start/images/blank.png");
        // Returns RESULT_OK with a file URI as the picker's answer; the form then shows the
        // attachment row, which waitFor awaits.
        shadowOf(mActivity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitFor(() -> form.findViewById(R.id.attachmentLayout).getVisibility() == View.VISIBLE);

        form.findViewById(R.id.submitButton).performClick();
        // Any toast ends the wait; its text is checked on the next line.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(mApp.getString(R.string.report_sent), ShadowToast.getTextOfLatestToast());
        // The newest recorded request is taken as the upload.
        ContentServer.Request post = mServer.requests().get(mServer.requests().size() - 1);
        assertEquals("/ugc/upload", post.path);
        Map<String, ContentServer.Request.Part> parts = post.parts();
        assertEquals("1", parts.get("act").text());
        // The user typed neither "from" nor "app_id"; they are added to the post without coming
        // from the form.
        assertEquals("sender@app.example", parts.get("from").text());
        assertEquals("42", parts.get("app_id").text());
        assertEquals("Flooded street", parts.get("subject").text());
        // The message joins labelled lines with <br>. The name reads "Not Provided" and the phone
        // is empty because the test fills neither field.
        assertEquals("<br>Name: Not Provided<br>Phone Number: <br>Email: reader@mail.example.com<br>Description: Water on Main St.",
                parts.get("message").text());
        assertNotNull(parts.get("uid"));
        assertArrayEquals(FileUtils.readFileToByteArray(picture), parts.get("userfile").data);
        // The email field is not checked; only title, story and the attachment row are expected to
        // reset.
        assertEquals("", ((TextView) form.findViewById(R.id.submissionTitle)).getText().toString());
        assertEquals("", ((TextView) form.findViewById(R.id.submissionContent)).getText().toString());
        assertEquals(View.GONE, form.findViewById(R.id.attachmentLayout).getVisibility());
    }

    /**
     * An address whose domain is "localhost" is refused on the device: the message fragment shows
     * the invalid-email text, and no POST reaches the server.
     */
    @Test
    public void badEmailIsRefusedBeforeAnythingIsSent() throws Exception {
        View form = mActivity.findViewById(R.id.pager);
        fill(form, "Flooded street", "Water on Main St.", "reader@localhost");

        form.findViewById(R.id.submitButton).performClick();
        idle();

        assertTrue(dialog() instanceof UGCMessageFragment);
        assertEquals(mApp.getString(R.string.invalid_email), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(0, posts());
    }

    @Test
    public void serverErrorShowsTheMessageFragment() throws Exception {
        // Port 0 lets the system choose a free port, which getAddress reads back. The handler
        // answers 500 with no body (length -1) and closes the exchange.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            uploadTo("http://127.0.0.1:" + failing.getAddress().getPort() + "/ugc/upload");
            View form = mActivity.findViewById(R.id.pager);
            fill(form, "Flooded street", "Water on Main St.", "reader@mail.example.com");

            form.findViewById(R.id.submitButton).performClick();
            // Waits for the fragment instead of idling once, because the failed request returns on
            // another thread.
            waitFor(() -> dialog() instanceof UGCMessageFragment);

            assertEquals(mApp.getString(R.string.general_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            // A failed upload leaves the form as typed.
            assertEquals("Flooded street", ((TextView) form.findViewById(R.id.submissionTitle)).getText().toString());
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            failing.stop(0);
        }
    }
}
