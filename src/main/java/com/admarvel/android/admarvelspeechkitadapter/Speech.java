/*
 * Bridges JavaScript running inside an ad web view to a speech engine and to the web view's own
 * audio player. Methods marked @JavascriptInterface are called from page script, and most first
 * fetch the web view from a weak reference and return when it is gone or shutting down. Speech
 * requests then authorize the AdMarvelSpeechKit wrapper with the static server settings, register
 * this object as its listener and forward the request to its NuanceSpeechKit. Page script names
 * its handlers through registerSpeechKitEvents; the listener methods later build
 * "window.<handler>(...)" calls and inject them back into the web view. authorizeSpeechkit sets
 * the static settings that the speech methods read, so it is meant to run before them.
 */
package com.admarvel.android.admarvelspeechkitadapter;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;

import com.admarvel.android.ads.AdMarvelInternalWebView;
import com.admarvel.android.util.Logging;
import com.admarvel.speechkit.speech.Abstract;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Being both the script bridge and the engine listener keeps the registered handler names and the
 * web view they are injected into on one object.
 */
public class Speech extends Abstract implements NuanceSpeechKit.Listener{
    /**
     * Each of these seven fields holds the name of a global script function set by
     * registerSpeechKitEvents; the matching listener method injects a call to it only when the
     * name is non-null and non-empty.
     */
    public String audioLevelChangeCallback = null;
    public String backgroundAudioLevelCallback = null;
    public String recognitionResultCallback = null;
    public String voiceErrorCallback = null;
    public String voiceStateChangeCallback = null;
    public String customVoiceWordsAddedCallback = null;
    public String customVoiceWordsDeletedCallback = null;
    /**
     * Held weakly so this bridge does not keep the context alive; captured once, at construction
     * or in initSpeechMembers, and passed to initializeSpeechKit on each speech request.
     */
    private WeakReference<Context> contextReference;
    /**
     * Last value received in onAudioLevelUpdate; getAudioLevel returns it, and it reads 0.0 before
     * any update.
     */
    private double currentAudioLevel;
    /**
     * Both ids are passed through unchanged to initializeSpeechKit on every speech request.
     */
    private String adId;
    private String siteId;
    
    
    /**
     * Leaves the web view reference, context and ids unset; initSpeechMembers sets the same
     * members afterwards.
     */
    public Speech(){
        
    }
    /**
     * Same setup as initSpeechMembers; the context is read from the web view once, here, rather
     * than on each call.
     */
    public Speech(AdMarvelInternalWebView adMarvelInternalWebView, String adId, String siteId){
        adMarvelInternalWebViewReference = new WeakReference<AdMarvelInternalWebView>(adMarvelInternalWebView);
        contextReference = new WeakReference<Context>(adMarvelInternalWebView.getContext());
        this.adId = adId;
        this.siteId = siteId;
    }
    
    /**
     * Initializes the members the Speech adapter needs.
     * @param adMarvelInternalWebView Webview instance
     * @param adId adid
     * @param siteId siteId
     */
    public void initSpeechMembers(AdMarvelInternalWebView adMarvelInternalWebView, String adId, String siteId){
        adMarvelInternalWebViewReference = new WeakReference<AdMarvelInternalWebView>(adMarvelInternalWebView);
        contextReference = new WeakReference<Context>(adMarvelInternalWebView.getContext());
        this.adId = adId;
        this.siteId = siteId;
    }
    
