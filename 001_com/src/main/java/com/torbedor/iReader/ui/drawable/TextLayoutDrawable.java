/*
 * Wraps a string into lines that fit the padded text bounds, using per-character widths and
 * breaking at whichever character overflows. It draws those lines over an optional icon drawable.
 * Geometry setters only clear layoutValid. setBounds or updateLayout then reruns computeLayout,
 * but only while the flag is clear, a callback view exists and the text is not empty. On the line
 * numbered maxLines a few trailing characters can give way to an ellipsis. Callers may read the
 * result as a LayoutInfo, or install one and call validateLayout to keep it.
 */
package com.torbedor.iReader.ui.drawable;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description:带文字的drawable
 */
public class TextLayoutDrawable extends BaseTextDrawable {

    public static final String MORE_MARKER = "阅";
    public static final String MEASURE_CHAR = "i";
    public static final String ELLIPSIS = "...";

    private static final int LAYOUT_TYPE_SINGLE = 1;
    private static final int LAYOUT_TYPE_MULTI = 2;
    private int layoutType = LAYOUT_TYPE_MULTI;

    protected Paint textPaint;
    /**
     * The drawable's bounds shrunk by the four paddings. Lines wrap at its width, and the first
     * baseline sits at its top plus the ascent.
     */
    private Rect textBounds;
    /**
     * lineHeight is the font's bottom minus its top. lastLineWidth is the width kept on an
     * ellipsized line and is used to place the ellipsis.
     */
    private int lineCount = 0,lineHeight,ascent,lastLineWidth,textWidth,textHeight;
    /**
     * Measured on first use and cached from then on; 0 means not yet measured.
     */
    private float ellipsisWidth;
    protected Drawable iconDrawable;
    /**
     * Holds the lines that draw renders, either from the last computeLayout or copied in by a
     * caller.
     */
    private LayoutInfo layout;

    private ColorStateList textColors;
    /**
     * Last color resolved from textColors; it starts at 0.
     */
    private int currentColor;

    private int firstBaselineY;
    private int visibleCharCount=0;

    private int paddingLeft,paddingRight,paddingTop,paddingBottom;

    private static int sSharedCounter;
    private Paint.FontMetricsInt fontMetrics;

    /**
     * The gap between lines is (int) (extra * multiplier), added to lineHeight. With the defaults
     * it is 1 px; extra 4 with multiplier 1.5 gives 6 px.
     */
    private int lineSpacingExtra = 1;
    private float lineSpacingMultiplier = 1;

    /**
     * The ellipsis is only ever applied on the line whose number equals maxLines.
     */
    private int maxLines = Integer.MAX_VALUE;
    private int maxHeight = Integer.MAX_VALUE;
    private boolean ellipsizeEnabled = true;
    /**
     * Cleared by every setter that changes geometry and by any bounds change; set only by
     * recalculate and validateLayout.
     */
    private boolean layoutValid = false;

    /**
     * Never null, because setText maps null to an empty string.
     */
    private String text = "";

    public TextLayoutDrawable(View view) {
        super(view);
        init();
    }

    private void init() {
        textBounds = new Rect();
        layout = new LayoutInfo();
        if (textPaint == null) {
            textPaint = new Paint();
            textPaint.setAntiAlias(true);
        }
    }

    @Override
    public void setBounds(Rect bounds) {
        // The icon covers the full bounds and the text covers the padded rectangle. Layout reruns
        // here only if layoutValid was cleared, which onBoundsChange does whenever super.setBounds
        // moves the bounds.
        super.setBounds(bounds);

        if (iconDrawable != null) {
            iconDrawable.setBounds(bounds);
        }

        // For example, bounds 0,0,100,50 with padding 10 give text bounds 10,10,90,40, so lines
        // wrap at 80 px.
        textBounds.set(bounds.left + paddingLeft, bounds.top + paddingTop, bounds.right - paddingRight,
                bounds.bottom - paddingBottom);

        if (!layoutValid) {
            updateLayout(bounds);
        }
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);

        if (iconDrawable != null) {
            iconDrawable.setBounds(left, top, right, bottom);
        }

        textBounds.set(paddingLeft + left,
                paddingTop + top,
                right - paddingRight,
                bottom - paddingBottom);

