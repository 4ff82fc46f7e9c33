/*
 * Plays an audio resource from the book in a popup panel that has a play button, a position slider
 * and a remaining-time label. loadAudio shows the panel and copies the resource into a temp file
 * whose path is kept in the shared book state. It then builds and prepares a MediaPlayer on that
 * file and starts it. Asking again for the same resource while a player exists only resumes that
 * player. The slider and button hand events to listener classes built with this popup, and onShow
 * and refresh push the player's position into the slider and label. attach must run before
 * loadAudio, because show and startPlayback use the window and views that attach creates.
 */
package com.velrizo.android.epubreader;

import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velrizo.epubreader.EpubReaderConstants;
import com.velrizo.epubreader.R;
import com.velrizo.epubreader.gesture.BookState;
import com.velrizo.mylibrary.core.filesystem.MediaSource;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

final class AudioPlayerPopup extends ReaderPanel {
	/**
	 * Null until a load succeeds, and set back to null by releasePlayer, including after a failed
	 * load.
	 */
	MediaPlayer player = null;
    ImageButton playButton;
    private SeekBar positionSlider;
	private TextView timeLeftText;
	/**
	 * Resource behind the current player; loadAudio compares against it to decide whether to
	 * reload.
	 */
	private String currentFile = "";

	BookState bookState;
	
	/**
	 * Peels off whole days, hours and minutes in turn by subtracting each larger unit, then
	 * formats what is left. For 3723000 ms that is 1 hour, 2 minutes and 3 seconds, giving
	 * "01:02:03". For 65000 ms the hour part is left out, giving "01:05". Minutes and seconds are
	 * always two digits.
	 */
	public static String formatDuration(Long duration) {
		long days = duration / (1000 * 60 * 60 * 24);
		long hours= (duration - days * 1000 * 60 * 60 * 24) / (1000 * 60 * 60);
		long minutes= (duration - days * 1000 * 60 * 60 * 24- hours*1000*60*60) / (1000 * 60);
		long seconds = (duration - days * 1000 * 60 * 60 * 24 - hours*1000*60*60 - minutes*1000*60) / 1000;
		
		 String durationString = "";
	     
		 // hours are only shown when there is at least one
		 String hoursString = hours < 10 ? "0" + hours : "" + hours;
		 durationString += hours > 0 ? hoursString + ":" : "";
		 durationString += minutes < 10 ? "0" + minutes  : minutes;
		 durationString += ":";
		 durationString += seconds < 10 ? "0" + seconds : seconds;
		 return durationString;
	}
	
	AudioPlayerPopup(BookState bookState){
		super(bookState);
		this.bookState = bookState;
		
	}

	/**
	 * Turns a slider value of 0 to 100 into milliseconds and plays from there. On a 200000 ms
	 * track, 25 seeks to 50000. With no player it does nothing.
	 */
	void seekToPercent(int progress) {
		if (player != null) {
			int duration = player.getDuration();
			int newPosition = duration * progress / 100;
			player.seekTo(newPosition);
			player.start();
		}
	}
	
	/**
	 * Sets the slider to the percent played and the label to the time left, with a leading minus
	 * sign. At 30000 of 120000 ms the slider shows 25 and the label shows "-01:30".
	 */
	private void updateProgress(PopupWindow popupWindow) {
		if (player != null) {
			long currentPosition = player.getCurrentPosition();
	        long duration = player.getDuration();
	        int progress  = (int)((currentPosition * 100) / duration); 
	        positionSlider.setProgress(progress);
	        String messageLeft = "-" + formatDuration(duration - currentPosition);
	        timeLeftText.setText(messageLeft);
		}
	}
	
	/**
	 * Stops the player if it is playing, frees it and clears the field, so every null check after
	 * this sees no player.
	 */
	private void releasePlayer() {
		if (player != null){
			if (player.isPlaying())
				player.stop();
	        player.release();
	        player = null;
		}
	}
	

	/**
	 * Acts only on a player that exists and is not already playing. It switches the button to the
	 * pause icon and tells the host that playback is on. If start throws, the icon and the host
	 * flag are left as they were.
	 */
	private void startPlayback(){
		if(player != null && !player.isPlaying()){
			try{
				player.start();
				playButton.setImageResource(android.R.drawable.ic_media_pause);
				host().setPlaying(true);
			} catch(Exception e){
				
			}
		}
	}
	
