/*
 * Rich-text editor view that mixes typed text with bold and red style spans, emoticon replacement
 * spans, and one-character image and book spans. Content comes in from HTML or from a saved draft
 * through ZyEditorHelper, and goes out through HtmlRenderer as a ParserResultInfo. Every edit
 * passes through an internal TextWatcher before reaching the external TextChangeListener. That
 * watcher applies the cursor style flags to inserted text, removes partly deleted emoticons, and
 * forces a line break before embedded spans. Selection changes recompute the style flags and
 * report them to the UiUpdateListener. Length limits count spans by their saved-format length, not
 * by their character count.
 */
package com.torbedor.iReader.ui.view.widget.editor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.editor.bean.BookInsertInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.ParserResultInfo;
import com.torbedor.iReader.ui.view.widget.editor.emot.EmotSpan;
import com.torbedor.iReader.ui.view.widget.editor.emot.EmotTextSpan;
import app.editor.span.BookSpan;
import app.editor.span.EditorSpan;
import app.editor.span.ImageSpan;
import app.html.HtmlRenderer;

/**
 * Touch state, style flags, draft key and listeners all live on this one view. Content should be
 * loaded through setTextFormated or setTextFromCache so that existing spans get their callbacks
 * attached.
 */
@SuppressLint("AppCompatCustomView") public class ZyEditText extends EditText {

    /**
     * Bit flags combined in cursorStyleFlags; a value of 3 means both bold and red are active at
     * the cursor.
     */
    private static final int BOLD_FLAG = 1; // for bold
    private static final int RED_FLAG = 2; // for red color
    /**
     * One-character text that each image or book span covers; shouldDeleteSpan treats an
     * EditorSpan of exactly this length as intact.
     */
    private static final String PLACEHOLDER = "a"; // placeholder character for inserted spans
    private static final int SPAN_PADDING = Util.dipToPixelRounded(2);
    /**
     * Compared in squared form in onTouchEvent, so no square root is needed per move event.
     */
    private static final int TOUCH_SLOP =
            ViewConfiguration.get(APP.getAppContext()).getScaledTouchSlop();
    /**
     * Thresholds only for reporting: notifyImgCount and notifyBookCount tell the UI "over" once
     * the count reaches these values; insertion itself is not blocked here.
     */
    public static final int MAX_INSERT_IMG = 9;
    public static final int MAX_INSERT_BOOK = 3;

    private TextChangeListener textWatcher; // 对外的text变化的监听
    private ZyEditText.UiUpdateListener uiListener; // 对外ui相关监听
    private ZyEditText.LongClickListener longClickListener;

    /**
     * Style that the next typed text receives. It is recomputed from the spans around the
     * selection on every selection change while a UiUpdateListener is set, and changed by the
     * setStyle and clearStyle methods.
     */
    private int cursorStyleFlags; // 当前样式
    private EditorSpan.SpanCallback spanCallback;

    /**
     * Raw touch coordinates from ACTION_DOWN, used to measure drag distance on each ACTION_MOVE.
     */
    private int[] touchDownPos = new int[2];
    /**
     * Set once a drag exceeds the touch slop; it also stops the long-click callback for that
     * gesture.
     */
    private boolean touchMoved = false;
    /**
     * True when ACTION_DOWN landed on a span's close area, so later small moves and the ACTION_UP
     * go to that span.
     */
    private boolean touchOnSpan = false;

    /**
     * When true, three paths drop newlines: Enter editor actions are consumed, pasted text loses
     * "\n", and a single typed "\n" is deleted in handleTextChanged.
     */
    private boolean enterKeyDisabled;
    /**
     * Draft key; saveCache and deleteCache do nothing while it is empty, and deleteCache resets it
     * to null.
     */
    private String cacheKey;
    /**
     * Extra string carried alongside the draft: read from the loaded draft and written back on
     * save.
     */
    public String mDraftExt;

    /**
     * Each constructor calls initListeners, so the internal watcher and the action and long-click
     * listeners are installed exactly once per instance.
     */
    public ZyEditText(Context context) {

        super(context);
        initListeners();
    }

    public ZyEditText(Context context, AttributeSet attrs) {

        super(context, attrs);
        initListeners();
    }

    public ZyEditText(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        initListeners();
    }

    /**
     * Four-argument constructor that needs API 21, which is why it carries the TargetApi
     * annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ZyEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        super(context, attrs, defStyleAttr, defStyleRes);
        initListeners();
    }

    /**
     * While the text can scroll, the parent is asked not to intercept, so an enclosing scroll
     * container does not take vertical drags meant for this text.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {

        if (isTextScrollable()) getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Compares the laid-out text height with the visible height inside compound padding. Example:
     * layout height 1000, view 400 with 40 padding gives an extent of 360 and a difference of 640;
     * at scrollY 0 the test 0 < 639 holds, so the text is scrollable. When the text is shorter,
     * the difference is negative and both tests fail. With no layout yet the result is false.
     */
    private boolean isTextScrollable() {

        boolean scrollable = false;
        if (getLayout() != null) {
            final int scrollY = getScrollY();
            final int scrollRange = getLayout().getHeight();
            final int scrollExtent =
                    getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
            final int scrollDifference = scrollRange - scrollExtent;

            if (scrollDifference != 0 && (scrollY > 0 || scrollY < scrollDifference - 1)) {
                scrollable = true;
            }
        }
        return scrollable;
    }