        if (!layoutValid) {
            updateLayout(getBounds());
        }
    }

    /**
     * Positions the drawable and text rectangle like setBounds but never runs the layout, so lines
     * installed through setLayoutInfo or setLines are not recomputed here.
     */
    public void setLayoutBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);

        if (iconDrawable != null) {
            iconDrawable.setBounds(left, top, right, bottom);
        }

        textBounds.set(paddingLeft + left,
                paddingTop + top,
                right - paddingRight,
                bottom - paddingBottom);
    }

    @Override
    public int getHeight() {
        // The height the drawable needs: laid-out text height plus vertical padding. Before any
        // layout this is the padding alone.
        return layout.height + paddingTop + paddingBottom;
    }

    @Override
    public int getWidth() {
        // layout.width is the last line's width when that line is partial, otherwise the full
        // text-bounds width.
        return layout.width + paddingLeft + paddingRight;
    }

    public int getLayoutWidth() {

        return layout.width;
    }

    public int getLayoutHeight() {
        return layout.height;
    }

    public void setLayoutType(int type) {
        layoutType = type;
    }

    public int getLayoutType() {
        return layoutType;
    }

    public void setTextShadow(float radius, float dx, float dy, int color) {
        textPaint.setShadowLayer(radius, dx, dy, color);
        invalidateSelf();
    }

    public void setIconDrawable(int resId) {
        View view = (View) getCallback();
        if (view != null) {
            // Only works when attached to a view. The layout is not affected, so only a redraw is
            // requested.
            iconDrawable = view.getResources().getDrawable(resId);
            invalidateSelf();
        }
    }

    public void setIconDrawable(Drawable d) {
        // A null argument leaves the current icon in place.
        if (d != null) {
            iconDrawable = d;
            invalidateSelf();
        }
    }

    public Drawable getIconDrawable() {
        return iconDrawable;
    }

    public void setText(String str) {
        if (str == null) {
            str = "";
        }
        if (text == null) {
            text = "";
        }
        // Only a real change clears layoutValid. No redraw is requested, so callers must follow
        // with setBounds or updateLayout and then invalidate.
        if (text.equals(str) == false) {
            text = str;
            layoutValid = false;
        }
    }

    public void invalidateLayout() {
        layoutValid = false;
    }

    /**
     * Marks the layout as current without computing it. After setLayoutInfo, setLines or
     * setLayoutSize, this makes the next setBounds keep the installed lines.
     */
    public void validateLayout() {
        layoutValid = true;
    }

    public void setEllipsize(boolean enabled) {
        if (ellipsizeEnabled != enabled) {
            ellipsizeEnabled = enabled;
            layoutValid = false;
        }
    }

    public int getFirstBaselineY() {
        return firstBaselineY;
    }

    public void setPaddingLeft(int paddingLeft) {
        // Each padding setter clears layoutValid only on an actual change. textBounds picks up the
        // new padding on the next setBounds, not here.
        if (this.paddingLeft != paddingLeft) {
            this.paddingLeft = paddingLeft;
            layoutValid = false;
        }
    }

    public void setPaddingRight(int paddingRight) {
        if (this.paddingRight != paddingRight) {
            this.paddingRight = paddingRight;
            layoutValid = false;
        }
    }

    public void setPaddingTop(int paddingTop) {
        if (this.paddingTop != paddingTop) {
            this.paddingTop = paddingTop;
            layoutValid = false;
        }
    }

    public void setPaddingBottom(int paddingBottom) {
        if (this.paddingBottom != paddingBottom) {
            this.paddingBottom = paddingBottom;
            layoutValid = false;
        }
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public int getPaddingTop() {
        return paddingTop;
    }

    public int getPaddingRight() {
        return paddingRight;
    }

    public int getPaddingBottom() {
        return paddingBottom;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        if (paddingLeft != left || paddingTop != top
                || paddingRight != right || paddingBottom != bottom) {
            paddingLeft = left;
            paddingTop = top;
            paddingRight = right;
            paddingBottom = bottom;
            layoutValid = false;
        }
    }

    public void setPadding(int padding) {
        if (paddingLeft != padding || paddingTop != padding
                || paddingRight != padding || paddingBottom != padding) {
            paddingLeft = padding;
            paddingTop = padding;
            paddingRight = padding;
            paddingBottom = padding;
            layoutValid = false;
        }
    }

    public void setLineSpacing(int extra, float multi) {
        if (lineSpacingExtra != extra || lineSpacingMultiplier != multi) {
            this.lineSpacingExtra = extra;
            this.lineSpacingMultiplier = multi;
            layoutValid = false;
        }
    }

    public void setLineSpacingExtra(int extra) {
        if (lineSpacingExtra != extra) {
            this.lineSpacingExtra = extra;
            layoutValid = false;
        }
    }

    @Override
    public void setPaint(Paint p) {
        // The check compares references, so a different Paint with equal settings is still copied
        // and still forces a relayout. Copying keeps textPaint the same object.
        if (textPaint != p) {
            textPaint.set(p);
            layoutValid = false;
        }
    }

    public void setMaxLines(int maxlines) {
        // With a value below 1 the layout loop never runs, so no lines are produced.
        if (maxLines != maxlines) {
            maxLines = maxlines;
            layoutValid = false;
        }

    }

    public int getMaxLines() {
        return maxLines;
    }

    public void setMaxHeight(int height) {
        if(maxHeight != height) {
            maxHeight = height;
            layoutValid = false;
        }
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public int getLineCount() {
        return lineCount;
    }

    public void setTextAlign(Paint.Align align) {
        // Alignment decides every line's startX and where the ellipsis goes, so the layout must be
        // rebuilt.
        if (textPaint.getTextAlign() != align) {
            textPaint.setTextAlign(align);
            layoutValid = false;
        }
    }

    @Override
    public float getTextSize() {
        return textPaint.getTextSize();
    }

    /**
     * Unlike the base version, this neither relayouts nor redraws; it only clears layoutValid for
     * the next setBounds or updateLayout.
     */
    @Override
    public void setTextSize(int unit, float size) {
        View view = (View) getCallback();
        if (view != null) {
            Context context = view.getContext();
            Resources r;
            if (context == null) {
                r = Resources.getSystem();
            } else {
                r = context.getResources();
            }
            float textSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
            if (textSize != textPaint.getTextSize()) {
                textPaint.setTextSize(textSize);
                layoutValid = false;
            }
        }
    }

    @Override
    public void setTextSizeSp(float size) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    @Override
    public void setTextSizeDp(float size) {
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

    public void setTextColor(@ColorInt int color) {
        textColors = ColorStateList.valueOf(color);
        updateColor();
    }

    public void setTextColor(ColorStateList colors) {
        if (colors == null) {
            throw new NullPointerException();
        }

        textColors = colors;
        updateColor();
    }

    public int getTypefaceStyle() {
        Typeface typeface = textPaint.getTypeface();
        // Returns 0, the normal style, when the paint has no typeface.
        return typeface != null ? typeface.getStyle() : 0;

    }

    public void setTypeface(Typeface tf) {
        if (textPaint.getTypeface() != tf) {
            textPaint.setTypeface(tf);
            layoutValid = false;
            invalidateSelf();
        }
    }

    public List<LineIndex> getLines() {
        // This is the live list, so changes to it show on the next draw.
        return layout.lines;
    }

    public void setLines(List<LineIndex> lines) {
        // Replaces only the lines; width, height, moreStartX and showMore keep their values.
        layout.lines.clear();
        if (lines != null && lines.size() > 0) {
            layout.lines.addAll(lines);
        }
    }

    public void setLayoutInfo(LayoutInfo param) {
        // The same LineIndex objects end up in both lists, since copyFrom copies references.
        layout.copyFrom(param);
    }

    public void setLayoutSize(int textWeidth, int textHeight) {
        // Sets what getWidth and getHeight report, without computing any lines.
        layout.width = textWeidth;
        layout.height = textHeight;
    }

    public int getVisibleCharCount() {
        return visibleCharCount;
    }



    public void updateColor() {
        boolean inval = false;
        // The color is resolved for the view's current drawable state, not for the state passed to
        // setState, and is 0 when no entry matches. The paint is always updated, but a redraw is
        // requested only when the color changed.
        View view = (View) getCallback();
        if (view != null) {
            int newColor = textColors.getColorForState(
                    view.getDrawableState(), 0);
            if (newColor != currentColor) {
                currentColor = newColor;
                inval = true;
            }
            textPaint.setColor(currentColor);
            if (inval) {
                invalidateSelf();
            }
        }
    }

    public int getTextWidth(){
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        // The whole text measured as one line, truncated to whole pixels.
        return (int) textPaint.measureText(text);
    }

    public int getFontHeight(){
        // Same formula as lineHeight, but read fresh from the paint, so it reflects font changes
        // before the next layout.
        Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
        return  fm.bottom - fm.top;
    }

    public boolean isPointInTextBounds(int x,int y){
        return textBounds.contains(x,y);
    }

    public boolean isRectInTextBounds(int left,int top,int right,int bottom){
        return textBounds.contains(left,top, right, bottom);
    }

    public boolean isPointInBounds(int x,int y){
        return getBounds().contains(x,y);
    }

    public boolean isRectInBounds(int left,int top,int right,int bottom){
        return getBounds().contains(left,top, right, bottom);
    }

    public Rect getTextBounds() {
        return textBounds;
    }

    public String getText() {
        return text;
    }

    @Override
    public void setAlpha(int alpha) {
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        textPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public boolean setState(int[] stateSet) {
        final boolean changed = super.setState(stateSet);
        // The icon follows the same state, and the text color is re-resolved.
        if (iconDrawable != null) {
            iconDrawable.setState(stateSet);
        }
        updateColor();
        return changed;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // Drawable.setBounds calls this only when the bounds actually differ, so setting the same
        // bounds again keeps the current layout.
        layoutValid = false;
    }

    @Override
    public void updateLayout(Rect bounds) {
        View view = (View) getCallback();
        // With empty text the earlier lines stay in layout, but draw checks the text first and
        // skips them.
        if (view == null || TextUtils.isEmpty(text) || layoutValid) {
            return;
        }
        recalculate();
    }

    private void updateFontMetrics(){
        fontMetrics = textPaint.getFontMetricsInt();
        lineHeight = fontMetrics.bottom - fontMetrics.top;
        // fontMetrics.top is negative, so ascent is the positive distance from a line's top to its
        // baseline.
        ascent = Math.abs(fontMetrics.top);
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public void reset() {
        lineCount = 0;
        layout.clear();
    }

    public void recalculate() {
        // Skips the view and validity checks of updateLayout. For empty text it only clears the
        // layout and leaves layoutValid as it was.
        reset();

        if (TextUtils.isEmpty(text)) {
            textHeight = textWidth = 0;
        }else{
            updateFontMetrics();

            computeLayout();

            layoutValid = true;
        }
    }

    private void computeLayout() {
        int lineSpace = (int) (lineSpacingExtra * lineSpacingMultiplier);
        // Characters past the 500 slots of the static charWidths buffer are never laid out or
        // drawn.
        int length = Math.min(text.length(),charWidths.length);

        int boundWidth = textBounds.width();
        int textDrawWidth = textBounds.width();

        // The first baseline sits one ascent below the top of the text bounds; each later line
        // adds lineHeight plus lineSpace.
        int baseLineY = firstBaselineY = textBounds.top + ascent;
        int moreStartX,startX;

        int currentLineMeasureWidth,currentLineCharCount=0,currentLine=1;
        int currentLineStartCharIndex=0;

        boolean showMore = false;
        boolean hasNextLine;

        //测量字符i的宽度
        int measureCharWidth = (int) textPaint.measureText(MEASURE_CHAR.toCharArray(), 0, 1);

        // Fills charWidths with the advance width of each of the first length characters.
        textPaint.getTextWidths(text, 0, length, charWidths);

        int wordsWidth;
        int subCount;
        currentLineMeasureWidth = 0;
        List<LineIndex> lines = new ArrayList<>();
        //计算起始x坐标
        startX = getStartX();

        //遍历每行的字符，并把起始和结束位置添加到lines
        for (int index = 0; index < length && currentLine <= maxLines; index++) {
            // Running width of the current line including character index; the three branches
            // below handle overflow, exact fit and room left.
            currentLineMeasureWidth += charWidths[index];

            if (currentLineMeasureWidth > boundWidth) {
                //如果支持省略号，且当前行=最大行且不是最后一个字符，则替换最后几个字
                if (ellipsizeEnabled && currentLine == maxLines && index < length-1) {
                    // Character index does not fit on the last allowed line. It is removed, then
                    // up to three earlier characters (never character 0) are dropped until their
                    // width covers the ellipsis. Example: bounds 35, 10 px characters, a 12 px
                    // ellipsis and text abcdef give a line holding only a, with the ellipsis
                    // starting 10 px in.
                    currentLineMeasureWidth -= charWidths[index];
                    showMore = true;
                    if (ellipsisWidth == 0.0f) {
                        ellipsisWidth = textPaint.measureText(ELLIPSIS);
                    }
                    if (textPaint.getTextAlign() == Paint.Align.RIGHT) {
                        // Under RIGHT alignment this moves the line left so that its right edge
                        // meets the ellipsis, which is drawn at the right edge.
                        startX = (int) (textBounds.right - ellipsisWidth);
                    }
                    wordsWidth = 0;
                    subCount = 0;

                    for(int i=index-1;i>Math.max(0, index-4);i--){
                        currentLineMeasureWidth -= charWidths[i];
                        wordsWidth += charWidths[i];
                        subCount++;
                        if(wordsWidth >= ellipsisWidth){
                            // The line is recorded only once the dropped width reaches the
                            // ellipsis width; if three characters fall short, no line is added.
                            lines.add(new LineIndex(currentLineStartCharIndex, currentLineCharCount - subCount, startX, baseLineY));
                            lastLineWidth = currentLineMeasureWidth;
                            visibleCharCount = index - 1 - subCount;
                            break;
                        }
                    }

                    // This pushes currentLine past maxLines, which ends the loop. Because the
                    // count is zeroed, the trailing add below does not fire.
                    currentLine++;
                    currentLineCharCount = 0;
                    currentLineMeasureWidth = (int) charWidths[index];
                    continue;
                }

                //添加一行到lines
                lines.add(new LineIndex(currentLineStartCharIndex, currentLineCharCount, startX, baseLineY));
                visibleCharCount = index-1;
                currentLine++;
                currentLineStartCharIndex = index;
                currentLineCharCount = 0;
                hasNextLine= currentLineStartCharIndex < length && currentLine <= maxLines;
                // When no further line is allowed, the count stays 0, so the overflowing character
                // is dropped and the loop ends.
                if(hasNextLine) {
                    baseLineY += lineHeight + lineSpace;
                    currentLineCharCount++;
                }
                currentLineMeasureWidth = (int) charWidths[index];
            } else if (currentLineMeasureWidth == boundWidth) {
                // Exact fit: character index completes the line. The ellipsis variant drops index
                // itself and up to two characters before it.
                currentLineCharCount++;
                if (ellipsizeEnabled && currentLine == maxLines && index < length-1) {
                    showMore = true;
                    if (ellipsisWidth == 0.0f) {
                        ellipsisWidth = textPaint.measureText(ELLIPSIS);
                    }
                    if (textPaint.getTextAlign() == Paint.Align.RIGHT) {
                        startX = (int) (textBounds.right - ellipsisWidth);
                    }
                    wordsWidth = 0;
                    subCount = 0;
                    for(int i=index;i>Math.max(0, index-3);i--){
                        currentLineMeasureWidth -= charWidths[i];
                        wordsWidth += charWidths[i];
                        subCount++;
                        if(wordsWidth >= ellipsisWidth){
                            lines.add(new LineIndex(currentLineStartCharIndex, currentLineCharCount - subCount, startX, baseLineY));
                            lastLineWidth = currentLineMeasureWidth;
                            visibleCharCount = index - subCount;
                            break;
                        }
                    }

                    currentLine++;
                }else {
                    //添加一行到lines
                    lines.add(new LineIndex(currentLineStartCharIndex, currentLineCharCount, startX, baseLineY));
                    currentLine++;
                    currentLineStartCharIndex = index + 1;
                    hasNextLine= currentLineStartCharIndex < length && currentLine <= maxLines;
                    if(hasNextLine) {
                        baseLineY += lineHeight + lineSpace;
                    }
                }

                // The next line starts empty because index was consumed by this one.
                currentLineCharCount = 0;
                currentLineMeasureWidth = 0;
            } else {
                currentLineCharCount++;
            }
        }

        //如果最后一行解析不完整，则直接添加
        if (currentLineCharCount > 0) {
            lines.add(new LineIndex(currentLineStartCharIndex, currentLineCharCount, startX, baseLineY));
            visibleCharCount+=currentLineCharCount;
            textDrawWidth = currentLineMeasureWidth;
        }

        // Height from the top of the text bounds to the font bottom of the last line. Example: top
        // 10, ascent 20, bottom 5 and two lines with lineHeight 25 and spacing 1 give baselines 30
        // and 56, so the height is 5 + 56 - 10 = 51.
        int textDrawHeight = fontMetrics.bottom+baseLineY - textBounds.top;

        textWidth = textDrawWidth;
        textHeight = textDrawHeight + getPaddingBottom();



        moreStartX = getMoreStartX();

        //保存layout信息
        setLayoutResult(lines, textDrawWidth, textDrawHeight, moreStartX, showMore);
    }

    private int getStartX(){
        int startX;
        //计算起始x坐标
        Paint.Align align = textPaint.getTextAlign();
        // drawText reads x according to the paint's alignment: as the left edge for LEFT, the
        // middle for CENTER and the right edge for RIGHT.
        switch (align) {
            case LEFT:
                startX = textBounds.left;
                break;
            case CENTER:
                startX = textBounds.centerX();
                break;
            case RIGHT:
                startX = textBounds.right;
                break;
            default:
                startX = textBounds.left;
        }
        return startX;
    }

    private int getMoreStartX(){
        int moreStartX;
        //计算省略号的起始x坐标
        Paint.Align align = textPaint.getTextAlign();
        switch (align) {
            // Under RIGHT alignment the ellipsis ends at the right edge. In every other case it
            // begins after the width kept on the ellipsized line.
            case RIGHT:
                moreStartX = textBounds.right;
                break;
            default:
                moreStartX = textBounds.left+lastLineWidth;
                break;
        }
        return moreStartX;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        //draw icon
        if (iconDrawable != null) {
            // The icon is drawn first so the text is painted over it.
            iconDrawable.draw(canvas);
        }

        //draw text
        if (!TextUtils.isEmpty(text)) {

            LineIndex line;
            char[] sChars = text.toCharArray();
            int size = layout.lines.size();
            for(int i=0;i<size;i++) {
                line = layout.lines.get(i);
                try {
                    // Each line draws a slice of the character array. A failure, such as installed
                    // indices that fall outside the text, is printed and that line is skipped, so
                    // the remaining lines still draw.
                    canvas.drawText(sChars, line.textIndex, line.textCount, line.startX, line.baseLineY, textPaint);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                if (layout.showMore&&i==(size-1)) {
                    // The ellipsis follows the last line on the same baseline.
                    canvas.drawText(ELLIPSIS, layout.moreStartX, line.baseLineY, textPaint);
                }
            }
        }
    }

    @Override
    public void invalidateSelf() {
        // The icon is invalidated as well, since it is drawn as part of this drawable.
        super.invalidateSelf();
        if (iconDrawable != null) {
            iconDrawable.invalidateSelf();
        }
    }

    /**
     * Scratch buffer of character widths, shared by every instance and overwritten by each layout.
     */
    private static float[] charWidths=new float[500];

    public static class LineIndex {
        /**
         * textIndex and textCount pick the slice of text, startX is the alignment-dependent x
         * passed to drawText, and baseLineY is the line's baseline.
         */
        int textIndex, textCount, startX, baseLineY;

        public LineIndex(int idex, int count, int X, int baseLine) {
            textIndex = idex;
            textCount = count;
            startX = X;
            baseLineY = baseLine;
        }

        @Override
        public String toString() {
            return "LineIndex{" +
                    "textIndex=" + textIndex +
                    ", textCount=" + textCount +
                    ", startX=" + startX +
                    ", baseLineY=" + baseLineY +
                    '}';
        }
    }

    public static class LayoutInfo {
        public int width, height, moreStartX;
        public List<LineIndex> lines = new ArrayList<LineIndex>();
        public boolean showMore = false;

        public void clear() {
            lines.clear();
            showMore = false;
            moreStartX = 0;
            width = 0;
            height = 0;
        }

        public void copyFrom(LayoutInfo param) {
            // A null or empty source clears this layout instead of copying anything.
            if (param == null || param.lines == null || param.lines.size() == 0) {
                clear();
                return;
            }
            lines.clear();
            lines.addAll(param.lines);
            width = param.width;
            height = param.height;
            moreStartX = param.moreStartX;
            showMore = param.showMore;
        }
    }

    public LayoutInfo getLayoutInfo() {
        return layout;
    }

    public void setLayoutResult(List<LineIndex> lines, int width, int height,
                                int moreStartX, boolean showMore) {
        // Replaces the whole result. Lines are copied into the layout's own list, so later changes
        // to the passed list do not affect drawing.
        layout.clear();
        if (lines != null && lines.size() > 0) {
            layout.lines.addAll(lines);
        }
        layout.width = width;
        layout.height = height;
        layout.moreStartX = moreStartX;
        layout.showMore = showMore;
    }
}
