/*
 * Builds one card of the bookshelf price reminder in code: the cover on the left, then the name,
 * current price and reminder text stacked to its right, and a pay button pinned to the bottom
 * right. The children are public fields, so a caller fills in their text and images. The ids on
 * the first four children let the RelativeLayout rules chain them vertically.
 */
package com.torbedor.iReader.bookshelf.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.batch.ui.view.BookCoverView;
import com.torbedor.iReader.tools.Util;

/**
 * 书架价格提醒条目：封面，书名，现价，提醒文案，支付按钮的排版
 */

public class PriceRemindItem extends RelativeLayout {
    /**
     * Fixed at 94.37dp wide with its height taken from the content; its id anchors the RIGHT_OF
     * rules of the three text views.
     */
    public BookCoverView bookCover;
    public TextView bookName;
    public TextView curPrice;
    public TextView remindPrice;

    public TextView payNowButton;
    public PriceRemindItem(Context context) {
        this(context,null);
    }

    public PriceRemindItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PriceRemindItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        int leftRightPadding = Util.dipToPixel(getContext(), 20);
        int bottomPadding = Util.dipToPixel(getContext(), 16);
        int bookNameLeftMargin = Util.dipToPixel(getContext(), 12);
        int bookNameTopMargin = Util.dipToPixel(getContext(), 12);
        //背景图带阴影，边距需扣除阴影大小
        int topShadow = Util.dipToPixel(getContext(), 4);
        int bottomShadow = Util.dipToPixel(getContext(), 10);
        int rightShadow = Util.dipToPixel(getContext(), 6);
        // Padding is the wanted spacing minus the shadow drawn inside the background: the top is
        // 12dp minus 4dp and the bottom 16dp minus 10dp, while the left 13.3dp is used as is.
        setPadding(Util.dipToPixel(getContext(), 13.3f), bookNameTopMargin - topShadow, leftRightPadding, bottomPadding - bottomShadow);
        setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_water_wave_rectangle));

        bookCover = new BookCoverView(getContext());
        bookCover.setId(R.id.id_book_cover);
        bookCover.setNeedRightMargin(true);
        LayoutParams layoutParams = new LayoutParams(Util.dipToPixel(getContext(), 94.37f), ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(bookCover, layoutParams);

        bookName = new TextView(getContext());
        bookName.setId(R.id.id_book_name);
        bookName.setTextColor(0xff222222);
        bookName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // Kept to one line with an end ellipsis, so a long name cannot push the price rows down.
        bookName.setLines(1);
        bookName.setEllipsize(TextUtils.TruncateAt.END);
        layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.id_book_cover);
        layoutParams.topMargin = topShadow;
        // The 12dp gap to the cover is reduced by the 6dp right shadow. The 4dp top margin
        // restores the trimmed top padding, so the name sits 8 plus 4, or 12dp, below the card's
        // top edge.
        layoutParams.leftMargin = bookNameLeftMargin - rightShadow;
        addView(bookName, layoutParams);

        curPrice = new TextView(getContext());
        curPrice.setId(R.id.id_book_cur_price);
        curPrice.setTextColor(0xffe8554d);
        curPrice.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        curPrice.getPaint().setFakeBoldText(true);
        layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.id_book_cover);
        // Sits below the name with a 12dp gap; remindPrice chains below this view the same way, so
        // changing these ids breaks the stack.
        layoutParams.addRule(RelativeLayout.BELOW, R.id.id_book_name);
        layoutParams.leftMargin = bookNameLeftMargin - rightShadow;
        layoutParams.topMargin = bookNameTopMargin;
        addView(curPrice, layoutParams);


        remindPrice = new TextView(getContext());
        remindPrice.setId(R.id.id_book_remind_price);
        remindPrice.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        remindPrice.setTextColor(0xffeebb45);
        layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.id_book_cover);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.id_book_cur_price);
        layoutParams.leftMargin = bookNameLeftMargin - rightShadow;
        layoutParams.topMargin = bookNameTopMargin;
        addView(remindPrice, layoutParams);

        // Has no id, because no other child is positioned against it.
        payNowButton = new TextView(getContext());
        payNowButton.setGravity(Gravity.CENTER);
        payNowButton.setTextColor(0xffffffff);
        payNowButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);

        payNowButton.setText(R.string.price_remind_pay_now);
        payNowButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_price_remind_pay_btn_selector));

        // Fixed at 80dp by 28dp and aligned to the right and bottom padding edges of the parent.
        layoutParams = new LayoutParams(Util.dipToPixel(getContext(), 80), Util.dipToPixel(getContext(), 28));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The 10dp margin adds back the shadow trimmed from the bottom padding, so the button ends
        // 6 plus 10, or 16dp, above the card's bottom edge.
        layoutParams.bottomMargin = bottomShadow;
        addView(payNowButton, layoutParams);
    }
}
