/*
 * Shows a dialog that lets the user turn push notifications on or off. When the view is built, it
 * reads the stored opt-in status; that status picks the message and is kept as the starting value
 * for session events. The opt-in button needs both a sender id and a registration URL in
 * preferences. It records an event and submits a registration callable to the application's shared
 * executor; on success it stores status 1 and toasts through the handler. The opt-out button works
 * the same way with an unregistration callable, needs only the URL and stores status 2. Both
 * buttons dismiss the dialog at once, without waiting for the background result.
 */
package com.obdaro.android.mln.frontpage;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.images.CoreImageUtils;
import com.obdaro.android.mln.push.PushUtils;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.settings.AppSettings;
import com.obdaro.android.mln.settings.PushRegistrationId;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.concurrent.Callable;

public class PushNotificationOptInFragment extends DialogFragment {

    /**
     * Set in onAttach; both click handlers depend on it being set before any click.
     */
    private MLNSession mSession;
    /**
     * Overwritten from preferences in onCreateView and passed as the first argument of every opt
     * event.
     */
    private int mStartingOptInStatus = 1;
    /**
     * Bound to the thread that creates the fragment; future callbacks post their toasts through it
     * instead of showing them on the executor thread.
     */
    private Handler mHandler = new Handler();

    public static PushNotificationOptInFragment newInstance() {
        PushNotificationOptInFragment pushNotificationFragment =
                new PushNotificationOptInFragment();
        return pushNotificationFragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the platform dialog theme with no title bar.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Dialog);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mSession = MLNSession.getExistingInstance(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.push_notification_optin_layout, container,
                false);
        ImageView headerLogoImage = (ImageView) v.findViewById(R.id.headerLogoImage);

        headerLogoImage.setImageBitmap(CoreImageUtils.getTableLogoBitmap(getActivity()));
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(v.getContext());
        final TextView message = (TextView) v.findViewById(R.id.pushMsgText);
        String msg = null;
        // Status 1 selects the continue message, 2 or 3 select the start message, and any other
        // value leaves msg null.
        mStartingOptInStatus = PushUtils.getOptInStatus(prefs);
        if (mStartingOptInStatus == 1) {
            msg = v.getResources().getString(R.string.continue_to_receive_push_notifications);
        } else if (mStartingOptInStatus == 2 ||
                mStartingOptInStatus == 3) {
            msg = v.getResources().getString(R.string.start_to_receive_push_notifications);
        }
        message.setText(msg);
        final Button optInButton = (Button) v.findViewById(R.id.opt_in_btn);
        // The application object supplies the shared executor used by both buttons.
        final MobileLocalNews mln = (MobileLocalNews) getActivity().getApplicationContext();

        optInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String pushSenderId = prefs.getString(AppSettings.ANDROID_PUSH_PROJECT_ID,
                        null);
                final String pushHostUrl = prefs.getString(AppSettings.PUSH_REGISTRATION_URL, null);
                final Context context = v.getContext();
                // If either value is missing, a toast is shown and nothing is recorded or
                // submitted, but the dialog is still dismissed.
                if (Strings.isNullOrEmpty(pushSenderId)
                        || Strings.isNullOrEmpty(pushHostUrl)) {
                    Toast.makeText(v.getContext(), "Not configured for push", Toast.LENGTH_LONG)
                            .show();
                } else {
                    // The event pairs the starting status with target value 1.
                    final Event event = mSession.getEventFactory()
                            .createPushOptEvent(mStartingOptInStatus,
                                    1);
                    mSession.recordEvent(event);
                    String appId = MobileLocalNews.getAppId();
                    // In test mode a fixed app id replaces the real one before the push key is
                    // derived.
                    if (MobileLocalNews.isInTestMode()) {
                        appId = "1042";
                    }
                    final String pushAppId = PushUtils.getAppKey(appId);
                    // The callable is only built here; it runs later on an executor thread.
                    Callable<Optional<PushRegistrationId>> callable = PushUtils
                            .getRegistrationCallable(
                                    mln, prefs, pushSenderId, pushHostUrl, pushAppId,
                                    MobileLocalNews.getClock());
                    final ListeningExecutorService executorServ = mln.getSharedExecutor();
                    final ListenableFuture<Optional<PushRegistrationId>> future = executorServ
                            .submit(
                                    callable);
                    // add a callback so we can tell when the future is complete or failed
                    Futures.addCallback(future, new FutureCallback<Optional<PushRegistrationId>>() {
                        @Override
                        public void onSuccess(
                                final Optional<PushRegistrationId> pushRegistrationIdOptional) {
                            // the opt-in is recorded even when no registration id came back
                            PushUtils.setOptInStatus(prefs, 1);
                            // Guava's two-argument addCallback runs this on the thread that
                            // completed the future, so the toast is posted to the handler. It uses
                            // the context captured from the clicked view before the dialog was
                            // dismissed.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "Push Notifications Enabled", Toast
                                            .LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            // On failure the stored opt-in status is left unchanged.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "Unable To register",
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                }
                // Runs right after the task is submitted, or after the not-configured toast.
                // Results show up as toasts once the dialog is gone.
                dismiss();
            }
        });

        final Button optOutButton = (Button) v.findViewById(R.id.opt_out_btn);
        optOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = v.getContext();
                final String pushHostUrl = prefs.getString(AppSettings.PUSH_REGISTRATION_URL, null);
                // Opting out needs only the registration URL. Without it, no event is recorded, no
                // toast is shown, and the dialog just closes.
                if (!Strings.isNullOrEmpty(pushHostUrl)) {
                    final Event event = mSession.getEventFactory()
                            .createPushOptEvent(mStartingOptInStatus, 2);
                    mSession.recordEvent(event);

                    String appId = MobileLocalNews.getAppId();
                    if (MobileLocalNews.isInTestMode()) {
                        appId = "1042";
                    }
                    final String pushAppId = PushUtils.getAppKey(appId);
                    Callable<Optional<PushRegistrationId>> callable = PushUtils
                            .getUnregistrationCallable(prefs, pushHostUrl, pushAppId);

                    final ListeningExecutorService executorServ = mln.getSharedExecutor();
                    final ListenableFuture<Optional<PushRegistrationId>> future = executorServ
                            .submit(
                                    callable);
                    // add a callback so we can tell when the future is complete or failed
                    Futures.addCallback(future, new FutureCallback<Optional<PushRegistrationId>>() {
                        @Override
                        public void onSuccess(
                                final Optional<PushRegistrationId> pushRegistrationIdOptional) {
                            // Status 2 is stored on any successful completion, whatever the
                            // Optional holds.
                            PushUtils.setOptInStatus(prefs, 2);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "Push Notifications Disabled",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "Unable To Un-register",
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                }

                // Dismisses whether or not an unregistration was started.
                dismiss();
            }
        });
        return v;
    }
}
