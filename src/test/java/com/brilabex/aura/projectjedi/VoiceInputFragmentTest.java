/*
 * Robolectric tests of the voice command overlay screen, each started by open, which sets up the
 * activity and puts the screen in the overlay layer. The tests drive the screen by feeding
 * recognition results, errors and row clicks into the shadow speech recognizer, then advance the
 * main looper by set times to check actions that run later. open fills mController and mActivity,
 * and overlay, row and micIcon read through them, so open must run first. setHomeAndPosition is
 * called before open in the test that needs a saved home and a location fix, because the Home row
 * and the spoken home command depend on both.
 */
package com.brilabex.aura.projectjedi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilabex.aura.activity.NaviNativeActivity;
import com.brilabex.aura.activity.utils.Fragments;
import com.brilabex.aura.data.LongPosition;
import com.brilabex.aura.favorites.fragment.SelectLocationResultCallbackNew;
import com.brilabex.aura.favorites.pager.fragment.ContactsFragmentTest;
import com.brilabex.aura.map.MemoManager;
import com.brilabex.aura.map.data.MemoItem;
import com.brilabex.aura.map.data.map_selection.MapSelection;
import com.brilabex.aura.route.data.RouteNavigateData;
import com.brilabex.aura.route.fragment.RouteSelectionBaseFragment;
import com.brilabex.aura.search.fragment.FullTextSearchFragment;
import com.brilabex.aura_voucher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
// Tall enough for all six rows.
@Config(qualifiers = "w360dp-h800dp")
public class VoiceInputFragmentTest {

    /**
     * Kept so a test can push a configuration change into the running activity; like mActivity it
     * is null until open runs.
     */
    private ActivityController<NaviNativeActivity> mController;
    private NaviNativeActivity mActivity;

    /**
     * The Fragments builder replaces whatever sits in the overlay layer, tags the screen
     * "voice_input", adds it to the back stack and hands it the callback, which may be null. The
     * cast fails if anything other than the voice screen ends up in that layer.
     */
    private VoiceInputFragment open(Object callback) {
        mController = Robolectric.buildActivity(NaviNativeActivity.class).setup();
        mActivity = mController.get();
        Fragments.getBuilder(mActivity, R.id.layer_overlay)
                .forClass(VoiceInputFragment.class)
                .withTag("voice_input")
                .addToBackStack(true)
                .setCallback(callback)
                .replace();
        // Lets posted work, including the fragment transaction, run so the screen is attached and
        // has begun listening before it is looked up.
        ShadowLooper.idleMainLooper();
        return (VoiceInputFragment) overlay();
    }

