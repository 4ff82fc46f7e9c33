/*
 * Full-screen landscape video player. onCreate wires the controls and, when the extras name an
 * embedded video, copies it to a temp file; that path replaces the intent data and is recorded in
 * the shared book state. onCreate also schedules a progress task every second. Each time the
 * surface is created, a MediaPlayer is built and prepared on the path, and onPrepared sizes the
 * surface to the video and starts it. When the surface goes away the player is released. onDestroy
 * cancels the timer, releases the player and deletes the temp file.
 */
package com.velrizo.android.epubreader;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ZoomButton;

import com.velrizo.epubreader.EpubReaderConstants;
import com.velrizo.epubreader.R;
import com.velrizo.epubreader.ReaderFileUtils;
import com.velrizo.epubreader.gesture.BookState;
import com.velrizo.mylibrary.core.application.ServiceLocator;
import com.velrizo.mylibrary.core.filesystem.MediaSource;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class VideoViewActivity extends Activity  implements MediaPlayer.OnBufferingUpdateListener,
	MediaPlayer.OnCompletionListener,
	MediaPlayer.OnPreparedListener,
	SurfaceHolder.Callback{
	/**
	 * Null whenever no surface exists or the last setup failed.
	 */
	MediaPlayer player;
	
	SeekBar positionSlider;
	LinearLayout controlsLayout;
	ZoomButton playButton;
	private TextView timeLeftText;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private int videoWidth;
	private int videoHeight;
	private String videoPath;
	final int hideDelay = 5 * 1000;
	final int updateInterval = 1000;
	/**
	 * Milliseconds the controls have been shown; counted up by ProgressTimerTask, reset by a tap on
	 * the surface.
	 */
	long controlsShownTime = 0;
	
	private Timer timer = new Timer();
	/**
	 * Scheduled from onCreate every updateInterval milliseconds until onDestroy cancels the timer.
	 */
	TimerTask progressTask = new ProgressTimerTask(this);
	Handler progressHandler = new ProgressHandler(this);
	private BookState book;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.video_view);

	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	    					 WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
	    controlsLayout = (LinearLayout)findViewById(R.id.video_controler);
	    positionSlider = (SeekBar)findViewById(R.id.position_slider);
	    playButton = (ZoomButton)findViewById(R.id.play_controler);
	    timeLeftText = (TextView)findViewById(R.id.time_left);
	    
	    // The slider works in percent, matching seekToPercent and updateProgress.
	    positionSlider.setMax(100);
	    
	    positionSlider.setOnSeekBarChangeListener(new VideoSeekListener(this));
	    playButton.setOnClickListener(new PlayToggleListener(this));

	    surfaceView = (SurfaceView) findViewById(R.id.video_surface);
	    // setLandscape does nothing while surfaceView is null, so it must follow the findViewById
	    // above.
	    setLandscape();
	    surfaceView.setOnClickListener(new SurfaceClickListener(this));
	    surfaceHolder = surfaceView.getHolder();
	    surfaceHolder.addCallback(this);
	    // Needed only on old Android versions; newer ones set the surface type themselves.
	    surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	    
	    book = (BookState) ServiceLocator.getInstance();
	    // a plain file path comes as the intent's data; an embedded video below replaces it
	    videoPath = getIntent().getDataString();
	    String internalVideoFile = getIntent().getStringExtra("internalVideoFile");
	    if (internalVideoFile != null) {
			// copy the embedded video into a temp file that the player can open by path
			MediaSource mediaSource = MediaSource.fromPath(internalVideoFile);
			try {
				InputStream in = mediaSource.getInputStream();
				// The temp file from the previous video is deleted through the path kept in the
				// book state.
				if (!book.videoTempPath.equals("")) {
					File oldFile = new File(book.videoTempPath);
					if (oldFile.exists())
						oldFile.delete();
				}

				File tempFile = File.createTempFile("videotmp", "",new File(EpubReaderConstants.tempDir));
				tempFile.deleteOnExit();
				// videoPath points at the temp file as soon as it exists, before the copy. If the
				// copy then fails, the exception is printed and the path still names that file.
				videoPath = tempFile.getAbsolutePath();
				book.videoTempPath = videoPath;
				FileOutputStream fout = new FileOutputStream(tempFile);
				BufferedOutputStream bout = new BufferedOutputStream(fout);
				byte[] buff = new byte[1024];
				while (true) {
					int s = in.read(buff);
					if (s <= 0) // EOF
						break;
					bout.write(buff, 0, s);
				}
				bout.close();
				in.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
  
	    // Runs once at once, then every 1000 ms.
	    timer.schedule(progressTask, 0, updateInterval);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		timer.cancel();
		
		// Each cleanup step has its own try, so a failure while releasing the player does not skip
		// deleting the temp file.
		try{
	        releasePlayer();
		} catch(Exception e){
			e.printStackTrace();
		}
		
		try{
			if (!book.videoTempPath.equals("")) {
				File oldFile = new File(book.videoTempPath);
				if (oldFile.exists())
					oldFile.delete();
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * Takes a percent from 0 to 100; 50 on a 90000 ms video seeks to 45000, resumes playback and
	 * shows the pause icon.
	 */
	final void seekToPercent(int progress) {
		if (player != null) {
			int duration = player.getDuration();
			int newPosition = duration * progress / 100;
			player.seekTo(newPosition);
			player.start();
        	playButton.setImageResource(android.R.drawable.ic_media_pause);
		}
	}

	/**
	 * Called only from surfaceCreated, when surfaceHolder has a surface that setDisplay can draw
	 * on.
	 */
	private void startPlayer() throws IOException {
			player = new MediaPlayer();
	        player.setDataSource(videoPath);
	        player.setDisplay(surfaceHolder);
	        // prepare() blocks until the media is ready; a failure throws to surfaceCreated, which
	        // logs it and releases the unprepared player.
	        player.prepare();
	        
	        player.setOnBufferingUpdateListener(this);
	        player.setOnPreparedListener(this);
	        
	        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
	        player.setOnSeekCompleteListener(new VideoSeekCompleteListener(this));

	        Log.v("mplayer", ">>>play video");
	    
	}

	/**
	 * Stops the player if it is playing, frees it and clears the field so the null checks
	 * elsewhere see no player.
	 */
	private void releasePlayer() {
		if (player != null){
			if (player.isPlaying())
				player.stop();
	        player.release();
	        player = null;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder surfaceholder) {
	    try {
	        startPlayer();
	    } catch (Exception e) {
	        Log.e("mplayer", ">>>error", e);
	        releasePlayer();
	    }
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		// the player loses its display; surfaceCreated builds and starts a new one
		releasePlayer();
	}
	
	/**
	 * Shows the percent played and the remaining time. At 45000 of 180000 ms the slider shows 25.
	 */
	final void updateProgress() {
		if (player != null) {
			long currentPosition = player.getCurrentPosition();
	        long duration = player.getDuration();
	        int progress  = (int)((currentPosition * 100) / duration); 
	        positionSlider.setProgress(progress);
	        String messageLeft = "-" + ReaderFileUtils
	        		.formatDuration(duration - currentPosition);
	        timeLeftText.setText(messageLeft);
		}
	}
	
	final void toggleControls() {
		if (controlsLayout.getVisibility() == LinearLayout.VISIBLE) {
			hideControls();
		} else {
			showControls();
		}
	}

	final void hideControls() {
		controlsLayout.setVisibility(LinearLayout.GONE);
	}
	
	private void showControls() {
		controlsLayout.setVisibility(LinearLayout.VISIBLE);
	}

	void setLandscape() {
		if (surfaceView != null)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
	
	/**
	 * Sets both the surface's buffer size and the view's layout size, so drawing and layout agree.
	 */
	public void setVideoSize(int width, int height) {
		surfaceHolder.setFixedSize(width, height);
		LayoutParams layoutParams = surfaceView.getLayoutParams();
		layoutParams.height = height;
		layoutParams.width = width;
		surfaceView.setLayoutParams(layoutParams);
	}
	
	@Override
	public void onBufferingUpdate(MediaPlayer mediaplayer, int i) {
		
	}

	@Override
	public void onCompletion(MediaPlayer mediaplayer) {
		// Returns the button to the play icon once playback ends.
		playButton.setImageResource(android.R.drawable.ic_media_play);
	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		  // A video reporting zero width or height is neither resized nor started here.
		  videoWidth = player.getVideoWidth();
	       videoHeight = player.getVideoHeight();
	        if(videoHeight   !=   0   &&  videoWidth   !=  0 ){
	        	// fit the video into the surface, keeping its aspect ratio
	        	int screenHeight = surfaceView.getHeight();
	        	int screenWidth = surfaceView.getWidth();
	        	// The width is matched to the surface first, then the height is capped. A 640x480
	        	// video on a 1920x1080 surface becomes 1920x1440 and, being too tall, ends up
	        	// 1440x1080.
	        	if (videoWidth != screenWidth) {
	        		videoHeight = (videoHeight * screenWidth) / videoWidth;
	        		videoWidth = screenWidth;
	        	}
	        	if(videoHeight > screenHeight)
	        	{
	        		videoWidth = (videoWidth * screenHeight) / videoHeight;
	        		videoHeight = screenHeight;
	        	}
	           this.setVideoSize( videoWidth , videoHeight );
	           
	           player.start();
	        	playButton.setImageResource(android.R.drawable.ic_media_pause);
	      }
		}
}
