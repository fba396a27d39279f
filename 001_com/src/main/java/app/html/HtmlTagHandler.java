/*
 * Builds editor spans while Html.fromHtml parses stored content. On the first unknown tag,
 * handleTag stores the output builder and makes this object the reader's content handler, so every
 * later start, end and text event comes to openTag, closeTag and characters here. An opening tag
 * leaves a zero-length marker at the end of the output. The matching close finds the last marker
 * of that kind, turns the text after it into spans and removes the marker. Book and image spans
 * are looked up by number in the ParserResultInfo lists.
 */
package app.html;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.bean.BookInsertInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.ImgInsertInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.ParserResultInfo;
import com.torbedor.iReader.ui.view.widget.editor.emot.EmotSpan;
import com.torbedor.iReader.ui.view.widget.editor.emot.EmotTextSpan;

import app.editor.span.BookSpan;
import app.editor.span.ImageSpan;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Takes over the SAX events of Html.fromHtml to turn span styles and the
 * zyemot, zybook and zyimg tags into editor spans.
 */
public class HtmlTagHandler implements Html.TagHandler, ContentHandler {
	/**
	 * applyStyleAttrs parses these keys and values and HtmlRenderer writes them, so both sides
	 * agree on the style attribute.
	 */
	public static final String FONT_WEIGHT = "font-weight";
	public static final String FONT_STYLE = "font-style";
	public static final String FONT_SIZE = "font-size";
	public static final String COLOR = "color";
	public static final String BOLD = "bold";
	public static final String ITALIC = "italic";

	/**
	 * A book reference inside zybook is BOOK_OPEN, then a decimal number, then BOOK_CLOSE;
	 * createBookSpan cuts out the number between them.
	 */
	public static final String BOOK_OPEN = "{$\u4e66\u7c4d";
	public static final String BOOK_CLOSE = "$}";

	/**
	 * Image references use the same layout with IMG_OPEN and IMG_CLOSE and are read by
	 * createImgSpan.
	 */
	public static final String IMG_OPEN = "{$\u56fe\u7247";
	public static final String IMG_CLOSE = "$}";

	private static final String EMOT_TAG = "zyemot";
	private static final String BOOK_TAG = "zybook";
	private static final String IMG_TAG = "zyimg";

	/**
	 * In mode 1 emoticons become EmotSpan images, mode 3 only reformats emoticon text, and any
	 * other value makes EmotTextSpan; the no-argument constructor uses 1.
	 */
	private int mode;
	/**
	 * The icon size is set on an EmotSpan only when this is above zero, so the -1 from the shorter
	 * constructors leaves it unset.
	 */
	private int maxImgSize;
	/**
	 * Set by handleTag and null before it. HtmlRenderer's zybody supplies the first unknown tag,
	 * so this is set before any text arrives.
	 */
	private SpannableStringBuilder output;
	private ParserResultInfo resultInfo;
	/**
	 * True between the open and close of zyemot, and tracked only in mode 3.
	 */
	private boolean inEmotTag;

	/**
	 * Serves two roles. While parsing, it is the marker span for an open span element and carries
	 * its parsed style. In HtmlRenderer, it collects a run's styles. hasColor and hasSize tell an
	 * unset value apart from 0.
	 */
	public static class StyleInfo {
		public boolean bold;
		public boolean italic;
		public boolean hasColor;
		public boolean hasSize;
		public int size;
		public int color;
	}

	/**
	 * The marker types are empty, and each tag has its own class so that findLastSpan pairs a
	 * close only with a marker of the same tag.
	 */
	private static class EmotMarker {
	}

	private static class BookMarker {
	}

	private static class ImgMarker {
	}

	public HtmlTagHandler() {
		this(1);
	}

	public HtmlTagHandler(int mode) {
		this(mode, -1);
	}

	public HtmlTagHandler(int mode, int maxImgSize) {
		this(mode, maxImgSize, null);
	}