    /**
     * Turns view coordinates into text coordinates by removing total padding and adding scroll,
     * then maps them to a character offset. The last EditorSpan at that offset is asked either
     * whether the point hits its close area (down) or to handle the close tap (up). It assumes the
     * view already has a layout.
     */
    private boolean hitSpan(int x, int y, boolean isActionUp) {

        int viewX = x - getTotalPaddingLeft();
        int viewY = y - getTotalPaddingTop();
        int textX = viewX + getScrollX();
        int textY = viewY + getScrollY();

        int line = getLayout().getLineForVertical(textY);
        int off = getLayout().getOffsetForHorizontal(line, textX);

        // A zero-width query returns spans that touch the offset, including one ending exactly
        // there.
        EditorSpan[] spans = getEditableText().getSpans(off, off, EditorSpan.class);
        if (spans != null && spans.length > 0) {
            if (isActionUp) return spans[spans.length - 1].onClickClose(textX, textY);
            else return spans[spans.length - 1].isCloseHit(textX, textY);
        }
        return false;
    }

    /**
     * A down on a span's close area is consumed so the EditText does not move the cursor. Small
     * moves after that are also swallowed. The up is consumed if the finger dragged beyond slop or
     * the span handled the close tap; every other event falls through to the normal EditText
     * handling.
     */
    @Override public boolean onTouchEvent(MotionEvent ev) {

        int x = (int) ev.getX();
        int y = (int) ev.getY();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownPos[0] = x;
                touchDownPos[1] = y;
                touchMoved = false;

                touchOnSpan = hitSpan(x, y, false);
                if (touchOnSpan) return true;
                break;

            case MotionEvent.ACTION_UP:
                if (touchMoved || (touchOnSpan && hitSpan(x, y, true))) {
                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                int disX = x - touchDownPos[0];
                int disY = y - touchDownPos[1];
                // Squared distance against squared slop; with a slop of 16 the limit is 256, so a
                // move of (10, 12) gives 244 and still counts as a tap.
                int disLen = disX * disX + disY * disY;
                if (disLen > TOUCH_SLOP * TOUCH_SLOP) {
                    touchMoved = true;
                } else if (touchOnSpan) {
                    // 移动距离较小时，防止触发span选中
                    return true;
                }
                break;
        }

        return super.onTouchEvent(ev);
    }

    /**
     * Cut and copy use cutOrCopy, so emoticons become their simple text form and image or book
     * placeholders are dropped; if that throws, the platform handler runs instead. Paste always
     * uses the custom path, and for it this method returns true.
     */
    @Override public boolean onTextContextMenuItem(int id) {

        boolean consumed = true;
        switch (id) {
            case android.R.id.cut:
                try {
                    cutOrCopy(false);
                } catch (Exception e) {
                    consumed = super.onTextContextMenuItem(id);
                }
                break;

            case android.R.id.copy:
                try {
                    cutOrCopy(true);
                } catch (Exception e) {
                    consumed = super.onTextContextMenuItem(id);
                }
                break;

            case android.R.id.paste:
                pasteFromClipboard();
                break;

            default:
                consumed = super.onTextContextMenuItem(id);
                break;
        }
        return consumed;
    }

    /**
     * One-way switch: nothing in this class sets the flag back to true after construction, where
     * initListeners sets it false.
     */
    public void disableKeyEventEnter() {

        enterKeyDisabled = true;
    }

    /**
     * Uses the selection range (ordered, clamped at 0) when focused, and the whole text otherwise.
     * The clipboard gets a plain-text form of that range; for a cut the range is then deleted from
     * the editor, which runs the watchers.
     */
    private void cutOrCopy(boolean isCopy) {

        int min = 0;
        int max = length();

        if (isFocused()) {
            final int selStart = getSelectionStart();
            final int selEnd = getSelectionEnd();

            min = Math.max(0, Math.min(selStart, selEnd));
            max = Math.max(0, Math.max(selStart, selEnd));
        }

        // Edits happen on the extracted sequence, so span removal below does not touch the
        // editor's own text.
        Editable copyTxtSpanned = (Editable) getEditableText().subSequence(min, max);
        ReplacementSpan[] spans = copyTxtSpanned.getSpans(0, copyTxtSpanned.length(), ReplacementSpan.class);
        if (spans != null && spans.length > 0) {
            // Span offsets are read again for each span from the extracted sequence. An emoticon
            // first gets its simple text form inserted right after its range, then the range is
            // deleted, so the text form takes its place. Other replacement spans are just deleted.
            for (int i = spans.length - 1; i >= 0; i--) {
                int indexStart = copyTxtSpanned.getSpanStart(spans[i]);
                int indexEnd = copyTxtSpanned.getSpanEnd(spans[i]);
                if(spans[i] instanceof EmotSpan || spans[i] instanceof EmotTextSpan){
                    String strEmot = copyTxtSpanned.toString().substring(indexStart, indexEnd);
                    copyTxtSpanned.insert(indexEnd, ZyEditorHelper.getEmotSimpleFormat(strEmot));
                }
                copyTxtSpanned.delete(indexStart, indexEnd);
            }
        }

        copyToClipboard(copyTxtSpanned.toString());
        // The cursor goes to the end of the range before a cut removes it.
        setSelection(max);
        if (!isCopy) {
            getEditableText().delete(min, max);
        }
    }

