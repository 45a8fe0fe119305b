/*
 * Static helpers that a player applies around each Media: the audio output comes from preferences,
 * the decoder mode and caching are set per media, and no equalizer is used.
 */
package com.pelsatro.goddess.live.player;

import android.content.Context;
import android.content.SharedPreferences;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Playback settings of the VLC decoder.
 */
public class VlcConfig {

    /**
     * The audio output module from the "aout" preference, AudioTrack by default.
     */
    public static String getAudioOutput(SharedPreferences prefs) {
        return prefs.getString("aout", "android_audiotrack");
    }

    /**
     * hw 1 decodes in hardware where it can; 0 decodes in software.
     */
    public static void configureMedia(Media media, Context context, int hw) {
        // Any non-zero hw turns on hardware decoding, so 2 acts like 1; the second argument,
        // false, means hardware decoding is not forced.
        media.setHWDecoderEnabled(hw != 0, false);
        media.addOption(":network-caching=1500");
    }

    /**
     * No equalizer: the sound plays as it is.
     */
    public static MediaPlayer.Equalizer getEqualizer(Context context) {
        // Callers must handle the null this always returns.
        return null;
    }
}