    /**
     * Text to Speech integration with Nuance Speechkit.
     * @param textToSpeech Text to speech
     * @param languageCode Language code
     */
    @JavascriptInterface
    public void textToSpeech(final String textToSpeech, final String languageCode){
        Logging.log("textToSpeech");

        // The wrapper comes from getInstance rather than being owned by this object, so
        // authorization and listener registration done here go through that shared access point.
        final AdMarvelSpeechKit adMarvelSpeechKit = AdMarvelSpeechKit.getInstance();
        final AdMarvelInternalWebView adMarvelInternalWebView = adMarvelInternalWebViewReference.get(); 
        // Returns without speaking when the web view has been collected or is shutting down, or
        // when no wrapper is available.
        if ((adMarvelInternalWebView == null) || adMarvelInternalWebView.isSignalShutdown() || adMarvelSpeechKit == null) return;

            
        // Nuance speech kit integration
        if (adMarvelSpeechKit != null) {
            try {
                // The port is kept as a string set from script, so parsing can fail; a
                // NumberFormatException is swallowed and the method still goes on to fetch and use
                // the engine.
                adMarvelSpeechKit.authorize(SPEECH_KIT_APP_ID, SPEECH_KIT_APPLLICATION_KEY, SPEECH_KIT_SERVER, Integer.parseInt(SPEECH_KIT_PORT));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
            }
        }
        // The engine is fetched before initializeSpeechKit runs, and the null check below decides
        // whether anything is spoken on this call.
        NuanceSpeechKit speechKit = adMarvelSpeechKit.getSpeechKit();
        // Registers this object as listener with the current context and the ad and site ids, only
        // when a context reference has been set.
        if(contextReference != null)
            adMarvelSpeechKit.initializeSpeechKit(this, contextReference.get(), adId, siteId);
        
        if(speechKit != null){
            // Current engine actions are stopped before the new utterance is requested.
            speechKit.stopActions();    
            speechKit.textToSpeech(textToSpeech, languageCode);
        }
    }

    /**
     * Nuance speech recognition start recording.
     * @param languageCode Language code
     */
    @JavascriptInterface
    public void startRecording(final String languageCode){
        final AdMarvelInternalWebView adMarvelInternalWebView = adMarvelInternalWebViewReference.get(); 
        if ((adMarvelInternalWebView == null) || adMarvelInternalWebView.isSignalShutdown() ) return;
        Logging.log("startRecording");
        // Every step below sits in one try, so an exception at any step, for example from parsing
        // the port, skips the remaining steps and recording does not start.
        AdMarvelSpeechKit adMarvelSpeechKit = AdMarvelSpeechKit.getInstance();

            try {
                
                    adMarvelSpeechKit.authorize(SPEECH_KIT_APP_ID, SPEECH_KIT_APPLLICATION_KEY, SPEECH_KIT_SERVER, Integer.parseInt(SPEECH_KIT_PORT));
                    NuanceSpeechKit speechKit = adMarvelSpeechKit.getSpeechKit();
                    adMarvelSpeechKit.initializeSpeechKit(Speech.this, contextReference.get(), adId, siteId);
                    // Here the listener is registered before current actions are stopped, and
                    // recording starts only after both.
                    speechKit.stopActions();
                    speechKit.startRecording(languageCode);
                
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
            } catch (Exception e) {
            }
    }

    
    /**
     * Private function for adding or removing the custom list of words
     * @param isCustomWordsAdded Set true for adding custom words and false to remove custom words
     * @param listOfCommaSeparatedCustomWords List of comma separated words to be added or removed (Example: AdMarvel,Speech,Speechkit)
     */
    @JavascriptInterface
    private void addOrRemoveCustomWords(boolean isCustomWordsAdded,final String listOfCommaSeparatedCustomWords){
        // Shared by addCustomVoiceWords and deleteCustomVoiceWords; any exception, including one
        // from authorization, a null engine or a null word list, is logged and the update is
        // skipped.
        try{
            final AdMarvelInternalWebView adMarvelInternalWebView = adMarvelInternalWebViewReference.get(); 
            if ((adMarvelInternalWebView == null) || adMarvelInternalWebView.isSignalShutdown() ) return;
            
            Logging.log("addOrRemoveCustomWords");
            final AdMarvelSpeechKit adMarvelSpeechKit = AdMarvelSpeechKit.getInstance();
                
                    adMarvelSpeechKit.authorize(SPEECH_KIT_APP_ID, SPEECH_KIT_APPLLICATION_KEY, SPEECH_KIT_SERVER, Integer.parseInt(SPEECH_KIT_PORT));
                    NuanceSpeechKit speechKit = adMarvelSpeechKit.getSpeechKit();
                    // In this path current actions are stopped before the listener is registered,
                    // the reverse of startRecording.
                    speechKit.stopActions();
                    adMarvelSpeechKit.initializeSpeechKit(Speech.this, contextReference.get(), adId, siteId);
                    // Splitting " AdMarvel, Speech ,Speechkit" gives three parts that the loop
                    // trims to "AdMarvel", "Speech" and "Speechkit"; consecutive commas leave an
                    // empty entry between them, while String.split drops trailing empty entries.
                    String[] arr = listOfCommaSeparatedCustomWords.split(",");
                    for(int i = 0; i < arr.length; i++){
                        arr[i] = arr[i].trim();
                    }
                    // The flag only selects the operation; the same trimmed array is sent either
                    // way.
                    if(isCustomWordsAdded){
                        speechKit.updateCustomWords(NuanceSpeechKit.CustomWordsOp.Add, arr);
                    }else{
                        speechKit.updateCustomWords(NuanceSpeechKit.CustomWordsOp.Remove, arr);
                    }
        }catch (Exception e) {
            Logging.log("Exception" + e.getMessage());
        }

    }
    
    
    /**
     * Add custom voice words.
     * @param listOfCommaSeparatedCustomWords List of comma separated words to be added (Example: AdMarvel,Speech,Speechkit)
     */
    @JavascriptInterface
    public void addCustomVoiceWords(final String listOfCommaSeparatedCustomWords){
        try{
            final AdMarvelInternalWebView adMarvelInternalWebView = adMarvelInternalWebViewReference.get(); 
            if ((adMarvelInternalWebView == null) || adMarvelInternalWebView.isSignalShutdown() ) return;
            
            Logging.log("Adding custom words: '" + listOfCommaSeparatedCustomWords + "'");
            // The web view check is repeated inside the helper, so the shutdown test runs twice
            // per call.
            addOrRemoveCustomWords(true, listOfCommaSeparatedCustomWords);
        }catch (Exception e) {
            Logging.log("Exception" + e.getMessage());
        }

    }
    
    
    /**
     * Delete custom voice words.
     * @param listOfCommaSeparatedCustomWords List of comma separated words to be deleted (Example: AdMarvel,Speech,Speechkit)
     */
    @JavascriptInterface
    public void deleteCustomVoiceWords(final String listOfCommaSeparatedCustomWords){
        try{
            final AdMarvelInternalWebView adMarvelInternalWebView = adMarvelInternalWebViewReference.get(); 
            if ((adMarvelInternalWebView == null) || adMarvelInternalWebView.isSignalShutdown() ) return;
            
            Logging.log("Deleting custom words: '" + listOfCommaSeparatedCustomWords + "'");
            // Passes false so the helper removes the words instead of adding them.
            addOrRemoveCustomWords(false, listOfCommaSeparatedCustomWords);
        }catch (Exception e) {
            Logging.log("Exception" + e.getMessage());
        }

    }