    private Fragment overlay() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.layer_overlay);
    }

    /**
     * Targets the most recently created recognizer, so whichever screen started listening last
     * receives the phrase, such as the search screen after it opens. It signals ready for speech
     * first and then delivers a single result.
     */
    private static void speak(String phrase) {
        final SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
        final Bundle results = new Bundle();
        // putStringArrayList needs an ArrayList, so the immutable singleton list is copied into
        // one.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(phrase)));
        shadowOf(recognizer).triggerOnResults(results);
        ShadowLooper.idleMainLooper();
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that has not been laid out, which is
     * why the class asks for a tall screen.
     */
    private static RecyclerView.ViewHolder row(VoiceInputFragment screen, int position) {
        final RecyclerView recycler = screen.getView().findViewById(R.id.voiceInputRecycler);
        return recycler.findViewHolderForAdapterPosition(position);
    }

    /**
     * Robolectric records the resource a drawable was created from, which lets tests compare the
     * mic image with R.drawable ids.
     */
    private static int micIcon(VoiceInputFragment screen) {
        final ImageView mic = screen.getView().findViewById(R.id.voiceInputMic);
        return shadowOf(mic.getDrawable()).getCreatedFromResId();
    }

    /**
     * Grants fine location, feeds the location manager one GPS fix and saves a Home memo,
     * returning the home position so the route's destination can be compared with it.
     */
    private static LongPosition setHomeAndPosition() {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.1486);
        fix.setLongitude(17.1077);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        final LongPosition home = LongPosition.fromLatitudeLongitude(48.2, 17.2);
        MemoManager.nativeAddPlugin(app, home, "Home", MemoItem.EMemoType.memoHome);
        return home;
    }

    @Test
    public void spokenHomeDrivesFromPositionToHomeAfterDelay() {
        final LongPosition home = setHomeAndPosition();
        final VoiceInputFragment screen = open(null);

        final SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // The recognizer is started with British English as its language.
        assertEquals("en-GB", shadowOf(recognizer).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // Row order as the adapter lists it: the label at index i must be shown at position i.
        final String[] labels = {"Search", "Home", "Work", "Sounds", "Cancel route", "Close"};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], ((TextView) row(screen, i).itemView.findViewById(R.id.voiceInputItemText)).getText().toString());
        }

        assertTrue(row(screen, 1).itemView.isEnabled());

        // The hint shows the heard text exactly as it came, case kept.
        speak("go HOME");
        assertEquals("go HOME", ((TextView) screen.getView().findViewById(R.id.voiceInputHint)).getText().toString());
        // 1400 ms after the result the screen is still open, and 200 ms later it has closed, so
        // the action fires between 1400 and 1600 ms after recognition.
        ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS);
        assertSame(screen, overlay());

        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertNull(overlay());
        final Fragment route = mActivity.getSupportFragmentManager().findFragmentById(R.id.layer_base);
        assertTrue(route instanceof RouteSelectionBaseFragment);
        assertEquals("Voice Commands", route.getArguments().getString("source"));
        final RouteNavigateData data = RouteNavigateData.getInstance(mActivity);
        // Two waypoints: the simulated GPS fix as the start and the saved home as the destination.
        assertEquals(2, data.getWaypointCount());
        assertEquals(LongPosition.fromLatitudeLongitude(48.1486, 17.1077), data.getWaypoint(0).getMapSel().getPosition());
        assertEquals(MapSelection.createSelectionFromPosition(home), data.getWaypoint(1).getMapSel());
    }

    @Test
    @Config(shadows = ContactsFragmentTest.AnswersGeocoder.class)
    public void onlyWholePhrasesMatchAndSearchOpensWithTheCallback() throws Exception {
        // The callback has empty bodies; only its identity is checked, once it has been passed on
        // to the search screen.
        final SelectLocationResultCallbackNew callback = new SelectLocationResultCallbackNew() {
            @Override
            public void onLocationResult(MapSelection selection, MemoItem.EMemoType type, String category, String method) {
            }

            @Override
            public void onLocationResult(MapSelection selection, MemoItem.EMemoType type, int categoryId, String name) {
            }
        };
        final VoiceInputFragment screen = open(callback);

        speak("navigate home");
        // An unrecognised phrase shows a toast and swaps the mic for the retry image.
        assertEquals("Command not recognised. Tap to try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_retry, micIcon(screen));
        // Even two seconds later the screen stays open, so a failed match schedules no close.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertSame(screen, overlay());

        // Rotated, the activity handles the change itself and keeps the screens and callbacks.
        final Configuration landscape = new Configuration(mActivity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        mController.configurationChange(landscape);
        speak("Search");
        final Fragment search = overlay();
        assertTrue(search instanceof FullTextSearchFragment);
        // Search opens the full text search screen in the overlay, asks it to start listening and
        // passes on the same callback object.
        assertTrue(search.getArguments().getBoolean("start_voice_search"));
        assertSame(callback, Fragments.getCallback(search));

        // The search screen listens and searches what it heard.
        speak("Trnava");
        assertEquals("Trnava", ((TextView) search.getView().findViewById(R.id.search_location_input)).getText().toString());
        final TextView empty = search.getView().findViewById(R.id.search_location_empty);
        // The search finishes off the main thread, so the loop sleeps for real and then runs
        // whatever was posted back, stopping once the empty view shows or after about 5 s (1000 ×
        // 5 ms).
        for (int i = 0; i < 1000 && empty.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(mActivity.getString(R.string.anui_search_no_results), empty.getText().toString());
    }

    @Test
    public void rowsWithoutPlaceOrRouteAreDisabledAndSoundsRowTurnsVoiceOn() {
        final VoiceInputFragment screen = open(null);
        // With no home, no work and no route, rows 1 (Home), 2 (Work) and 4 (Cancel route) are
        // disabled and the others are enabled.
        for (int i = 0; i < 6; i++) {
            assertEquals(i != 1 && i != 2 && i != 4, row(screen, i).itemView.isEnabled());
        }
        // Clicking the disabled Home and Cancel route rows leaves the screen open even two seconds
        // later.
        row(screen, 1).itemView.performClick();
        row(screen, 4).itemView.performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertSame(screen, overlay());

        row(screen, 3).itemView.performClick();
        ShadowLooper.idleMainLooper();
        // The Sounds row saves the voice instructions setting as on and closes the screen at once.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean("settings_sound_voice_instructions", false));
        // The licence refuses (expired trial), so voice stays muted.
        assertEquals("Voice muted", ShadowToast.getTextOfLatestToast());
        assertNull(overlay());
    }

    @Test
    public void networkErrorShowsOfflineToastAndRetryListensAgain() {
        final VoiceInputFragment screen = open(null);
        final SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(first).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        ShadowLooper.idleMainLooper();
        // A network error maps to an offline toast and the retry image.
        assertEquals("You are offline", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_retry, micIcon(screen));
        // A speech timeout is only logged.
        shadowOf(first).triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowToast.shownToastCount());

        // Tapping the mic after an error creates a new recognizer and puts the mic image back.
        screen.getView().findViewById(R.id.voiceInputMic).performClick();
        ShadowLooper.idleMainLooper();
        final SpeechRecognizer second = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotSame(first, second);
        // Each recognizer is destroyed once replaced, the last one with the screen.
        assertTrue(shadowOf(first).isDestroyed());
        assertEquals(R.drawable.ic_mic, micIcon(screen));
        // "close" does not close at once; the screen is gone 1500 ms later.
        speak("close");
        assertSame(screen, overlay());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertNull(overlay());
        assertTrue(shadowOf(second).isDestroyed());
    }
}
