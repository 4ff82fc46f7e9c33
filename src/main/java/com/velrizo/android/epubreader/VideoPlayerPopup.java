/*
 * Plays a media entry's video in an inline popup with a position slider, a play button and a
 * fullscreen button. playVideo copies the entry's stream into a temp file and points videoPath at
 * it. preparePlayer then builds a prepared MediaPlayer on that path and the surface;
 * surfaceCreated repeats this step once the surface exists. onPrepared scales the video to
 * AppInfo's size, resizes the surface and control bar, and starts playback. A null mediaPlayer
 * means no player is loaded, and the listener classes work through the package-private fields.
 */
package com.velrizo.android.epubreader;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ZoomButton;

import com.velrizo.epubreader.EpubReaderConstants;
import com.velrizo.epubreader.R;
import com.velrizo.epubreader.ReaderFileUtils;
import com.velrizo.epubreader.gesture.BookState;
import com.velrizo.mylibrary.core.application.AppInfo;
import com.velrizo.mylibrary.core.filesystem.MediaSource;
import com.velrizo.mylibrary.model.media.MediaEntry;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class VideoPlayerPopup extends ReaderPanel implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, SurfaceHolder.Callback {

	MediaEntry media;
	private LinearLayout controlBar;
	private SeekBar positionSlider;
	ZoomButton playButton;
	private ZoomButton fullscreenButton;
	private TextView timeLeft;
	BookState session;
	MediaPlayer mediaPlayer;
	private SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView;
	private int videoWidth;
	private int videoHeight;
	epubReader reader;
	/**
	 * Path handed to MediaPlayer; once playVideo has made a temp copy, this is the temp file's
	 * path, not the entry's url.
	 */
	String videoPath;

	VideoPlayerPopup(BookState session) {
		super(session);
		this.session = session;
		mediaPlayer = null;
		videoPath = "";
	}

	void seekToPercent(int percent) {
		if (mediaPlayer != null) {
			int duration = mediaPlayer.getDuration();
			// Percent of the duration in ms: a duration of 200000 at 25 gives 50000.
			int newpos = duration * percent / 100;
			mediaPlayer.seekTo(newpos);
			mediaPlayer.start();
			playButton.setImageResource(android.R.drawable.ic_media_pause);
		}
	}

	private void updateProgress(PopupWindow view) {
		if (mediaPlayer != null) {
			long currentPos = mediaPlayer.getCurrentPosition();
			long totalPos = mediaPlayer.getDuration();
			// Worked in long: 30000 of 120000 gives 25, on the slider's 0 to 100 scale.
			int percentage = (int) (100 * currentPos / totalPos);
			positionSlider.setProgress(percentage);
			String stringTotalLeft = "-"
					+ ReaderFileUtils.formatDuration(totalPos - currentPos);
			timeLeft.setText(stringTotalLeft);
		}
	}

	final void releasePlayer() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.release();
			// Nulling marks that no player exists, so a second call does nothing.
			mediaPlayer = null;
		}
	}

	private void startPlayback() {
		if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
			try {
				mediaPlayer.start();
				playButton.setImageResource(android.R.drawable.ic_media_pause);
				host().setPlaying(true);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Releases any earlier player, then builds a new one on videoPath and binds it to
	 * surfaceHolder, so attach must have run first. Failures propagate to the caller as exceptions.
	 */
	private void preparePlayer() throws IOException {
		releasePlayer();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setDataSource(videoPath);
		mediaPlayer.setDisplay(surfaceHolder);
		mediaPlayer.prepare();

		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}

	public void show() {
		// Only a GONE popup is positioned and shown, so calls while it is visible do nothing. The
		// name given matches getPopupName.
		if (popupWindow.getVisibility() == View.GONE) {
			initPosition();
			tracker.showPopup("VideoPlayerPopup");
		}
	}

	public void setVideoSize(int video_width, int video_height) {
		// Surface buffer, surface view and control bar width all take the scaled size, so the
		// controls line up under the video before it is recentred.
		surfaceHolder.setFixedSize(video_width, video_height);
		ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
		lp.height = video_height;
		lp.width = video_width;
		surfaceView.setLayoutParams(lp);
		ViewGroup.LayoutParams cp = controlBar.getLayoutParams();
		cp.width = video_width;
		controlBar.setLayoutParams(cp);
		centerPopup();
	}

	@Override
	public void attach(epubReader activity, RelativeLayout window,
			PanelAnchor anchor) {
		// A second attach is ignored, so the views are built once.
		if (popupWindow != null)
			return;
		reader = activity;
		popupWindow = new PopupWindow(activity, window, anchor, true);
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.panel_video_player,
				popupWindow, false);
		controlBar = (LinearLayout) view.findViewById(R.id.video_controler);
		surfaceView = (SurfaceView) view.findViewById(R.id.video_surface);
		surfaceHolder = surfaceView.getHolder();
		// Registering the callback makes surfaceCreated prepare the player once the surface
		// exists.
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		positionSlider = (SeekBar) view.findViewById(R.id.position_slider);
		playButton = (ZoomButton) view.findViewById(R.id.play_controler);
		fullscreenButton = (ZoomButton) view.findViewById(R.id.btn_fullscreen);
		timeLeft = (TextView) view.findViewById(R.id.time_left);
		// Slider values are percentages, the unit seekToPercent and updateProgress use.
		positionSlider.setMax(100);

		positionSlider
				.setOnSeekBarChangeListener(new VideoPlayerSeekBarListener(this));
		playButton.setOnClickListener(new VideoPlayerPlayClickListener(this));
		fullscreenButton
				.setOnClickListener(new VideoPlayerFullscreenListener(this));

		popupWindow.addView(view);
	}

	public void playVideo(MediaEntry media) {
		show();
		this.media = media;
		String url = this.media.url;
		// Nothing is reloaded only when the path equals the entry's url and a player exists.
		if (videoPath.equals(url) && mediaPlayer != null) {
		} else {
			releasePlayer();
			videoPath = url;
			MediaSource msrc = MediaSource.fromPath(this.videoPath);

			try {
				InputStream is = msrc.getInputStream();

				// Only one temp copy is kept: the session's previous copy is deleted first.
				if (!session.tempFilePath.equals("")) {
					File file = new File(session.tempFilePath);
					if (file.exists()) {
						file.delete();
					}
				}

				File tempFile = File.createTempFile("videotmp", "", new File(
						EpubReaderConstants.tempDir));// 创建临时文件
				tempFile.deleteOnExit();

				String tmpFileName = tempFile.getAbsolutePath();
				session.tempFilePath = tmpFileName;
				videoPath = tmpFileName;
				FileOutputStream fos = new FileOutputStream(tempFile);
				BufferedOutputStream bos = new BufferedOutputStream(fos);

				byte[] buffer = new byte[1024];
				int size = 0;
				// Copies in 1 KB chunks until read signals the end of the stream.
				while ((size = is.read(buffer)) > 0) {
					bos.write(buffer, 0, size);
				}

				bos.close();
				is.close();

				mediaPlayer = new MediaPlayer();
				File file = new File(tmpFileName);
				FileInputStream streamFile = new FileInputStream(file);
				mediaPlayer.setDataSource(streamFile.getFD());
				streamFile.close();
				mediaPlayer
						.setOnSeekCompleteListener(new VideoPlayerSeekCompleteListener(
								this));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		// Runs on both branches. Errors are logged and the player released.
		try {
			// preparePlayer releases the player built above and rebuilds one from videoPath. That
			// is the temp file's path once the temp file has been created.
			preparePlayer();
		} catch (Exception e) {
			Log.e("mplayer", ">>>error", e);
			releasePlayer();
		}
	}

	@Override
	public String getPopupName() {
		return "VideoPlayerPopup";
	}

	@Override
	protected void onShow() {
		super.onShow();
		if (popupWindow != null)
			updateProgress(popupWindow);
	}

	@Override
	protected void refresh() {
		if (popupWindow != null) {
			// A paused player keeps its last display; updateProgress does nothing without a
			// player.
			if (mediaPlayer == null || mediaPlayer.isPlaying()) {
				updateProgress(popupWindow);
			}
		}
	}

	public void centerPopup() {
		if (popupWindow != null) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			popupWindow.setLayoutParams(lp);
		}
	}

	public void stopPlayback() {
		if (mediaPlayer != null) {
			// A paused player stays allocated; only a playing one is released.
			if (mediaPlayer.isPlaying()) {
				releasePlayer();
			}

		}

	}

	@Override
	public void onBufferingUpdate(MediaPlayer arg0, int percent) {
	}

	@Override
	public void onCompletion(MediaPlayer arg0) {
		// After the end the player is not playing, so the next click on the play button starts it.
		playButton.setImageResource(android.R.drawable.ic_media_play);
	}

	@Override
	public void onPrepared(MediaPlayer arg0) {
		videoWidth = mediaPlayer.getVideoWidth();
		videoHeight = mediaPlayer.getVideoHeight();
		int screenHeight = AppInfo.getInstance().getHeight();
		int screenWidth = AppInfo.getInstance().getWidth();

		// shrink the video to the screen, keeping its aspect ratio
		if (videoWidth > screenWidth) {
			videoHeight = screenWidth * videoHeight / videoWidth;
			videoWidth = screenWidth;
		}

		if (videoHeight > screenHeight) {
			videoWidth = screenHeight * videoWidth / videoHeight;
			videoHeight = screenHeight;
		}
		// A zero size, which MediaPlayer reports for media with no video track, skips resizing and
		// auto-start.
		if (videoHeight != 0 && videoWidth != 0) {
			setVideoSize(videoWidth, videoHeight);
			startPlayback();
		}

	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
		Log.v("mplayer", ">>>surface changed");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// The display needs a live surface, so the player is rebuilt here; an error is logged
			// and leaves no player.
			preparePlayer();
		} catch (Exception e) {
			Log.e("mplayer", ">>>error", e);
			releasePlayer();
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		Log.v("mplayer", ">>>surface destroyed");

	}
}