    /**
     * Replaces the selection with clipboard text, or the whole text when the view is unfocused.
     * The cursor is first moved to the range end. With no clip or no text item the method returns
     * after moving the cursor and leaves the content alone.
     */
    private void pasteFromClipboard() {

        int min = 0;
        int max = length();

        if (isFocused()) {
            final int selStart = getSelectionStart();
            final int selEnd = getSelectionEnd();

            min = Math.max(0, Math.min(selStart, selEnd));
            max = Math.max(0, Math.max(selStart, selEnd));
        }

        setSelection(max);

        CharSequence paste = getClipboardText();
        if (paste == null) return;
        String strPaste = paste.toString();
        if (enterKeyDisabled) {
            // replaceAll takes a regex; "\n" matches each line feed, so multi-line clips become
            // one line.
            strPaste = strPaste.replaceAll("\n", "");
        }

        // Editable.replace runs the installed InputFilters, so MaxLengthFilter can cut or reject
        // the pasted text.
        getEditableText().replace(min, max, strPaste);
    }

    private void copyToClipboard(CharSequence txt) {

        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // Plain-text clip with no label; spans do not reach the clipboard.
        ClipData clip = ClipData.newPlainText(null, txt);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Returns the text of the last clip item, or null when there is no clip. getText may also be
     * null for non-text items, which pasteFromClipboard treats the same as an empty clipboard.
     */
    private CharSequence getClipboardText() {

        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = clipboard.getPrimaryClip();
        if (clipData != null && clipData.getItemCount() > 0) {
            return clipData.getItemAt(clipData.getItemCount() - 1).getText();
        }

        return null;
    }

    /**
     * 设置排版内容
     */
    public void setTextFormated(String content) {

        // refreshSpans must follow setText: spans created by parsing have no click or redraw
        // callbacks until it runs.
        setText(ZyEditorHelper.fromHtml(content));
        refreshSpans();
    }

    public void setTextFormated(ParserResultInfo resultInfo) {
        setText(ZyEditorHelper.fromHtml(resultInfo));
        refreshSpans();
    }

    /**
     * The key is stored even when no draft is found, so a later saveCache writes under it.
     */
    public void setTextFromCache(int entrance, String key) {
        cacheKey = key;
        ParserResultInfo resultInfo = EditorDraftHelper.loadDraft(entrance, key);
        if (resultInfo != null) {
            setTextFormated(resultInfo);
            mDraftExt = resultInfo.draftExt;
        }
    }

    /**
     * Serializes the current content with mDraftExt attached; nothing is written until a key has
     * been set by setTextFromCache.
     */
    public void saveCache(int entrance) {
        if (!StringUtil.isEmpty(cacheKey)) {
            ParserResultInfo resultInfo = getParserResultInfo();
            resultInfo.draftExt = mDraftExt;
            EditorDraftHelper.saveDraft(entrance, cacheKey, resultInfo);
        }
    }

    /**
     * Clearing the key after deleting makes later saveCache and deleteCache calls no-ops until a
     * new key is set.
     */
    public void deleteCache(int entrance) {
        if (!StringUtil.isEmpty(cacheKey)) {
            EditorDraftHelper.deleteDraft(entrance, cacheKey);
            cacheKey = null;
        }
    }

    /**
     * Run after replacing the content. It puts the cursor at the end, wires every EditorSpan to
     * the shared callback, reports image and book limits, and gives emoticons a redraw callback.
     */
    private void refreshSpans() {

        // 设置好内容，移动光标到最后
        setSelection(getEditableText().length());

        // 刷新span
        EditorSpan[] spans = getEditableText().getSpans(0, getEditableText().length(), EditorSpan.class);
        if (spans != null && spans.length > 0) {
            for (EditorSpan span : spans) {
                span.setCallback(getSpanCallback());
            }
        }

        notifyImgCount();
        notifyBookCount();

        // 更新EmotSpan的callback
        EmotSpan[] imgSpans = getEditableText().getSpans(0, getEditableText().length(), EmotSpan.class);
        if (imgSpans != null && imgSpans.length > 0) {
            // One callback shared by all emoticon spans; an invalidated drawable goes to
            // onContentChanged(null), which resets the shadow layer and so redraws the text.
            EmotSpan.EmotCallback callback = new EmotSpan.EmotCallback() {

                @Override public void invalidateDrawable(@NonNull Drawable who) {

                    getSpanCallback().onContentChanged(null);
                }
            };
            for (EmotSpan span : imgSpans) {
                span.setEmotCallback(callback);
            }
        }
    }

    /**
     * @return html模式的带样式的内容
     */
    public String getTextFormated() {
        return getParserResultInfo().content;
    }

    /**
     * @return 带html内容，附加样式的自定义格式的text
     */
    public ParserResultInfo getParserResultInfo() {
        // The rendered result carries the HTML content plus extra data; getTextFormated keeps only
        // its content field.
        return HtmlRenderer.toParserResult(getEditableText());
    }

    /**
     * 监听文字变化
     */
    public void setZyTextWatcher(TextChangeListener listener) {

        textWatcher = listener;
    }

    public void setZyUIUpdateListener(UiUpdateListener listener) {

        uiListener = listener;
    }

    public void setZyOnLongClickListener(ZyEditText.LongClickListener listener) {
        longClickListener = listener;
    }

    /**
     * 获取文字长度
     */
    public int getLengthFormated() {

        // Saved-format length from getLength, the same measure MaxLengthFilter checks against.
        return getLength(getEditableText());
    }

    private void initListeners() {


        enterKeyDisabled = false;

        addTextChangedListener(internalWatcher);

        setOnEditorActionListener(new OnEditorActionListener() {

            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Returning true consumes Enter only when it is disabled. A null event, as with
                // soft-keyboard IME actions, is never consumed.
                return enterKeyDisabled && event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            }
        });

        // After a drag beyond slop the long press returns true, which consumes it, and the
        // external listener is skipped. Otherwise the listener runs and false lets EditText start
        // its own long-press handling. The listener's return value is not used.
        setOnLongClickListener(new View.OnLongClickListener() {

            @Override public boolean onLongClick(View v) {
                if (!touchMoved) {
                    if (longClickListener != null) {
                        longClickListener.onLongClick(v);
                    }
                }

                return touchMoved;
            }
        });

    }