    /**
     * Release voice recording.
     */
    @JavascriptInterface
    public void releaseVoice(){
        try{
            final AdMarvelInternalWebView adMarvelInternalWebView = adMarvelInternalWebViewReference.get(); 
            if ((adMarvelInternalWebView == null) || adMarvelInternalWebView.isSignalShutdown() ) return;
            
            Logging.log("releaseVoice");
            AdMarvelSpeechKit adMarvelSpeechKit = AdMarvelSpeechKit.getInstance();
            // Release goes straight to the engine without authorization or listener registration;
            // a null engine throws and the exception is only logged.
            adMarvelSpeechKit.getSpeechKit().release();
        }catch (Exception e) {
            Logging.log("Exception" + e.getMessage());
        }

    }

    /**
     * Stop voice recording.
     */
    @JavascriptInterface
    public void endRecording(){
        try{
            final AdMarvelInternalWebView adMarvelInternalWebView = adMarvelInternalWebViewReference.get(); 
            if ((adMarvelInternalWebView == null) || adMarvelInternalWebView.isSignalShutdown() ) return;
            
            Logging.log("endRecording");
            AdMarvelSpeechKit adMarvelSpeechKit = AdMarvelSpeechKit.getInstance();
            // Like releaseVoice, this skips authorization and listener setup and uses whatever
            // engine the wrapper already holds; a null engine throws and is only logged.
            adMarvelSpeechKit.getSpeechKit().endRecording();
        }catch (Exception e) {
            Logging.log("Exception" + e.getMessage());
        }

    }

    /**
     * Get audio level
     * @return Audio level
     */
    @JavascriptInterface
    public double getAudioLevel(){
        // Reports 0 when the web view is gone or shutting down; otherwise the value cached by the
        // latest onAudioLevelUpdate, which is also 0 before any update, so the two cases look
        // alike to the caller.
        double result = 0;
        try{
            final AdMarvelInternalWebView adMarvelInternalWebView = adMarvelInternalWebViewReference.get(); 
            if ((adMarvelInternalWebView == null) || adMarvelInternalWebView.isSignalShutdown() ) return result;
            
            Logging.log("getAudioLevel");
            result = this.currentAudioLevel;
        }catch (Exception e) {
            Logging.log("Exception" + e.getMessage());
        }

        return result;
        
    }

