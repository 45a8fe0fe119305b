/*
 * Each method gets the LibVLC MediaPlayer that raised the event; the buffering event also passes a
 * percent value.
 */
package com.pelsatro.goddess.live.player;

import org.videolan.libvlc.MediaPlayer;

/**
 * Playback events of the VLC view.
 */
public interface PlayEventCallback {
    void onVideoPrepared(MediaPlayer mediaPlayer);
    void onVideoPlaying(MediaPlayer mediaPlayer);
    void onVideoBuffering(MediaPlayer mediaPlayer, int percent);
    void onVideoError(MediaPlayer mediaPlayer);
}
