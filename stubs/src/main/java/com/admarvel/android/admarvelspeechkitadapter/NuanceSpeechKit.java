// Stand-in for the Nuance SpeechKit wrapper used by AdMarvel's speech adapter. No speech service is
// reachable here: it stays idle, records and speaks nothing, and has no recognition results.
package com.admarvel.android.admarvelspeechkitadapter;

import android.content.Context;

public class NuanceSpeechKit {

    public enum CustomWordsOp {
        Add, Remove
    }

    public enum State {
        IDLE, INITIALIZED, LISTENING, PROCESSING, SPEAKING, ERROR
    }

    public static class Result {
        private final double mResultScore;
        private final String mResultString;

        public Result(double resultScore, String resultString) {
            mResultScore = resultScore;
            mResultString = resultString;
        }

        public double getResultScore() {
            return mResultScore;
        }

        public String getResultString() {
            return mResultString;
        }
    }

    public interface Listener {
        void onAudioLevelUpdate(double currentAudioLevel);

        void onAudioSampleUpdate(double averageAudioLevel);

        void onResults();

        void onError();

        void onStateChange(State state);

        void onCustomWordsAdded();

        void onCustomWordsDeleted();
    }

    private Listener mListener;
    private State mState = State.IDLE;

    public void logEvent(String adNetworkId, String siteId, String bannerId) {
    }

    public void setSpeechKitListener(Listener listener) {
        mListener = listener;
    }

    public void initialize(String appId, String server, int port, byte[] appKey, Context context) {
    }

    public void stopActions() {
    }

    public void textToSpeech(String text, String languageCode) {
    }

    public void startRecording(String languageCode) {
    }

    public void endRecording() {
    }

    public void startSampleRecording() {
    }

    public void release() {
    }

    public void updateCustomWords(CustomWordsOp op, String[] words) {
    }

    public Iterable<Result> getResults() {
        return null;
    }

    public State getState() {
        return mState;
    }
}