    /**
     * Start sample recording to get the background noise.
     */
    @JavascriptInterface
    public void startSampleRecording(){
        try{
            final AdMarvelInternalWebView adMarvelInternalWebView = adMarvelInternalWebViewReference.get(); 
            if ((adMarvelInternalWebView == null) || adMarvelInternalWebView.isSignalShutdown() ) return;
            
            Logging.log("startSampleRecording");

            final AdMarvelSpeechKit adMarvelSpeechKit = AdMarvelSpeechKit.getInstance();
            // A null engine or a failed port parse lands in the catch below and is only logged.
            if (adMarvelSpeechKit != null) {

                    adMarvelSpeechKit.authorize(SPEECH_KIT_APP_ID, SPEECH_KIT_APPLLICATION_KEY, SPEECH_KIT_SERVER, Integer.parseInt(SPEECH_KIT_PORT));
                    NuanceSpeechKit speechKit = adMarvelSpeechKit.getSpeechKit();
                    adMarvelSpeechKit.initializeSpeechKit(Speech.this, contextReference.get(), adId, siteId);
                    // Unlike startRecording, current actions are not stopped before sampling
                    // starts.
                    speechKit.startSampleRecording();

            }
        }catch (Exception e) {
            Logging.log("Exception" + e.getMessage());
        }

    }

    /**
     * Fetch the recognition results as a JSON array.
     * @return A JSON array of objects holding the score and the result string of each recognition result
     */
    @JavascriptInterface
    public String getRecognitionResults(){
        // Returns null when the web view is gone or on any exception, "[]" when the engine reports
        // no results, and otherwise a JSON array string built by hand.
        String result = null;
        try{
            final AdMarvelInternalWebView adMarvelInternalWebView = adMarvelInternalWebViewReference.get(); 
            if ((adMarvelInternalWebView == null) || adMarvelInternalWebView.isSignalShutdown() ) return result;
            
            Logging.log("getRecognitionResults");
            if(AdMarvelSpeechKit.getInstance().getSpeechKit().getResults() != null){//return a JSONArray
                final StringBuilder builder = new StringBuilder(1024);
                builder.append('[');
                // dirty records that one element has been written, so a comma goes before every
                // element except the first.
                boolean dirty = false;
                for (NuanceSpeechKit.Result setElement : AdMarvelSpeechKit.getInstance().getSpeechKit().getResults()) {
                    if (dirty)
                       builder.append(',');
                    else
                       dirty = true;
                    // For results ("hello", score A) and ("yellow", score B) the output is
                    // [{"score":A,"result":"hello"},{"score":B,"result":"yellow"}], with each
                    // score appended in StringBuilder's default text form for its type.
                    builder.append('{')
                            .append("\"score\":").append(setElement.getResultScore()).append(',')
                            .append("\"result\":\"").append(setElement.getResultString()).append('"')
                   .append('}');
                   
                }
                builder.append(']');
                return(builder.toString());
            }else{
                // A new empty JSONArray serializes to "[]", so script sees an empty array rather
                // than null.
                return new JSONArray().toString();
            }
        }catch (Exception e) {
            Logging.log("Exception" + e.getMessage());
        }

        return result;
    }

    /**
     * Get voice state
     * @return The current state of the speech kit
     */
    @JavascriptInterface
    public String getVoiceState(){
        // Stays null when the web view is gone or shutting down, or when the engine lookup throws;
        // otherwise it is the state's toString form.
        String testState = null;
        try{
            final AdMarvelInternalWebView adMarvelInternalWebView = adMarvelInternalWebViewReference.get(); 
            if ((adMarvelInternalWebView == null) || adMarvelInternalWebView.isSignalShutdown() ) return null;
            
            Logging.log("state getting called" + AdMarvelSpeechKit.getInstance().getSpeechKit());
            testState = AdMarvelSpeechKit.getInstance().getSpeechKit().getState().toString();
        }catch (Exception e) {
            Logging.log("Exception" + e.getMessage());
        }

        return testState;
        
    }
    