	public HtmlTagHandler(int mode, int maxImgSize, ParserResultInfo resultInfo) {
		this.mode = mode;
		this.maxImgSize = maxImgSize;
		this.resultInfo = resultInfo;
	}

	@Override
	public void setDocumentLocator(Locator locator) {

	}

	@Override
	public void startDocument() throws SAXException {

	}

	@Override
	public void endDocument() throws SAXException {

	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {

	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {

	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		openTag(localName, attributes);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		closeTag(localName);

	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Copies this chunk out of ch from start; SAX may deliver one text node in several chunks,
		// and each is appended in turn.
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < length; i++) {
			char c = ch[i + start];

			sb.append(c);
		}
		// In mode 3, text inside zyemot goes through getEmotSimpleFormat. Any other text has
		// literal &lt; and &gt; turned back into < and >.
		if (3 == mode && inEmotTag) {
			output.append(ZyEditorHelper.getEmotSimpleFormat(sb.toString()));
		} else {
			String strTemp = sb.toString();
			strTemp = strTemp.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
			output.append(strTemp);

		}
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {

	}

	@Override
	public void processingInstruction(String target, String data) throws SAXException {

	}

	@Override
	public void skippedEntity(String name) throws SAXException {

	}

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		// The cast requires the Editable built by Html.fromHtml to be a SpannableStringBuilder.
		// After the content handler is replaced, Html's own tag handling no longer runs, so tags
		// that openTag and closeTag do not handle are dropped while their text is kept.
		this.output = (SpannableStringBuilder) output;
		xmlReader.setContentHandler(this);
	}

	private void openTag(String tag, Attributes attributes) {
		// Mode 3 ignores every tag except zyemot, so breaks, paragraphs and styles add nothing.
		if (3 == mode) {
			if (tag.equalsIgnoreCase(EMOT_TAG)) {
				inEmotTag = true;
			}
		} else {
			// br adds its newline on close, not on open.
			if (tag.equalsIgnoreCase("br")) {
			} else if (tag.equalsIgnoreCase("p")) {
				// p and div get a paragraph break on both open and close. appendParagraphBreak
				// adds nothing once the text already ends in two newlines.
				appendParagraphBreak(output);
			} else if (tag.equalsIgnoreCase("div")) {
				appendParagraphBreak(output);
			} else if (tag.equalsIgnoreCase("span")) {
				applyStyleAttrs(output, attributes);
			} else if (tag.equalsIgnoreCase(EMOT_TAG)) {
				setMarkAtEnd(output, new EmotMarker());
			} else if (tag.equalsIgnoreCase(BOOK_TAG)) {
				setMarkAtEnd(output, new BookMarker());
			} else if (tag.equalsIgnoreCase(IMG_TAG)) {
				setMarkAtEnd(output, new ImgMarker());
			}
		}

	}

	private void closeTag(String tag) {
		if (3 == mode) {
			if (tag.equalsIgnoreCase(EMOT_TAG)) {
				inEmotTag = false;
			}
		} else {
			if (tag.equalsIgnoreCase("br")) {
				appendLineBreak(output);
			} else if (tag.equalsIgnoreCase("p")) {
				appendParagraphBreak(output);
			} else if (tag.equalsIgnoreCase("div")) {
				appendParagraphBreak(output);
			} else if (tag.equalsIgnoreCase("span")) {
				applyStyleSpans(output);
			} else if (tag.equalsIgnoreCase(EMOT_TAG)) {
				applyEmotSpan(output, mode, maxImgSize);
			} else if (tag.equalsIgnoreCase(BOOK_TAG)) {
				applyBookSpan(output, resultInfo);
			} else if (tag.equalsIgnoreCase(IMG_TAG)) {
				applyImgSpan(output, resultInfo);
			}
		}
	}

	/**
	 * Brings the end of the text to two newlines: "ab" gets "\n\n", "ab\n" gets one more, and
	 * "ab\n\n" is left as it is. Empty text stays empty, so a leading p adds no blank lines.
	 */
	private static void appendParagraphBreak(SpannableStringBuilder text) {
		int len = text.length();

		if (len >= 1 && text.charAt(len - 1) == '\n') {
			if (len >= 2 && text.charAt(len - 2) == '\n') {
				return;
			}
			text.append("\n");
			return;
		}

		if (len != 0) {
			text.append("\n\n");
		}
	}

	private static void appendLineBreak(SpannableStringBuilder text) {
		text.append("\n");
	}

	private static void setMarkAtEnd(SpannableStringBuilder text, Object mark) {
		int len = text.length();
		// A zero-length SPAN_MARK_MARK span keeps its place while text is appended after it, so
		// getSpanStart later gives where the element's content began.
		text.setSpan(mark, len, len, Spanned.SPAN_MARK_MARK);
	}

	private static Object findLastSpan(Spanned text, Class kind) {
		// Returns the last span of this kind in the array from getSpans, or null if there is none.
		// Each close handler takes it as the marker of the element being closed.
		Object[] objs = text.getSpans(0, text.length(), kind);

		if (objs.length == 0) {
			return null;
		} else {
			return objs[objs.length - 1];
		}
	}

	private static void applyStyleAttrs(SpannableStringBuilder text, Attributes attributes) {
		String styleStr = attributes.getValue("style");
		// An empty or missing style attribute places no marker at all.
		if (StringUtil.isEmpty(styleStr)) {
			return;
		}

		// For example, "font-weight: bold; color:#ff0000" splits into two pairs that set bold and
		// color 0xFFFF0000. A part with no colon or with more than one colon is skipped.
		String[] styles = styleStr.split(";");
		StyleInfo span = new StyleInfo();
		for (String s : styles) {
			String[] stylePair = s.split(":");
			if (stylePair.length != 2) {
				continue;
			}
			String styleKey = stylePair[0].trim();
			String styleValue = stylePair[1].trim();
			if (FONT_WEIGHT.equalsIgnoreCase(styleKey)) {
				if (BOLD.equalsIgnoreCase(styleValue)) {
					span.bold = true;
				}
			} else if (FONT_STYLE.equalsIgnoreCase(styleKey)) {
				if (ITALIC.equalsIgnoreCase(styleValue)) {
					span.italic = true;
				}
			} else if (FONT_SIZE.equalsIgnoreCase(styleKey)) {
				if (styleValue.endsWith("px")) {
					try {
						// hasSize is set only once the size is read, so "abcpx" or "14.5px" leaves
						// the text's own size.
						span.size = Integer.parseInt(styleValue.substring(0, styleValue.length() - 2));
						span.hasSize = true;
					} catch (Exception e) {

					}
				}

			} else if (COLOR.equalsIgnoreCase(styleKey)) {
				if (styleValue.startsWith("#")) {
					try {
						// hasColor is set only once parseColor has read the color, so a bad color
						// leaves the text's own color.
						span.color = Color.parseColor(styleValue);
						span.hasColor = true;
					} catch (Exception e) {
					}
				}
			}
		}

		// The StyleInfo itself is the marker, and it is placed even when no property was
		// recognized.
		int len = text.length();
		text.setSpan(span, len, len, Spanned.SPAN_MARK_MARK);
	}

	private static void applyStyleSpans(SpannableStringBuilder text) {
		Object obj = findLastSpan(text, StyleInfo.class);
		if (obj != null) {
			int where = text.getSpanStart(obj);
			int len = text.length();

			// The mark goes in any case, so an enclosing span's close does not take it; an element
			// with no content gets no span.
			text.removeSpan(obj);
			if (where < 0 || len <= where) {
				return;
			}

			StyleInfo span = (StyleInfo) obj;
			// Each property gets its own span over the element's content, and EXCLUSIVE_EXCLUSIVE
			// keeps text later inserted at either edge from taking the style.
			if (span.bold) {
				text.setSpan(new StyleSpan(Typeface.BOLD), where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if (span.italic) {
				text.setSpan(new StyleSpan(Typeface.ITALIC), where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if (span.hasColor) {
				text.setSpan(new ForegroundColorSpan(span.color), where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if (span.hasSize) {
				text.setSpan(new AbsoluteSizeSpan(span.size), where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

		}
	}

	private static void applyEmotSpan(SpannableStringBuilder text, int parseMode, int maxImgSize) {
		Object obj = findLastSpan(text, EmotMarker.class);
		if (obj != null) {
			int where = text.getSpanStart(obj);
			int len = text.length();

			// An element with no content gets no span.
			if (where < 0 || len <= where) {
				return;
			}

			text.removeSpan(obj);
			// The element's text stays in the output and becomes the span's source, which
			// HtmlRenderer writes back inside zyemot.
			String strEmotSaved = text.subSequence(where, len).toString();
			if (1 == parseMode) {
				EmotSpan imgSpan = new EmotSpan(strEmotSaved);
				if (maxImgSize > 0) {
					imgSpan.setIconSize(maxImgSize);
				}
				text.setSpan(imgSpan, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				text.setSpan(new EmotTextSpan(strEmotSaved), where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	private static void applyBookSpan(SpannableStringBuilder text, ParserResultInfo resultInfo) {
		Object obj = findLastSpan(text, BookMarker.class);
		if (obj != null) {
			int where = text.getSpanStart(obj);
			int len = text.length();

			if (where < 0 || len <= where) {
				return;
			}

			text.removeSpan(obj);

			String strDBSaved = text.subSequence(where, len).toString();

			BookSpan bookSpan = createBookSpan(strDBSaved, resultInfo);

			if (bookSpan != null) {
				text.setSpan(bookSpan, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	private static BookSpan createBookSpan(String strDBSaved, ParserResultInfo resultInfo) {
		// With no result info or an empty book list, no span is made and the reference stays as
		// plain text.
		if (resultInfo == null || resultInfo.bookList == null || resultInfo.bookList.size() <= 0) {
			return null;
		}
		if (StringUtil.isEmpty(strDBSaved)) {
			return null;
		}
		try {
			// For example, BOOK_OPEN + "2" + BOOK_CLOSE yields "2" and bookList entry 1. A missing
			// close, a non-number or an out-of-range index throws, and the catch turns that into
			// null.
			int indexEnd = strDBSaved.indexOf(BOOK_CLOSE);
			String position = strDBSaved.substring(BOOK_OPEN.length(), indexEnd);

			BookInsertInfo bookInsertInfo = resultInfo.bookList.get(Integer.parseInt(position) - 1);
			if (bookInsertInfo != null) {
				return new BookSpan(bookInsertInfo);
			}
		} catch (Exception e) {
		}
		return null;

	}

	private static void applyImgSpan(SpannableStringBuilder text, ParserResultInfo resultInfo) {
		Object obj = findLastSpan(text, ImgMarker.class);
		if (obj != null) {
			int where = text.getSpanStart(obj);
			int len = text.length();

			if (where < 0 || len <= where) {
				return;
			}

			text.removeSpan(obj);

			String strDBSaved = text.subSequence(where, len).toString();
			ImageSpan imgSpan = createImgSpan(strDBSaved, resultInfo);

			if (imgSpan != null) {
				text.setSpan(imgSpan, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	private static ImageSpan createImgSpan(String strDBSaved, ParserResultInfo resultInfo) {
		// Follows the same rules as createBookSpan, but uses picList and the image delimiters.
		if (resultInfo == null || resultInfo.picList == null || resultInfo.picList.size() <= 0) {
			return null;
		}
		if (StringUtil.isEmpty(strDBSaved)) {
			return null;
		}
		try {
			int indexEnd = strDBSaved.indexOf(IMG_CLOSE);
			String position = strDBSaved.substring(IMG_OPEN.length(), indexEnd);

			ImgInsertInfo imgInsertInfo = resultInfo.picList.get(Integer.parseInt(position) - 1);
			if (imgInsertInfo != null) {
				return new ImageSpan(imgInsertInfo);
			}
		} catch (Exception e) {
		}
		return null;

	}

}
