/*
 * Extends VideoView with its own MediaPlayer, which opens a URI or a raw URL string once both a
 * source and a drawing surface exist. Surface callbacks drive the player's life: surfaceCreated
 * opens the video and surfaceDestroyed releases the player. A start or seek asked for before
 * preparation is kept in startWhenReady and pendingSeek. preparedHandler applies it, or
 * surfaceChanged does when the surface must first be resized to the video's size. Internal
 * handlers update local state such as size, the prepared flag and the buffer percentage, then pass
 * events on to client listeners and an optional MediaController.
 */
package com.pelsatro.goddess.publics.view;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.IOException;

/**
 * Displays a video from a URI or a URL.
 */
public class IVideoView extends VideoView {

	// settable by the client
	private Uri videoUri;
	public MediaController controller;

	private MediaPlayer.OnCompletionListener completionListener;
	private MediaPlayer.OnPreparedListener preparedListener;
	private int videoWidth;
	private int videoHeight;
	private int surfaceWidth;
	private int surfaceHeight;
	private String logTag = "VideoView";
	private SurfaceHolder surfaceHolder = null;
	private MediaPlayer mediaPlayer = null;
	private int savedPosition = 0;
	/**
	 * Cached length in milliseconds; -1 means unknown and is set each time a video is opened.
	 */
	private int duration;
	/**
	 * False from openVideo until onPrepared; most playback calls do nothing or queue the request
	 * while it is false.
	 */
	private boolean prepared;
	/**
	 * Set by start() before prepare. Consumed by preparedHandler or surfaceChanged.
	 */
	private boolean startWhenReady;

	private MediaPlayer.OnErrorListener errorListener;
	private MediaPlayer.OnInfoListener infoListener;
	private MediaPlayer.OnBufferingUpdateListener bufferingListener;
	/**
	 * Last percentage reported by the buffering callback, reset to 0 for each new video.
	 */
	private int bufferPercent;
	private MediaPlayer.OnSeekCompleteListener seekListener;
	private String videoUrl = null;