	/**
	 * Does something only while the panel is gone: it positions the panel and asks the tracker to
	 * show it by name. A visible panel is left untouched.
	 */
	public void show() {
		if(popupWindow.getVisibility() == View.GONE){
			initPosition();
			tracker.showPopup(getPopupName());
		}
	}	

	/**
	 * Builds the window and views only once; later calls keep the first ones. The slider works in
	 * percent, matching seekToPercent and updateProgress.
	 */
	@Override
	public void attach(epubReader activity, RelativeLayout layout, PanelAnchor anchor) {
		if(popupWindow == null){
			popupWindow = new PopupWindow(activity, layout, anchor, true);
			
			LayoutInflater inflater = activity.getLayoutInflater();
			View view = inflater.inflate(R.layout.panel_audio_player, popupWindow, false);

			positionSlider = (SeekBar)view.findViewById(R.id.position_slider);
		    playButton = (ImageButton)view.findViewById(R.id.play_controler);
		    timeLeftText = (TextView)view.findViewById(R.id.time_left);
		    
		    positionSlider.setMax(100);

		    positionSlider.setOnSeekBarChangeListener(new AudioPlayerSeekBarListener(this));
		    
		    playButton.setOnClickListener(new AudioPlayerPlayClickListener(this));

			popupWindow.addView(view);
		}
	}

	public void loadAudio(String resource) {
		show();
		
		// Reloads when the resource changed or no player exists; otherwise it falls straight
		// through to startPlayback and resumes.
		if (!currentFile.equals(resource) || player == null) {
			releasePlayer();
			
			// currentFile is set before the copy. A failure still leaves player null, so the next
			// call for the same resource tries again.
			currentFile = resource;
			// copy the embedded audio into a temp file before handing it to the player
			MediaSource mediaSource = MediaSource.fromPath(currentFile);
			try {
				InputStream in = mediaSource.getInputStream();
				// The temp file from the previous load is deleted through the path kept in
				// bookState before a new one is made.
				if (!bookState.audioTempPath.equals("")) {
					File oldFile = new File(bookState.audioTempPath);
					if (oldFile.exists())
						oldFile.delete();
				}

				// Each load gets a new, uniquely named file in the reader's temp directory, which
				// is also marked for deletion when the process exits.
				File tempFile = File.createTempFile("audiotmp", "",new File(EpubReaderConstants.tempDir));
				tempFile.deleteOnExit();
				String tempFileName = tempFile.getAbsolutePath();
				bookState.audioTempPath = tempFileName;
				FileOutputStream fout = new FileOutputStream(tempFile);
				BufferedOutputStream bout = new BufferedOutputStream(fout);
				byte[] buff = new byte[1024];
				while (true) {
					int s = in.read(buff);
					if (s <= 0) // EOF
						break;
					bout.write(buff, 0, s);
				}
				// The copy is closed, and so flushed, before the player opens the file, so the
				// player sees every byte.
				bout.close();
				in.close();
				
				player = new MediaPlayer();

				File file = new File(tempFileName);
				// The stream is opened only to hand its descriptor to the player, which keeps its
				// own copy, so it is closed at once.
				FileInputStream fis = new FileInputStream(file);
				player.setDataSource(fis.getFD());
				fis.close();

				player.prepare();
				player.setOnCompletionListener(new AudioCompletionListener(this));
				player.setOnSeekCompleteListener(new AudioPlayerSeekCompleteListener(this));
			} catch (Exception e) {
				// A failure in reading, copying or preparing ends up here. The half-built player
				// is released, so startPlayback below finds null and does nothing.
				e.printStackTrace();
				releasePlayer();
			}
		}
		startPlayback();
	}

	@Override
	public String getPopupName() {
		return "AudioPlayerPopup";
	}

	@Override
	protected void onShow() {
		// The slider and label are filled as soon as the panel appears, even while paused.
		super.onShow();
		
        if (popupWindow != null) {
        	updateProgress(popupWindow);
        }
	}

	@Override
	protected void refresh() {
		if (popupWindow != null) {
			// Only a playing player changes the display. With no player, updateProgress does
			// nothing, and a paused player keeps its last values.
			if (player == null || player.isPlaying()) {
				updateProgress(popupWindow);
			}
		}
	}
}
