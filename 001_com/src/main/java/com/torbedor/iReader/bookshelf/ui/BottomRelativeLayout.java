/*
 * Bottom bar shown while editing the shelf. It inflates its button row, tags each button with a
 * number, and sends every click through one shared listener to a ShelfGrid.BottomClickListener. A
 * red dot on the "more" button is shown from a stored flag that defaults to true. It is hidden and
 * saved as false the first time "more" is clicked while a listener is set. The enable helpers walk
 * the view tree recursively, so a disabled button also disables its icon and text children.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ThemeLinearLayout;

public class BottomRelativeLayout extends ThemeLinearLayout{
    private TextView countText;
    private View deleteLayout;
    private View moreLayout;
    private View moveLayout;
    private View addToBooklistLayout;
    private View detailLayout;

    private View redPoint;
    private ShelfGrid.BottomClickListener bottomClickListener;

    /**
     * Preference key for the red dot; a missing value reads as true, so the dot stays until
     * cleared once.
     */
    private final String redPointKey = "key_more_red_point";

    public BottomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    public BottomRelativeLayout(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.bookshelf_bottom_bar_content, this);
        countText = (TextView) findViewById(R.id.tv_count);
        Util.setContentDesc(countText, "bookshelf_delete_num");
        deleteLayout = findViewById(R.id.tv_delete_layout);
        moveLayout = findViewById(R.id.tv_move_layout);
        addToBooklistLayout = findViewById(R.id.tv_add_to_booklist_layout);
        detailLayout = findViewById(R.id.tv_detail_layout);
        moreLayout = findViewById(R.id.tv_more_layout);
        redPoint = findViewById(R.id.red_point);
        // The stored flag decides visibility at creation, so a cleared dot stays hidden in later
        // instances.
        redPoint.setVisibility(SPHelper.getInstance().getBoolean(redPointKey, true) ? VISIBLE : GONE);

        // 标记各按钮的操作类型
        deleteLayout.setTag(1);
        // The tag numbers are not in layout order (delete 1, move 2, detail 3, more 5, booklist
        // 6), so a receiver must match by tag value, not by position.
        moveLayout.setTag(2);
        addToBooklistLayout.setTag(6);
        detailLayout.setTag(3);
        moreLayout.setTag(5);

        deleteLayout.setOnClickListener(itemClickListener);
        moveLayout.setOnClickListener(itemClickListener);
        addToBooklistLayout.setOnClickListener(itemClickListener);
        detailLayout.setOnClickListener(itemClickListener);
        moreLayout.setOnClickListener(itemClickListener);

        Drawable big2 = APP.getResources().getDrawable(R.drawable.bookshelf_edit_del_bg);
        countText.setBackgroundDrawable(big2);
    }


    /**
     * Created as a field initializer, so it already exists when initViews, called from the
     * constructors, attaches it to the buttons.
     */
    private OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // With no listener set, clicks do nothing, and the red dot is not cleared either.
            if (bottomClickListener != null) {
                bottomClickListener.onClick(view);
                // 第一次 安装 才会 有 小红点
                if (view == moreLayout) {
                    // The visibility check means the preference is written at most once per view
                    // instance.
                    if (redPoint.getVisibility() == VISIBLE) {
                        redPoint.setVisibility(GONE);
                        SPHelper.getInstance().setBoolean(redPointKey, false);
                    }
                }
            }
        }
    };

    public void setIBottomClickListener(ShelfGrid.BottomClickListener l) {
        bottomClickListener = l;
    }

    @SuppressLint("SetTextI18n")
    public void setDeleteCount(int count) {
        // The count argument is not used; the badge is hidden whatever value is passed.
        countText.setVisibility(View.GONE);
    }

    public void setViewBg(boolean isClickble) {
        setChildViewEnable(this, isClickble);
    }

    /**
     * The view itself is changed first, then every descendant depth-first, so a container and all
     * its children end in the same enabled state.
     */
    public void setChildViewEnable(View root, boolean enable) {
        root.setEnabled(enable);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            int childCount = group.getChildCount();
            for (int j = 0; j < childCount; j++) {
                setChildViewEnable(group.getChildAt(j), enable);
            }

        }
    }

    /**
     * The null guard means a call made before the layout is inflated does nothing.
     */
    public void setBooklistEnable(boolean isEnable) {
        if (addToBooklistLayout != null) {
            setChildViewEnable(addToBooklistLayout, isEnable);
        }
    }

    /**
     * 更多可以随时点击
     */
    public void setMoreLayoutEnable() {
        // After setViewBg(false) disables the whole bar, calling this turns the more button and
        // its children back on.
        setChildViewEnable(moreLayout, true);
    }
}
