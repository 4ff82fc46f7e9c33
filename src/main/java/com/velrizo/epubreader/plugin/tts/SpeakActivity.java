/*
 * Starts the speech engine on creation. Once its asynchronous init reports success, it speaks the
 * page text taken from the service locator, flushing anything already queued. A failed init
 * finishes it right away; otherwise SpeakDoneListener finishes it when the utterance ends or
 * fails, and onDestroy shuts the engine down.
 */
package com.velrizo.epubreader.plugin.tts;

import android.app.Activity;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import com.velrizo.epubreader.gesture.BookState;
import com.velrizo.mylibrary.core.application.ServiceLocator;

/**
 * Reads the current page aloud and closes when done; it has no screen of its own.
 */
public class SpeakActivity extends Activity implements TextToSpeech.OnInitListener {
	private TextToSpeech speech;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		speech = new TextToSpeech(this, this);
	}

	public void onInit(int status) {
		if (status != TextToSpeech.SUCCESS) {
			finish();
			return;
		}
		speech.setOnUtteranceProgressListener(new SpeakDoneListener(this));
		speech.speak(((BookState) ServiceLocator.getInstance()).getPageText(), TextToSpeech.QUEUE_FLUSH, null, "page");
	}

	@Override
	protected void onDestroy() {
		speech.shutdown();
		super.onDestroy();
	}
}
