/*
 * Draws a book as a card inside the editor text, with a shadow, a cover picture at its left and
 * the title and author beside it. The constructor fixes the layout and truncates the title to fit
 * the card width. It also starts loading the cover. It first reads the image cache; if the cover
 * is absent there, it requests the cover asynchronously and, when the response arrives, stores the
 * bitmap and asks the callback to redraw. EditorSpan positions the card and calls drawContent for
 * each draw. drawContent paints a grey box in place of the cover until a usable bitmap exists.
 */
package app.editor.span;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.bean.BookInsertInfo;
import com.torbedor.iReader.ui.view.widget.editor.emot.EmotLayoutMetrics;

public class BookSpan extends EditorSpan {
	/**
	 * Sizes are converted from dp to pixels once, when the class loads, and all card geometry
	 * below is derived from them.
	 */
	private final static int coverWidth = Util.dipToPixelRounded(33);
	private final static int coverHeight = Util.dipToPixelRounded(44);
	private final static int coverMarginLeft = Util.dipToPixelRounded(12);
	private final static int textMarginLeft = Util.dipToPixelRounded(10);
	private final static int coverMarginTop = Util.dipToPixelRounded(10);
	private final static int shadowSize = Util.dipToPixelRounded(6);
	private final static int titleBaseline = Util.dipToPixelRounded(16);
	private final static int authorBaseline = Util.dipToPixelRounded(38);

	private BookInsertInfo bookInfo;
	private int spanHeight;
	private RectF coverRect;
	private Paint coverPaint;
	private Paint titlePaint;
	private Paint authorPaint;

	private Drawable shadowDrawable;

	private int coverLeft;
	private int textLeft;
	private Bitmap coverBitmap;
	private String displayName; // 显示的书名

	public BookSpan(BookInsertInfo bookInsertInfo) {
		bookInfo = bookInsertInfo;
		coverRect = new RectF();
		// The card height is the cover height plus the top and bottom cover margins plus the
		// shadow on both sides, so the cover sits in the middle with room for the shadow.
		spanHeight = coverHeight + coverMarginTop * 2 + shadowSize * 2;
		shadowDrawable = APP.getResources().getDrawable(R.drawable.zyeditor_span_book_shadow);
		// The shadow covers the whole card box and is drawn first in drawContent, so the cover and
		// text paint over it.
		shadowDrawable.setBounds(0, 0, getWidth(), getHeight());
		if (null == bookInfo || StringUtil.isEmpty(bookInfo.pic)) {
			// 没封面url
		} else {
			// The cover is looked up in the cache under a file path derived from its URL, at cover
			// size. Only on a miss is the URL fetched into that same path.
			final String bookCoverPath = PluginRely.getDownloadFullIconPathHashCode(bookInfo.pic);
			coverBitmap = VolleyLoader.getInstance().get(APP.getAppContext(), bookCoverPath, coverWidth, coverHeight);
			if (null == coverBitmap || coverBitmap.isRecycled()) {
				VolleyLoader.getInstance().get(bookInfo.pic, bookCoverPath, new ImageListener() {
					@Override
					public void onResponse(ImageContainer response, boolean isImmediate) {
						// The cache-key check ignores responses meant for another path. A recycled
						// bitmap is skipped so the grey placeholder stays.
						if (null != response.mBitmap && !response.mBitmap.isRecycled()
								&& response.mCacheKey.equalsIgnoreCase(bookCoverPath)) {
							coverBitmap = response.mBitmap;
							if (callback != null) {
								// The callback receives null here rather than this span.
								callback.onContentChanged(null);
							}
						}
					}

					@Override
					public void onErrorResponse(ErrorVolley error) {

					}
				}, coverWidth, coverHeight);
			}
		}
		coverPaint = new Paint();
		coverPaint.setColor(APP.getResources().getColor(R.color.color_fff5f5f5));
		coverPaint.setAntiAlias(true);
		titlePaint = new Paint();
		titlePaint.setColor(APP.getResources().getColor(R.color.color_222222));
		titlePaint.setTextSize(Util.dipToPixelRounded(14));
		titlePaint.setFakeBoldText(true);
		titlePaint.setAntiAlias(true);
		authorPaint = new Paint();
		authorPaint.setColor(APP.getResources().getColor(R.color.color_59222222));
		authorPaint.setTextSize(Util.dipToPixelRounded(10));
		authorPaint.setAntiAlias(true);

		// The cover starts after the left margin and the shadow width, and the text starts after
		// the cover and its own gap.
		coverLeft = coverMarginLeft + shadowSize;
		textLeft = coverLeft + coverWidth + textMarginLeft;
		if (null != bookInfo && null != bookInfo.bookName) {
			displayName = bookInfo.bookName;
			int widthBookName = (int) titlePaint.measureText(bookInfo.bookName);
			// The room for the title ends three touch paddings before the right edge, which leaves
			// space for the close icon that EditorSpan draws in the top right corner.
			int widthMaxBookName = getWidth() - textLeft - getTouchPaddingX() * 3;
			if (widthBookName > widthMaxBookName) {
				// 书名过长时按单字宽度截取并补上省略号
				int widthOneWord = (int) titlePaint.measureText("阅");
				// The cut assumes every character is as wide as this sample character. For
				// example, with 300 px of room and a character width of 30 px, wordCount is 10, so
				// a 15-character name keeps its first 10 characters plus "...".
				int wordCount = widthMaxBookName / widthOneWord;
				if (bookInfo.bookName.length() > wordCount) {
					displayName = bookInfo.bookName.substring(0, wordCount) + "...";
				}
			}
		}
	}

	public BookInsertInfo getBookInfo() {
		return bookInfo;
	}

	@Override
	public void drawContent(@NonNull Canvas canvas, CharSequence text, @IntRange(from = 0) int start,
			@IntRange(from = 0) int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
		shadowDrawable.draw(canvas);
		// Cover and text positions are offsets inside the card, because EditorSpan has already
		// translated the canvas to the card's top-left corner.
		int coverTop = coverMarginTop + shadowSize;
		coverRect.set(coverLeft, coverTop, coverLeft + coverWidth, coverHeight + coverTop);
		if (null != coverBitmap && !coverBitmap.isRecycled()) {
			canvas.drawBitmap(coverBitmap, null, coverRect, paint);
		} else {
			canvas.drawRect(coverLeft, coverTop, coverLeft + coverWidth, coverHeight + coverTop, coverPaint);
		}
		if (null != bookInfo) {
			if (null != displayName) {
				canvas.drawText(displayName, textLeft, titleBaseline + coverTop, titlePaint);
			}
			if (null != bookInfo.author) {
				canvas.drawText(bookInfo.author, textLeft, authorBaseline + coverTop, authorPaint);
			}
		}
	}

	@Override
	public int getHeight() {
		return spanHeight;
	}

	@Override
	public int getWidth() {
		// The card is narrower than fullWidth by the inner margin on each side, so EditorSpan's
		// offsetX centres it in the row.
		return EmotLayoutMetrics.getContentWidth() - (outerMargin + innerMargin) * 2;
	}

	@Override
	public int getTouchPaddingY() {
		return tinyMargin + shadowSize;
	}

	@Override
	public int getTouchPaddingX() {
		return tinyMargin + shadowSize;
	}
}
