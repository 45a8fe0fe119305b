/*
 * Plays a stream URL in this SurfaceView through LibVLC and reports player events to an optional
 * PlayEventCallback. startPlayback creates the MediaPlayer once, attaches this view as its video
 * output and hands the URL to loadAndPlay, which builds and configures a Media, requests audio
 * focus, registers the player event listener and starts playback. Player events drive the callback
 * and audio focus, while the audio focus listener pauses or resumes the same player. release tears
 * everything down and nulls player, after which startPlayback can build a new one; the control
 * methods do nothing while player is null.
 */
package com.pelsatro.goddess.live.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.SurfaceView;

import com.pelsatro.goddess.publics.LogUtil;
import com.pelsatro.goddess.publics.TVApplication;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;

public class VlcVideoView extends SurfaceView implements IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener
{
    /**
     * Null until startPlayback and again after release; getVLCVout and loadAndPlay dereference it
     * without a check, so they need a live player.
     */
    private MediaPlayer player;
    private Context context;
    /**
     * True from startPlayback until release detaches the views; with player it keeps setup to one
     * run per release cycle.
     */
    private boolean voutAttached = false;
    private boolean audioTrackOutput = false;
    private boolean useHdmiOutput=false;
    /**
     * Whether audio focus is currently held, so focus is requested once and abandoned once rather
     * than on every event.
     */
    private boolean audioFocusGranted = false;
    /**
     * Assigned in createMediaPlayer, which runs before any focus request, so the focus listener
     * can read "resume_playback" from it.
     */
    private SharedPreferences preferences;
    /**
     * Optional; every call site checks it for null.
     */
    private PlayEventCallback playListener;
    public VlcVideoView(Context context)
    {
        super(context);
        this.context =context;
        initVlc();
    }

    public void initVlc()
    {
        System.out.println("initvlc");
    }

    /**
     * 创建一个新的MediaPlayer播放器用于播放直播视频
     * @return  返回MediaPlayer对象
     */
    private MediaPlayer createMediaPlayer()
    {
        // Preferences come from the application instance, not from this view's context.
        preferences = PreferenceManager.getDefaultSharedPreferences(TVApplication.getInstance());
        MediaPlayer mediaPlayer = new MediaPlayer(createLibVlc());
        String aout = VlcConfig.getAudioOutput(preferences);
        LogUtil.info("____aout_____"+aout);
        // The HDMI device is only chosen when LibVLC accepts the configured output, that output is
        // "android_audiotrack", and useHdmiOutput is set.
        if (mediaPlayer.setAudioOutput(aout))
        {
            audioTrackOutput = aout.equals("android_audiotrack");
            if (useHdmiOutput && audioTrackOutput)
                mediaPlayer.setAudioOutputDevice("hdmi");
        }
        audioTrackOutput = false;
        mediaPlayer.getVLCVout().addCallback(this);
        return mediaPlayer;
    }

    public void startPlayback(String url)
    {
        // A second call while a player exists ignores url entirely; call release first, or call
        // loadAndPlay to switch streams on the live player.
        if (!voutAttached && player == null)
        {
            player = createMediaPlayer();
            IVLCVout ivlcVout = player.getVLCVout();
            // The view must be set before attachViews so the output has a surface to attach.
            ivlcVout.setVideoView(this);
            ivlcVout.addCallback(this);
            ivlcVout.attachViews();
            voutAttached = true;
            loadAndPlay(url);
        }
    }

    /**
     * Throws NullPointerException when called before startPlayback or after release.
     */
    public IVLCVout getVLCVout()
    {
        return player.getVLCVout();
    }

    /**
     * 创建LibVLC对象
     *
     * @return LibVLC对象
     */
    private LibVLC createLibVlc()
    {
        return LibVlcFactory.get();
    }

    public void setOnPlayListener(PlayEventCallback listener){
        this.playListener = listener;
    }

    @Override
    public void onSurfacesCreated(IVLCVout vout)
    {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vout)
    {
        System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@SurfacesDestroyed");
    }

