/*
 * Runs a speech-to-text request for a host Fragment or Activity and reports the recognized text to
 * an OnSTTResultListener. start first hands a free-form recognition intent to whatever activity
 * resolves it, and that activity's result goes back to the host's activity-result handling rather
 * than to this class. Only if that launch throws, and the host is a Fragment, does it use the
 * in-process SpeechRecognizer, asking for RECORD_AUDIO first when needed. The recognizer's
 * callbacks feed the shared resultListener, which setResultListener must install before start for
 * anything to be reported.
 */
package com.veldaren.rocketl.util;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v13.app.FragmentCompat;
import android.support.v4.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import timber.log.Timber;

public class SearchSTT {

    /**
     * Receives success, failure and volume events; it may be null, and every callback checks for
     * that before calling it.
     */
    OnSTTResultListener resultListener;

    /**
     * Registered with the recognizer in both constructors, so it fires only for the in-process
     * recognition that start falls back to.
     */
    RecognitionListener listener = new RecognitionListener() {
        @Override
        public void onResults(Bundle results) {
            // The bundle holds the candidate transcriptions; all are logged and only the first one
            // is handed to onSuccess.
            ArrayList<String> voiceResults = results
                    .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (voiceResults == null) {
                Timber.e("No voice results");
                if (resultListener != null) {
                    resultListener.onFailure();
                }
            } else {
                Timber.d("Printing matches: ");
                for (String match : voiceResults) {
                    Timber.d(match);
                }
                if (resultListener != null) {
                    resultListener.onSuccess(voiceResults.get(0));
                }
            }
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
            Timber.d("Ready for speech");
        }

        @Override
        public void onError(int error) {
            String errorMessage;
            // The code becomes a readable message only for the log below; the listener gets a bare
            // onFailure with no code, so every error kind looks the same to it.
            switch (error) {
                case SpeechRecognizer.ERROR_AUDIO:
                    errorMessage = "Audio recording error";
                    break;
                case SpeechRecognizer.ERROR_CLIENT:
                    errorMessage = "Client side error";
                    break;
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                    errorMessage = "Insufficient permissions";
                    break;
                case SpeechRecognizer.ERROR_NETWORK:
                    errorMessage = "Network error";
                    break;
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                    errorMessage = "Network timeout";
                    break;
                case SpeechRecognizer.ERROR_NO_MATCH:
                    errorMessage = "No match";
                    break;
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                    errorMessage = "RecognitionService busy";
                    break;
                case SpeechRecognizer.ERROR_SERVER:
                    errorMessage = "error from server";
                    break;
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                    errorMessage = "No speech input";
                    break;
                default:
                    errorMessage = "Not recognised";
                    break;
            }
            if (resultListener != null) {
                resultListener.onFailure();
            }
            Timber.d("Error listening for speech: " + errorMessage);
        }

        @Override
        public void onBeginningOfSpeech() {
            Timber.d("Speech starting");
        }

        @Override
        public void onBufferReceived(byte[] buffer) {

        }

        @Override
        public void onEndOfSpeech() {

        }

        @Override
        public void onEvent(int eventType, Bundle params) {

        }

        @Override
        public void onPartialResults(Bundle partialResults) {

        }

        /**
         * The sound level in the audio stream has changed
         */
        @Override
        public void onRmsChanged(float rmsdB) {
            // Converts the reported decibel value to a linear scale times ten: 0 dB gives 10.0, 10
            // dB gives 100.0 and -10 dB gives 1.0. This runs on every level change, so the
            // listener receives a stream of values.
            double level = 10.0 * Math.pow(10.0, rmsdB / 10.0);
            Timber.d("Rms level db: " + level);
            if (resultListener != null) {
                resultListener.onVolumeChanged(level);
            }
        }
    };

    /**
     * Exactly one of these two references is set, depending on which constructor ran; weak
     * references let the host be collected while this object is still held.
     */
    private WeakReference<Fragment> fragmentRef;
    private WeakReference<Activity> activityRef;
    /**
     * Both are fixed at construction and reused by every start call.
     */
    private final SpeechRecognizer recognizer;
    private final Intent intent;

    public SearchSTT(Fragment fragment) {
        fragmentRef = new WeakReference<>(fragment);
        // Uses the fragment's activity as context, so the fragment must already be attached when
        // this constructor runs.
        recognizer = SpeechRecognizer.createSpeechRecognizer(fragment.getActivity());
        // The same intent serves both the external activity launch and the in-process
        // startListening call in start.
        intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                "com.myhomescreen.theme");
        recognizer.setRecognitionListener(listener);
    }

    public SearchSTT(Activity activity) {
        activityRef = new WeakReference<>(activity);
        recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
        intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                "com.myhomescreen.theme");
        recognizer.setRecognitionListener(listener);
    }

    public void setResultListener(OnSTTResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Tries the fragment host before the activity host, and does nothing if neither reference
     * still holds one; 122 is the request code the host receives in its activity-result callback.
     */
    public void start() {
        try {
            if (fragmentRef != null && !fragmentRef.isEnqueued() && fragmentRef.get() != null) {
                Fragment fragment = fragmentRef.get();
                fragment.startActivityForResult(intent, 122);
            } else if (activityRef != null && !activityRef.isEnqueued() && activityRef.get() != null) {
                Activity activity = activityRef.get();
                activity.startActivityForResult(intent, 122);
            }
        } catch (Exception e) {
            // Any exception from the launch leads here; an Activity host gets no fallback, so its
            // listener is never called in this case.
            e.printStackTrace();
            // No activity handles the intent: fall back to the in-app recognizer
            if (fragmentRef != null && !fragmentRef.isEnqueued() && fragmentRef.get() != null) {
                Fragment fragment = fragmentRef.get();
                if (fragment.getActivity() != null) {
                    if (ContextCompat.checkSelfPermission(fragment.getActivity(),
                            Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED) {
                        // When permission is missing, a request is made only if no rationale
                        // should be shown, and listening does not begin in this call either way,
                        // so a later start is needed once permission is granted.
                        if (!FragmentCompat.shouldShowRequestPermissionRationale(fragment,
                                Manifest.permission.RECORD_AUDIO)) {
                            FragmentCompat.requestPermissions(fragment,
                                    new String[]{Manifest.permission.RECORD_AUDIO},
                                    227);
                        }
                    } else {
                        // Reached only with RECORD_AUDIO already granted; results then arrive
                        // through listener.
                        recognizer.startListening(intent);
                    }
                }
            }
        }

    }

    /**
     * Cancels in-process listening only; an activity launched by start is not affected.
     */
    public void stop() {
        recognizer.cancel();
    }

    /**
     * Releases the in-app recognizer and its service connection. The host calls this when it is
     * destroyed; the instance is not used after.
     */
    public void destroy() {
        recognizer.destroy();
    }

    /**
     * onSuccess gets the top transcription, onFailure covers both missing results and any
     * recognizer error, and onVolumeChanged gets the linear level computed in onRmsChanged.
     */
    public interface OnSTTResultListener {
        void onSuccess(String result);
        void onFailure();

        void onVolumeChanged(double soundLevel);
    }
}