    /**
     * Style flags and span selection are refreshed only while a UiUpdateListener is set; without
     * one, cursorStyleFlags keeps its last value across cursor moves.
     */
    @Override protected void onSelectionChanged(int selStart, int selEnd) {

        super.onSelectionChanged(selStart, selEnd);
        if (uiListener != null) {
            updateCursorStyle();
            updateSpanSelection();
            boolean isBold, isRed;
            isBold = (cursorStyleFlags & BOLD_FLAG) > 0 ? true : false;
            isRed = (cursorStyleFlags & RED_FLAG) > 0 ? true : false;
            uiListener.onBoldChanged(isBold);
            uiListener.onRedChanged(isRed);
        }
    }

    public boolean isCurCursorBold() {

        return (cursorStyleFlags & BOLD_FLAG) > 0;
    }

    public boolean isCurCursorRed() {

        return (cursorStyleFlags & RED_FLAG) > 0;
    }

    /**
     * 设置最大长度
     *
     * @param maxLength 最大长度
     */
    public void setMaxLength(int maxLength) {

        // setFilters replaces every existing filter with this single one.
        setFilters(new InputFilter[] { new MaxLengthFilter(maxLength) });
    }

    /**
     * 设置最大长度
     *
     * @param maxLength 最大长度
     * @param toast     超出showToast
     */
    public void setMaxLength(int maxLength, String toast) {

        setFilters(new InputFilter[] { new MaxLengthFilter(maxLength, toast) });
    }

    public void inputEmot(ZyEditorHelper.EmotSaveFormat saveFormat) {
        inputEmot(saveFormat, false);
    }

