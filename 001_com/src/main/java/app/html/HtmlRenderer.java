/*
 * Converts between the HTML used to store editor content and Android Spanned text, in both
 * directions. The parse methods wrap the source in a zybody element and pass it to Html.fromHtml
 * with an HtmlTagHandler, which builds the spans. toParserResult goes the other way. It walks the
 * text paragraph by paragraph, then line by line, then run by run between character-span changes.
 * Along the way it writes span tags, zyemot, zybook and zyimg tags, escaped text and br tags into
 * the result's contentBuilder, and content is then set from that builder. Tag names and style keys
 * come from HtmlTagHandler, so the handler can read back what is written here.
 */
package app.html;

import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ParagraphStyle;
import android.text.style.StyleSpan;

import app.editor.span.BookSpan;
import app.editor.span.ImageSpan;

import com.torbedor.iReader.ui.view.widget.editor.bean.ParserResultInfo;
import com.torbedor.iReader.ui.view.widget.editor.emot.EmotTextSpan;
import com.torbedor.iReader.ui.view.widget.editor.emot.EmotSpan;

public class HtmlRenderer {

	public static Spanned parseHtml(String source, int parserMode, int maxImgSize) {
		return Html.fromHtml(wrapBody(source), null, new HtmlTagHandler(parserMode, maxImgSize));
	}

	public static Spanned parseResult(ParserResultInfo resultInfo, int parserMode, int maxImgSize) {
		// A null resultInfo parses empty content. Otherwise the handler gets resultInfo so it can
		// resolve zybook and zyimg numbers against its lists.
		String source = wrapBody(resultInfo != null ? resultInfo.content : "");
		return Html.fromHtml(source, null, new HtmlTagHandler(parserMode, maxImgSize, resultInfo));
	}

	private static String wrapBody(String source) {
		if (source == null) {
			source = "";
		}
		// Decodes &quot; before parsing so that quotes inside style attributes survive.
		source = source.replaceAll("&quot;", "\"");
		// Html.fromHtml does not know zybody, so it hands that tag to the tag handler first, and
		// handleTag there takes over every later parsing event.
		return "<zybody>" + source + "</zybody>";
	}

	public static ParserResultInfo toParserResult(Spanned text) {
		ParserResultInfo resultInfo = new ParserResultInfo();
		appendParagraphs(resultInfo, text);
		resultInfo.content = resultInfo.contentBuilder.toString();
		return resultInfo;
	}

	private static void appendParagraphs(ParserResultInfo resultInfo, Spanned text) {
		int len = text.length();
		// Paragraph bounds come from ParagraphStyle transitions, and no paragraph tag is written;
		// each piece only goes to appendLines. Empty text writes nothing, so content ends up
		// empty.
		for (int i = 0; i < len;) {
			int next = text.nextSpanTransition(i, len, ParagraphStyle.class);
			appendLines(resultInfo, text, i, next);
			i = next;
		}
	}

	private static void appendLines(ParserResultInfo resultInfo, Spanned text, int paraStart, int paraEnd) {
		int i = paraStart;
		while (i < paraEnd) {
			int nextNewline = TextUtils.indexOf(text, '\n', i, paraEnd);
			int lineEnd = (nextNewline < 0) ? paraEnd : nextNewline;
			int nl = 0;
			// A run of newlines is counted rather than copied. For "ab\n\ncd", the first line is
			// "ab" with nl 2, giving "ab<br><br>", and the next is "cd" with nl 0.
			while (lineEnd < paraEnd && text.charAt(lineEnd) == '\n') {
				lineEnd++;
				nl++;
			}
			appendRuns(resultInfo, text, i, lineEnd - nl, nl);
			i = lineEnd;
		}
	}

