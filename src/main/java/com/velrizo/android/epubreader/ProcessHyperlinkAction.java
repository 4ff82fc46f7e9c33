/*
 * Acts on the text view's selected region, choosing by the kind of content it holds. In-book links
 * jump to the labelled paragraph, while external links go to the UI thread through ReaderHost as a
 * VIEW intent. Images open in ImageViewActivity, audio and video go to the reader's players, and a
 * word shows its dictionary text in a toast. Nothing happens without a selection or an open book
 * model.
 */
package com.velrizo.android.epubreader;

import android.content.Intent;
import android.net.Uri;

import com.velrizo.android.epubreader.image.ImageViewActivity;
import com.velrizo.android.util.ToastUtil;
import com.velrizo.epubreader.ReaderFileUtils;
import com.velrizo.epubreader.gesture.BookState;
import com.velrizo.epubreader.gesture.GestureHandler;
import com.velrizo.mylibrary.text.view.AudioContent;
import com.velrizo.mylibrary.text.view.Hyperlink;
import com.velrizo.mylibrary.text.view.HyperlinkContent;
import com.velrizo.mylibrary.text.view.ImageContent;
import com.velrizo.mylibrary.text.view.RegionContent;
import com.velrizo.mylibrary.text.view.TextPosition;
import com.velrizo.mylibrary.text.view.TextRegion;
import com.velrizo.mylibrary.text.view.VideoContent;
import com.velrizo.mylibrary.text.view.Word;
import com.velrizo.mylibrary.text.view.WordContent;

/**
 * Opens what the selected region holds: a link target in the book or outside it, an image, audio,
 * video, or the dictionary entry of a word.
 */
class ProcessHyperlinkAction extends ReaderAction {
	ProcessHyperlinkAction(epubReader reader, BookState bookState) {
		super(reader, bookState);
	}

	@Override
	public void perform() {
		final GestureHandler view = bookState.getTextView();
		final TextRegion region = view.getSelectedRegion();
		if (region == null || bookState.model == null) {
			return;
		}
		final RegionContent content = region.getContent();
		if (content instanceof HyperlinkContent) {
			final Hyperlink hyperlink = ((HyperlinkContent) content).hyperlink;
			// Type 1 is a link inside the book, marked visited and resolved to a paragraph through
			// the model's labels; type 2 is opened by another app; any other type is ignored.
			if (hyperlink.type == 1) {
				bookState.model.book.markHyperlinkAsVisited(hyperlink.id);
				final int paragraph = bookState.model.getLabel(hyperlink.id);
				// A negative paragraph means the label was not found, so there is no jump; the
				// page is repainted either way.
				if (paragraph >= 0) {
					view.gotoPosition(new TextPosition(paragraph, 0, 0));
				}
				view.repaintWidget();
			} else if (hyperlink.type == 2) {
				new ReaderHost(this, new Intent(Intent.ACTION_VIEW, Uri.parse(hyperlink.id))).run();
			}
		} else if (content instanceof ImageContent) {
			final Intent intent = new Intent(reader, ImageViewActivity.class);
			intent.setData(Uri.parse("imagefile://" + bookState.model.book.file.getPath() + ":" + ((ImageContent) content).id));
			// Passes the reader's background colour option on to the image viewer.
			intent.putExtra("bgColor", bookState.getActionSet().backgroundColorOption.getValue().intValue());
			reader.startActivity(intent);
		} else if (content instanceof AudioContent) {
			reader.playAudio(((AudioContent) content).media.url);
		} else if (content instanceof VideoContent) {
			reader.showVideoPlayer(((VideoContent) content).media);
		} else if (content instanceof WordContent) {
			final Word word = ((WordContent) content).word;
			// The word's characters are copied out of its shared array by offset and length; an
			// empty result shows no toast.
			final String translation = ReaderFileUtils.getSearchText(new String(word.data, word.offset, word.length));
			if (translation.length() > 0) {
				ToastUtil.show(reader, translation);
			}
		}
	}
}
