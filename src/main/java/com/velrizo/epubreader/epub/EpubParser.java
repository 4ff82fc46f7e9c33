/*
 * read walks the spine documents in order through walk and addElement, which call each other per
 * element and feed text, paragraph breaks, heading styles, labels, links and media into the base
 * builder. The fields entry and bookPath name the current document and the archive for resolving
 * references, and headings collects h1 and h2 as fallback contents. The contents are added after
 * all documents, since their lookups use the labels recorded during the walk.
 */
package com.velrizo.epubreader.epub;

import com.velrizo.epubreader.model.BookParserBase;
import com.velrizo.epubreader.model.ReaderContext;
import com.velrizo.mylibrary.core.filesystem.MediaSource;
import com.velrizo.mylibrary.core.image.FileImage;
import com.velrizo.mylibrary.core.mime.MimeType;
import com.velrizo.mylibrary.model.media.MediaEntry;

import net.sf.jazzlib.ZipFile;
import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.domain.TOCReference;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Builds the text model from the spine documents of an EPUB: block elements make paragraphs,
 * headings a heading style, and links, images, audio and video their own entries. Every
 * document and element id becomes a label that links and the contents point at.
 */
public final class EpubParser extends BookParserBase {
	/**
	 * Tags that end any open paragraph both before and after their content.
	 */
	private static final HashSet<String> BLOCKS = new HashSet<String>(Arrays.asList("p", "div", "li", "ul", "ol",
			"blockquote", "pre", "tr", "table", "dt", "dd", "dl", "h1", "h2", "h3", "h4", "h5", "h6", "section",
			"article", "header", "footer", "figure", "figcaption", "aside", "hr", "center", "body"));
	private static final HashSet<String> SKIPPED = new HashSet<String>(Arrays.asList("head", "script", "style", "title"));

	private String bookPath;
	/**
	 * Archive path of the spine document being walked; labels and relative references are built
	 * from it.
	 */
	private String entry;
	/**
	 * Pairs of paragraph count and heading text for h1 and h2, used only when the package has no
	 * table of contents.
	 */
	private final ArrayList<Object[]> headings = new ArrayList<Object[]>();

	public EpubParser(ReaderContext context) {
		super(context);
	}

	public boolean read(MediaSource file) {
		bookPath = file.getPath();
		ZipFile zip = null;
		try {
			zip = new ZipFile(bookPath);
			Book book = EpubFormat.readBook(zip);
			String base = EpubFormat.basePath(book);
			setMainTextModel();
			pushKind((byte) 0);
			for (SpineReference reference : book.getSpine().getSpineReferences()) {
				Resource resource = reference.getResource();
				if (resource == null)
					continue;
				entry = base + resource.getHref();
				endParagraph();
				addLabel(entry);
				// Parsed as XML with no given charset and an empty base URI; a document without a
				// body is walked from its root.
				Document document = Jsoup.parse(resource.getInputStream(), null, "", Parser.xmlParser());
				Element body = document.selectFirst("body");
				walk(body != null ? body : document);
				endParagraph();
			}
			List<TOCReference> contents = book.getTableOfContents().getTocReferences();
			if (!contents.isEmpty()) {
				addContents(contents, base);
			} else {
				// Fallback contents: a flat list of h1 and h2 headings, each pointing at the
				// paragraph count taken when the heading was met.
				for (Object[] heading : headings) {
					beginContentsParagraph((Integer) heading[0]);
					addContentsData(((String) heading[1]).toCharArray());
					endContentsParagraph();
				}
			}
			endModel();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			EpubFormat.close(zip);
		}
	}

	private void addContents(List<TOCReference> references, String base) {
		for (TOCReference reference : references) {
			// Stays -1 when the entry has no resource or no label matches; the fragment label is
			// tried first, then the document's own label.
			int paragraph = -1;
			if (reference.getResource() != null) {
				String target = base + reference.getResource().getHref();
				String fragment = reference.getFragmentId();
				if (fragment != null && fragment.length() > 0)
					paragraph = readerContext.getLabel(target + "#" + fragment);
				if (paragraph < 0)
					paragraph = readerContext.getLabel(target);
			}
			beginContentsParagraph(paragraph);
			addContentsData((reference.getTitle() != null ? reference.getTitle() : "").toCharArray());
			// Children are added before the entry's paragraph ends, so they nest under it.
			addContents(reference.getChildren(), base);
			endContentsParagraph();
		}
	}

