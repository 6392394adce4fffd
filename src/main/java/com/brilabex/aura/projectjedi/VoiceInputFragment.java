/*
 * Runs a voice command screen that starts Android speech recognition as soon as its view is
 * created. It maps the top recognized phrase, or a tapped list item, to one of six actions:
 * full-text search, route home, route to work, toggling voice instructions, cancelling the route,
 * or closing. The fragment is its own RecognitionListener, so recognizer callbacks update the hint
 * text, the level visualizer and the mic/retry icon, and track each outcome. Phrases from
 * getCommandsList sit at the slots named by the VoiceAdapter constants, so the spoken and tapped
 * paths reach the same helpers. Most of those helpers end in performHomeAction, where the
 * backClicked and trackError flags decide what gets tracked on exit.
 */
package com.brilabex.aura.projectjedi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.brilabex.aura.activity.NaviNativeActivity;
import com.brilabex.aura.activity.utils.Fragments;
import com.brilabex.aura.drive.HomeWorkDriveUtils;
import com.brilabex.aura.favorites.fragment.SelectLocationResultCallbackNew;
import com.brilabex.aura.fragments.AbstractScreenFragment;
import com.brilabex.aura.helper.SToast;
import com.brilabex.aura.helper.interfaces.BackPressedListener;
import com.brilabex.aura.helper.tracker.VoiceCommandsTracker;
import com.brilabex.aura.license.LicenseInfo;
import com.brilabex.aura.map.MemoManager;
import com.brilabex.aura.map.PositionInfo;
import com.brilabex.aura.map.data.MemoItem;
import com.brilabex.aura.map.data.map_selection.MapSelection;
import com.brilabex.aura.network.ComponentManager;
import com.brilabex.aura.route.RouteSummary;
import com.brilabex.aura.search.fragment.FullTextSearchFragment;
import com.brilabex.aura.settings.data.SettingsManager;
import com.brilabex.aura.utils.GuiUtils;
import com.brilabex.aura.views.VoiceInputView;
import com.brilabex.aura.views.animation.RevealTransition;
import com.brilabex.aura.views.font_specials.STextView;
import com.brilabex.aura_voucher.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class VoiceInputFragment extends AbstractScreenFragment implements RecognitionListener, BackPressedListener {

    /**
     * Replaced on every startVoiceRecognition call and destroyed in onDestroyView; onStop only
     * stops it while it is listening.
     */
    private SpeechRecognizer mSpeechRecognizer;
    /**
     * Running extremes of the rmsdB values seen by onRmsChanged. Both start at 0 and are never
     * reset, so the range only widens over the fragment's life and always includes 0.
     */
    private float mRmsMax = 0;
    private float mRmsMin = 0;
    /**
     * Set true in onReadyForSpeech and false on an error or a result. The mic click starts a new
     * recognition only while this is false, and onStop calls stopListening only while it is true.
     */
    private boolean mIsListening = false;
    /**
     * Assigned at the end of onViewCreated; onRmsChanged reads it and skips the visualizer update
     * once the view is gone.
     */
    private WeakReference<VoiceInputView> mVoiceInputView;
    /**
     * True after an error or an unmatched result, while the mic shows the retry icon; the next mic
     * click tracks "retry" and clears it.
     */
    private boolean retryButton = false;
    private STextView mHintView;
    /**
     * One array of accepted phrases per action, stored at positions 0 to 5 by getCommandsList and
     * read back through the VoiceAdapter constants.
     */
    private ArrayList<String[]> mCommands;
    private ImageView mImageView;
    private RecyclerView mRecycler;
    /**
     * Starts true and is cleared once a command is chosen by tap or by speech; while it stays
     * true, performHomeAction tracks the exit as "back".
     */
    private boolean backClicked = true;
    /**
     * Decides whether onError tracks "error". It is cleared by an item tap, a back press or a back
     * exit, and set true again at the end of every onError.
     */
    private boolean trackError = true;
    private VoiceCommandsTracker mVoiceCommandsTracker;
    /**
     * Phrase matched by the last compareVoice call, or "" after a miss.
     */
    private String mFoundPattern = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than in onViewCreated, because onViewCreated tracks "displayed" on
        // its first line.
        mVoiceCommandsTracker = new VoiceCommandsTracker(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_voice_input, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mVoiceCommandsTracker.trackAction("displayed");

        // Loaded before recognition starts, because onResults indexes into this list.
        mCommands = getCommandsList();

        final NaviNativeActivity activity = (NaviNativeActivity) getActivity();
        // Paired with the unregister call in onDestroyView; the cast requires the host activity to
        // be a NaviNativeActivity.
        activity.registerBackPressedListener(this);

        mImageView = view.findViewById(com.brilabex.aura.R.id.voiceInputMic);
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (retryButton) {
                    mVoiceCommandsTracker.trackAction("retry");
                    retryButton = false;
                }
                // The icon goes back to the mic on every click, even while listening, but a new
                // recognition starts only when none is running.
                mImageView.setImageResource(R.drawable.ic_mic);
                if (!mIsListening) {
                    startVoiceRecognition();
                }
            }
        });

        mHintView = view.findViewById(com.brilabex.aura.R.id.voiceInputHint);

        mRecycler = view.findViewById(com.brilabex.aura.R.id.voiceInputRecycler);

        // The initial span count comes from the current orientation; onConfigurationChanged
        // applies it again after a rotation.
        int orientation = getResources().getConfiguration().orientation;
        setRecyclerManager(orientation);

        mRecycler.setAdapter(new VoiceAdapter(getContext(), new VoiceAdapter.ItemClickListener() {
            @Override
            public void itemClicked(int inputType) {
                // Once an item is chosen, the exit is not tracked as "back", and errors are no
                // longer tracked until the next onError sets trackError again.
                backClicked = false;
                trackError = false;
                // Input types map to the same slots as getCommandsList. FEEDBACK toggles sounds
                // and is tracked inside setSounds, so it has no tracking call here.
                switch (inputType) {
                    case VoiceAdapter.SEARCH:
                        mVoiceCommandsTracker.trackAction("tap - search");
                        goToFTSSearch();
                        break;
                    case VoiceAdapter.HOME:
                        navigateToHome();
                        mVoiceCommandsTracker.trackAction("tap - home");
                        break;
                    case VoiceAdapter.WORK:
                        mVoiceCommandsTracker.trackAction("tap - work");
                        navigateToWork();
                        break;
                    case VoiceAdapter.FEEDBACK:
                        toggleSounds(true);
                        break;
                    case VoiceAdapter.CANCEL_ROUTE:
                        mVoiceCommandsTracker.trackAction("tap - cancel route");
                        cancelRoute();
                        break;
                    case VoiceAdapter.CANCEL:
                        mVoiceCommandsTracker.trackAction("tap - close");
                        performHomeAction();
                        break;
                    default:
                        // Do nothing
                }
            }
        }));

        // Listening starts without a tap; the mic is only needed to retry after an error or a
        // miss.
        startVoiceRecognition();

        mVoiceInputView = new WeakReference<>((VoiceInputView) view.findViewById(com.brilabex.aura.R.id.voiceInputVisualizer));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setRecyclerManager(newConfig.orientation);
    }

    private void setRecyclerManager(int orientation) {
        // Portrait gives a single column; any other orientation value gives three.
        int spanCount = orientation == Configuration.ORIENTATION_PORTRAIT ? 1 : 3;
        mRecycler.setLayoutManager(new GridLayoutManager(getContext(), spanCount));
    }

    private void navigateToHome() {
        MemoItem homeItem = MemoManager.nativeGetHome();
        navigate(homeItem);
    }

    private void navigateToWork() {
        MemoItem workItem = MemoManager.nativeGetWork();
        navigate(workItem);
    }

    /**
     * When the item is null or no last valid position exists, nothing happens and the screen stays
     * open. Otherwise, after 1500 ms the screen closes and, if still attached, a route is computed
     * from the last valid position to the item, labelled "Voice Commands".
     */
    private void navigate(@Nullable final MemoItem item) {
        if ((item != null) && PositionInfo.nativeHasLastValidPosition()) {
            // The no-argument Handler posts to the looper of the calling thread, which here is the
            // UI thread that delivers clicks and recognizer callbacks.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    performHomeAction();
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        MapSelection fromSelection = MapSelection.createSelectionFromPosition(PositionInfo.nativeGetLastValidPosition());
                        MapSelection toSelection = MapSelection.createSelectionFromPosition(item.getLongPosition());
                        HomeWorkDriveUtils.computeRoute(activity, fromSelection, toSelection, "Voice Commands");
                    }
                }
            }, 1500);
        }
    }

    /**
     * Closes this screen, then opens FullTextSearchFragment in the overlay layer and asks it to
     * start its own voice search. On Lollipop and later it uses a circular reveal from the screen
     * centre, from radius 10 up to the longer screen side over 500 ms. For a 1080x1920 display
     * that is centre (540, 960) and radius 1920; on older versions the transition stays null.
     */
    private void goToFTSSearch() {
        final int count = ComponentManager.nativeGetInstalledMapCount();
        RevealTransition transition = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            final int maxRadius = Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels);
            final long duration = 500;
            transition = new RevealTransition(new Point(displayMetrics.widthPixels / 2, displayMetrics.heightPixels / 2), 10, maxRadius, duration);
        }
        Bundle data = new Bundle();
        // Tells the search screen whether the native component manager reports any installed map.
        data.putBoolean("HAS_INSTALLED_MAP", count > 0);
        data.putBoolean("start_voice_search", true);
        data.putBoolean("arg_was_started_from_voice_commands", true);
        // The screen is closed before the search fragment replaces the overlay layer's content.
        performHomeAction();
        Fragments.getBuilder(getActivity(), com.brilabex.aura.R.id.layer_overlay)
                .forClass(FullTextSearchFragment.class)
                .withTag("full_text_search_home_work_fav")
                .addToBackStack(true)
                .setTransition(transition)
                .setData(data)
                .setCallback(retrieveCallback(SelectLocationResultCallbackNew.class, false))
                .replace();
    }

    private void toggleSounds(boolean isTap) {
        // A missing preference reads as false, so the first toggle turns voice instructions on.
        boolean enabled = !PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getActivity().getResources().getString(R.string.settings_sound_voice_instructions), false);
        setSounds(enabled, isTap);
    }

    /**
     * Writes the new state to both the native settings and the shared preferences. If the native
     * side reports muted, it calls the change-mute operation, shows a toast and tracks the change
     * as a tap or as speech. It always ends by closing the screen.
     */
    private void setSounds(boolean enabled, boolean isTap) {
        Activity activity = getActivity();
        // When detached, it returns before any setting changes, so the screen also stays open.
        if (activity == null) return;

        SettingsManager.nativeSetSettingsAsync(SettingsManager.ESettingsType.eVoiceInstr, enabled);
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getResources().getString(R.string.settings_sound_voice_instructions), enabled)
                .apply();
        if (SettingsManager.nativeIsMuted()) {
            SettingsManager.nativeChangeMuteAsync();
        }
        if (enabled) {
            // On an expired trial, turning sounds on shows the voice-muted toast instead of the
            // sounds-on toast.
            if (LicenseInfo.nativeIsTrial().getValue() && LicenseInfo.nativeIsTrialExpired().getValue()) {
                GuiUtils.showInfoToast(activity, R.drawable.ic_sounds_alerts, R.string.anui_quickMenu_sounds_toast_voiceMuted);
            } else {
                GuiUtils.showInfoToast(activity, R.drawable.ic_sounds_on, R.string.anui_quickMenu_sounds_soundsOn);
            }
            mVoiceCommandsTracker.trackAction(isTap ? "tap - sounds on" : "speech - sounds on");
        } else {
            mVoiceCommandsTracker.trackAction(isTap ? "tap - sounds off" : "speech - sounds off");
            GuiUtils.showInfoToast(activity, R.drawable.ic_sounds_off, R.string.anui_quickMenu_sounds_soundsOff);
        }
        performHomeAction();
    }

    private void cancelRoute() {
        // After 1500 ms, the native route is cancelled and then the screen closes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                RouteSummary.nativeCancelRouteAsync();
                performHomeAction();
            }
        }, 1500);
    }

    /**
     * Builds a free-form recognition intent in the voice_locale language, the same resource
     * getCommandsList checks when it picks a phrase set. Results and errors come back through this
     * fragment's RecognitionListener methods.
     */
    public void startVoiceRecognition() {
        Context context = getContext();

        // A new recognizer is created on every start, including retries. The previous instance is
        // destroyed first; the last one is destroyed with the view.
        if (mSpeechRecognizer != null) {
            mSpeechRecognizer.destroy();
        }
        mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
        mSpeechRecognizer.setRecognitionListener(this);
        Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        speechIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, getResources().getString(R.string.voice_locale));
        mSpeechRecognizer.startListening(speechIntent);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only stops a session that reported ready and has not yet ended with a result or an
        // error.
        if (mIsListening) {
            mSpeechRecognizer.stopListening();
        }
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        mIsListening = true;
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        // The extremes are updated before scaling, so the current value is always inside the
        // range.
        if (mRmsMax < rmsdB)
            mRmsMax = rmsdB;
        if (mRmsMin > rmsdB)
            mRmsMin = rmsdB;

        // Scale the current level against the observed range for the visualizer
        VoiceInputView view = mVoiceInputView.get();
        if (view != null)
            view.setVolume(1 + 0.3f * rmsdB / (mRmsMax - mRmsMin));
    }

    @Override
    public void onError(int error) {
        if (trackError) {
            mVoiceCommandsTracker.trackAction("error");
        }
        String text = null;
        Context context = getContext();
        // The offline-title toast stays for client, network, timeout and server errors. A value of
        // -1 marks errors that only get a debug log.
        int toastResource = R.string.anui_monetization_offline_title;

        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                text = "Audio recording error.";
                toastResource = -1;
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                text = "Other client side errors.";
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                text = "Insufficient permissions";
                toastResource = -1;
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                text = "Other network related errors.";
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                text = "Network operation timed out.";
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                text = "No recognition result matched.";
                toastResource = -1;
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                text = "RecognitionService busy.";
                toastResource = -1;
                break;
            case SpeechRecognizer.ERROR_SERVER:
                text = "Server sends error status.";
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                text = "No speech input";
                toastResource = -1;
                break;
            default:
                toastResource = -1;
        }
        // A toast appears only when the fragment is attached and the error needs one. Otherwise
        // the description is logged, and unknown codes have no text, so they are neither shown nor
        // logged.
        if (context != null && toastResource != -1) {
            SToast.makeText(context, toastResource, Toast.LENGTH_LONG).show();
        } else if (text != null) {
            Log.d("DEVELOP", "onError: " + text);
        }
        // Every error switches the mic to the retry icon and frees it to start a new recognition.
        retryButton = true;
        mImageView.setImageResource(R.drawable.ic_retry);
        mIsListening = false;

        // Restores error tracking after a tap or a back press turned it off.
        trackError = true;
    }

    @Override
    public void onResults(Bundle results) {
        mIsListening = false;

        if (results != null) {
            ArrayList<String> resultList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            Context context = getContext();
            // A null or empty result list, or a detached fragment, leaves the icon and the retry
            // state unchanged.
            if (resultList != null && !resultList.isEmpty() && context != null) {
                // Only the top-ranked hypothesis is matched against the commands.
                String voice = resultList.get(0);
                mHintView.setText(voice);
                // Cleared before matching, so even an unmatched phrase stops a later
                // performHomeAction from tracking "back".
                backClicked = false;
                // The checks run in this order and the first match wins. Each phrase must equal a
                // listed pattern as a whole, ignoring case, so "Home" matches a "home" pattern but
                // "go home now" matches only if it is listed exactly.
                if (compareVoice(voice, mCommands.get(VoiceAdapter.HOME))) {
                    mVoiceCommandsTracker.trackAction("speech - home");
                    navigateToHome();
                } else if (compareVoice(voice, mCommands.get(VoiceAdapter.WORK))) {
                    mVoiceCommandsTracker.trackAction("speech - work");
                    navigateToWork();
                } else if (compareVoice(voice, mCommands.get(VoiceAdapter.SEARCH))) {
                    mVoiceCommandsTracker.trackAction("speech - search");
                    goToFTSSearch();
                } else if (compareVoice(voice, mCommands.get(VoiceAdapter.FEEDBACK))) {
                    toggleSounds(false);
                } else if (compareVoice(voice, mCommands.get(VoiceAdapter.CANCEL_ROUTE))) {
                    mVoiceCommandsTracker.trackAction("speech - cancel route");
                    cancelRoute();
                } else if (compareVoice(voice, mCommands.get(VoiceAdapter.CANCEL))) {
                    mVoiceCommandsTracker.trackAction("speech - close");
                    // Closing is delayed by the same 1500 ms as the route actions, so the hint
                    // keeps showing the recognized phrase until then.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            performHomeAction();
                        }
                    }, 1500L);
                } else {
                    // An unmatched phrase leaves the screen open, shows the retry icon and tracks
                    // an error plus a no-match toast.
                    retryButton = true;
                    mImageView.setImageResource(R.drawable.ic_retry);
                    mVoiceCommandsTracker.trackAction("error");
                    SToast.makeText(getContext(), R.string.anui_voice_command_no_match, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        // Shows the best partial hypothesis in the hint while the user is still speaking.
        ArrayList<String> results = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (results != null && mHintView != null) {
            mHintView.setText(results.get(0));
        }
    }

    @Override
    public void onEvent(int eventType, Bundle params) {

    }

    @Override
    public void onBeginningOfSpeech() {

    }

    @Override
    public void onBufferReceived(byte[] buffer) {

    }

    @Override
    public void onEndOfSpeech() {

    }

    @Override
    public void performHomeAction() {
        // Exits that follow a chosen command are not tracked as "back"; a back exit also turns off
        // error tracking.
        if (backClicked) {
            mVoiceCommandsTracker.trackAction("back");
            backClicked = true;
            trackError = false;
        }
        super.performHomeAction();
    }

    @Override
    public boolean onBackPressed() {
        // Tracks the hardware back press and keeps the next onError from being tracked as an
        // error.
        mVoiceCommandsTracker.trackAction("back");
        trackError = false;
        return false;
    }

    @Override
    public void onDestroyView() {
        ((NaviNativeActivity) getActivity()).unregisterBackPressedListener(this);
        // Destroys the recognizer most recently created by startVoiceRecognition.
        mSpeechRecognizer.destroy();
        super.onDestroyView();
    }

    /**
     * Returns true on the first pattern equal to the phrase, ignoring case, and records it in
     * mFoundPattern. On a miss, including an empty array, it clears mFoundPattern and returns
     * false.
     */
    private boolean compareVoice(String voice, String[] commands) {
        for (String pattern : commands) {
            if (voice.equalsIgnoreCase(pattern)) {
                mFoundPattern = pattern;
                return true;
            }
        }
        mFoundPattern = "";
        return false;
    }

    /**
     * When voice_locale equals backup_voice_locale, the backup_* phrase strings are used,
     * otherwise the voice_* ones. Home and work accept three phrases each and the other actions
     * one each. The slot order is search, home, work, sounds, cancel route, close, and onResults
     * and the adapter depend on it.
     */
    private ArrayList<String[]> getCommandsList() {
        ArrayList<String[]> list = new ArrayList<>();
        Resources resources = getResources();
        if (getString(R.string.voice_locale).equals(getString(R.string.backup_voice_locale))) {
            list.add(0, new String[]{
                    resources.getString(R.string.backup_voice_label_search)});
            list.add(1, new String[]{
                    resources.getString(R.string.backup_voice_label_home),
                    resources.getString(R.string.backup_voice_home_2),
                    resources.getString(R.string.backup_voice_home_3)});
            list.add(2, new String[]{
                    resources.getString(R.string.backup_voice_label_work),
                    resources.getString(R.string.backup_voice_work_2),
                    resources.getString(R.string.backup_voice_work_3)});
            list.add(3, new String[]{
                    resources.getString(R.string.backup_voice_sounds_2)});
            list.add(4, new String[]{
                    resources.getString(R.string.backup_voice_label_cancelRoute)});
            list.add(5, new String[]{
                    resources.getString(R.string.backup_voice_label_close)});
        } else {
            list.add(0, new String[]{
                    resources.getString(R.string.voice_label_search)});
            list.add(1, new String[]{
                    resources.getString(R.string.voice_label_home),
                    resources.getString(R.string.voice_home_2),
                    resources.getString(R.string.voice_home_3)});
            list.add(2, new String[]{
                    resources.getString(R.string.voice_label_work),
                    resources.getString(R.string.voice_work_2),
                    resources.getString(R.string.voice_work_3)});
            list.add(3, new String[]{
                    resources.getString(R.string.voice_sounds_2)});
            list.add(4, new String[]{
                    resources.getString(R.string.voice_label_cancelRoute)});
            list.add(5, new String[]{
                    resources.getString(R.string.voice_label_close)});
        }
        return list;
    }
}