    /**
     * Required override with an empty body, so the callback fields keep their values when it is
     * called.
     */
    @Override
    public void stopAllListeners(){
        
    }

    /**
     * Handles two URL forms: packaged raw resources named by an android.resource URL, and other
     * URLs, which are normalized and validated before playback is handed to the web view.
     */
    @JavascriptInterface
    /**
     * Play audio within the webview
     * @param url to the audio content
     */
    public void playAudio(String url, boolean autoPlay, boolean controls, boolean loop, boolean position, String startStyle, String stopStyle, float positionUpdatePeriodMs) {
        AdMarvelInternalWebView internalWebView = adMarvelInternalWebViewReference.get();
        if ((internalWebView != null) && internalWebView.isSignalShutdown() ) return;
        
        Logging.log("playAudio: url: " + url + " autoPlay: " + autoPlay + " controls: " + controls + " loop: " + loop + " position: " + position + " startStyle: " + startStyle + " stopStyle: " + stopStyle + " positionUpdatePeriodMs: " + positionUpdatePeriodMs );
        if(url.contains("android.resource")){
            int begin = url.lastIndexOf("/");
            begin++;
            int end = url.lastIndexOf(".");
            if (end < begin) end = url.length();
            String resource = url.substring(begin, end);
            
            // Stays -1 only if the lookup throws; getIdentifier itself returns 0 when no raw
            // resource has that name.
            int resourceId = -1;
            try{
                Context context = adMarvelInternalWebViewReference.get().getContext();
                resourceId = context.getResources().getIdentifier(resource, "raw", context.getPackageName());
            }catch (Exception e) {
                e.printStackTrace();
            }
            
            // The URI is rebuilt from the app's own package name and the numeric id, so only the
            // last segment of the incoming URL is used.
            String uriString = "android.resource://"+adMarvelInternalWebViewReference.get().getContext().getPackageName()+"/"+resourceId; 
            // positionUpdatePeriodMs is truncated toward zero by the cast, so 250.9 becomes 250.
            adMarvelInternalWebViewReference.get().playAudio(uriString, autoPlay, controls, loop, position, startStyle, stopStyle, (int)positionUpdatePeriodMs);
        } else {
            // The URL goes through noramlizeUrl before validation; an invalid result is reported
            // to the page through raiseError and nothing plays.
            url = noramlizeUrl(url);
            
            if (!URLUtil.isValidUrl(url)) {
                adMarvelInternalWebViewReference.get().raiseError("Invalid url", "playAudio");
                return;
            }

            adMarvelInternalWebViewReference.get().playAudio(url, autoPlay, controls, loop, position, startStyle, stopStyle, (int)positionUpdatePeriodMs);
        }
    }
    
    @JavascriptInterface
    /**
     * Cache Audio to be played later
     * @param url to the audio content
     */
    public void cacheAudio(String url) {
        AdMarvelInternalWebView internalWebView = adMarvelInternalWebViewReference.get();
        if ((internalWebView != null) && internalWebView.isSignalShutdown() ) return;
        Logging.log("cacheAudio");
        // Same normalize-then-validate path as the non-resource branch of playAudio;
        // android.resource URLs get no special handling here.
        url = noramlizeUrl(url);
        
        if (!URLUtil.isValidUrl(url)) {
            adMarvelInternalWebViewReference.get().raiseError("Invalid url", "cacheAudio");
            return;
        }
        
        adMarvelInternalWebViewReference.get().cacheAudio(url);
    }
    
    @JavascriptInterface
    /**
     * Stop playing the audio
     */
    public void stopAudio() {
        AdMarvelInternalWebView internalWebView = adMarvelInternalWebViewReference.get();
        if ((internalWebView != null) && internalWebView.isSignalShutdown() ) return;
        Logging.log("stopAudio");
        // Delegates to the web view's player; the speech engine is not involved.
        adMarvelInternalWebViewReference.get().stopAudio();
    }
    
    @JavascriptInterface
    /**
     * Get the current audio position
     * @return current audio position
     */
    public int getAudioPosition() {
        AdMarvelInternalWebView internalWebView = adMarvelInternalWebViewReference.get();
        if ((internalWebView != null) && internalWebView.isSignalShutdown() ) return 0;
        Logging.log("getAudioPosition");
        // Returns 0 when the web view is shutting down, otherwise the position reported by the web
        // view's player.
        return adMarvelInternalWebViewReference.get().getAudioPosition();
    }
    
