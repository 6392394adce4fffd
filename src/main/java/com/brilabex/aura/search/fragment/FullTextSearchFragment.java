/*
 * Extends the address search screen with an offline-map notice and optional voice input. The
 * inherited list, input field and search(text) are reused, and speech results are fed into that
 * same input and search path. A recognizer exists only when the screen was opened for voice
 * search, and it is released when the view is destroyed.
 */
package com.brilabex.aura.search.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.EditText;

import com.brilabex.aura_voucher.R;

import java.util.ArrayList;

/**
 * Full-text search: finds places by any text through the engine; a picked result goes to the
 * opener's location callback. Without an installed map (argument HAS_INSTALLED_MAP) it says that
 * nothing can be found offline. Opened with start_voice_search, it listens and searches the first
 * result it hears.
 */
public class FullTextSearchFragment extends SearchLocationFragment implements RecognitionListener {

    private SpeechRecognizer mSpeechRecognizer;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Must run first, because the parent's onViewCreated assigns mEmptyText, which the notice
        // below writes to.
        super.onViewCreated(view, savedInstanceState);
        final Bundle args = getArguments();
        // The default of true treats a missing flag as an installed map, so the notice shows only
        // when the argument is explicitly false.
        if (args != null && !args.getBoolean("HAS_INSTALLED_MAP", true)) {
            mEmptyText.setText(R.string.anui_search_fts_no_map);
            mEmptyText.setVisibility(View.VISIBLE);
        }
        if (args != null && args.getBoolean("start_voice_search")) {
            // Created only for voice search and released in onDestroyView, so a non-null field
            // means a recognizer is still held.
            mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
            mSpeechRecognizer.setRecognitionListener(this);
            final Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            speechIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());
            // Listening starts at once, and recognized text arrives through onResults because this
            // fragment is the listener.
            mSpeechRecognizer.startListening(speechIntent);
        }
    }

    @Override
    public void onDestroyView() {
        if (mSpeechRecognizer != null) {
            // Released before the parent tears down the view; nulling the field keeps a later call
            // from destroying it twice.
            mSpeechRecognizer.destroy();
            mSpeechRecognizer = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResults(Bundle results) {
        final ArrayList<String> heard = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Results can arrive after the view is gone, so getView is checked; only the first entry
        // of a non-empty list is used.
        if (heard != null && !heard.isEmpty() && getView() != null) {
            ((EditText) getView().findViewById(R.id.search_location_input)).setText(heard.get(0));
            // The text is put into the input first so it shows what was searched, then the same
            // lookup as for typed text runs.
            search(heard.get(0));
        }
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onError(int error) {
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
