/*
 * Drives the tester login screen under Robolectric against the hosts stub server. A wrong password
 * is entered and submitted, and the test polls the main looper until the status text shows the
 * no-results message. It then checks that the submit button is back, the spinner is hidden and
 * exactly one request reached the server.
 */
package com.obdaro.android.mln.tester;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obdaro.android.mln.AppHarness;
import com.obdaro.android.mln.AppTestRunner;
import com.obdaro.android.mln.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubserver.ContentServer;

@RunWith(AppTestRunner.class)
public class TesterLoginActivityTest {
    private ContentServer mPublisher;

    @After
    public void stopPublisher() {
        if (mPublisher != null) {
            mPublisher.stop();
        }
    }

    @Test
    public void wrongPasswordGetsNoResultsAndTheSubmitButtonBack() throws Exception {
        mPublisher = AppHarness.startHostsServer();
        final TesterLoginActivity login = Robolectric.buildActivity(TesterLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("tester");
        ((EditText) login.findViewById(R.id.password)).setText("wrong");
        final View submit = login.findViewById(R.id.submit);
        submit.performClick();
        // Right after the click, and before any looper work has run, the button must already be
        // hidden.
        assertEquals(View.GONE, submit.getVisibility());

        final TextView status = (TextView) login.findViewById(R.id.status);
        final String noResults = login.getString(R.string.no_results_status);
        // Polls for up to 10 seconds. Each pass runs the main-looper tasks posted so far, then
        // sleeps 20 ms so work on other threads can advance. If time runs out, the asserts below
        // fail showing the actual status text.
        final long until = System.currentTimeMillis() + 10000;
        while (!noResults.contentEquals(status.getText()) && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(noResults, status.getText().toString());
        assertEquals(View.VISIBLE, submit.getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.loadingSpinner).getVisibility());
        // Exactly one request must reach the server for the single submit.
        assertEquals(1, mPublisher.requests().size());
    }
}
