/*
 * Content event for a viewed image. The image link becomes the content link, and only the action
 * name is specific here.
 */
package com.obdaro.android.mln.session.events;

public class OpenImageEvent extends BaseMLNContentEvent {

	public OpenImageEvent(String catId, String catName, String subcatId, String subcatName, String imageLink, String sessionId, long timestamp) {
		super(catId, catName, subcatId, subcatName, imageLink, sessionId, timestamp);
	}

	@Override
	public String getEventAction() {
		return "Image Viewed";
	}


}