    @JavascriptInterface
    /**
     * Store the credentials and server used to authorize the speech kit
     * @param applicationId
     * @param applicationKey
     * @param portNumber
     * @param serverName
     */
    public void authorizeSpeechkit(String applicationId, String applicationKey, String portNumber, String serverName) {
        AdMarvelInternalWebView internalWebView = adMarvelInternalWebViewReference.get();
        if ((internalWebView != null) && internalWebView.isSignalShutdown() ) return;
        Logging.log("authorizeSpeechkit");
        
        
        // The values go into static fields, so they apply to every Speech instance in the process
        // and are read by each later authorize call; nothing is checked here, and the port stays a
        // string until a speech method parses it.
        SPEECH_KIT_SERVER =  serverName;
        SPEECH_KIT_PORT = portNumber; 
        SPEECH_KIT_APP_ID = applicationId;
        SPEECH_KIT_APPLLICATION_KEY = applicationKey;
        
        
        

    }
    /**
     * Process-wide settings written by authorizeSpeechkit and read by each speech method that
     * authorizes the engine.
     */
    public static String SPEECH_KIT_SERVER = "";
    public static String SPEECH_KIT_PORT = "";
    public static String SPEECH_KIT_APP_ID = "";
    public static String SPEECH_KIT_APPLLICATION_KEY = "";
    
    
    
    @JavascriptInterface
    /**
     * Register a javascript callback for a speech kit or audio event
     * @param eventName
     * @param eventHandle
     */
    public void registerSpeechKitEvents(String eventName, String eventHandle) {
        AdMarvelInternalWebView internalWebView = adMarvelInternalWebViewReference.get();
        if ((internalWebView != null) && internalWebView.isSignalShutdown() ) return;

        // Null or empty names and handlers are ignored, so this method cannot clear a handler; an
        // unrecognized event name is also ignored.
        if(eventName == null || eventName.length() <= 0 || eventHandle == null || eventHandle.length() <= 0)return;
        // Seven speech events are stored on this object and four audio events on the web view;
        // registering the same event again replaces the earlier handler.
        if (eventName.equals("audioLevelChange")) {
            audioLevelChangeCallback = eventHandle;
        } else if (eventName.equals("backgroundAudioLevel")) {
            backgroundAudioLevelCallback = eventHandle;
        } else if (eventName.equals("recognitionResult")) {
            recognitionResultCallback = eventHandle;
        } else if (eventName.equals("voiceError")) {
            voiceErrorCallback = eventHandle;
        } else if (eventName.equals("voiceStateChange")) {
            voiceStateChangeCallback = eventHandle;
        } else if (eventName.equals("customVoiceWordsAdded")) {
            customVoiceWordsAddedCallback = eventHandle;
        } else if (eventName.equals("customVoiceWordsDeleted")) {
            customVoiceWordsDeletedCallback = eventHandle;
        } else if (eventName.equals("audioStarted")) {
            adMarvelInternalWebViewReference.get().audioStartedCallback = eventHandle;
        } else if (eventName.equals("audioCached")) {
            adMarvelInternalWebViewReference.get().audioCachedCallback = eventHandle;
        } else if (eventName.equals("audioCompleted")) {
            adMarvelInternalWebViewReference.get().audioCompletedCallback = eventHandle;
        } else if (eventName.equals("audioPositionChange")) {
            adMarvelInternalWebViewReference.get().audioPositionChangeCallback = eventHandle;
        }
    }
    
    // Nuance speech listener
    @Override
    public void onAudioLevelUpdate(double currentAudioLevel) {
        AdMarvelInternalWebView adMarvelInternalWebView = adMarvelInternalWebViewReference.get(); 
        if ((adMarvelInternalWebView == null) || adMarvelInternalWebView.isSignalShutdown() ) return;
        
        Logging.log("fireAudioLevelChange: " + currentAudioLevel);
        
        // Cached even when no handler is registered, so polling through getAudioLevel works
        // without callbacks.
        this.currentAudioLevel = currentAudioLevel;
        
        if(audioLevelChangeCallback != null && audioLevelChangeCallback.length() > 0){
            // With handler "onLevel" and level 0.5 the injected script is "window.onLevel(0.5);",
            // with the handler name inserted exactly as registered.
            final String injectJavaScript = "window." + audioLevelChangeCallback + "(" + currentAudioLevel + ");";
            adMarvelInternalWebViewReference.get().injectJavaScript(injectJavaScript);
        }
    }

