/*
 * Toggles the inline video popup's MediaPlayer between playing and paused on each click. The
 * button shows the play icon when paused and the pause icon when playing. A null player, as left
 * by releasePlayer, makes the click do nothing.
 */
package com.velrizo.android.epubreader;

import android.view.View;

class VideoPlayerPlayClickListener implements View.OnClickListener {
    final VideoPlayerPopup popup;

    VideoPlayerPlayClickListener(VideoPlayerPopup popup) {
        super();
        this.popup = popup;
    }

    @Override
    public void onClick(View v) {
        if (popup.mediaPlayer != null) {
            if (popup.mediaPlayer.isPlaying()) {
                popup.mediaPlayer.pause();
                popup.playButton.setImageResource(android.R.drawable.ic_media_play);
            } else {
                popup.mediaPlayer.start();
                popup.playButton.setImageResource(android.R.drawable.ic_media_pause);
            }
        }
    }
}
