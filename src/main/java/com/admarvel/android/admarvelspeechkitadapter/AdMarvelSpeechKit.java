package com.admarvel.android.admarvelspeechkitadapter;

import android.content.Context;

import org.json.JSONException;

/*
 * The SDK adapter for nuance speech kit
 */
public class AdMarvelSpeechKit {
	public static final int INVALID_AD_ID = -1;
	private static final String adNetworkId = "admarvel";
	public static final int SDK_VERSION = 1;
	private byte[] appKey = null;
	private String server = null;
	private int port = -1;

	private String speechKitAppId = null;
	private NuanceSpeechKit speechKit = null;
	private String bannerId;
	private String siteId;

	private AdMarvelSpeechKit() {
		speechKit = new NuanceSpeechKit();
	}

	/**
	 * Logs an event in the nuance speech kit for the current site and banner.
	 */

	public void logEvent() {

		if (adNetworkId != null && speechKit != null) {
			speechKit.logEvent(adNetworkId, siteId, bannerId);
		}
	}

	public static AdMarvelSpeechKit getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * The holder class is loaded only on the first getInstance call, and the JVM runs its
	 * initializer once.
	 */
	private static class SingletonHolder {
		public static final AdMarvelSpeechKit INSTANCE = new AdMarvelSpeechKit();
	}

	public NuanceSpeechKit getSpeechKit() {
		return speechKit;
	}

	/**
	 * Stores the speech kit credentials; the app key is given as a hex string.
	 * 
	 * @throws JSONException
	 */

	public void authorize(String applicationId, String appKey, String server, int port) throws JSONException {
		speechKitAppId = applicationId;
		this.appKey = hexStringToBytes(appKey);
		this.server = server;
		this.port = port;
	}

	/**
	 * Stores the speech kit credentials; the app key is given as raw bytes.
	 * 
	 * @throws JSONException
	 */
	public void authorize(String applicationId, byte[] appKey, String server, int port) throws JSONException {
		speechKitAppId = applicationId;
		this.appKey = appKey;
		this.server = server;
		this.port = port;
	}

	public void initializeSpeechKit(Speech speechKitListener, Context context, String bannerId, String siteId) {

		if (speechKit != null) {
			speechKit.setSpeechKitListener(speechKitListener);
			// This passes whatever authorize stored; if authorize was never called, it passes null
			// and -1.
			speechKit.initialize(speechKitAppId, server, port, appKey, context);
			// logEvent sends null site and banner ids until this has run.
			this.bannerId = bannerId;
			this.siteId = siteId;
		}
	}

	private byte[] hexStringToBytes(String pKey) {
		// Two hex characters make one byte, so "0aff" gives {0x0A, -1}. An odd length throws
		// StringIndexOutOfBoundsException, and non-hex text throws NumberFormatException.
		byte[] byteArray = new byte[pKey.length() / 2];
		for (int i = 0; i < pKey.length(); i += 2) {
			int tempInt = Integer.parseInt(pKey.substring(i, i + 2), 16);
			// The cast keeps the low 8 bits, so 255 becomes -1.
			byte b = (byte) tempInt;
			byteArray[i / 2] = b;
		}
		return byteArray;
	}
}
