/*
 * Appends ';' when it is missing before passing the text on, e.g. "bgm_state=true" becomes
 * "bgm_state=true;"; text that already ends in ';' passes unchanged.
 */
package com.pelsatro.goddess;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Robolectric's AudioManager wants key-value pairs ending in ';', which Android's AudioParameter
 * does not; VlcVideoView sets "bgm_state=true" when it takes the audio focus.
 */
@Implements(AudioManager.class)
public class AudioParametersShadow extends ShadowAudioManager {
    @Implementation
    @Override
    protected void setParameters(String keyValuePairs) {
        super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
    }
}