    @Override
    public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen)
    {

    }

    /**
     * Holds the URI of the most recently loaded stream.
     */
    private MediaUri mediaSource = null;

    /**
     * Created once and given to every Media built by loadAndPlay.
     */
    private final Media.EventListener mediaEventListener = new MyMediaEventListener();

    private class MyMediaEventListener implements Media.EventListener
    {
        @Override
        public void onEvent(VLCEvent event)
        {
            handleMediaEvent((Media.Event) event);
        }

        public void handleMediaEvent(Media.Event event)
        {
            switch (event.type)
            {
            }
        }
    }

    private final MediaPlayer.EventListener playerEventListener = new MyPlayerEventListener();

    private class MyPlayerEventListener implements MediaPlayer.EventListener
    {
        @Override
        public void onEvent(VLCEvent event)
        {
            handlePlayerEvent((MediaPlayer.Event) event);
        }

        public void handlePlayerEvent(MediaPlayer.Event event)
        {
            // Events not listed here are ignored. Buffering is passed as an int percentage, so
            // 57.8 is truncated to 57.
            switch (event.type)
            {
                case MediaPlayer.Event.Buffering:
                    if (playListener != null)
                        playListener.onVideoBuffering(player, (int) event.getBuffering());
                    break;
                case MediaPlayer.Event.Playing:
                    if (playListener != null)
                        playListener.onVideoPrepared(player);
                    // Playing also re-requests focus; the audioFocusGranted check makes this a
                    // no-op when loadAndPlay already obtained it.
                    updateAudioFocus(true);
                    break;
                case MediaPlayer.Event.Stopped:
                    updateAudioFocus(false);
                    break;
                // End of stream reaches the callback through onVideoError, just like a playback
                // error, and also gives up audio focus.
                case MediaPlayer.Event.EndReached:
                    if (playListener != null)
                        playListener.onVideoError(player);
                    updateAudioFocus(false);
                    break;
                // Unlike EndReached, audio focus is not released here; it stays held until a
                // Stopped event or release.
                case MediaPlayer.Event.EncounteredError:
                    if (playListener != null)
                        playListener.onVideoError(player);
                    break;
            }
        }

    }

    /**
     * The same listener instance must be passed to both requestAudioFocus and abandonAudioFocus,
     * so it lives in a final field.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = createAudioFocusListener();

    private AudioManager.OnAudioFocusChangeListener createAudioFocusListener()
    {
        return new AudioManager.OnAudioFocusChangeListener()
        {
            // Both flags persist across callbacks so a later AUDIOFOCUS_GAIN knows whether the
            // pause came from a transient loss.
            private boolean transientLoss = false;
            private boolean wasPlaying = false;

            @Override
            public void onAudioFocusChange(int focusChange)
            {
                // Other focus changes, such as a loss that allows ducking, are ignored.
                switch (focusChange)
                {
                    //永久丢失
                    case AudioManager.AUDIOFOCUS_LOSS:
                        LogUtil.info("AUDIOFOCUS_LOSS");
                        // Abandoning first resets audioFocusGranted, so the next Playing event
                        // requests focus again.
                        updateAudioFocus(false);
                        pause();
                        break;
                    //暂时丢失（如：通话接入）
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        LogUtil.info("AUDIOFOCUS_LOSS_TRANSIENT");
                        transientLoss = true;
                        // Remembered so that regaining focus only resumes playback that was
                        // running when focus was lost.
                        wasPlaying = isPlaying();
                        if (wasPlaying)
                            pause();
                        break;
                    //由暂时丢失（如：通话接入）恢复播放
                    case AudioManager.AUDIOFOCUS_GAIN:
                        LogUtil.info("AUDIOFOCUS_GAIN: ");
                            // A gain without a prior transient loss does nothing. Resume needs
                            // wasPlaying and "resume_playback", which defaults to true when unset.
                            if (transientLoss) {
                                if (wasPlaying && preferences.getBoolean("resume_playback", true))
                                    player.play();
                                transientLoss = false;
                            }
                        break;
                }
            }
        };
    }

    private void updateAudioFocus(boolean focus)
    {
        // Without an AudioManager the whole focus update is skipped and audioFocusGranted stays
        // unchanged.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null)
            return;

        if (focus)
        {
            // The flag is only set on a granted result, so a denied request leaves it false and
            // the next call with true tries again.
            if (!audioFocusGranted && audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            {
                // This platform parameter string is set while focus is held and cleared when focus
                // is abandoned.
                audioManager.setParameters("bgm_state=true");
                audioFocusGranted = true;
            }
        }
        else if (audioFocusGranted)
        {
            audioManager.abandonAudioFocus(audioFocusListener);
            audioManager.setParameters("bgm_state=false");
            audioFocusGranted = false;
        }
    }

    public void loadAndPlay(String path)
    {
        // Requires a player from startPlayback, since the steps below dereference it.
        mediaSource = new MediaUri(Uri.parse(path));
        // Built with the LibVLC from LibVlcFactory.get(), the same source createMediaPlayer uses
        // for the player.
        Media media = new Media(LibVlcFactory.get(), mediaSource.getUri());
        VlcConfig.configureMedia(media, context, 1);
        System.out.println("type====="+media.getType());
        media.setEventListener(mediaEventListener);
        LogUtil.info(player);
        player.setMedia(media);
        // LibVLC objects are reference-counted and setMedia takes its own hold, so dropping the
        // local reference leaves the player's media usable.
        media.release();
        player.setEqualizer(VlcConfig.getEqualizer(context));
        player.setVideoTitleDisplay(MediaPlayer.Position.Disable, 0);
        // Focus is requested before play so audio does not start without it.
        updateAudioFocus(true);
        // Registered before play so the Buffering and Playing events from this start reach the
        // listener.
        player.setEventListener(playerEventListener);
        player.play();
    }

    /**
     * Order matters: detach the views, clear the listeners before stop so no events arrive during
     * teardown (so the audio focus that Stopped would give up is abandoned here), detach the media
     * before releasing it, and release the player last. Repeat calls do nothing once player is null.
     */
    public void release()
    {
        if (player != null)
        {
            final IVLCVout vout = player.getVLCVout();
            vout.removeCallback(this);
            if (voutAttached)
            {
                vout.detachViews();
                voutAttached = false;
            }
            setKeepScreenOn(false);
            Media media = player.getMedia();
            // With no media loaded there is nothing to stop or detach, and the player is released
            // directly.
            if (media != null)
            {
                media.setEventListener(null);
                player.setEventListener(null);
                player.stop();
                updateAudioFocus(false);
                player.setMedia(null);
                media.release();
            }
            player.release();
            // Clearing player lets a later startPlayback build a fresh player and makes repeat
            // release calls no-ops.
            player = null;
        }
    }

    public void pause()
    {
        if (player != null)
            player.pause();
    }

    public void play()
    {
        if (player != null)
            player.play();
    }

    public boolean isPlaying()
    {
         return player != null ? player.isPlaying() : false;
    }

    public float getPosition()
    {
        // Returns 0 when there is no player.
        return player != null ? player.getPosition() : 0;
    }

    public void setVolume(int volume)
    {
        if (player != null)
            player.setVolume(volume);
    }
}
