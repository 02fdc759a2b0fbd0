package com.vervewireless.advert;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Task for retrieving ads from server
 */
class GetAdsTask extends AsyncTask<AdRequest, Void, AdResponse> {
	
	/** HTTP client used for making requests */
	private HttpClient httpClient;
	private final String baseUrl;
	private final String requestId;
	private AdResponse adResponse;
	private AdError error;
	private final AdListener listener;
	/**
	 * Written under the lock on the main thread and read in onPostExecute without it.
	 */
	private volatile boolean canceled = false;
	/**
	 * Guarded by this; set on the worker thread in doRequest and aborted on the main thread in
	 * onCancelled.
	 */
	private HttpUriRequest pendigRequest = null;

	
	/**
	 * Create a new Ad retrieval task
	 * 
	 * @param baseUrl Base URL to submit the request to
	 * @param requestId Request ID to include on the requests
	 * @param listener Listener for receiving callbacks
	 */
	public GetAdsTask(String baseUrl, String requestId, AdListener listener) {
		this.baseUrl = baseUrl;
		this.requestId = requestId;
		this.listener = listener;
	}
	
	/**
	 * @return the HTTP client used for making the request
	 */
	public HttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * Set HTTP client to use
	 * 
	 * @param httpClient HTTP client
	 */
	public void setHttpClient(HttpClient httpClient) {
		this.httpClient = httpClient;
	}
	
	@Override
	protected void onCancelled() {
		synchronized (this) {
			// Make sure we stop whatever thread is in execute() as fast as possible :-)
			this.canceled = true;
			if (pendigRequest != null) {
				Logger.logDebug("Canceling " + pendigRequest.getURI());
				// Makes the execute() blocked on the worker thread fail with an I/O exception
				// instead of running to its end.
				pendigRequest.abort();
				pendigRequest = null;
			}
		}
		super.onCancelled();
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected AdResponse doInBackground(AdRequest...args) {
		
		// Only the first request is used; any further arguments are ignored.
		final AdRequest adRequest = args[0];
		AdResponse response = null;
		
		try {
			response = doRequest(adRequest);
		} catch (IOException ex) {
			error = new AdError(AdError.Error.NETWORK_ERROR, ex);
			Logger.logDebug("Failed to retrieve ads", ex);
		} catch (XmlPullParserException ex) {
			Logger.logDebug("Could not parse the XML", ex);
			error = new AdError(AdError.Error.BAD_RESPONSE, ex);
		} catch (Exception ex) {
			// Runtime exceptions, including parse failures, become BAD_RESPONSE instead of
			// escaping doInBackground.
			ex.printStackTrace();
			error = new AdError(AdError.Error.BAD_RESPONSE, ex);
		}
		
		// Null on every failure; onPostExecute decides from the error and adResponse fields, not
		// from this value.
		return response;
	}
	
	AdResponse doRequest(AdRequest adRequest) throws IOException, XmlPullParserException {
		
		AdResponse response = null;
		
		
		HttpUriRequest request;
		// The lock pairs with onCancelled, so pendigRequest is never read while it is being
		// assigned.
		synchronized (this) {
			request = adRequest.createRequest(baseUrl, requestId);
			pendigRequest = request;
		}
		HttpResponse httpResponse;
		try {
			Logger.logDebug("Requesting: " + request.getURI());
			
			httpResponse = httpClient.execute(request); 
		} catch (InterruptedIOException ex) {
			Logger.logDebug("Ad request was canceled");
			error = new AdError(AdError.Error.CANCELED, ex);
			return response;
		} catch (NullPointerException ex) {
			Logger.logDebug("Ad request failed through proxy");
			error = new AdError(AdError.Error.CANCELED, ex);
			return response;
		}
		
		// Taken before the try, so the finally consumes it on every path, including the non-2xx
		// return, and frees the connection.
		HttpEntity entity = httpResponse.getEntity(); 
		
		try {
			final int statusCode = httpResponse.getStatusLine().getStatusCode();
			
			if (httpResponse.getEntity() == null) {
				Logger.logDebug("Got response " + statusCode + ", no content response"); 
				error = new AdError(AdError.Error.BAD_RESPONSE, null);
			} else {
				final Header contentType = httpResponse.getEntity().getContentType();
				
				// Only 2xx codes produce an AdResponse; every other code is reported as
				// INVALID_REQUEST.
				if (statusCode >= 200 && statusCode < 300) {
					// Stored in the field, which onPostExecute reads; for text/plain it stays as
					// constructed, and isEmpty decides the callback.
					adResponse = new AdResponse();
					// Responses of content type text/plain carry no XML ad,
					// so the XML parser is not used on them.
					if (contentType == null || !"text/plain".equals(contentType.getValue())) {
						adResponse.parse(httpResponse);
					}
					Logger.logDebug("Got response " + statusCode + ", ad empty: " + adResponse.isEmpty());
					response = adResponse;
				} else {
					Logger.logDebug("Ad request failed with status " + statusCode);
					error = new AdError(AdError.Error.INVALID_REQUEST, null);
					return response;
				}
			}

		} finally {
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (IOException ex) {
					Logger.logDebug("Failed to consume content", ex);
				}
			}
		}
		
		return response;
	}
	
	@Override
	protected void onPostExecute(AdResponse result) {
		super.onPostExecute(result);
		// Checked first, so a canceled task calls no listener; error comes before adResponse,
		// which is null on failures.
		if(canceled) {
			Logger.logDebug("Ad request canceled: " + error, error.getCause());
		} else if (error != null) {
			Logger.logDebug("Ad request failed: " + error, error.getCause());
			listener.onAdError(error);
		} else if (adResponse.isEmpty()) {
			Logger.logDebug("Empty Ad");
			listener.onNoAdReturned(adResponse);
		} else {
			Logger.logDebug("Ad loaded");
			listener.onAdLoaded(adResponse);
		}
	}

}
