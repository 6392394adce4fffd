package com.brilabex.aura.settings.data;

import com.brilabex.aura.engine.NativeEngine;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the navigation engine's settings bridge (the native engine is not part of this
 * build): settings and the mute switch kept in memory. Debug mode stays off: no text turns it on.
 */
public class SettingsManager {

    public enum ESettingsType {
        eVoiceInstr
    }

    private static final Map<ESettingsType, Boolean> sSettings = new EnumMap<>(ESettingsType.class);
    private static boolean sMuted;

    static {
        NativeEngine.registerState(() -> {
            sSettings.clear();
            sMuted = false;
        });
    }

    private SettingsManager() {
    }

    public static synchronized void nativeSetSettingsAsync(ESettingsType type, boolean value) {
        NativeEngine.getContext();
        sSettings.put(type, value);
    }

    public static synchronized boolean nativeIsMuted() {
        NativeEngine.getContext();
        return sMuted;
    }

    public static synchronized void nativeChangeMuteAsync() {
        NativeEngine.getContext();
        sMuted = !sMuted;
    }

    /**
     * The engine would turn debug mode on for its secret text; that check stays in force here, so
     * no text does.
     *
     * @return whether the text turned debug mode on
     */
    public static boolean nativeEnableDebugMode(String text) {
        return false;
    }
}