	private void walk(Node node) {
		// Only text and element children count; comments and other node kinds are dropped.
		for (Node child : node.childNodes()) {
			if (child instanceof TextNode)
				addText(((TextNode) child).getWholeText());
			else if (child instanceof Element)
				addElement((Element) child);
		}
	}

	private void openParagraph() {
		if (!isParagraphOpen())
			beginParagraph((byte) 0);
	}

	private void addText(String text) {
		// Collapses each whitespace run to one space; text that is only whitespace outside a
		// paragraph is dropped, so spacing between blocks makes no empty paragraphs.
		text = text.replaceAll("[ \t\n\r\f]+", " ");
		if (!isParagraphOpen() && text.trim().length() == 0)
			return;
		openParagraph();
		char[] chars = text.toCharArray();
		addData(chars, 0, chars.length, false);
	}

	private void addElement(Element element) {
		String tag = element.normalName();
		// Drops a namespace prefix: "svg:image" becomes "image"; without a colon indexOf gives -1
		// and the whole tag is kept.
		tag = tag.substring(tag.indexOf(':') + 1);
		if (SKIPPED.contains(tag))
			return;
		boolean block = BLOCKS.contains(tag);
		// Heading level from h1 to h6, for example "h3" gives 3; "hr" gives 0 because its second
		// character is not a digit.
		int level = tag.length() == 2 && tag.charAt(0) == 'h' && tag.charAt(1) >= '1' && tag.charAt(1) <= '6'
				? tag.charAt(1) - '0' : 0;
		// br only breaks the paragraph; block tags also break after their content.
		if (block || tag.equals("br"))
			endParagraph();
		if (element.id().length() > 0)
			addLabel(entry + "#" + element.id());
		if (level > 0) {
			pushKind((byte) level);
			if (level <= 2)
				headings.add(new Object[] { readerContext.textModel.getParagraphCount(), element.text() });
		}
		if (tag.equals("img") || tag.equals("image")) {
			// HTML images use src, SVG images xlink:href or href.
			String src = firstNonEmpty(element.attr("src"), element.attr("xlink:href"), element.attr("href"));
			if (src.length() > 0) {
				String id = resolve(src);
				openParagraph();
				addImageReference(id, (short) 0, false);
				addImage(id, new FileImage(MimeType.IMAGE, MediaSource.fromPath(bookPath + ":" + id)));
			}
		} else if (tag.equals("audio") || tag.equals("video")) {
			Element source = element.selectFirst("source[src]");
			String src = firstNonEmpty(element.attr("src"), source != null ? source.attr("src") : "");
			if (src.length() > 0) {
				openParagraph();
				addMedia(new MediaEntry(bookPath + ":" + resolve(src)), tag.equals("video"));
			}
		} else if (tag.equals("a") && element.hasAttr("href")) {
			String href = element.attr("href");
			openParagraph();
			if (href.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*"))
				addHyperlinkStart((byte) 2, href);
			else
				addHyperlinkStart((byte) 1, resolve(href));
			walk(element);
			addHyperlinkEnd();
		} else {
			walk(element);
		}
		if (level > 0) {
			// Ends the heading's paragraph before its style is popped, so following text does not
			// join it.
			endParagraph();
			popKind();
		}
		if (block)
			endParagraph();
	}

	private static String firstNonEmpty(String... values) {
		for (String value : values) {
			if (value.length() > 0)
				return value;
		}
		return "";
	}

	/**
	 * The archive path of href, relative to the current document, with its fragment.
	 */
	private String resolve(String href) {
		int hash = href.indexOf('#');
		String path = hash >= 0 ? href.substring(0, hash) : href;
		String fragment = hash >= 0 ? href.substring(hash) : "";
		// A bare fragment such as "#note" points into the current document.
		if (path.length() == 0)
			return entry + fragment;
		ArrayList<String> parts = new ArrayList<String>();
		// Joins the current document's directory with path and folds "." and "..": entry
		// "OEBPS/text/ch1.xhtml" with "../img/a.png#x" gives "OEBPS/img/a.png#x"; ".." at the
		// archive root is ignored.
		for (String part : (entry.substring(0, entry.lastIndexOf('/') + 1) + path).split("/")) {
			if (part.equals("..")) {
				if (!parts.isEmpty())
					parts.remove(parts.size() - 1);
			} else if (part.length() > 0 && !part.equals(".")) {
				parts.add(part);
			}
		}
		StringBuilder result = new StringBuilder();
		for (String part : parts)
			result.append(result.length() > 0 ? "/" : "").append(part);
		return result.append(fragment).toString();
	}
}
