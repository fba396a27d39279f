/*
 * Base class for block items embedded in editor text through ReplacementSpan. Each span claims a
 * full row of width fullWidth and a line height derived from its content height. It draws the
 * content centred in that row, then a close icon in the top right corner and, when selected, a
 * tinted overlay. While drawing, it records the on-screen bounds, which later touch tests use for
 * the close icon. Subclasses supply the size, the touch padding and drawContent. SpanCallback
 * receives redraw requests and close clicks.
 */
package app.editor.span;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.style.ReplacementSpan;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.emot.EmotLayoutMetrics;

public abstract class EditorSpan extends ReplacementSpan {
	private final static int verticalMargin = Util.dipToPixelRounded(6);
	private final static int bottomInset = Util.dipToPixelRounded(4);
	protected final static int outerMargin = Util.dipToPixelRounded(20);
	protected final static int tinyMargin = Util.dipToPixelRounded(3);
	protected final static int innerMargin = Util.dipToPixelRounded(5);

	protected SpanCallback callback;
	/**
	 * The row width is the content width less the outer margin on both sides, less one pixel.
	 * getSize returns this value for every span.
	 */
	public int fullWidth = EmotLayoutMetrics.getContentWidth() - outerMargin * 2 - 1;
	protected Rect bounds;

	private boolean selected;
	private Paint selectPaint;
	private Bitmap closeBitmap;

	private Paint.FontMetricsInt fontMetrics;
	private int offsetX;

	public EditorSpan() {
		updateOffset();
		bounds = new Rect();
		selectPaint = new Paint();
		selectPaint.setColor(APP.getResources().getColor(R.color.color_264a90e2));
		closeBitmap = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.zyeditor_span_close);
	}

	public void updateOffset() {
		// With a fullWidth of 1000 and a content width of 600, offsetX is 200, so the content is
		// centred. Wider content is drawn from the row's left edge.
		if (fullWidth > getWidth()) {
			offsetX = (fullWidth - getWidth()) / 2;
		} else {
			offsetX = 0;
		}
	}

	public void setCallback(SpanCallback callback) {
		this.callback = callback;
	}

	public void setSelected(boolean isSelected) {
		if (selected != isSelected) {
			selected = isSelected;
			if (null != callback) {
				callback.onContentChanged(this);
			}
		}
	}

	/**
	 * The hit box is the top right corner of the last drawn bounds: the close bitmap plus twice
	 * the touch padding, both across and down. Before the first draw the bounds are empty, so
	 * nothing hits.
	 */
	private boolean isInCloseArea(int x, int y) {
		return null != closeBitmap && x > bounds.right - getTouchPaddingX() * 2 - closeBitmap.getWidth() && x < bounds.right
				&& y > bounds.top && y < bounds.top + getTouchPaddingY() * 2 + closeBitmap.getHeight();
	}

	public boolean isCloseHit(int x, int y) {
		boolean ret = false;
		// A span with no callback ignores touches, because nothing could act on a close.
		if (null != callback) {
			ret = isInCloseArea(x, y);
		}
		return ret;
	}

	public boolean onClickClose(int x, int y) {
		boolean ret = false;
		if (null != callback && isInCloseArea(x, y)) {
			ret = true;
			callback.onClick(this);
		}
		return ret;
	}

	@Override
	public int getSize(@NonNull Paint paint, CharSequence text, @IntRange(from = 0) int start,
			@IntRange(from = 0) int end, @Nullable Paint.FontMetricsInt fm) {
		// These metrics are cached for draw, which needs the text descent to locate the line's
		// bottom.
		fontMetrics = paint.getFontMetricsInt();
		if (fm != null) {
			// The line is made content-height plus two vertical margins less the bottom inset. For
			// example, with a height of 200, a margin of 12 and an inset of 8, ascent is -112 and
			// descent is 104.
			int bottom = getHeight() / 2 + verticalMargin;
			int top = getHeight() / 2 + verticalMargin - bottomInset;
			fm.ascent = -bottom;
			fm.top = -bottom;
			fm.bottom = top;
			fm.descent = top;
		}

		return fullWidth;
	}

	@Override
	public void draw(@NonNull Canvas canvas, CharSequence text, @IntRange(from = 0) int start,
			@IntRange(from = 0) int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
		if (null == fontMetrics) {
			fontMetrics = paint.getFontMetricsInt();
		}

		// The content is aligned so its bottom meets the line's descent. If that would start above
		// the line top, it starts at the top instead. Then it moves down by the vertical margin
		// that getSize reserved.
		int bottomY = y + fontMetrics.descent;
		int transY = bottomY - getHeight();
		if (transY < top) {
			transY = top; // 正常应该不会，这里给默认值
		}
		transY += verticalMargin;

		canvas.save();
		canvas.translate(offsetX + x, transY);

		// The bounds are kept in the same coordinates as x and top, so touch points in those
		// coordinates can be tested against them and against subclass rectangles built from them.
		bounds.left = (int) (offsetX + x);
		bounds.top = transY;
		bounds.right = bounds.left + getWidth();
		bounds.bottom = bounds.top + getHeight();

		drawContent(canvas, text, start, end, x, top, y, bottom, paint);

		// The close icon and the selection tint are drawn after drawContent, so they lie on top of
		// the content, in span-local coordinates.
		if (null != closeBitmap && !closeBitmap.isRecycled()) {
			canvas.drawBitmap(closeBitmap, getWidth() - getTouchPaddingX() - closeBitmap.getWidth(), getTouchPaddingY(), paint);
		}
		if (selected) {
			canvas.drawRect(0, 0, getWidth(), getHeight(), selectPaint);
		}
		canvas.restore();
	}

	public abstract void drawContent(@NonNull Canvas canvas, CharSequence text, @IntRange(from = 0) int start,
			@IntRange(from = 0) int end, float x, int top, int y, int bottom, @NonNull Paint paint);

	public abstract int getHeight();

	public abstract int getWidth();

	public abstract int getTouchPaddingY();

	public abstract int getTouchPaddingX();

	public interface SpanCallback {
		public void onContentChanged(EditorSpan span);

		public void onClick(EditorSpan span);
	}
}