    @Override
    public void onAudioSampleUpdate(double averageAudioLevel) {
        final AdMarvelInternalWebView adMarvelInternalWebView = adMarvelInternalWebViewReference.get(); 
        if ((adMarvelInternalWebView == null) || adMarvelInternalWebView.isSignalShutdown() ) return;
        
        Logging.log("onAudioSampleUpate: " + averageAudioLevel);
        
        if(backgroundAudioLevelCallback != null && backgroundAudioLevelCallback.length() > 0){
            // Unlike the live level, the background average is not cached, so script receives it
            // only through this callback.
            final String injectJavaScript = "window." + backgroundAudioLevelCallback + "(" + averageAudioLevel + ");";
            adMarvelInternalWebViewReference.get().injectJavaScript(injectJavaScript);
        }
    }

    @Override
    public void onResults() {
        final AdMarvelInternalWebView adMarvelInternalWebView = adMarvelInternalWebViewReference.get(); 
        if ((adMarvelInternalWebView == null) || adMarvelInternalWebView.isSignalShutdown() ) return;
        
        Logging.log("onrecognitionResults: ");
        
        if(recognitionResultCallback != null && recognitionResultCallback.length() > 0){
            // Results are not passed in the call; script reads them through getRecognitionResults.
            final String injectJavaScript = "window." + recognitionResultCallback + "();";
            adMarvelInternalWebViewReference.get().injectJavaScript(injectJavaScript);
        }
    }

    @Override
    public void onError() {
        final AdMarvelInternalWebView adMarvelInternalWebView = adMarvelInternalWebViewReference.get(); 
        if ((adMarvelInternalWebView == null) || adMarvelInternalWebView.isSignalShutdown() ) return;
        
      if(voiceErrorCallback != null && voiceErrorCallback.length() > 0){
          // The handler is called with no arguments, so it receives no error details.
          final String injectJavaScript = "window." + voiceErrorCallback + "();";
          adMarvelInternalWebViewReference.get().injectJavaScript(injectJavaScript);
      }
    }

    @Override
    public void onStateChange(NuanceSpeechKit.State state) {
        final AdMarvelInternalWebView adMarvelInternalWebView = adMarvelInternalWebViewReference.get(); 
        if ((adMarvelInternalWebView == null) || adMarvelInternalWebView.isSignalShutdown() ) return;
        
        Logging.log("setStatus = " + state.toString());
        if(voiceStateChangeCallback != null && voiceStateChangeCallback.length() > 0){
            // The new state is only logged; the injected call carries no argument, so script reads
            // the state through getVoiceState.
            final String injectJavaScript = "window." + voiceStateChangeCallback + "();";
            adMarvelInternalWebViewReference.get().injectJavaScript(injectJavaScript);
        }

    }

    @Override
    public void onCustomWordsAdded() {
        final AdMarvelInternalWebView adMarvelInternalWebView = adMarvelInternalWebViewReference.get(); 
        if ((adMarvelInternalWebView == null) || adMarvelInternalWebView.isSignalShutdown() ) return;
        
        Logging.log("onCustomWordsAdded");
        if(customVoiceWordsAddedCallback != null && customVoiceWordsAddedCallback.length() > 0){
            // Called with no arguments; script learns only that an add completed.
            final String injectJavaScript = "window." + customVoiceWordsAddedCallback + "();";
            adMarvelInternalWebViewReference.get().injectJavaScript(injectJavaScript);
        }
    }

    @Override
    public void onCustomWordsDeleted() {
        final AdMarvelInternalWebView adMarvelInternalWebView = adMarvelInternalWebViewReference.get(); 
        if ((adMarvelInternalWebView == null) || adMarvelInternalWebView.isSignalShutdown() ) return;
        
        Logging.log("onCustomWordsDeleted");
        if(customVoiceWordsDeletedCallback != null && customVoiceWordsDeletedCallback.length() > 0){
            // Called with no arguments; script learns only that a removal completed.
            final String injectJavaScript = "window." + customVoiceWordsDeletedCallback + "();";
            adMarvelInternalWebViewReference.get().injectJavaScript(injectJavaScript);
        }
    }

}
