/*
 * Breaks the model's paragraphs into lines and pages that fit the painter's area minus margins,
 * then paints a page with search highlights, the selection and its cursors. paint must run first:
 * it stores the painter and the area size. Until then ensureLayout fails, and page queries fall
 * back to page 1 or the current start. ensureLayout lays out the whole book once to record every
 * page start. The shown page's lines are laid out lazily, and its tappable regions are rebuilt
 * from those lines. Every public entry point that touches layout state is synchronized on the
 * view.
 */
package com.velrizo.mylibrary.text.view;

import com.velrizo.mylibrary.core.application.ServiceLocator;
import com.velrizo.mylibrary.core.filesystem.MediaSource;
import com.velrizo.mylibrary.core.image.Image;
import com.velrizo.mylibrary.core.image.ImageData;
import com.velrizo.mylibrary.core.image.ImageManager;
import com.velrizo.mylibrary.core.options.PreferenceKey;
import com.velrizo.mylibrary.core.util.Color;
import com.velrizo.mylibrary.core.view.Direction;
import com.velrizo.mylibrary.core.view.FooterArea;
import com.velrizo.mylibrary.core.view.PageIndex;
import com.velrizo.mylibrary.core.view.Painter;
import com.velrizo.mylibrary.model.media.MediaEntry;
import com.velrizo.mylibrary.text.hyphenation.Hyphenator;
import com.velrizo.mylibrary.text.model.TextModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lays the text model out into pages and paints them; keeps the current page, the tappable
 * regions of the shown page, the selection and the search matches.
 */
public abstract class BaseTextView {
	/**
	 * Read on each relayout; the size string is parsed as an int, so it must hold a whole number.
	 */
	public static final PreferenceKey fontFamilyOption = new PreferenceKey("Style", "fontFamily", "sans-serif");
	public static final PreferenceKey fontSizeOption = new PreferenceKey("Style", "fontSize", "18");
	private static final TextPosition ORIGIN = new TextPosition(0, 0, 0);
	private static final char[] SPACE = { ' ' };
	private static final char[] HYPHEN = { '-' };

