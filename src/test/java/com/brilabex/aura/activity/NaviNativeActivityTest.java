package com.brilabex.aura.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.brilabex.aura.activity.utils.Fragments;
import com.brilabex.aura.fragments.AbstractScreenFragment;
import com.brilabex.aura.helper.interfaces.BackPressedListener;
import com.brilabex.aura_voucher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NaviNativeActivityTest {

    public static class ScreenFragment extends AbstractScreenFragment {
        Runnable callback() {
            return retrieveCallback(Runnable.class, false);
        }

        String wrongType() {
            return retrieveCallback(String.class, false);
        }
    }

    @Test
    public void opensScreenInOverlayWithCallbackAndGoesBack() {
        ActivityController<NaviNativeActivity> controller = Robolectric.buildActivity(NaviNativeActivity.class).setup();
        NaviNativeActivity activity = controller.get();
        assertNotNull(activity.findViewById(R.id.layer_base));
        Runnable callback = () -> { };

        Fragments.getBuilder(activity, R.id.layer_overlay)
                .forClass(ScreenFragment.class)
                .withTag("screen")
                .addToBackStack(true)
                .setCallback(callback)
                .replace();
        ShadowLooper.idleMainLooper();
        FragmentManager manager = activity.getSupportFragmentManager();
        ScreenFragment screen = (ScreenFragment) manager.findFragmentById(R.id.layer_overlay);
        assertNotNull(screen);
        assertSame(callback, screen.callback());
        assertNull(screen.wrongType());

        // A listener that takes the press keeps the screen open.
        final int[] asked = {0};
        BackPressedListener taking = () -> ++asked[0] > 0;
        activity.registerBackPressedListener(taking);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(1, asked[0]);
        assertSame(screen, manager.findFragmentById(R.id.layer_overlay));

        // Once it is gone, back pops the screen.
        activity.unregisterBackPressedListener(taking);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNull(manager.findFragmentById(R.id.layer_overlay));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void homeActionAndClearBackStackCloseScreens() {
        NaviNativeActivity activity = Robolectric.buildActivity(NaviNativeActivity.class).setup().get();
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment first = Fragments.getBuilder(activity, R.id.layer_overlay).forClass(ScreenFragment.class)
                .withTag("first").addToBackStack(true).replace();
        ShadowLooper.idleMainLooper();
        ((ScreenFragment) first).performHomeAction();
        ShadowLooper.idleMainLooper();
        assertNull(manager.findFragmentById(R.id.layer_overlay));

        Fragments.getBuilder(activity, R.id.layer_overlay).forClass(ScreenFragment.class)
                .withTag("first").addToBackStack(true).replace();
        Fragments.getBuilder(activity, R.id.layer_overlay).forClass(ScreenFragment.class)
                .withTag("second").addToBackStack(true).replace();
        ShadowLooper.idleMainLooper();
        assertEquals(2, manager.getBackStackEntryCount());
        Fragments.clearBackStack(activity, "first", true);
        assertTrue(manager.getBackStackEntryCount() == 0);
    }
}
