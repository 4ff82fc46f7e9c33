/*
 * Opens the sample TXT, UMD and EPUB books the way the reader does and checks what each format
 * yields: the book record, paragraph texts, table of contents, images, links and media. open goes
 * through Launcher and then takes the model from the ServiceLocator instance cast to BookState.
 * Later openings call openBook on that instance and read its model again, so a failed opening
 * shows as the model object staying the same. The helpers turn a TextModel into paragraph strings,
 * entry lists and a one-line contents string for comparison.
 */
package com.velrizo.epubreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.graphics.BitmapFactory;

import com.velrizo.epubreader.formats.BookFormat;
import com.velrizo.epubreader.gesture.BookState;
import com.velrizo.epubreader.library.ReadProgress;
import com.velrizo.epubreader.model.Author;
import com.velrizo.epubreader.model.ReaderContext;
import com.velrizo.epubreader.toc.TocEntry;
import com.velrizo.mylibrary.core.application.ServiceLocator;
import com.velrizo.mylibrary.core.filesystem.MediaSource;
import com.velrizo.mylibrary.core.image.Image;
import com.velrizo.mylibrary.model.media.MediaEntry;
import com.velrizo.mylibrary.text.model.TextModel;
import com.velrizo.mylibrary.text.view.Hyperlink;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class FormatsTest {
	/**
	 * A new folder for each test, removed after it, so damaged and copied books do not reach other
	 * tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Opens the book in a new reader, as a VIEW intent from the library does, and returns the reader's model. */
	private static ReaderContext open(File book) {
		Launcher.read(book);
		// The reader's service locator is expected to be a BookState, whose model holds the opened
		// book.
		return ((BookState) ServiceLocator.getInstance()).model;
	}

	private File samples() throws Exception {
		File dir = folder.newFolder();
		SampleBooks.writeAll(dir);
		return dir;
	}

	private static String[] paragraphs(TextModel model) {
		String[] texts = new String[model.getParagraphCount()];
		for (int i = 0; i < texts.length; i++) {
			// getTextLength(i) is used as the end offset of paragraph i in the shared character
			// array, so each paragraph runs from the previous end to its own; for paragraph 0 the
			// start is getTextLength(-1). With ends 5 and 12, paragraph 1 is the 7 characters from
			// offset 5.
			int start = model.getTextLength(i - 1);
			texts[i] = new String(model.getText(), start, model.getTextLength(i) - start);
		}
		return texts;
	}

	private static String authors(ReadProgress book) {
		StringBuilder names = new StringBuilder();
		for (Object author : book.getAuthors())
			names.append(names.length() > 0 ? ", " : "").append(((Author) author).name);
		return names.toString();
	}

	private static List<Object> entries(TextModel model, byte type) {
		List<Object> found = new ArrayList<Object>();
		for (int p = 0; p < model.getParagraphCount(); p++) {
			// Each paragraph owns the entries from its first entry up to, but not including, its
			// end entry.
			for (int e = model.getFirstEntry(p); e < model.getEndEntry(p); e++) {
				if (model.getEntryType(e) == type)
					found.add(model.getEntryObject(e));
			}
		}
		return found;
	}

	private static String toc(TocEntry root) {
		StringBuilder out = new StringBuilder();
		// Starts at index 1, leaving out index 0, and writes each entry as level, text, @ and
		// reference (for example 1Chapter One@0), separated by spaces.
		for (int i = 1; i < root.getTotal(); i++) {
			TocEntry entry = (TocEntry) root.getChild(i);
			out.append(out.length() > 0 ? " " : "").append(entry.level).append(entry.getText()).append('@').append(entry.getReference());
		}
		return out.toString();
	}

	private static String[] trimmed(TextModel model) {
		String[] texts = paragraphs(model);
		for (int i = 0; i < texts.length; i++)
			texts[i] = texts[i].trim();
		return texts;
	}

	private static int width(Image image) throws Exception {
		// Decodes the whole image with BitmapFactory and closes the stream even when decoding
		// throws.
		InputStream in = image.getInputStream();
		try {
			return BitmapFactory.decodeStream(in).getWidth();
		} finally {
			in.close();
		}
	}

	@Test
	public void txtBooksAreDecodedInTheirDetectedEncodingOneParagraphPerLine() throws Exception {
		File dir = samples();
		ReaderContext gbk = open(new File(dir, "gbk.txt"));
		// With no title in the file, the title is the file name without its extension and the
		// author is the placeholder.
		assertEquals("gbk", gbk.book.getTitle());
		assertEquals("Unknown author", authors(gbk.book));
		assertEquals("GB18030", gbk.book.getEncoding());
		assertArrayEquals(SampleBooks.GBK_LINES, trimmed(gbk.textModel));

		File utf8 = new File(dir, "utf8.txt");
		// The second book is opened straight through openBook, not through the reader, and its
		// lines are compared untrimmed.
		ServiceLocator.getInstance().openBook(MediaSource.fromPath(utf8.getPath()));
		ReaderContext model = ((BookState) ServiceLocator.getInstance()).model;
		assertEquals("UTF-8", model.book.getEncoding());
		assertArrayEquals(SampleBooks.UTF8_LINES, paragraphs(model.textModel));
		// A record read from the file again carries the same id and the detected encoding, so the
		// detection was stored.
		ReadProgress stored = ReadProgress.fromFile(MediaSource.fromPath(new File(dir, "gbk.txt").getPath()));
		assertEquals("GB18030", stored.getEncoding());
		assertEquals(gbk.book.getId(), stored.getId());
		// Saves an encoding that no decoder handles, after which opening the book must fail.
		stored.setEncoding("X-NONE");
		stored.save();
		ServiceLocator.getInstance().openBook(stored.file);
		assertSame("a book it cannot decode is not opened", model, ((BookState) ServiceLocator.getInstance()).model);

		File empty = new File(dir, "empty.txt");
		empty.createNewFile();
		// An empty text file gives no book record.
		assertNull(ReadProgress.fromFile(MediaSource.fromPath(empty.getPath())));
		File other = new File(dir, "book.pdf");
		// A text file named .pdf is not taken as a book, so the name's extension decides the
		// format, not the content.
		Files.copy(utf8.toPath(), other.toPath());
		assertNull(BookFormat.forFile(MediaSource.fromPath(other.getPath())));
		assertNull(ReadProgress.fromFile(MediaSource.fromPath(other.getPath())));
	}

	@Test
	public void umdBookGivesHeaderTextChaptersAndImage() throws Exception {
		File dir = samples();
		File file = new File(dir, "sample.umd");
		// The expected lines are the UMD lines plus one empty paragraph at the end.
		String[] lines = new String[SampleBooks.UMD_LINES.length + 1];
		System.arraycopy(SampleBooks.UMD_LINES, 0, lines, 0, lines.length - 1);
		lines[lines.length - 1] = "";
		// Two level-1 chapters, starting at paragraphs 0 and 3.
		String chapters = "1" + SampleBooks.UMD_CHAPTERS[0] + "@0 1" + SampleBooks.UMD_CHAPTERS[1] + "@3";
		ReaderContext model = open(file);
		assertEquals(SampleBooks.UMD_TITLE, model.book.getTitle());
		assertEquals(SampleBooks.UMD_AUTHOR, authors(model.book));
		assertEquals("UTF-8", model.book.getEncoding());
		assertArrayEquals(lines, trimmed(model.textModel));
		assertEquals(chapters, toc(model.tocTree));
		assertEquals(1, model.imageIds.size());
		// The only image has key "0", and its id is also the object of the first image entry in
		// the text.
		String id = model.imageIds.get("0");
		assertEquals(id, entries(model.textModel, TextModel.IMAGE).get(0));
		// The text image is 80 pixels wide and the cover 60.
		assertEquals(80, width(model.images.get(id)));
		assertEquals(60, width(BookFormat.forFile(model.book.file).getCover(model.book.file)));

		// opened again, the text comes from the text cached on the first opening
		ServiceLocator.getInstance().openBook(MediaSource.fromPath(file.getPath()));
		model = ((BookState) ServiceLocator.getInstance()).model;
		// The cached text lacks the trailing empty paragraph of the first opening, while the
		// contents stay the same.
		assertArrayEquals(SampleBooks.UMD_LINES, trimmed(model.textModel));
		assertEquals(chapters, toc(model.tocTree));

		byte[] bytes = Files.readAllBytes(file.toPath());
		// With the first byte zeroed, the file gives no record, and opening it leaves the current
		// model.
		bytes[0] = 0;
		File damaged = new File(dir, "damaged.umd");
		Files.write(damaged.toPath(), bytes);
		assertNull(ReadProgress.fromFile(MediaSource.fromPath(damaged.getPath())));
		ServiceLocator.getInstance().openBook(MediaSource.fromPath(damaged.getPath()));
		assertSame(model, ((BookState) ServiceLocator.getInstance()).model);
		File unreadable = new File(dir, "folder.umd");
		// A directory with the .umd extension gives no record either.
		unreadable.mkdir();
		assertNull(ReadProgress.fromFile(MediaSource.fromPath(unreadable.getPath())));

		// a corrupt section: not opened, and no text cache is left for the next opening
		bytes = Files.readAllBytes(file.toPath());
		int at = 0;
		// Finds the first '#' followed by the byte 131 and changes the byte five places after it.
		while (bytes[at] != '#' || bytes[at + 1] != (byte) 131)
			at++;
		bytes[at + 5]++;
		Files.write(damaged.toPath(), bytes);
		ServiceLocator.getInstance().openBook(MediaSource.fromPath(damaged.getPath()));
		assertSame(model, ((BookState) ServiceLocator.getInstance()).model);
		// Puts the intact book under the damaged name. Getting the trailing empty paragraph shows
		// it was parsed anew, not read from a cache left by the failed opening.
		Files.copy(file.toPath(), damaged.toPath(), StandardCopyOption.REPLACE_EXISTING);
		ServiceLocator.getInstance().openBook(MediaSource.fromPath(damaged.getPath()));
		assertArrayEquals(lines, trimmed(((BookState) ServiceLocator.getInstance()).model.textModel));
	}

	@Test
	public void fileHelpersReportFailuresAndStripOnlyTheFileNamesExtension() throws Exception {
		// The folder name has a dot of its own, which the renaming must leave alone.
		File dir = folder.newFolder("my.books");
		assertThrows(IOException.class, () -> ReaderFileUtils.readFileBytes(dir.getPath() + "/missing"));
		// Writing to a directory's path fails with an IOException.
		assertThrows(IOException.class, () -> ReaderFileUtils.writeBytes(new byte[1], dir.getPath()));
		new File(dir, "cover").createNewFile();
		new File(dir, "pic.png").createNewFile();
		// pic.png loses its extension and cover, which has none, keeps its name; the sorted
		// listing makes the order fixed.
		ReaderFileUtils.renameFilesStripExtension(dir.getPath());
		assertEquals("[cover, pic]", new java.util.TreeSet<String>(Arrays.asList(dir.list())).toString());
	}

	@Test
	public void epubBookGivesMetadataTextTocImagesLinksAndMedia() throws Exception {
		File file = new File(samples(), "sample.epub");
		ReaderContext model = open(file);
		// The opened book and a record read straight from the file must agree on every field.
		for (ReadProgress book : new ReadProgress[] { model.book, ReadProgress.fromFile(MediaSource.fromPath(file.getPath())) }) {
			assertEquals("Sample Book", book.getTitle());
			assertEquals("Jane Writer", authors(book));
			assertEquals("UTF-8", book.getEncoding());
			assertEquals("en", book.getLanguage());
			assertEquals("[Fiction, Samples]", book.getTags().toString());
		}
		TextModel text = model.textModel;
		// After trimming, paragraphs holding only whitespace show as empty strings.
		assertArrayEquals(new String[] { "Chapter One", "The first chapter begins here.", "", "Read the target or visit the web.", "",
			"Chapter Two", "The second chapter opens.", "This is the target paragraph.", "", "" }, trimmed(text));
		// Paragraph 0, the first chapter title, has style 1; paragraph 5, the second chapter
		// title, has style 2.
		assertEquals(1, text.getStyle(0));
		assertEquals(2, text.getStyle(5));
		// The level-2 entry points at paragraph 7, the target paragraph.
		assertEquals("1Chapter One@0 1Chapter Two@5 2The Target@7", toc(model.tocTree));

		// Image keys are numbered 0 and 1 and map to the archive paths, which are also what the
		// text's image entries hold.
		assertEquals("{0=OEBPS/images/pic.png, 1=OEBPS/images/pic2.png}", model.imageIds.toString());
		assertEquals(Arrays.asList("OEBPS/images/pic.png", "OEBPS/images/pic2.png"), entries(text, TextModel.IMAGE));
		assertEquals(80, width(model.images.get("OEBPS/images/pic.png")));
		assertEquals(60, width(model.images.get("OEBPS/images/pic2.png")));
		// The cover has the second image's width, 60.
		assertEquals(60, width(BookFormat.forFile(model.book.file).getCover(model.book.file)));

		List<Object> links = entries(text, TextModel.HYPERLINK_START);
		assertEquals(2, links.size());
		// Links come in text order: the internal one first, then the web one.
		Hyperlink internal = (Hyperlink) links.get(0), external = (Hyperlink) links.get(1);
		assertEquals(1, internal.type);
		// The internal link's id is a label that resolves to paragraph 7.
		assertEquals(7, model.getLabel(internal.id));
		assertEquals(2, external.type);
		assertEquals("http://example.com/", external.id);

		MediaEntry audio = (MediaEntry) entries(text, TextModel.AUDIO).get(0), video = (MediaEntry) entries(text, TextModel.VIDEO).get(0);
		// Media URLs are the book path, a colon and the entry path inside the archive, and
		// MediaSource reads that entry's bytes directly.
		assertEquals(file.getPath() + ":OEBPS/media/clip.mp3", audio.url);
		assertEquals(file.getPath() + ":OEBPS/media/clip.mp4", video.url);
		InputStream in = MediaSource.fromPath(video.url).getInputStream();
		assertEquals("ftyp sample video", new String(in.readAllBytes(), "US-ASCII"));
		in.close();

		// without an NCX the h1/h2 headings make the contents
		File plain = new File(file.getParent(), "plain.epub");
		ZipInputStream zin = new ZipInputStream(new FileInputStream(file));
		ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(plain));
		// Copies every entry except the .ncx file. A new ZipEntry carrying only the name lets
		// ZipOutputStream compute the sizes and checksum itself.
		for (ZipEntry entry; (entry = zin.getNextEntry()) != null; ) {
			if (!entry.getName().endsWith(".ncx")) {
				zout.putNextEntry(new ZipEntry(entry.getName()));
				zout.write(zin.readAllBytes());
			}
		}
		zin.close();
		zout.close();
		ServiceLocator.getInstance().openBook(MediaSource.fromPath(plain.getPath()));
		// The headings give the two chapter entries but not the level-2 target entry.
		assertEquals("1Chapter One@0 1Chapter Two@5", toc(((BookState) ServiceLocator.getInstance()).model.tocTree));
	}
}