	protected final ServiceLocator application;
	protected Painter viewContext;
	private TextModel model;
	/**
	 * Access-ordered map (third constructor argument true), so removeEldestEntry drops the least
	 * recently used paragraph once more than 256 are cached.
	 */
	private final Map<Integer, TextParagraph> paragraphs = new LinkedHashMap<Integer, TextParagraph>(256, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Integer, TextParagraph> eldest) {
			return size() > 256;
		}
	};
	/**
	 * Unscaled width and height per image id, or {0, 0} when the image has no data; cleared with
	 * each new model.
	 */
	private final HashMap<String, int[]> imageSizes = new HashMap<String, int[]>();
	/**
	 * Start of every page in book order; pageIndex binary-searches it, so it must stay sorted.
	 */
	private ArrayList<TextPosition> pageStarts;
	private int leftMargin;
	private int topMargin;
	private int areaWidth;
	private int areaHeight;
	private final HashMap<Hyperlink, Color> textColors = new HashMap<Hyperlink, Color>();
	private int layoutWidth;
	private int layoutHeight;
	/**
	 * Bumped on every font change; a paragraph whose widthStamp differs discards its cached word
	 * widths.
	 */
	private int layoutStamp;
	private String fontFamily;
	private int fontSize;
	/**
	 * -1 means the painter's font is unknown, so the next useFont always calls setFont.
	 */
	private int fontStyle = -1;
	/**
	 * One lazily built width table per font slot 0 to 6, as chosen by useFont.
	 */
	private final int[][] charWidths = new int[7][];
	// measuring is slow, so word widths are kept per font
	private final HashMap<String, Integer> wordWidths = new HashMap<String, Integer>();
	private TextPosition currentStart = ORIGIN;
	/**
	 * When true, the next ensureLayout snaps currentStart back to the start of the page that
	 * contains it.
	 */
	private boolean align;
	private ArrayList<TextLine> currentLines;
	private ArrayList<TextRegion> regions = new ArrayList<TextRegion>();
	/**
	 * Lines the regions were built from, compared by identity in regions().
	 */
	private ArrayList<TextLine> regionLines;
	private TextRegion selectedRegion;
	// start word start/end, end word start/end
	private TextPosition[] selection;
	private SelectionCursor movingCursor = SelectionCursor.None;
	/**
	 * Match ranges per paragraph index, each a {start, end} pair with an exclusive end;
	 * matchStarts lists the same starts in book order.
	 */
	private final HashMap<Integer, ArrayList<TextPosition[]>> matches = new HashMap<Integer, ArrayList<TextPosition[]>>();
	private final ArrayList<TextPosition> matchStarts = new ArrayList<TextPosition>();

	protected BaseTextView(ServiceLocator application) {
		this.application = application;
	}

	public abstract Color getTextColor(Hyperlink hyperlink);

	public abstract Color getBackgroundColor();

	public abstract Color getSelectionBackgroundColor();

	public abstract Color getSelectionForegroundColor();

	public abstract Color getHighlightingColor();

	public abstract int getLeftMargin();

	public abstract int getRightMargin();

	public abstract int getTopMargin();

	public abstract int getBottomMargin();

	public abstract MediaSource getWallpaper();

	public abstract FooterArea getFooterArea();

	public abstract int getScrollbarType();

	public boolean onFingerSingleTap(int x, int y) {
		return false;
	}

	public boolean onFingerDoubleTap(int x, int y) {
		return false;
	}

	public boolean onFingerPress(int x, int y) {
		return false;
	}

	public boolean onFingerMove(int x, int y) {
		return false;
	}

	public boolean onFingerRelease(int x, int y) {
		return false;
	}

	public boolean onFingerLongPress(int x, int y) {
		return false;
	}

	public boolean onFingerMoveAfterLongPress(int x, int y) {
		return false;
	}

	public boolean onFingerReleaseAfterLongPress(int x, int y) {
		return false;
	}

	public abstract boolean onTrackballRotated(int x, int y);

	public abstract boolean isDoubleTapSupported();

	public synchronized void setModel(TextModel model) {
		// Everything derived from the old model is reset; the font width caches are kept because
		// they depend only on the font.
		this.model = model;
		paragraphs.clear();
		imageSizes.clear();
		pageStarts = null;
		currentStart = ORIGIN;
		align = false;
		currentLines = null;
		regions = new ArrayList<TextRegion>();
		regionLines = null;
		selectedRegion = null;
		selection = null;
		movingCursor = SelectionCursor.None;
		matches.clear();
		matchStarts.clear();
	}

	public TextModel getTextModel() {
		return model;
	}

	/**
	 * Drops the layout so that the next paint lays the text out with the current options.
	 */
	public synchronized void clearCaches() {
		paragraphs.clear();
		pageStarts = null;
		currentLines = null;
		// The next ensureLayout rebuilds all pages, and the current start is snapped to one of the
		// new page starts.
		align = true;
	}

	synchronized TextParagraph getParagraph(int index) {
		// Builds a paragraph's layout data on first use and keeps it in the LRU map.
		TextParagraph paragraph = paragraphs.get(index);
		if (paragraph == null) {
			paragraph = new TextParagraph(model, index);
			paragraphs.put(index, paragraph);
		}
		return paragraph;
	}

	// ---- layout

	private boolean ensureLayout() {
		// Layout needs a model, a painter from paint and a positive area.
		if (model == null || viewContext == null || areaWidth <= 0 || areaHeight <= 0)
			return false;
		// Relayout happens only when there is no layout or the area size changed. A font option
		// change alone is picked up only after clearCaches.
		if (pageStarts == null || areaWidth != layoutWidth || areaHeight != layoutHeight) {
			// A previous layout existed, so the old current start may no longer be a page start.
			align |= pageStarts != null;
			String family = fontFamilyOption.getValue();
			int size = Integer.parseInt(fontSizeOption.getValue());
			// Width caches are only valid for one family and size.
			if (!family.equals(fontFamily) || size != fontSize) {
				fontFamily = family;
				fontSize = size;
				Arrays.fill(charWidths, null);
				wordWidths.clear();
				++layoutStamp;
			}
			// The painter's font is unknown after measuring with other settings.
			fontStyle = -1;
			layoutWidth = areaWidth;
			layoutHeight = areaHeight;
			pageStarts = new ArrayList<TextPosition>();
			TextPosition start = ORIGIN;
			// Each page begins where the previous one ended. The loop stops when the book is
			// exhausted (pageEnd gives null) or a page has no lines.
			while (start != null) {
				ArrayList<TextLine> lines = layoutPage(start);
				if (lines.isEmpty())
					break;
				pageStarts.add(lines.get(0).start);
				start = pageEnd(lines);
			}
			// An empty book still gets one page at the origin, so pageStarts.get(0) and pageIndex
			// always work.
			if (pageStarts.isEmpty())
				pageStarts.add(ORIGIN);
			currentLines = null;
		}
		// A start before the first page start is snapped as well, e.g. when leading empty
		// paragraphs produce no line.
		if (align || currentStart.compareTo(pageStarts.get(0)) < 0) {
			currentStart = pageStarts.get(pageIndex(currentStart));
			currentLines = null;
			align = false;
		}
		return true;
	}

	/**
	 * Finds the last page start not after position, or 0 if there is none. Starting with low 0 and
	 * high 2, for a position between pageStarts[1] and [2]: middle=(0+2+1)/2=1 passes, so low=1;
	 * middle=2 fails, so high=1; the result is 1. Rounding middle up keeps low=middle from looping
	 * forever.
	 */
	private int pageIndex(TextPosition position) {
		int low = 0;
		int high = pageStarts.size() - 1;
		while (low < high) {
			int middle = (low + high + 1) / 2;
			if (pageStarts.get(middle).compareTo(position) <= 0)
				low = middle;
			else
				high = middle - 1;
		}
		return low;
	}

	private TextPosition pageEnd(ArrayList<TextLine> lines) {
		TextPosition end = lines.get(lines.size() - 1).end;
		// Null when the last line ends past the last paragraph, i.e. the book ends on this page.
		return end.paragraphIndex < model.getParagraphCount() ? end : null;
	}

	private ArrayList<TextLine> currentLines() {
		if (currentLines == null)
			currentLines = layoutPage(currentStart);
		return currentLines;
	}

	/**
	 * Adds lines top down until the next one would pass layoutHeight. The first line is always
	 * kept, even when it is taller than the page.
	 */
	private ArrayList<TextLine> layoutPage(TextPosition start) {
		ArrayList<TextLine> lines = new ArrayList<TextLine>();
		int y = 0;
		int p = start.paragraphIndex;
		int e = start.elementIndex;
		int c = start.charIndex;
		while (p < model.getParagraphCount()) {
			TextParagraph paragraph = getParagraph(p);
			TextLine line = layoutLine(paragraph, e, c);
			// A line with no elements (e.g. an empty paragraph) takes no height.
			if (line.count > 0) {
				if (y + line.height > layoutHeight && !lines.isEmpty())
					break;
				line.top = y;
				lines.add(line);
				y += line.height;
			}
			if (line.paragraphEnd) {
				if (line.count > 0)
					y += fontSize / 3;
				++p;
				e = c = 0;
			} else {
				// The next line resumes where this one stopped, possibly in the middle of a word.
				e = line.end.elementIndex;
				c = line.end.charIndex;
			}
		}
		return lines;
	}

	private int fontSize(byte style) {
		// Styles 1 to 3 are scaled up; at 18 they give 27, 24 and 21 (21.6 truncated).
		switch (style) {
			case 1:
				return fontSize * 3 / 2;
			case 2:
				return fontSize * 4 / 3;
			case 3:
				return fontSize * 6 / 5;
			default:
				return fontSize;
		}
	}

	private void useFont(byte style) {
		// Styles 1 to 6 get their own slot and are bold; any other style shares slot 0, which is
		// regular.
		int slot = style >= 1 && style <= 6 ? style : 0;
		if (fontStyle != slot) {
			viewContext.setFont(fontFamily, fontSize((byte) slot), slot != 0, false, false);
			fontStyle = slot;
		}
	}

	private int measure(byte style, char[] data, int offset, int length) {
		useFont(style);
		if (length != 1) {
			// The slot prefix keeps widths of the same word in different fonts apart; single
			// characters use the per-slot arrays below instead.
			String key = fontStyle + new String(data, offset, length);
			Integer width = wordWidths.get(key);
			if (width == null)
				wordWidths.put(key, width = viewContext.getStringWidth(data, offset, length));
			return width;
		}
		int[] cache = charWidths[fontStyle];
		if (cache == null) {
			// 65536 entries cover every char value; -1 marks a width not yet measured.
			cache = charWidths[fontStyle] = new int[65536];
			Arrays.fill(cache, -1);
		}
		char ch = data[offset];
		if (cache[ch] < 0)
			cache[ch] = viewContext.getStringWidth(data, offset, 1);
		return cache[ch];
	}

	private int width(TextParagraph paragraph, int element, int from, int to) {
		// Only words have width here; images and media markers are sized in layoutLine.
		if (paragraph.kinds[element] != TextParagraph.WORD)
			return 0;
		Word word = paragraph.word(element);
		// Only whole words of at most 32 chars are measured as one string and cached per element.
		if (from != 0 || to != word.length || to > 32) {
			// parts of words and long runs (text without spaces) are summed from character widths
			int sum = 0;
			for (int i = from; i < to; i++)
				sum += measure(paragraph.style, word.data, word.offset + i, 1);
			return sum;
		}
		// The per-paragraph cache is reallocated when the font changed since it was filled.
		if (paragraph.widthStamp != layoutStamp) {
			paragraph.widths = new int[paragraph.count];
			Arrays.fill(paragraph.widths, -1);
			paragraph.widthStamp = layoutStamp;
		}
		if (paragraph.widths[element] < 0)
			paragraph.widths[element] = measure(paragraph.style, word.data, word.offset, word.length);
		return paragraph.widths[element];
	}

	private int[] imageSize(String id) {
		// Scales the cached natural size down to fit the width, then the height minus half a font
		// size. E.g. 1200x800 with layoutWidth 600 becomes 600x400, which fits under 891 when
		// layoutHeight is 900 and fontSize 18. A fresh array is returned, so the cached size is
		// never altered.
		int[] size = imageSizes.get(id);
		if (size == null) {
			ImageData data = imageData(id);
			size = data != null ? new int[] { viewContext.getImageWidth(data), viewContext.getImageHeight(data) }
					: new int[2];
			imageSizes.put(id, size);
		}
		int w = size[0];
		int h = size[1];
		int maxHeight = layoutHeight - fontSize / 2;
		if (w > layoutWidth) {
			h = h * layoutWidth / w;
			w = layoutWidth;
		}
		if (h > maxHeight) {
			w = w * maxHeight / h;
			h = maxHeight;
		}
		return new int[] { w, h };
	}

	private ImageData imageData(String id) {
		Image image = model.images.get(id);
		return image != null ? ImageManager.instance().getImageData(image) : null;
	}

	private static String marker(byte kind) {
		return kind == TextParagraph.VIDEO ? "\u25B6 Video" : "\u25B6 Audio";
	}

	/**
	 * One line from element e, character c: words are broken at spaces, between CJK characters
	 * and at hyphenation points; a word longer than the line is cut where it stops fitting.
	 */
	private TextLine layoutLine(TextParagraph paragraph, int e, int c) {
		// A line is built from element e, char c, and each element is placed at x plus any owed
		// space width.
		byte style = paragraph.style;
		int size = fontSize(style);
		// Spaces never start a line; a line that resumes inside a word (c > 0) keeps its position.
		while (c == 0 && e < paragraph.count && paragraph.kinds[e] == TextParagraph.SPACE)
			++e;
		TextLine line = new TextLine(paragraph, new TextPosition(paragraph.index, e, c));
		int x = 0;
		// Width of one space owed before the next element. It is assigned rather than added, so a
		// run of spaces counts once, and it is never set on an empty line.
		int pending = 0;
		// Line height grows with the tallest image or media marker, but never drops below the font
		// size.
		int ascent = size;
		// Ends at the paragraph end or once line.end is set; c is reset, so only the first element
		// can start mid-word.
		for (; e < paragraph.count && line.end == null; e++, c = 0) {
			byte kind = paragraph.kinds[e];
			int w;
			int h = 0;
			int to = paragraph.length(e);
			if (kind == TextParagraph.SPACE) {
				if (line.count > 0)
					pending = measure(style, SPACE, 0, 1);
				continue;
			} else if (kind == TextParagraph.LINK_START || kind == TextParagraph.LINK_END) {
				continue;
			} else if (kind == TextParagraph.WORD) {
				w = width(paragraph, e, c, to);
				// A word that does not fit goes to the break search, unless it is a single closing
				// punctuation char after other content, which may overhang instead.
				if (x + pending + w > layoutWidth && !(line.count > 0 && to == 1 && isClosing(paragraph.word(e).data[paragraph.word(e).offset]))) {
					int room = layoutWidth - x - pending;
					Word word = paragraph.word(e);
					boolean[] breaks = Hyphenator.getInstance().hyphenate(word);
					to = c;
					// Tries break points from the rightmost down and keeps the first, i.e.
					// longest, prefix that fits. breaks[i] allows a break after char i, so the
					// prefix ends at i + 1; e.g. 'well-known' can end after its hyphen with to =
					// 5.
					for (int i = word.length - 2; i >= c && to == c; i--) {
						if (breaks[i]) {
							boolean soft = word.data[word.offset + i] == '\u00AD';
							// A soft hyphen needs room for the hyphen that will be drawn after it.
							if (width(paragraph, e, c, i + 1) + (soft ? measure(style, HYPHEN, 0, 1) : 0) <= room) {
								to = i + 1;
								line.hyphen = soft;
							}
						}
					}
					// Nothing fits on an empty line, so the word is cut where it stops fitting,
					// keeping at least one char. With room 50 and chars 10 wide, the sum passes 50
					// at to = 5, so chars 0 to 4 stay.
					if (to == c && line.count == 0) {
						to = c + 1;
						for (int sum = measure(style, word.data, word.offset + c, 1); to < word.length; ++to) {
							sum += measure(style, word.data, word.offset + to, 1);
							if (sum > room)
								break;
						}
					}
					// The line ends inside this element. If to equals c, no part fits and the
					// whole word moves to the next line.
					line.end = new TextPosition(paragraph.index, e, to);
					if (to == c)
						break;
					w = width(paragraph, e, c, to);
				}
			} else if (kind == TextParagraph.IMAGE) {
				int[] s = imageSize((String) paragraph.objects[e]);
				w = s[0];
				h = s[1];
			} else {
				useFont(style);
				w = viewContext.getStringWidth(marker(kind)) + 6;
				h = size + 2;
			}
			// Images and media markers are never split: they wrap whole unless the line is still
			// empty.
			if (kind != TextParagraph.WORD && x + pending + w > layoutWidth && line.count > 0) {
				line.end = new TextPosition(paragraph.index, e, 0);
				break;
			}
			line.add(e, c, to, x + pending, w, h);
			ascent = Math.max(ascent, h);
			x += pending + w;
			pending = 0;
		}
		if (line.end == null) {
			// The whole paragraph fit, so the next line starts at the next paragraph.
			line.end = new TextPosition(paragraph.index + 1, 0, 0);
			line.paragraphEnd = true;
		}
		line.baseline = ascent;
		// Room below the baseline is 30% of the font size, e.g. 18 + 5 = 23 pixels at size 18.
		line.height = ascent + size * 3 / 10;
		if (line.hyphen)
			x += measure(style, HYPHEN, 0, 1);
		// Style 10 lines are centered. Other lines are justified only when they break before a
		// word: the space left is spread over the gaps, so with 30 pixels left and 4 elements the
		// xs grow by 10, 20 and 30, and the last element ends at the right edge.
		if (style == 10) {
			line.indent = Math.max(0, (layoutWidth - x) / 2);
		} else if (!line.paragraphEnd && line.count > 1 && x < layoutWidth
				&& paragraph.kinds[line.end.elementIndex] == TextParagraph.WORD) {
			// the line is justified: the room left is shared among the gaps
			for (int i = 1; i < line.count; i++)
				line.xs[i] += (layoutWidth - x) * i / (line.count - 1);
		}
		return line;
	}

	/**
	 * Punctuation that must not start a line; it may stick out into the right margin instead.
	 */
	private static boolean isClosing(char c) {
		return "\uFF0C\u3002\u3001\uFF1B\uFF1A\uFF1F\uFF01\uFF09\u300D\u300F\u3011\u300B\u201D\u2019,.;:?!)".indexOf(c) >= 0;
	}

	// ---- painting

	public synchronized void paint(Painter painter, PageIndex page) {
		// The painter is kept for later measuring. The font it holds is unknown, so fontStyle is
		// reset.
		viewContext = painter;
		fontStyle = -1;
		leftMargin = getLeftMargin();
		topMargin = getTopMargin();
		// Layout works in this area, and pages are relaid whenever it differs from the size used
		// last time.
		areaWidth = painter.getWidth() - leftMargin - getRightMargin();
		areaHeight = painter.getHeight() - topMargin - getBottomMargin();
		// Colors are asked for again each paint and then cached per hyperlink for this paint only.
		textColors.clear();
		MediaSource wallpaper = getWallpaper();
		if (wallpaper != null)
			painter.clear(wallpaper);
		else
			painter.clear(getBackgroundColor());
		if (ensureLayout()) {
			TextPosition start = startOf(page);
			if (start != null) {
				// Only the shown page uses the cached lines and gets regions; neighbour pages are
				// laid out fresh for painting.
				ArrayList<TextLine> lines = page == PageIndex.current ? currentLines() : layoutPage(start);
				if (page == PageIndex.current)
					buildRegions(lines);
				drawLines(lines, page == PageIndex.current);
			}
		}
		FooterArea footer = getFooterArea();
		if (footer != null) {
			footer.paint(painter, page);
			// The footer may have changed the painter's font.
			fontStyle = -1;
		}
	}

	private void drawLines(ArrayList<TextLine> lines, boolean current) {
		int left = leftMargin;
		int top = topMargin;
		for (TextLine line : lines) {
			TextParagraph paragraph = line.paragraph;
			int baseline = top + line.top + line.baseline;
			// Search matches in this paragraph, used to highlight overlapping pieces.
			ArrayList<TextPosition[]> found = matches.get(paragraph.index);
			for (int i = 0; i < line.count; i++) {
				int e = line.elements[i];
				int x = left + line.indent + line.xs[i];
				byte kind = paragraph.kinds[e];
				// The text color is asked once per hyperlink, with Hyperlink.NO_LINK standing for
				// plain text.
				Color color = textColor(paragraph.links[e] != null ? paragraph.links[e] : Hyperlink.NO_LINK);
				if (kind == TextParagraph.IMAGE) {
					ImageData data = imageData((String) paragraph.objects[e]);
					if (data != null)
						viewContext.drawImage(x, baseline, data, line.ws[i], line.hs[i]);
					continue;
				}
				useFont(paragraph.style);
				// Media elements are drawn as a boxed marker of the element's width.
				if (kind != TextParagraph.WORD) {
					viewContext.setLineColor(color);
					viewContext.drawOutline(x + 1, baseline - line.hs[i] + 2, x + line.ws[i] - 1, baseline + 3);
					viewContext.setTextColor(color);
					viewContext.drawString(x + 3, baseline, marker(kind));
					continue;
				}
				int from = line.from[i];
				int to = line.to[i];
				int y0 = top + line.top;
				int y1 = y0 + line.height - 1;
				// Each match overlapping this piece is filled from its first to its last covered
				// char, measured from the piece start.
				if (found != null) {
					viewContext.setFillColor(getHighlightingColor());
					for (TextPosition[] match : found) {
						int[] r = overlap(match[0], match[1], paragraph.index, e, from, to);
						if (r != null)
							viewContext.fillRectangle(x + width(paragraph, e, from, r[0]), y0,
									x + width(paragraph, e, from, r[1]) - 1, y1);
					}
				}
				// The selection covers selection[0] up to the end of the last word, selection[3].
				int[] selected = selection != null ? overlap(selection[0], selection[3], paragraph.index, e, from, to) : null;
				Word word = paragraph.word(e);
				if (selected == null) {
					viewContext.setTextColor(color);
					viewContext.drawString(x, baseline, word.data, word.offset + from, to - from);
				} else {
					int sx0 = x + width(paragraph, e, from, selected[0]);
					int sx1 = x + width(paragraph, e, from, selected[1]);
					// the gap to the next piece is filled too when the selection goes on
					boolean goesOn = selected[1] == to && i + 1 < line.count
							&& selection[3].compareTo(new TextPosition(paragraph.index, e, to)) > 0;
					// The fill also spans the gap to the next piece when the selection continues
					// past the end of this one.
					viewContext.setFillColor(getSelectionBackgroundColor());
					viewContext.fillRectangle(sx0, y0, (goesOn ? left + line.indent + line.xs[i + 1] : sx1) - 1, y1);
					viewContext.setTextColor(color);
					// The piece is drawn as three parts: the text before and after the selection
					// in the normal color, then the selected chars in the selection color.
					viewContext.drawString(x, baseline, word.data, word.offset + from, selected[0] - from);
					viewContext.drawString(sx1, baseline, word.data, word.offset + selected[1], to - selected[1]);
					viewContext.setTextColor(getSelectionForegroundColor());
					viewContext.drawString(sx0, baseline, word.data, word.offset + selected[0], selected[1] - selected[0]);
				}
				// The hyphen of a soft break is drawn right after the line's last piece.
				if (line.hyphen && i == line.count - 1) {
					viewContext.setTextColor(color);
					viewContext.drawString(x + line.ws[i], baseline, HYPHEN, 0, 1);
				}
			}
		}
		// Region outlines and selection cursors exist only for the shown page.
		if (!current)
			return;
		for (TextRegion region : regions) {
			if (region.sameAs(selectedRegion)) {
				viewContext.setLineColor(getSelectionBackgroundColor());
				for (int[] a : region.areas)
					viewContext.drawOutline(a[0], a[1], a[2], a[3]);
			}
		}
		if (selection != null) {
			viewContext.setFillColor(getSelectionBackgroundColor());
			for (SelectionCursor cursor : new SelectionCursor[] { SelectionCursor.Left, SelectionCursor.Right }) {
				int[] point = cursorPoint(cursor);
				// Each cursor is an 8-pixel square hanging below the line at the selection's start
				// or end.
				if (point != null)
					viewContext.fillRectangle(point[0] - 4, point[1], point[0] + 4, point[1] + 8);
			}
		}
	}

	private Color textColor(Hyperlink link) {
		Color color = textColors.get(link);
		if (color == null)
			textColors.put(link, color = getTextColor(link));
		return color;
	}

	/**
	 * The characters [from, to) of element e of paragraph p that lie in [start, end), or null.
	 */
	private static int[] overlap(TextPosition start, TextPosition end, int p, int e, int from, int to) {
		// E.g. for piece chars [2, 7) of element 3 and a range starting at char 4 of that element
		// and ending in a later element, the start falls inside the piece and gives r0 = 4, while
		// the end lies beyond it and gives r1 = 7.
		TextPosition a = new TextPosition(p, e, from);
		TextPosition b = new TextPosition(p, e, to);
		if (end.compareTo(a) <= 0 || start.compareTo(b) >= 0)
			return null;
		int r0 = start.compareTo(a) > 0 ? start.charIndex : from;
		int r1 = end.compareTo(b) < 0 ? end.charIndex : to;
		return r1 > r0 ? new int[] { r0, r1 } : null;
	}

	// ---- pages

	private TextPosition startOf(PageIndex page) {
		// Without layout only the current page can be named.
		if (!ensureLayout())
			return page == PageIndex.current ? currentStart : null;
		int i = pageIndex(currentStart);
		// False when scrolling by lines left the current start in the middle of a page.
		boolean aligned = pageStarts.get(i).equals(currentStart);
		switch (page) {
			case previous:
				// Going back from mid-page returns to the start of the page it is in.
				return aligned ? (i > 0 ? pageStarts.get(i - 1) : null) : pageStarts.get(i);
			case next:
				if (aligned)
					return i + 1 < pageStarts.size() ? pageStarts.get(i + 1) : null;
				// From mid-page the next page starts where the shown lines end, if anything is
				// left there.
				TextPosition end = currentLines().isEmpty() ? null : pageEnd(currentLines());
				return end != null && !layoutPage(end).isEmpty() ? end : null;
			default:
				return currentStart;
		}
	}

	public synchronized boolean canScroll(PageIndex page) {
		return page == PageIndex.current || startOf(page) != null;
	}

	public synchronized void onScrollingFinished(PageIndex page) {
		// Makes the page scrolled to the current page; the current page itself needs no change.
		if (page != PageIndex.current) {
			TextPosition start = startOf(page);
			if (start != null) {
				currentStart = start;
				currentLines = null;
			}
		}
	}

	public synchronized int getPageNumber(PageIndex page) {
		if (!ensureLayout())
			return 1;
		TextPosition start = startOf(page);
		// 1-based; a mid-page start counts as the page it lies in.
		return pageIndex(start != null ? start : currentStart) + 1;
	}

	public synchronized int getPageCount() {
		return ensureLayout() ? pageStarts.size() : 1;
	}

	public PagePosition getPagePosition() {
		return new PagePosition(getPageNumber(PageIndex.current), getPageCount());
	}

	public synchronized void gotoPage(int n) {
		if (ensureLayout()) {
			// Clamps n to 1 up to the page count; e.g. n = 0 gives index max(0, -1) = 0, the first
			// page.
			currentStart = pageStarts.get(Math.max(0, Math.min(n, pageStarts.size()) - 1));
			currentLines = null;
		}
	}

	public void gotoFirstPage() {
		gotoPosition(ORIGIN);
	}

	public synchronized void gotoPosition(TextPosition position) {
		currentStart = position;
		// The position is snapped to the start of the page containing it. If layout is not yet
		// possible, the snap waits for the next ensureLayout.
		align = true;
		currentLines = null;
		ensureLayout();
	}

	public synchronized TextPosition getStartPosition(PageIndex page) {
		TextPosition start = startOf(page);
		return start != null ? start : currentStart;
	}

	public synchronized TextPosition getEndPosition(PageIndex page) {
		TextPosition start = startOf(page);
		if (start == null || !ensureLayout())
			return currentStart;
		ArrayList<TextLine> lines = layoutPage(start);
		// End of the page's last line, which may be inside a word.
		return lines.isEmpty() ? start : lines.get(lines.size() - 1).end;
	}

	/**
	 * Moves the page start by value lines (mode 2 is the only mode used).
	 */
	public synchronized void scrollPage(boolean forward, int mode, int value) {
		// value counts lines.
		if (!ensureLayout())
			return;
		if (forward) {
			ArrayList<TextLine> lines = currentLines();
			// Forward moves to the start of the line value lines down, or to the next page when
			// the page has fewer lines.
			TextPosition next = value < lines.size() ? lines.get(value).start : startOf(PageIndex.next);
			if (next != null)
				currentStart = next;
		} else {
			int i = pageIndex(currentStart);
			// Going back from a page start means looking at the previous page; from mid-page, at
			// the page it is in.
			if (pageStarts.get(i).equals(currentStart)) {
				if (i == 0)
					return;
				--i;
			}
			ArrayList<TextPosition> starts = new ArrayList<TextPosition>();
			for (TextLine line : layoutPage(pageStarts.get(i))) {
				if (line.start.compareTo(currentStart) < 0)
					starts.add(line.start);
			}
			if (!starts.isEmpty())
				currentStart = starts.get(Math.max(0, starts.size() - value));
		}
		currentLines = null;
	}

	// ---- regions

	private void buildRegions(ArrayList<TextLine> lines) {
		// Every piece becomes its own region with only the chars on its line. Linked pieces also
		// join one region per hyperlink, which is listed before its first piece's own region,
		// gains an area per piece and ends at its last piece.
		ArrayList<TextRegion> list = new ArrayList<TextRegion>();
		HashMap<Hyperlink, TextRegion> links = new HashMap<Hyperlink, TextRegion>();
		int left = leftMargin;
		int top = topMargin;
		for (TextLine line : lines) {
			TextParagraph paragraph = line.paragraph;
			for (int i = 0; i < line.count; i++) {
				int e = line.elements[i];
				int x0 = left + line.indent + line.xs[i];
				int y0 = top + line.top;
				TextPosition start = new TextPosition(paragraph.index, e, line.from[i]);
				TextPosition end = new TextPosition(paragraph.index, e, line.to[i]);
				Hyperlink link = paragraph.links[e];
				if (link != null) {
					TextRegion region = links.get(link);
					if (region == null) {
						region = new TextRegion(new HyperlinkContent(link), start, end);
						links.put(link, region);
						list.add(region);
					}
					region.end = end;
					region.addArea(x0, y0, x0 + line.ws[i], y0 + line.height);
				}
				RegionContent content;
				Object object = paragraph.objects[e];
				// Lines hold only words, images and media, because layoutLine skips spaces and
				// link marks, so the remaining case is media other than video.
				switch (paragraph.kinds[e]) {
					case TextParagraph.WORD: {
						Word word = (Word) object;
						content = new WordContent(new Word(word.data, word.offset + line.from[i], line.to[i] - line.from[i]));
						break;
					}
					case TextParagraph.IMAGE:
						content = new ImageContent((String) object);
						break;
					case TextParagraph.VIDEO:
						content = new VideoContent((MediaEntry) object);
						break;
					default:
						content = new AudioContent((MediaEntry) object);
						break;
				}
				TextRegion region = new TextRegion(content, start, end);
				region.addArea(x0, y0, x0 + line.ws[i], y0 + line.height);
				list.add(region);
			}
		}
		regions = list;
		regionLines = lines;
	}

	private ArrayList<TextRegion> regions() {
		// Rebuilt when the shown lines were laid out again since the last build, e.g. after a page
		// change before the next paint.
		if (ensureLayout() && regionLines != currentLines())
			buildRegions(currentLines());
		return regions;
	}

	/**
	 * The region nearest to (x, y) within maxDistance; a link, image or media region wins over a
	 * word.
	 */
	public synchronized TextRegion findRegion(int x, int y, int maxDistance, TextRegion.Filter filter) {
		// Words and other regions keep separate bests, so a link, image or media region within
		// range is returned even when a word is closer. Starting at maxDistance + 1 accepts
		// distances up to maxDistance, and ties keep the earlier region.
		TextRegion best = null;
		TextRegion bestWord = null;
		int distance = maxDistance + 1;
		int wordDistance = maxDistance + 1;
		for (TextRegion region : regions()) {
			if (!filter.accepts(region))
				continue;
			int d = region.distanceTo(x, y);
			if (region.getContent() instanceof WordContent) {
				if (d < wordDistance) {
					bestWord = region;
					wordDistance = d;
				}
			} else if (d < distance) {
				best = region;
				distance = d;
			}
		}
		return best != null ? best : bestWord;
	}

	public synchronized void selectRegion(TextRegion region) {
		selectedRegion = region;
	}

	public synchronized TextRegion getSelectedRegion() {
		return selectedRegion;
	}

	/**
	 * The region after (down, left to right) or before (up, right to left) the selected one on
	 * the shown page.
	 */
	public synchronized TextRegion nextRegion(Direction direction, TextRegion.Filter filter) {
		ArrayList<TextRegion> list = regions();
		// Last region equal to the selected one, or -1 if none, so forward starts at the first
		// region and backward at the last.
		int index = -1;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).sameAs(selectedRegion))
				index = i;
		}
		if (direction == Direction.down || direction == Direction.leftToRight) {
			for (int i = index + 1; i < list.size(); i++) {
				if (filter.accepts(list.get(i)))
					return list.get(i);
			}
		} else {
			for (int i = (index < 0 ? list.size() : index) - 1; i >= 0; i--) {
				if (filter.accepts(list.get(i)))
					return list.get(i);
			}
		}
		return null;
	}

	// ---- selection

	private TextRegion wordAt(int x, int y) {
		TextRegion best = null;
		long rank = Long.MAX_VALUE;
		// Vertical distance is shifted into the high bits, so any word in the touched row beats
		// one above or below it, however far off sideways. Only each word's first area is checked,
		// and a point inside it ranks 0.
		for (TextRegion region : regions()) {
			if (region.getContent() instanceof WordContent) {
				int[] a = region.areas.get(0);
				long dx = Math.max(0, Math.max(a[0] - x, x - a[2]));
				long dy = Math.max(0, Math.max(a[1] - y, y - a[3]));
				if ((dy << 32) + dx < rank) {
					rank = (dy << 32) + dx;
					best = region;
				}
			}
		}
		return best;
	}

	public void repaintWidget() {
		if (application != null && application.getViewWidget() != null) {
			// Does nothing when there is no application or view widget.
			application.getViewWidget().reset();
			application.getViewWidget().repaint();
		}
	}

	protected synchronized void initSelection(int x, int y) {
		TextRegion word = wordAt(x, y);
		// The selection holds the start and end of its first word, then of its last word. Both
		// start on the touched word, or there is no selection when there is no word.
		selection = word != null ? new TextPosition[] { word.start, word.end, word.start, word.end } : null;
		movingCursor = SelectionCursor.None;
		repaintWidget();
	}

	/**
	 * Where a selection cursor is drawn on the shown page: under the selection start or end.
	 */
	private int[] cursorPoint(SelectionCursor cursor) {
		// Left goes under the piece where the selection starts. Right goes under the piece the end
		// falls into, and an end on a piece boundary counts for the preceding piece. The point is
		// at the line bottom, and null when the position is not on the shown page.
		TextPosition position = cursor == SelectionCursor.Left ? selection[0] : selection[3];
		for (TextLine line : currentLines()) {
			for (int i = 0; i < line.count; i++) {
				int e = line.elements[i];
				TextPosition a = new TextPosition(line.paragraph.index, e, line.from[i]);
				TextPosition b = new TextPosition(line.paragraph.index, e, line.to[i]);
				int atStart = position.compareTo(a);
				int atEnd = position.compareTo(b);
				if (cursor == SelectionCursor.Left ? atStart >= 0 && atEnd < 0 : atStart > 0 && atEnd <= 0) {
					// Inside a word the offset is the width of its chars up to the position; other
					// elements give 0 or their full width.
					int dx = line.paragraph.kinds[e] == TextParagraph.WORD
							? width(line.paragraph, e, line.from[i], position.charIndex) : (atStart > 0 ? line.ws[i] : 0);
					return new int[] { leftMargin + line.indent + line.xs[i] + dx, topMargin + line.top + line.height };
				}
			}
		}
		return null;
	}

	protected synchronized SelectionCursor findSelectionCursor(int x, int y, int maxDistance) {
		if (selection == null || !ensureLayout())
			return SelectionCursor.None;
		SelectionCursor found = SelectionCursor.None;
		int best = maxDistance + 1;
		for (SelectionCursor cursor : new SelectionCursor[] { SelectionCursor.Left, SelectionCursor.Right }) {
			int[] point = cursorPoint(cursor);
			if (point != null) {
				// Distance is the larger axis gap to the centre of the drawn square, 4 pixels
				// below the point. Left is checked first and wins ties.
				int d = Math.max(Math.abs(x - point[0]), Math.abs(y - point[1] - 4));
				if (d < best) {
					best = d;
					found = cursor;
				}
			}
		}
		return found;
	}

	protected SelectionCursor getSelectionCursorAt(int x, int y) {
		// MAX_VALUE - 1 keeps maxDistance + 1 from overflowing.
		return findSelectionCursor(x, y, Integer.MAX_VALUE - 1);
	}

	protected synchronized SelectionCursor getSelectionCursorInMovement() {
		return movingCursor;
	}

	/**
	 * Moves one end of the selection to the word nearest (x, y); the ends swap when they cross.
	 */
	protected synchronized void moveSelectionCursorTo(SelectionCursor cursor, int x, int y) {
		TextRegion word = wordAt(x, y);
		if (selection == null || word == null)
			return;
		if (cursor == SelectionCursor.Left) {
			// The left end may move up to the last word. Past it the ends cross: the old last word
			// becomes the first, the new word the last, and the right cursor is now the one
			// moving.
			if (word.start.compareTo(selection[2]) <= 0) {
				selection[0] = word.start;
				selection[1] = word.end;
			} else {
				selection = new TextPosition[] { selection[2], selection[3], word.start, word.end };
				cursor = SelectionCursor.Right;
			}
		} else {
			if (word.start.compareTo(selection[0]) >= 0) {
				selection[2] = word.start;
				selection[3] = word.end;
			} else {
				selection = new TextPosition[] { word.start, word.end, selection[0], selection[1] };
				cursor = SelectionCursor.Left;
			}
		}
		movingCursor = cursor;
		repaintWidget();
	}

	protected synchronized void releaseSelectionCursor() {
		movingCursor = SelectionCursor.None;
		repaintWidget();
	}

	public synchronized void clearSelection() {
		selection = null;
		movingCursor = SelectionCursor.None;
		repaintWidget();
	}

	public synchronized boolean isSelectionEmpty() {
		// True when there is no selection or it ends where it starts.
		return selection == null || selection[0].compareTo(selection[3]) >= 0;
	}

	public synchronized TextPosition getSelectionStartPosition() {
		return selection != null ? selection[0] : null;
	}

	public synchronized TextPosition getSelectionEndPosition() {
		return selection != null ? selection[3] : null;
	}

	/**
	 * Top of the first selected line of the shown page.
	 */
	public synchronized int getSelectionStartY() {
		if (selection == null || !ensureLayout())
			return 0;
		for (TextLine line : currentLines()) {
			// First line ending after the selection start; with none, the page top.
			if (line.end.compareTo(selection[0]) > 0)
				return topMargin + line.top;
		}
		return topMargin;
	}

	/**
	 * Bottom of the last selected line of the shown page.
	 */
	public synchronized int getSelectionEndY() {
		if (selection == null || !ensureLayout())
			return 0;
		int y = topMargin;
		for (TextLine line : currentLines()) {
			// Bottom of the last line starting before the selection end. It is the page top if the
			// first line already starts there, or the area bottom if every line starts before it.
			if (line.start.compareTo(selection[3]) >= 0)
				return y;
			y = topMargin + line.top + line.height;
		}
		return topMargin + areaHeight;
	}

	// ---- search

	/**
	 * Marks every occurrence of pattern and shows the first one at or after the current page;
	 * returns the number of occurrences.
	 */
	public synchronized int search(String pattern, boolean ignoreCase, boolean wholeText, boolean backward, boolean thisSectionOnly) {
		// Old matches are dropped even when the new pattern is empty.
		matches.clear();
		matchStarts.clear();
		if (model == null || pattern == null || pattern.length() == 0)
			return 0;
		String needle = ignoreCase ? lower(pattern) : pattern;
		TextPosition target = null;
		for (int p = 0; p < model.getParagraphCount(); p++) {
			TextParagraph paragraph = getParagraph(p);
			// Builds a paragraph's words and spaces as one string, with arrays mapping each char
			// back to its element and char index. Images and media are left out, so a match can
			// run across spaces but not across them.
			StringBuilder text = new StringBuilder();
			int[] elements = new int[16];
			int[] chars = new int[16];
			for (int e = 0; e < paragraph.count; e++) {
				byte kind = paragraph.kinds[e];
				if (kind != TextParagraph.WORD && kind != TextParagraph.SPACE)
					continue;
				int length = paragraph.length(e);
				if (text.length() + length > elements.length) {
					// Grows to twice the needed length so each element does not copy again.
					elements = Arrays.copyOf(elements, (text.length() + length) * 2);
					chars = Arrays.copyOf(chars, elements.length);
				}
				for (int c = 0; c < length; c++) {
					// A space element adds as many blanks as its length.
					char ch = kind == TextParagraph.SPACE ? ' ' : paragraph.word(e).data[paragraph.word(e).offset + c];
					// soft hyphens are not seen, so a word is found with or without them
					if (ch == '\u00AD')
						continue;
					elements[text.length()] = e;
					chars[text.length()] = c;
					text.append(ch);
				}
			}
			String haystack = ignoreCase ? lower(text.toString()) : text.toString();
			// The next search begins after the previous match, so matches never overlap: 'aaa'
			// holds one 'aa'.
			for (int i = haystack.indexOf(needle); i >= 0; i = haystack.indexOf(needle, i + needle.length())) {
				int j = i + needle.length() - 1;
				TextPosition start = new TextPosition(p, elements[i], chars[i]);
				ArrayList<TextPosition[]> list = matches.get(p);
				if (list == null)
					matches.put(p, list = new ArrayList<TextPosition[]>());
				// The end is one past the match's last char, inside that char's own element.
				list.add(new TextPosition[] { start, new TextPosition(p, elements[j], chars[j] + 1) });
				matchStarts.add(start);
				// The first match at or after the shown page is shown; if none, the search wraps
				// to the first match in the book.
				if (target == null && start.compareTo(currentStart) >= 0)
					target = start;
			}
		}
		if (!matchStarts.isEmpty())
			gotoPosition(target != null ? target : matchStarts.get(0));
		return matchStarts.size();
	}

	/**
	 * Shows the first match after the shown page.
	 */
	public synchronized void findNext() {
		// Matches that start on the shown page are passed over; nothing changes when no later
		// match exists.
		TextPosition end = getEndPosition(PageIndex.current);
		for (TextPosition start : matchStarts) {
			if (start.compareTo(end) >= 0) {
				gotoPosition(start);
				return;
			}
		}
	}

	/**
	 * Shows the last match before the shown page.
	 */
	public synchronized void findPrevious() {
		for (int i = matchStarts.size() - 1; i >= 0; i--) {
			// Matches are in book order, so scanning backward finds the nearest one before the
			// page start.
			if (matchStarts.get(i).compareTo(currentStart) < 0) {
				gotoPosition(matchStarts.get(i));
				return;
			}
		}
	}

	private static String lower(String s) {
		// Lowers char by char, so the length and indexes stay aligned with the element and char
		// maps.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
			chars[i] = Character.toLowerCase(chars[i]);
		return new String(chars);
	}

	public synchronized void clearFindResults() {
		// Clears the highlights and repaints, but keeps the current page where it is.
		matches.clear();
		matchStarts.clear();
		repaintWidget();
	}
}