    public void inputEmot(ZyEditorHelper.EmotSaveFormat saveFormat, boolean isDanmu) {
        int select = getSelectionStart();
        // Type 0 inserts a plain character. Other types insert the emoticon's save-format string
        // and cover it with an EmotSpan only if the text grew by exactly that string's length. For
        // example, a 6-character string at length 100 must give 106; if the filter rejected it,
        // the length stays 100 and no span is added.
        if (saveFormat.type == 0) {
            getEditableText().insert(select, saveFormat.strChar);
        } else {
            String str = ZyEditorHelper.getStrSaveFormat(saveFormat, isDanmu);
            int lenBefore = getEditableText().length();
            getEditableText().insert(select, str);
            if (getEditableText().length() == lenBefore + str.length()) {
                getEditableText().setSpan(new EmotSpan(str), select, select + str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The watcher already ran for the insert before the span existed, so the external
                // listener is told again now that the emoticon is in place.
                if (textWatcher != null) {
                    textWatcher.onAfterTextChanged(getEditableText());
                }
            }
        }
    }

    /**
     * 在当前光标处插入book
     */
    public void inputBookItem(BookInsertInfo bookInsertInfo) {
        // Inserts the placeholder at the cursor, covers it with a BookSpan wired to the shared
        // callback, updates the limit flag, then notifies the external watcher again because the
        // span was attached after the insert events.
        if (bookInsertInfo == null) return;

        int select = getSelectionStart();
        BookSpan bookSpan = new BookSpan(bookInsertInfo);
        bookSpan.setCallback(getSpanCallback());
        getEditableText().insert(select, PLACEHOLDER);
        getEditableText().setSpan(bookSpan, select, select + PLACEHOLDER.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        onInsertCursor(select);

        notifyBookCount();

        if (textWatcher != null) textWatcher.onAfterTextChanged(getEditableText());
    }

    public void inputImg(String localPath, String circleId) {
        if (StringUtil.isEmpty(localPath)) return;

        int select = getSelectionStart();
        // circleId is only passed through to the ImageSpan; the insert sequence matches
        // inputBookItem.
        ImageSpan imgSpan = new ImageSpan(localPath, circleId);
        imgSpan.setCallback(getSpanCallback());
        getEditableText().insert(select, PLACEHOLDER);
        getEditableText().setSpan(imgSpan, select, select + PLACEHOLDER.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        onInsertCursor(select);

        notifyImgCount();

        if (textWatcher != null) textWatcher.onAfterTextChanged(getEditableText());
    }

    private void onInsertCursor(int cursorIndexBeforeInput) {
    }

    /**
     * Joins the bookId of each BookSpan with commas in getSpans order, skipping spans with no
     * info; ids 12 and 34 give "12,34", and no spans give an empty string.
     */
    public String getBookIds() {

        StringBuilder bookIds = new StringBuilder();
        BookSpan[] bookSpans = getEditableText().getSpans(0, getEditableText().length(), BookSpan.class);
        if (bookSpans != null && bookSpans.length > 0) {
            for (BookSpan span : bookSpans) {
                if (span.getBookInfo() == null) continue;

                if (bookIds.length() > 0) bookIds.append(",");
                bookIds.append(span.getBookInfo().bookId);
            }
        }
        return bookIds.toString();
    }

    /**
     * 检测img的span状态
     */
    public boolean checkImgSpanValid() {

        ImageSpan[] imgSpans = getEditableText().getSpans(0, getEditableText().length(), ImageSpan.class);
        if (imgSpans != null && imgSpans.length > 0) {
            for (ImageSpan span : imgSpans) {
                if (span.getInsertInfo() == null || !span.getInsertInfo().hasImageUrls()) return false;
            }
        }
        return true;
    }

    /**
     * Created lazily and shared by all EditorSpans. onClick is the close action: it deletes the
     * span's text range and redraws. The cursor is then set again in a posted runnable, after the
     * current event finishes.
     */
    private EditorSpan.SpanCallback getSpanCallback() {

        if (spanCallback == null) {
            spanCallback = new EditorSpan.SpanCallback() {

                @Override public void onContentChanged(EditorSpan span) {

                    resetShadow();
                }

                @Override public void onClick(EditorSpan span) {

                    int start = getEditableText().getSpanStart(span);
                    int end = getEditableText().getSpanEnd(span);
                    getEditableText().delete(start, end);
                    resetShadow();

                    // 刷新UI
                    final int curSelected = getSelectionStart();
                    post(new Runnable() {

                        @Override public void run() {

                            setSelection(curSelected);
                        }
                    });
                }
            };
        }

        return spanCallback;
    }

    /**
     * 选择范围变化时，检测样式
     */
    private void updateCursorStyle() {
        boolean isBold, isColorRed;
        isBold = isBoldAtSelection();
        if (isBold) {
            cursorStyleFlags |= 0x1;
        } else {
            cursorStyleFlags &= ~(0x1);
        }

        isColorRed = isRedAtSelection();
        if (isColorRed) {
            cursorStyleFlags |= RED_FLAG;
        } else {
            cursorStyleFlags &= ~(RED_FLAG);
        }
        updateCursor(true);
    }

    /**
     * A span is marked selected only when it lies wholly inside the selection. With a bare caret
     * no one-character span qualifies, since that would need spanStart >= caret and spanEnd <=
     * caret.
     */
    private void updateSpanSelection() {
        int selStart = getSelectionStart();
        int selEnd = getSelectionEnd();

        EditorSpan[] spans = getEditableText().getSpans(0, getEditableText().length(), EditorSpan.class);
        if (spans != null && spans.length > 0) {
            for (EditorSpan span : spans) {
                int spanStart = getEditableText().getSpanStart(span);
                int spanEnd = getEditableText().getSpanEnd(span);
                if (spanStart >= selStart && spanEnd <= selEnd) {
                    span.setSelected(true);
                } else {
                    span.setSelected(false);
                }
            }
        }
    }

    /**
     * Zero shadow layer; used as a redraw trigger after span content or layout changes.
     */
    private void resetShadow() {

        setShadowLayer(0, 0, 0, 0);
    }

    public void updateCursor(boolean invalidateCursor) {
    }

    /**
     * 检测输入时的style
     *
     * @param s      输入之后的内容
     * @param start  - The start position of the range
     * @param before - The length of the range being replaced
     * @param count  - The length of the new text
     */
    private void applyStyleToInsert(CharSequence s, int start, int before, int count) {
        if (count > before) { // inserted
            StyleSpan[] insertBoldSpans = getEditableText().getSpans(start, start + count, StyleSpan.class);
            if ((cursorStyleFlags & BOLD_FLAG) > 0) {
                // 标记加粗
                boolean needAdd = true;
                if (insertBoldSpans != null && insertBoldSpans.length > 0) {
                    for (StyleSpan span : insertBoldSpans) {
                        if (span.getStyle() == Typeface.BOLD) {
                            needAdd = false;
                            break;
                        }
                    }
                }
                if (needAdd) {
                    getEditableText().setSpan(new StyleSpan(Typeface.BOLD), start, start + count, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            } else {
                // 修改加粗标记
                if (insertBoldSpans != null && insertBoldSpans.length > 0) {
                    for (StyleSpan span : insertBoldSpans) {
                        if (span.getStyle() == Typeface.BOLD) {
                            int boldSpanStart = getEditableText().getSpanStart(span);
                            if (boldSpanStart < start) {
                                // 末尾加取消加粗
                                getEditableText().removeSpan(span);
                                getEditableText().setSpan(span, boldSpanStart, start, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            }
                            break;
                        }
                    }
                }
            }

            // 只有一个
            ForegroundColorSpan[] insertColorRedSpans = getEditableText().getSpans(start, start + count, ForegroundColorSpan.class);
            if ((cursorStyleFlags & RED_FLAG) > 0) {
                // 标记变为红色
                if (insertColorRedSpans == null || insertColorRedSpans.length == 0) {
                    getEditableText().setSpan(new ForegroundColorSpan(0xFFFF0000), start, start + count, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            } else {
                // 修改标记
                if (insertColorRedSpans != null && insertColorRedSpans.length > 0) {
                    int colorRedSpanStart = getEditableText().getSpanStart(insertColorRedSpans[0]);
                    if (colorRedSpanStart < start) {
                        // 末尾加取消变为红色
                        getEditableText().removeSpan(insertColorRedSpans[0]);
                        getEditableText().setSpan(insertColorRedSpans[0], colorRedSpanStart, start, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                }
            }
        } else if (count == 0) { // deleted
            // A pure deletion can leave zero-length style spans at the deletion point; removing
            // them stops a collapsed span from styling the next typed text.
            CharacterStyle[] delSpans = getEditableText().getSpans(start, start, CharacterStyle.class);
            if (delSpans != null && delSpans.length > 0) {
                for (CharacterStyle span : delSpans) {
                    int delSpanStart = getEditableText().getSpanStart(span);
                    if (delSpanStart == start) {
                        int delSpanEnd = getEditableText().getSpanEnd(span);
                        if (delSpanEnd == start) {
                            // 清除伪span
                            getEditableText().removeSpan(span);
                        }
                    }
                }
            }
        }
    }

    private void clearStyle(int styleMask) {

        int selStart = getSelectionStart();
        int selEnd = getSelectionEnd();

        // remove style
        removeStyleSpans(styleMask, selStart, selEnd);
    }

    /**
     * 移除covered style
     *
     * @param styleMask 样式标记
     */
    private void removeStyleSpans(int styleMask, int selStart, int selEnd) {

        if (selEnd >= selStart) {
            Class classSpan = null;
            if (BOLD_FLAG == styleMask) {
                classSpan = StyleSpan.class;
            } else if (RED_FLAG == styleMask) {
                classSpan = ForegroundColorSpan.class;
            }

            if (classSpan != null) {
                Object[] spans = getEditableText().getSpans(selStart, selEnd, classSpan);
                if (spans != null && spans.length > 0) {

                    for (Object span : spans) {
                        if (BOLD_FLAG == styleMask && ((StyleSpan) span).getStyle() != Typeface.BOLD) {
                            continue;
                        }
                        int spanStart = getEditableText().getSpanStart(span);
                        int spanEnd = getEditableText().getSpanEnd(span);
                        getEditableText().removeSpan(span);

                        if (spanStart < selStart) {
                            Object preSpan;
                            if (BOLD_FLAG == styleMask) {
                                preSpan = new StyleSpan(Typeface.BOLD);
                            } else {
                                preSpan = new ForegroundColorSpan(0xFFFF0000);
                            }
                            getEditableText().setSpan(preSpan, spanStart, selStart, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        }

                        if (spanEnd > selEnd) {
                            Object affterSpan;
                            if (BOLD_FLAG == styleMask) {
                                affterSpan = new StyleSpan(Typeface.BOLD);
                            } else {
                                affterSpan = new ForegroundColorSpan(0xFFFF0000);
                            }
                            getEditableText().setSpan(affterSpan, selEnd, spanEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        }
                    }
                }
            }
        }
    }

    /**
     * 选择区域选中部分的样式
     */
    private boolean isBoldAtSelection() {

        boolean ret = false;
        int selStart = getSelectionStart();
        int selEnd = getSelectionEnd();

        if (selStart <= selEnd) {
            StyleSpan[] spans = getEditableText().getSpans(selStart, selEnd, StyleSpan.class);
            if (spans != null && spans.length > 0) {
                for (StyleSpan span : spans) {
                    if (span.getStyle() == Typeface.BOLD) {
                        int spanStart = getEditableText().getSpanStart(span);
                        int spanEnd = getEditableText().getSpanEnd(span);
                        if (selStart == selEnd) {
                            if (spanStart < selStart && spanEnd >= selEnd) {
                                return true;
                            } else {
                                return false;
                            }
                        } else {
                            if (spanStart <= selStart && spanEnd >= selEnd) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * 选择区域选中部分的样式
     */
    private boolean isRedAtSelection() {

        boolean ret = false;
        int selStart = getSelectionStart();
        int selEnd = getSelectionEnd();

        if (selStart <= selEnd) {
            ForegroundColorSpan[] spans = getEditableText().getSpans(selStart, selEnd, ForegroundColorSpan.class);
            if (spans != null && spans.length > 0) {
                int spanStart = getEditableText().getSpanStart(spans[0]);
                int spanEnd = getEditableText().getSpanEnd(spans[0]);
                if (selStart == selEnd) {
                    if (spanStart < selStart && spanEnd >= selEnd) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    if (spanStart <= selStart && spanEnd >= selEnd) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * With a caret only the flag changes, and applyStyleToInsert applies it to the next typed
     * text. With a range, overlapping bold is trimmed away and one bold span is set exactly over
     * the selection, so runs do not overlap.
     */
    public void setStyleBold() {

        int selStart = getSelectionStart();
        int selEnd = getSelectionEnd();

        if (selStart <= selEnd) {
            if (selStart == selEnd) {
                cursorStyleFlags |= BOLD_FLAG;
                updateCursor(false);
            } else {
                removeStyleSpans(BOLD_FLAG, selStart, selEnd);
                getEditableText().setSpan(new StyleSpan(Typeface.BOLD), selStart, selEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }
    }

    /**
     * Clears bold spans over the selection and turns the cursor's bold flag off, so text typed
     * next is not bold.
     */
    public void clearStyleBold() {

        clearStyle(BOLD_FLAG);
        cursorStyleFlags &= ~(BOLD_FLAG);
        updateCursor(false);
    }

    /**
     * Same flow as setStyleBold, but with an opaque red ForegroundColorSpan.
     */
    public void setStyleColorRed() {

        int selStart = getSelectionStart();
        int selEnd = getSelectionEnd();

        if (selStart <= selEnd) {
            if (selStart == selEnd) {
                cursorStyleFlags |= RED_FLAG;
                updateCursor(false);
            } else {
                // 区域选中的先移除
                removeStyleSpans(RED_FLAG, selStart, selEnd);
                // 再设置新的span
                getEditableText().setSpan(new ForegroundColorSpan(0xFFFF0000), selStart, selEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }
    }

    /**
     * Clears colour spans over the selection and turns the cursor's red flag off.
     */
    public void clearStyleColorRed() {

        clearStyle(RED_FLAG);
        cursorStyleFlags &= ~(RED_FLAG);
        updateCursor(false);
    }

    /**
     * Fixed key events reused by delEmot on every call.
     */
    private KeyEvent deleteDownEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
    private KeyEvent deleteUpEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);

    /**
     * Simulates a hardware backspace so the deletion goes through normal key handling and the
     * watcher, where handleTextChanged removes the rest of a partly deleted emoticon.
     */
    public void delEmot() {

        onKeyDown(KeyEvent.KEYCODE_DEL, deleteDownEvent);
        onKeyUp(KeyEvent.KEYCODE_DEL, deleteUpEvent);
    }

    /**
     * Among replacement spans touching [0, index], returns the last one in getSpans order whose
     * end equals index, or null when none ends there.
     */
    private ReplacementSpan findReplacementSpanBefore(int index) {

        ReplacementSpan span = null;

        ReplacementSpan[] spans = getEditableText().getSpans(0, index, ReplacementSpan.class);
        if (spans != null && spans.length > 0) {
            int spanIndex;
            boolean spanFound = false;
            for (spanIndex = spans.length - 1; spanIndex >= 0; spanIndex--) {
                int indexSpanEnd = getEditableText().getSpanEnd(spans[spanIndex]);
                if (indexSpanEnd == index) {
                    spanFound = true;
                    break;
                }
            }
            if (spanFound && spanIndex >= 0)
                span = spans[spanIndex];
        }

        return span;
    }

    /**
     * 长度小于预期时需要删除span
     */
    private boolean shouldDeleteSpan(ReplacementSpan span, int spanStart, int spanEnd) {

        int len = 0;
        try {
            if (span == null) {
                len = 0;
            } else if (span instanceof EmotTextSpan) {
                EmotTextSpan emotSpan = (EmotTextSpan) span;
                len = emotSpan.getEmotText().length();
            } else if (span instanceof EmotSpan) {
                EmotSpan emotSpan = (EmotSpan) span;
                len = emotSpan.getSource().length();
            } else if (span instanceof EditorSpan) {
                if (spanEnd - spanStart == 1) {
                    len = 0;
                } else {
                    len = 7;
                }
            }
        } catch (Exception ex) {
        }
        return spanEnd - spanStart < len; //长度小于预期时，span删除
    }

    /**
     * Internal handling always runs before the external listener is called, so that listener sees
     * text with styles and spans already adjusted.
     */
    private TextWatcher internalWatcher = new TextWatcher() {


        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int after) {
            // Runs before the characters leave the text, while the image spans in the range can
            // still be found.
            handleImgSpansBeforeChange(s, start, before, after);

            if (textWatcher != null) {
                textWatcher.onBeforeTextChanged(s, start, before, after);
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            handleTextChanged(s, start, before, count);

            if (textWatcher != null) {
                textWatcher.onTextChanged(s, start, before, count);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (textWatcher != null) {
                textWatcher.onAfterTextChanged(s);
            }
        }
    };

    /**
     * True when any EditorSpan starts exactly at index; an index at or past the end returns false
     * without a query.
     */
    private boolean hasSpanStartingAt(int index) {
        boolean ret = false;
        int end = getEditableText().length();
        if (index < end) {
            EditorSpan[] spans = getEditableText().getSpans(index, end, EditorSpan.class);
            for (int spanIndex = 0, size = spans.length; spanIndex < size; ++spanIndex) {
                final int spanStart = getEditableText().getSpanStart(spans[spanIndex]);
                if (spanStart == index) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * The third parameter is the length being replaced; when more text is removed than added, each
     * image span in the removed range gets cancel() called.
     */
    private void handleImgSpansBeforeChange(CharSequence s, int start, int before, int after) {
        if (before > after) { // deleted
            ImageSpan[] imgSpans = getEditableText().getSpans(start, start + before, ImageSpan.class);
            if (imgSpans != null && imgSpans.length > 0) {
                for (ImageSpan span : imgSpans) {
                    span.cancel();
                }
            }
        }
    }

    /**
     * Order matters: styles are applied first, then counts refreshed on deletion, then newline,
     * emoticon and span-break fixes. Each fix edits the text again and re-enters this method.
     */
    private void handleTextChanged(CharSequence s, int start, int before, int count) {
        applyStyleToInsert(s, start, before, count);

        if (before > count) { // deleted
            notifyBookCount();
            notifyImgCount();
        }

        // A single typed "\n" is removed right away when Enter is disabled, covering keyboards
        // that insert it as text instead of sending an editor action.
        if (enterKeyDisabled && count == 1 && before == 0 && s != null && "\n".equals(s.toString().subSequence(start, start + 1))) {
            getEditableText().delete(start, start + 1);
        }

        // 处理删除
        if (before - count == 1) {
            ReplacementSpan spanLast = findReplacementSpanBefore(start);
            if (spanLast != null) {
                int preEmotEnd = getEditableText().getSpanEnd(spanLast);
                int delEmotStart = -1;
                // 判断删除位置，是否紧邻
                if (start == preEmotEnd) {
                    delEmotStart = getEditableText().getSpanStart(spanLast);
                    if (shouldDeleteSpan(spanLast, delEmotStart, preEmotEnd)) {
                        getEditableText().delete(delEmotStart, preEmotEnd);
                    }
                }
            }
        }

        // 如果是非换行的,起始位置是spanStart,就自动换行
        if (count > 0 && s.toString().length() >= start + count) {
            if (count != 1 || !"\n".equals(s.toString().subSequence(start, start + count)))
                if (hasSpanStartingAt(start + count)) {
                    getEditableText().insert(start + count, "\n");
                    setSelection(start + count);
                }
        }
    }

    /**
     * Reports whether the BookSpan count has reached MAX_INSERT_BOOK; nothing happens without a
     * UiUpdateListener.
     */
    private void notifyBookCount() {
        if (uiListener != null) {
            BookSpan[] bookSpans = getEditableText().getSpans(0, getEditableText().length(), BookSpan.class);
            int bookCount = bookSpans == null ? 0 : bookSpans.length;
            uiListener.onBookCountChanged(bookCount >= MAX_INSERT_BOOK);
        }
    }

    /**
     * Reports whether the ImageSpan count has reached MAX_INSERT_IMG; nothing happens without a
     * UiUpdateListener.
     */
    private void notifyImgCount() {
        if (uiListener != null) {
            ImageSpan[] imgSpans = getEditableText().getSpans(0, getEditableText().length(), ImageSpan.class);
            int imgCount = imgSpans == null ? 0 : imgSpans.length;
            uiListener.onImgCountChanged(imgCount >= MAX_INSERT_IMG);
        }
    }

    /**
     * 计算内容长度，span按其保存格式的长度计算
     */
    public static int getLength(Spanned dest) {

        int len = 0;
        if (dest == null) return 0;

        len = dest.length();

        ReplacementSpan[] spans = dest.getSpans(0, len, ReplacementSpan.class);
        if (spans != null && spans.length > 0) {
            String strDest = dest.toString();
            for (ReplacementSpan span : spans) {
                int indexSpanStart = dest.getSpanStart(span);
                int indexSpanEnd = dest.getSpanEnd(span);

                // 减掉span转成字符的长度，再加上span的字符长度
                if (span instanceof EditorSpan) {
                    len -= indexSpanEnd - indexSpanStart;
                } else {
                    int index = strDest.indexOf("_", indexSpanStart);
                    int spanLen = index - indexSpanStart + 2;
                    len = len - (indexSpanEnd - indexSpanStart) + spanLen;
                }
            }
        }

        return len;
    }

    /**
     * {@link InputFilter} that limits input by the formatted length
     */
    private static class MaxLengthFilter implements InputFilter {

        private final int maxLength;
        private final String toastText;

        public MaxLengthFilter(int max) {

            this(max, "");
        }

        public MaxLengthFilter(int max, String toast) {

            maxLength = max;
            toastText = toast;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            CharSequence filterResult = null;
            // Room left after the replaced range is removed; the range is measured in raw
            // characters. Example: max 100, formatted length 95, replacing 2 characters gives 100
            // - 93 = 7.
            int keep = maxLength - (getLength(dest) - (dend - dstart));
            int checkEmotLen = emotLength(source, start, end);
            // An emoticon either fits whole or is rejected with an empty result; it is never cut.
            // Returning null elsewhere accepts the source unchanged, per the InputFilter contract.
            if (checkEmotLen > 0) {
                if (keep < checkEmotLen) {
                    // empty string
                    filterResult = "";
                    if (!StringUtil.isEmpty(toastText)) {
                        APP.showToast(toastText);
                    }
                }
            } else if (keep <= 0) {
                // empty string
                filterResult = "";
                if (!StringUtil.isEmpty(toastText)) {
                    APP.showToast(toastText);
                }
            } else if (keep < end - start) {

                // keep becomes an absolute index into source; if the last kept character is a high
                // surrogate it is dropped so a pair is not split. Example: start 0, keep 3, a high
                // surrogate at index 2 gives "ab"; if trimming reaches start, the result is empty.
                keep += start;
                if (Character.isHighSurrogate(source.charAt(keep - 1))) {
                    --keep;
                    if (keep == start) {
                        filterResult = "";
                    }
                }

                if (filterResult == null) {
                    if (keep < end) {
                        if (!StringUtil.isEmpty(toastText)) {
                            APP.showToast(toastText);
                        }
                    }
                    filterResult = source.subSequence(start, keep);
                }
            }
            return filterResult;
        }

        /**
         * Returns -1 when the source is not an emoticon. A spanned source counts only when its
         * formatted length differs from its character length. A plain string between 9 and 199
         * characters is checked against the emoticon save format, and the name length plus 2 is
         * used.
         */
        private int emotLength(CharSequence source, int start, int end) {
            int len = -1;
            if (source instanceof Spanned) {
                CharSequence str = source.subSequence(start, end);
                int lenEmot = getLength((Spanned) str);
                if (str.length() != lenEmot) {
                    len = lenEmot;
                }
            } else {
                if (end - start > 8) {
                    String str = source.subSequence(start, end).toString();
                    if (str.length() < 200) {
                        ZyEditorHelper.EmotSaveFormat saveFormat = ZyEditorHelper.getEmotSaveFormat(str);
                        if (saveFormat != null) {
                            len = saveFormat.name.length() + 2;
                        }
                    }
                }
            }
            return len;
        }

        public int getMaxLength() {

            return maxLength;
        }
    }

    /**
     * Gets every forwarded watcher event, plus extra onAfterTextChanged calls after emoticon,
     * image or book inserts attach their spans.
     */
    public interface TextChangeListener {
        void onBeforeTextChanged(CharSequence s, int start, int count, int after);

        void onTextChanged(CharSequence s, int start, int before, int count);

        void onAfterTextChanged(Editable s);
    }

    /**
     * The count callbacks pass true once the limit has been reached, not the count itself.
     */
    public interface UiUpdateListener {
        void onBoldChanged(boolean isBold);

        void onRedChanged(boolean isRed);

        /**
         * 更新book插入的提醒
         */
        void onBookCountChanged(boolean over);

        /**
         * 更新img插入的提醒
         */
        void onImgCountChanged(boolean over);
    }

    /**
     * Called only for long presses without a drag; the boolean it returns is ignored by this view.
     */
    public interface LongClickListener {
        boolean onLongClick(View view);
    }
}
