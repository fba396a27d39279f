/*
 * Shows an edit window in one of two modes: a book list's name and description, or a single book's
 * short review. Text watchers keep remaining-character counters current and hide the filter
 * prompts once the user edits again. Pressing complete hides the keyboard, wraps the trimmed text
 * in a Content or BookListContent, passes it to the listener and logs a submit event. A single
 * ZyAnimation writes a 0 to 1 progress into mInterpolatedTime, and onDraw uses it to slide the
 * window and dim the area behind it. Callers set the type after construction with setCurrentType.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.tools.UiUtil;

public class WindowBookListEdit extends WindowBase {

    /** 输入框最大长度  booklistName. */
    private static final int MAX_NAME_LENGTH = 15;
    /**
     * Maximum description length; the description counter is measured against it.
     */
    private static final int MAX_DESCRIPTION_LENGTH = 240;
    /** edit 动画 */
    private static final int ANIMATION_DURATION = 300;

    /** 书单编辑  */
    public static final int TYPE_BOOK_LIST = 1;
    /** 书评（简评）编辑 . */
    public static final int TYPE_BOOK = 2;

    /** 内容头部LinearLayout . */
    private LinearLayout contentTopLayout;

    private EditText nameEditText;
    private EditText descriptionEditText;

    /** 书单部分 . */
    private TextView nameNumberView;
    private TextView descriptionNumberView;
    private TextView titleView;

    private TextView completeView;
    private TextView cancelView;

    /** 被屏蔽的提示文字 **/
    private TextView filterPromptTitleView;
    private TextView filterPromptContentView;


    /**
     * Animation progress from 0 (off-screen, no dimming) to 1 (fully shown). ZyAnimation writes it
     * and onDraw reads it.
     */
    public float mInterpolatedTime;
    private int bookListType = TYPE_BOOK_LIST;

    /**
     * onClickComplete gets a BookListContent carrying the name in TYPE_BOOK_LIST mode, and a plain
     * Content with only the description otherwise.
     */
    public interface IBookListClickListener {
        /**
         * 完成method.
         */
        public void onClickComplete(Content content);

        /**
         * 取消method.
         */
        public void onClickCancel();
    }

    //事件点击监听
    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == completeView) {
                UiUtil.hideVirtualKeyboard(getContext(), completeView);
                if (bookListClickListener != null) {
                    // The pos value records the mode, "1" for a book list and "2" for a book
                    // review. The event is logged only when a listener is set.
                    ArrayMap<String, String> bag = new ArrayMap<>();
                    if (bookListType == TYPE_BOOK_LIST) {
                        bag.put("pos", "1");
                        BookListContent content = new BookListContent();
                        // Text is trimmed, so surrounding spaces never reach the listener.
                        content.description = descriptionEditText.getText().toString().trim();
                        content.name = nameEditText.getText().toString().trim();
                        bookListClickListener.onClickComplete(content);
                    } else {
                        bag.put("pos", "2");
                        Content content = new Content();
                        content.description = descriptionEditText.getText().toString().trim();
                        bookListClickListener.onClickComplete(content);
                    }
                    BEvent.event("bklist_editSubmit", bag);
                }

            } else if (v == cancelView) {
                UiUtil.hideVirtualKeyboard(getContext(), cancelView);
                if (bookListClickListener != null) {
                    bookListClickListener.onClickCancel();
                }
            }
        }
    };
    private TextWatcher nameWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Past the limit the counter is left unchanged rather than showing a negative count.
            // At 12 characters it shows 3.
            if (nameEditText.getText().toString().length() > MAX_NAME_LENGTH) {
                return;
            }

            int count = MAX_NAME_LENGTH - nameEditText.getText().toString().length();
            nameNumberView.setText(IMenu.file2ShelfHTML(APP.getString(R.string.booklist_detail_last_name_number), count));
            // Any name edit hides a filter prompt that a caller made visible.
            if (filterPromptTitleView != null && filterPromptTitleView.getVisibility() == View.VISIBLE) {
                filterPromptTitleView.setVisibility(View.GONE);
            }

        }
    };

    private TextWatcher descriptionWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (descriptionEditText.getText().toString().length() > MAX_DESCRIPTION_LENGTH) {
                return;
            }

            int count = MAX_DESCRIPTION_LENGTH - descriptionEditText.getText().toString().length();
            // Reuses the name counter's string resource for the description count.
            descriptionNumberView.setText(IMenu.file2ShelfHTML(APP.getString(R.string.booklist_detail_last_name_number), count));
            if (filterPromptContentView != null && filterPromptContentView.getVisibility() == View.VISIBLE) {
                filterPromptContentView.setVisibility(View.GONE);
            }
        }
    };
    private IBookListClickListener bookListClickListener;

    /**
     * One instance serves both directions; its entering flag picks whether progress rises or
     * falls.
     */
    private ZyAnimation animation = new ZyAnimation();

    public WindowBookListEdit(Context context) {
        super(context);
        setupListeners();
    }

    public WindowBookListEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupListeners();
    }

    public WindowBookListEdit(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupListeners();
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        enableAnimation();

        // Inflated without a parent, so the layout params are passed explicitly to addRoot.
        LinearLayout body = (LinearLayout) mInflater.inflate(
                R.layout.booklist_detail_edit_window, null);
        addRoot(body, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        contentTopLayout = (LinearLayout) body.findViewById(R.id.content_top_ll);

        nameEditText = (EditText) body.findViewById(R.id.booklist_name_etv);
        nameNumberView = (TextView) body.findViewById(R.id.booklist_overplus_name_number);
        titleView = (TextView) body.findViewById(R.id.title_tv);
        descriptionEditText = (EditText) body.findViewById(R.id.booklist_intruduce_etv);
        descriptionNumberView = (TextView) body.findViewById(R.id.booklist_overplus_description_number);
        completeView = (TextView) body.findViewById(R.id.booklist_name_complete);
        cancelView = (TextView) body.findViewById(R.id.booklist_name_cancel);
        filterPromptTitleView = (TextView) body.findViewById(R.id.booklist_filter_prompt_title);
        filterPromptContentView = (TextView) body.findViewById(R.id.booklist_filter_prompt_content);


    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Slides the content down by the part not yet shown, then dims with alpha up to 70 of 255.
        // At progress 0.5 on an 800 px window, the shift is 400 px and the alpha is 35.
        canvas.translate(0, getHeight() * (1 - mInterpolatedTime));
        canvas.drawARGB((int) (70 * mInterpolatedTime), 0, 0, 0);
        super.onDraw(canvas);
    }

    @Override
    public void build(int currentItem) {

        // WindowBase.build turns on onDraw, which the slide and dim depend on.
        super.build(currentItem);


    }

    /**
     * Setup listeners.
     */
    private void setupListeners() {
        // Runs from the constructors (init runs once, from AbsWindow's, before the listener fields
        // are set) while the type is still the default, so the name listeners are attached before
        // setCurrentType can change it.
        if (bookListType == TYPE_BOOK_LIST) {
            nameEditText.addTextChangedListener(nameWatcher);
            nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // IME "next" moves focus from the name to the description. Returning true
                    // consumes every editor action from the name field.
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        nameEditText.clearFocus();
                        descriptionEditText.requestFocus();
                    }
                    return true;
                }
            });
        }
        descriptionEditText.addTextChangedListener(descriptionWatcher);
        completeView.setOnClickListener(clickListener);
        cancelView.setOnClickListener(clickListener);

    }

    @Override
    protected boolean contains(float x, float y) {
        // Every point counts, unlike WindowBase, which leaves out the strip between its bars.
        return true;
    }

    @Override
    public void onCloseAnimation() {
        // Only the close animation carries the base listener; the enter animation sets none here.
        animation.setAnimationListener(mAnimationListener);
        animation.setDuration(ANIMATION_DURATION);
        // With entering false, progress runs from 1 back to 0 and the window slides out.
        animation.entering = false;
        onCloseAnimation(this, animation);
    }

    @Override
    public void onEnterAnimation() {
        animation.setDuration(ANIMATION_DURATION);
        animation.entering = true;
        onOpenAnimation(this, animation);
    }

    /**
     * Sets the i book list click listener.
     */
    public void setIBookListClickListener(IBookListClickListener iBookListClickListener) {
        this.bookListClickListener = iBookListClickListener;
    }

    /**
     * Sets the current type.
     */
    public void setCurrentType(int type) {
        // Only TYPE_BOOK_LIST makes the top section visible. Other types keep the layout's
        // visibility and switch the title and description hint to the review wording. Listeners
        // are not re-attached here.
        this.bookListType = type;
        if (bookListType == TYPE_BOOK_LIST) {
            contentTopLayout.setVisibility(View.VISIBLE);
        } else {

            titleView.setText(APP.getString(R.string.booklist_detail_book_des));
            descriptionEditText.setHint(APP.getString(R.string.booklist_detail_input_book_des));
        }

    }

    public int getCurrentType() {
        return this.bookListType;
    }

    /**
     * Sets the intruduce.
     */
    public void setIntruduce(String intruduce) {
        // setText fires descriptionWatcher, so the counter shows the remaining length of the
        // preset text.
        descriptionEditText.setText(intruduce);
    }

    /**
     * Sets the book list name.
     */
    public void setBookListName(String bookListName) {
        nameEditText.setText(bookListName);
    }

    /**
     * Callers can show these prompts; the watchers hide them on the next edit.
     */
    public TextView getTitlefilterPromptTv() {
        return this.filterPromptTitleView;
    }

    public TextView getContentfilterPromptTv() {
        return this.filterPromptContentView;
    }

    private class ZyAnimation extends Animation {

        private boolean entering = true;

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // The duration is set again whenever the animation is initialized, on top of the value
            // set before each run.
            setDuration(ANIMATION_DURATION);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {

            if (entering) {
                // Entering copies the progress directly; closing mirrors it, so 0.3 becomes 0.7.
                mInterpolatedTime = interpolatedTime;
            } else {
                mInterpolatedTime = 1 - interpolatedTime;
            }
            // A redraw request makes onDraw apply the new progress on each animation step.
            postInvalidate();
        }
    }

    /**
     * Adds the name for book list mode. Like Content, it is an inner class tied to a window
     * instance.
     */
    public class BookListContent extends Content {
        public String name;
    }

    public class Content {
        public String description;
    }

}