	private static void appendRuns(ParserResultInfo resultInfo, Spanned text, int lineStart, int lineEnd, int nl) {
		for (int i = lineStart; i < lineEnd;) {
			// Within one run the set of CharacterStyle spans does not change, so a single span tag
			// can cover the whole run.
			int nextTransition = text.nextSpanTransition(i, lineEnd, CharacterStyle.class);
			CharacterStyle[] spans = text.getSpans(i, nextTransition, CharacterStyle.class);
			boolean openSpan = false;
			boolean openZyTag = false;
			HtmlTagHandler.StyleInfo span = new HtmlTagHandler.StyleInfo();

			for (int j = 0; j < spans.length; j++) {
				if (spans[j] instanceof StyleSpan) {
					int style = ((StyleSpan) spans[j]).getStyle();
					if ((style & Typeface.BOLD) != 0) {
						openSpan = true;
						span.bold = true;
					}
					if ((style & Typeface.ITALIC) != 0) {
						openSpan = true;
						span.italic = true;
					}
				} else if (spans[j] instanceof ForegroundColorSpan) {
					openSpan = true;
					span.hasColor = true;
					span.color = ((ForegroundColorSpan) spans[j]).getForegroundColor();
				} else if (spans[j] instanceof AbsoluteSizeSpan) {
					openSpan = true;
					span.hasSize = true;
					span.size = ((AbsoluteSizeSpan) spans[j]).getSize();
				} else if (spans[j] instanceof EmotSpan) {
					// Emoticon, book and image spans write their own tag in place of the run's
					// text, and openZyTag then keeps both the text and any style tag from being
					// written.
					openZyTag = true;
					resultInfo.contentBuilder.append("<zyemot>");
					resultInfo.contentBuilder.append(((EmotSpan) spans[j]).getSource());
					resultInfo.contentBuilder.append("</zyemot>");
				} else if (spans[j] instanceof EmotTextSpan) {
					openZyTag = true;
					resultInfo.contentBuilder.append("<zyemot>");
					resultInfo.contentBuilder.append(((EmotTextSpan) spans[j]).getSource());
					resultInfo.contentBuilder.append("</zyemot>");
				} else if (spans[j] instanceof BookSpan) {
					openZyTag = true;
					int bindex = resultInfo.addBook((BookSpan) spans[j]);
					// Only a positive index from addBook is written, as BOOK_OPEN, the number and
					// BOOK_CLOSE; createBookSpan reads it back as the number minus one into
					// bookList.
					if (bindex > 0) {
						resultInfo.contentBuilder.append("<zybook>");
						resultInfo.contentBuilder.append(HtmlTagHandler.BOOK_OPEN);
						resultInfo.contentBuilder.append(bindex);
						resultInfo.contentBuilder.append(HtmlTagHandler.BOOK_CLOSE);
						resultInfo.contentBuilder.append("</zybook>");
					}
				} else if (spans[j] instanceof ImageSpan) {
					openZyTag = true;
					// Images follow the same rule as books, using IMG_OPEN, IMG_CLOSE and addImg.
					int pindex = resultInfo.addImg((ImageSpan) spans[j]);
					if (pindex > 0) {
						resultInfo.contentBuilder.append("<zyimg>");
						resultInfo.contentBuilder.append(HtmlTagHandler.IMG_OPEN);
						resultInfo.contentBuilder.append(pindex);
						resultInfo.contentBuilder.append(HtmlTagHandler.IMG_CLOSE);
						resultInfo.contentBuilder.append("</zyimg>");
					}
				}

			}

			if (!openZyTag) {
				if (openSpan) {
					resultInfo.contentBuilder.append("<span style=\"");
					StringBuilder styleStr = new StringBuilder();
					if(span.bold){
						styleStr.append(HtmlTagHandler.FONT_WEIGHT).append(":").append(HtmlTagHandler.BOLD).append(";");
					}
					if(span.italic){
						styleStr.append(HtmlTagHandler.FONT_STYLE).append(":").append(HtmlTagHandler.ITALIC).append(";");
					}
					if(span.hasColor){
						// Adding 0x1000000 clears an opaque alpha byte. For example, 0xFFFF0000
						// becomes 0x00FF0000 and is written as ff0000, while 0xFF0000FF gives ff,
						// which is padded to 0000ff.
						String cstr = Integer.toHexString(span.color + 0x1000000);
						while(cstr.length() < 6){
							cstr = "0"+cstr;
						}
						styleStr.append(HtmlTagHandler.COLOR).append(":#").append(cstr).append(";");
					}
					if(span.hasSize){
						int size = span.size;
						String cstr = Integer.toHexString(span.color + 0x1000000);
						while(cstr.length() < 6){
							cstr = "0"+cstr;
						}
						styleStr.append(HtmlTagHandler.FONT_SIZE).append(":").append(size).append("px;");
					}
					
					String ss = styleStr.toString();
					// openSpan is set only together with a flag that appends one property, so the
					// string has at least one entry; the substring drops its final semicolon.
					resultInfo.contentBuilder.append(ss.substring(0, ss.length() - 1));
					resultInfo.contentBuilder.append("\">");
				}

				appendEscaped(resultInfo.contentBuilder, text, i, nextTransition);

				if (openSpan) {
					resultInfo.contentBuilder.append("</span>");
				}
			}

			i = nextTransition;
		}
		// The newlines counted in appendLines are written after the line's runs, one br for each.
		for (int i = 0; i < nl; i++) {
			resultInfo.contentBuilder.append("<br>");
		}
	}

	/**
	 * Only < and > are escaped here, matching the &lt; and &gt; that HtmlTagHandler.characters
	 * turns back into characters.
	 */
	private static void appendEscaped(StringBuilder out, CharSequence text, int start, int end) {
		for (int i = start; i < end; i++) {
			char c = text.charAt(i);
			if (c == '<') {
				out.append("&lt;");
			} else if (c == '>') {
				out.append("&gt;");
			} else {
				out.append(c);
			}
		}
	}

}