	// tracks the video size and fixes the surface to it
	MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
			// Read from the player rather than taken from the callback arguments.
			videoWidth = player.getVideoWidth();
			videoHeight = player.getVideoHeight();
			if (sizeChangeListener != null)
				sizeChangeListener.onSizeChanged();
			if (videoWidth != 0 && videoHeight != 0)
				getHolder().setFixedSize(videoWidth, videoHeight);
		}
	};
	/**
	 * Milliseconds to seek to once the player is prepared; 0 means no seek is pending.
	 */
	private int pendingSeek;
	private Context context;

	public int getVideoWidth() {
		return videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	private SizeChangeListener sizeChangeListener;

	public static interface SizeChangeListener {
		void onSizeChanged();
	};

	public void setSizeChangeListener(SizeChangeListener listener) {
		sizeChangeListener = listener;

	}

	public IVideoView(Context context) {
		super(context);
		this.context = context;
		initVideoView();
	}

	public IVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.context = context;
		initVideoView();
	}

	public IVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initVideoView();
	}

	/**
	 * getDefaultSize keeps the video size only for UNSPECIFIED specs. For AT_MOST or EXACTLY it
	 * takes the spec size, so a 640-wide video under an AT_MOST 1080 spec measures 1080 wide.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Adjust width as necessary
		int measuredWidth = getDefaultSize(videoWidth, widthMeasureSpec);
		int measuredHeight = getDefaultSize(videoHeight, heightMeasureSpec);
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	/**
	 * Example: a desired size of 640 gives 480 under AT_MOST 480, 640 under AT_MOST 800, and 720
	 * under EXACTLY 720.
	 */
	@Override
	public int resolveAdjustedSize(int desiredSize, int measureSpec) {
		int result = desiredSize;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		switch (specMode) {
			case MeasureSpec.UNSPECIFIED: {

				result = desiredSize;
				break;
			}

			case MeasureSpec.AT_MOST: {

				result = Math.min(desiredSize, specSize);
				break;
			}

			case MeasureSpec.EXACTLY: {

				result = specSize;
				break;
			}
		}
		return result;
	}

	/**
	 * Registering surfaceCallback is what later triggers openVideo. Taking focus lets onKeyDown
	 * receive media keys.
	 */
	private void initVideoView() {
		videoWidth = 0;
		videoHeight = 0;
		getHolder().addCallback(surfaceCallback);
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
	}

	@Override
	public void setVideoPath(String videoRes) {
		setVideoURI(Uri.parse(videoRes));
	}

	/**
	 * The string is handed to setDataSource unparsed, but only when no URI has been set, because
	 * openVideo prefers videoUri.
	 */
	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
		startWhenReady = false;
		pendingSeek = 0;
		openVideo();
		requestLayout();
		invalidate();
	}

	/**
	 * Clears any queued start or seek from an earlier source. Playback opens now only if the
	 * surface already exists, and otherwise in surfaceCreated.
	 */
	@Override
	public void setVideoURI(Uri uri) {
		videoUri = uri;
		startWhenReady = false;
		pendingSeek = 0;
		openVideo();
		requestLayout();
		invalidate();
	}

	@Override
	public void stopPlayback() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void openVideo() {
		System.out.println("statr open video+++++++");

		// Returns when there is no surface, or when neither a URI nor a URL is set.
		if (videoUri == null || surfaceHolder == null) {
			// not ready for playback just yet, will try again later
			if (videoUrl == null || surfaceHolder == null) {
				return;
			}
		}

		// ask the music service to pause
		Intent intent = new Intent("com.android.music.musicservicecommand");
		intent.putExtra("command", "pause");
		context.sendBroadcast(intent);

		// Only one player is held at a time, so the previous one is released before the new one is
		// built.
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(preparedHandler);
			mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
			// Set before prepareAsync so that start and seek calls made meanwhile are queued
			// rather than sent to an unprepared player.
			prepared = false;
			Log.v(logTag, "reset duration to -1 in openVideo");
			duration = -1;
			mediaPlayer.setOnCompletionListener(completionHandler);
			mediaPlayer.setOnErrorListener(errorHandler);
			mediaPlayer.setOnBufferingUpdateListener(bufferingHandler);
			mediaPlayer.setOnInfoListener(infoHandler);
			mediaPlayer.setOnSeekCompleteListener(seekHandler);
			bufferPercent = 0;
			if (videoUri == null) {
				mediaPlayer.setDataSource(videoUrl);
			} else {
				mediaPlayer.setDataSource(context, videoUri);
			}
			mediaPlayer.setDisplay(surfaceHolder);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setScreenOnWhilePlaying(true);
			System.out.println("start playing +++++++++++++");
			// Returns at once; preparation finishes in preparedHandler. If setDataSource throws,
			// the new player is kept but never prepared.
			mediaPlayer.prepareAsync();
			// The controller is attached but stays disabled until onPrepared enables it.
			attachMediaController();
		} catch (IOException ex) {
			Log.w(logTag, "Unable to open content: " + videoUri, ex);
			return;
		} catch (IllegalArgumentException ex) {
			Log.w(logTag, "Unable to open content: " + videoUri, ex);
			return;
		}
	}

	@Override
	public void setMediaController(MediaController controller) {
		// The old controller is hidden so that two controllers never show at once.
		if (this.controller != null) {
			this.controller.hide();
		}
		this.controller = controller;
		attachMediaController();
	}

	private void attachMediaController() {
		if (mediaPlayer != null && controller != null) {
			controller.setMediaPlayer(this);
			// Anchors to the parent when it is a View, otherwise to this view. Does nothing until
			// a player exists, which is why openVideo calls it again.
			View anchorView = this.getParent() instanceof View ? (View) this.getParent() : this;
			controller.setAnchorView(anchorView);
			controller.setEnabled(prepared);
		}
	}

	public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener l) {
		seekListener = l;
	}

	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
		bufferingListener = l;
	}

	/**
	 * Client listeners are only stored; the internal handlers call them and pass this view's
	 * current mediaPlayer field.
	 */
	@Override
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		preparedListener = l;
	}

	@Override
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		completionListener = l;
	}

	@Override
	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		errorListener = l;
	}

	@Override
	public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
		infoListener = listener;
	}

	MediaPlayer.OnPreparedListener preparedHandler = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// Set before the client listener runs, so a start() issued from that listener plays at
			// once instead of being queued.
			prepared = true;
			if (preparedListener != null) {
				preparedListener.onPrepared(mediaPlayer);
			}
			if (controller != null) {
				controller.setEnabled(true);
			}
			videoWidth = mp.getVideoWidth();
			videoHeight = mp.getVideoHeight();
			if (videoWidth != 0 && videoHeight != 0) {
				getHolder().setFixedSize(videoWidth, videoHeight);
				// Starts only once the surface already matches the video size. Otherwise
				// surfaceChanged starts the requested playback after setFixedSize resizes the surface.
				if (surfaceWidth == videoWidth && surfaceHeight == videoHeight) {
					// Copied before pendingSeek is cleared, so the branch below still knows that a
					// seek was applied.
					int seekToPosition = pendingSeek;
					if (pendingSeek != 0) {
						mediaPlayer.seekTo(pendingSeek);
						pendingSeek = 0;
					}
					if (startWhenReady) {
						mediaPlayer.start();
						startWhenReady = false;
						if (controller != null)
							controller.show();
					} else if (!isPlaying() && (seekToPosition != 0 || getCurrentPosition() > 0)) {
						if (controller != null)
							controller.show(0);
					}
				}
			} else {
				// A width or height of 0, such as audio only, means there is no resize to wait
				// for, so queued requests are applied at once.
				if (pendingSeek != 0) {
					mediaPlayer.seekTo(pendingSeek);
					pendingSeek = 0;
				}
				if (startWhenReady) {
					mediaPlayer.start();
					startWhenReady = false;
				}
			}
		}

	};

	private MediaPlayer.OnCompletionListener completionHandler = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			// Hides the controls first, then forwards the event.
			if (controller != null) {
				controller.hide();
			}
			if (completionListener != null) {
				completionListener.onCompletion(mediaPlayer);
			}
		}
	};

	private MediaPlayer.OnErrorListener errorHandler = new MediaPlayer.OnErrorListener() {
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.d(logTag, "Error: " + what + "," + extra);
			if (controller != null) {
				controller.hide();
			}

			if (errorListener != null) {
				if (errorListener.onError(mediaPlayer, what, extra)) {
					Log.v("play error+++++", "Error: " + what + "," + extra);
					System.out.println("statr open video+++++++" + what + "," + extra);

					return true;
				}
			} else {
				System.out.println("error it's null++++++++++++++++++++++++++++=================");
			}

			if (getWindowToken() != null) {
				context.getResources();
			}
			// Returning true marks the error as handled, so MediaPlayer does not go on to call the
			// completion listener.
			return true;
		}
	};

	private MediaPlayer.OnInfoListener infoHandler = new MediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			// Reports the event as unhandled when no client listener is set.
			return infoListener != null && infoListener.onInfo(mediaPlayer, what, extra);
		}
	};

	private MediaPlayer.OnBufferingUpdateListener bufferingHandler = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			// Stored for getBufferPercentage whether or not a client listener exists.
			bufferPercent = percent;
			if (bufferingListener != null)
				bufferingListener.onBufferingUpdate(mediaPlayer, percent);
		}
	};

	private MediaPlayer.OnSeekCompleteListener seekHandler = new MediaPlayer.OnSeekCompleteListener() {
		@Override
		public void onSeekComplete(MediaPlayer mp) {
		}
	};

	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format,
				int w, int h) {
			// Recorded so preparedHandler can tell whether the surface already matches the video
			// size.
			surfaceWidth = w;
			surfaceHeight = h;
			// Once the surface reaches the video size after prepare, starts playback only if start()
			// was requested and not paused since.
			if (mediaPlayer != null && prepared && videoWidth == w && videoHeight == h) {
				if (pendingSeek != 0) {
					mediaPlayer.seekTo(pendingSeek);
					pendingSeek = 0;
				}
				// Any queued seek above is applied even when no start was requested.
				if (!startWhenReady)
					return;
				startWhenReady = false;
				mediaPlayer.start();
				if (controller != null) {
					controller.show();
				}
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// A source set before the surface existed is opened here. A start() queued earlier is
			// still honoured, since openVideo leaves startWhenReady alone.
			surfaceHolder = holder;
			openVideo();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			surfaceHolder = null;
			if (controller != null)
				controller.hide();
			if (mediaPlayer != null) {
				// The current position is not saved; a new surface reopens the video from the
				// start unless a seek is queued.
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (prepared && mediaPlayer != null && controller != null) {
			toggleController();
		}
		// Returns false so the touch is not consumed, even when the controls were toggled.
		return false;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		if (prepared && mediaPlayer != null && controller != null) {
			toggleController();
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back, volume, menu and call keys are never handled here and go straight to the
		// superclass.
		boolean isKeyCodeSupported = keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_VOLUME_UP &&
				keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_MENU &&
				keyCode != KeyEvent.KEYCODE_CALL && keyCode != KeyEvent.KEYCODE_ENDCALL;
		if (prepared && isKeyCodeSupported &&
				mediaPlayer != null && controller != null) {
			// Only the play/pause keys consume the event; stop and other keys still fall through
			// to super.onKeyDown.
			if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
					keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
				if (mediaPlayer.isPlaying()) {
					pause();
					controller.show();
				} else {
					start();
					controller.hide();
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP && mediaPlayer.isPlaying()) {
				pause();
				controller.show();
			} else {
				toggleController();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void toggleController() {
		if (controller.isShowing()) {
			controller.hide();
		} else {
			controller.show();
		}
	}

	@Override
	public void start() {
		// Before preparation the request is only recorded, and preparedHandler or surfaceChanged
		// carries it out later.
		if (mediaPlayer != null && prepared) {
			mediaPlayer.start();
			startWhenReady = false;
		} else {
			startWhenReady = true;
		}
	}

	@Override
	public void pause() {
		if (mediaPlayer != null && prepared) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
		}
		// Also cancels a start that was queued before preparation.
		startWhenReady = false;
	}

	@Override
	public int getDuration() {
		// The first positive value is cached. A reported 0 is returned but asked for again on the
		// next call.
		if (mediaPlayer != null && prepared) {
			if (duration > 0) {
				return duration;
			}
			duration = mediaPlayer.getDuration();
			return duration;
		}
		// Not ready: the cache is cleared and -1 is returned.
		duration = -1;
		return duration;
	}

	@Override
	public int getCurrentPosition() {
		if (mediaPlayer != null && prepared) {
			return mediaPlayer.getCurrentPosition();
		}
		return 0;
	}

	@Override
	public void seekTo(int msec) {
		if (mediaPlayer != null && prepared) {
			mediaPlayer.seekTo(msec);
		} else {
			// Only the latest queued position is kept, and seekTo(0) before preparation queues
			// nothing.
			pendingSeek = msec;
		}
	}

	@Override
	public boolean isPlaying() {
		if (mediaPlayer != null && prepared) {
			// Exceptions from the player are treated as not playing.
			try {
				return mediaPlayer.isPlaying();
			} catch (Exception e) {
			}
		}
		return false;
	}

	@Override
	public int getBufferPercentage() {
		// Falls back to 0 once the player has been released.
		return mediaPlayer != null ? bufferPercent : 0;
	}

	@Override
	public boolean canPause() {
		// MediaController reads these to enable its pause and seek controls; every capability is
		// reported as supported.
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}
}
