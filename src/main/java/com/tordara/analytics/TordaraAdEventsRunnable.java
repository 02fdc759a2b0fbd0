/*
 * Sends pending ad request, impression and click events in one JSON post to the ad-events URL from
 * the user settings, together with the IP and wifi values from AdEventState. The response is
 * parsed as user settings, applied and saved, and the local event files are deleted only when the
 * response held at least one value, so data from a failed post remains for a later run. The
 * context is held weakly and the run does nothing once it has been collected; every exception is
 * swallowed.
 */
package com.tordara.analytics;

import android.content.Context;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

public class TordaraAdEventsRunnable implements Runnable {
	//weak reference to context
	private final WeakReference<Context> contextReference;
 	
 	public TordaraAdEventsRunnable(Context context) {
 		this.contextReference = new WeakReference<Context>(context);		
 	}
 	
 	@Override
	public void run() {
		try {
			
			//Network operation in main thread is not allowed
			if(Looper.myLooper() == Looper.getMainLooper()) {
				Utils.log("TordaRaFlushDataRunnable inside main thread");				
			}

			
			Context context = null;
			if(contextReference != null) {
				context = contextReference.get();
			}

			if(context != null) {

				//Get global user settings
				UserSettings userSettings = UserSettings.getInstance(context);
		
				Utils utils = new Utils(context);
				// postAdUrlString points to ad events
				String postAdUrlString = userSettings.getAdEventsUrl();
				
				AdEventData requestEvents = AdEvents.getPendingEvents(context, AdEvents.EventType.REQUEST);
				AdEventData impressionEvents = AdEvents.getPendingEvents(context, AdEvents.EventType.IMPRESSION);
				AdEventData clickEvents = AdEvents.getPendingEvents(context, AdEvents.EventType.CLICK);
				
				// Nothing is posted when none of the three event types has pending data.
				if(requestEvents != null || impressionEvents != null || clickEvents != null) {
					AdEventState adEventState = AdEventState.getInstance();
					adEventState.loadFromDisk(context);
					JSONObject postData = new JSONObject();
					postData.put("ip", adEventState.getIpAddress());
					postData.put("wifi", adEventState.getWifi());

					if(requestEvents != null)
						postData.put("requests", requestEvents.getData());
					if(impressionEvents != null)
						postData.put("impressions", impressionEvents.getData());
					if(clickEvents != null)
						postData.put("clicks", clickEvents.getData());
					
					// A network failure throws here and, through the catch below, skips both the
					// settings update and the file deletion.
					String responseData = utils.postUrl(postAdUrlString, postData, context, 2000, 30000, false);

					//Unserialize response
					Map<String, String> values = UserSettingsResponse.unserialize(responseData);
					//Apply and persist the user settings from the response
					userSettings.load(values);
					userSettings.saveToDisk(context);
					// A null or empty response map counts as failure, so the pending events are
					// kept.
					if(values != null && values.size() > 0) {
						//Once the post is successful, delete all data
						if(requestEvents != null)
							requestEvents.deleteFiles();
						if(impressionEvents != null)
							impressionEvents.deleteFiles();
						if(clickEvents != null)
							clickEvents.deleteFiles();
					}
				}
			}
		
		} catch (Exception e) {
			//supress any networking errors
		}
	}
}
