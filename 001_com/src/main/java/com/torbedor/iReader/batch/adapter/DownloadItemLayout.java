/*
 * Builds a download list row entirely in code: a FrameLayout root holds a horizontal content row,
 * with a check box and a bottom divider laid over it. The content row places a fixed-width cover,
 * then a text column that takes the remaining width, then a trailing "more" icon. The text column
 * stacks a title, a secondary name line and a status line made of an icon, a label and a count.
 * Each child is exposed as a public field so a binder can restyle, hide or fill it after
 * construction, and all sizes are read once into static fields when the class loads.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.batch.ui.view.BookCoverView;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;

public class DownloadItemLayout extends FrameLayout {

    /**
     * Resolved once, at class load, through PluginRely, so every row shares these pixel sizes.
     */
    private static final int coverWidth = PluginRely.getDimen(R.dimen.menu_setting_item_width_80);
    private static final int bottomPadding = PluginRely.getDimen(R.dimen.menu_setting_bottom_40);
    private static final int checkBoxWidth = PluginRely.getDimen(R.dimen.dp_35);
    private static final int moreIconWidth = PluginRely.getDimen(R.dimen.dp_30);
    private static final int horizontalPadding = PluginRely.getDimen(R.dimen.dp_20);
    private static final int verticalPadding = PluginRely.getDimen(R.dimen.dp_16);
    private static final int coverMargin = PluginRely.getDimen(R.dimen.dp_12);
    private static final int statusIconSize = PluginRely.getDimen(R.dimen.dp_11);
    private static final int smallMargin = PluginRely.getDimen(R.dimen.dp_8);
    private static final int tinyMargin = PluginRely.getDimen(R.dimen.dp_6);
    private static final int morePadding = PluginRely.getDimen(R.dimen.dp_5);
    private static final int lineWidth = PluginRely.getDimen(R.dimen.dp_1);

    private static final int downloadedColor = Color.parseColor("#8FC2EF");
    /**
     * Caps the divider at 2 pixels whatever lineWidth resolves to: a lineWidth of 3 gives 2, and a
     * lineWidth of 1 stays 1.
     */
    private static final int dividerHeight = Math.min(lineWidth, 2);

    /**
     * Public so binders can reach each part directly; the ids set in initViews also let
     * findViewById find them.
     */
    public LinearLayout contentLayout;
    public BookCoverView coverView;
    public TextView titleView;
    public TextView nameView;
    public ImageView statusIcon;
    public TextView statusText;
    public TextView countView;
    public ImageView moreIcon;
    public ThreeStateCheckBox checkBox;
    public View divider;

    public DownloadItemLayout(Context context) {
        this(context, null);
    }

    public DownloadItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors delegate here, so the child views exist whichever constructor
     * creates the row.
     */
    public DownloadItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the row spans its parent's width and is as
        // tall as its content.
        setLayoutParams(new ViewGroup.LayoutParams(-1, -2));

        contentLayout = new LinearLayout(context);
        contentLayout.setId(R.id.ll_download_content);
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.setLayoutParams(new LayoutParams(-1, -2));
        // Padding on all four sides; the status line adds its own bottom margin on top of the
        // bottom padding.
        contentLayout.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        addView(contentLayout);

        //添加封面布局
        coverView = new BookCoverView(context);
        coverView.setId(R.id.iv_download_cover);
        // The cover has a fixed width and a height that follows its content, and its right margin
        // separates it from the text.
        LinearLayout.LayoutParams paramsBook = new LinearLayout.LayoutParams(
                coverWidth, -2);
        paramsBook.rightMargin = coverMargin;
        coverView.setLayoutParams(paramsBook);
        contentLayout.addView(coverView);

        //添加文本展示布局
        LinearLayout llTxtContent = new LinearLayout(context);
        llTxtContent.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 gives the text column all the width left after the cover and
        // the more icon.
        LinearLayout.LayoutParams paramsTxt = new LinearLayout.LayoutParams(
                0, -2);
        paramsTxt.weight = 1;
        llTxtContent.setLayoutParams(paramsTxt);
        contentLayout.addView(llTxtContent);

        //添加标题
        titleView = new TextView(context);
        titleView.setId(R.id.tv_download_title);
        titleView.setTextColor(0xff222222);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams paramsTitle = new LinearLayout.LayoutParams(
                -2, -2);
        llTxtContent.addView(titleView, paramsTitle);

        //添加名字
        nameView = new TextView(context);
        nameView.setId(R.id.tv_download_name);
        // An alpha of 0x59 (89 of 255) is about 35% opacity of the same dark grey the title uses
        // at full opacity.
        nameView.setTextColor(0x59222222);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        nameView.setMaxLines(1);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams paramsDesc = new LinearLayout.LayoutParams(
                -2, -2);
        paramsDesc.topMargin = tinyMargin;
        llTxtContent.addView(nameView, paramsDesc);

        //添加下载布局
        LinearLayout llDownloadContent = new LinearLayout(context);
        llDownloadContent.setOrientation(LinearLayout.HORIZONTAL);
        // CENTER gravity centres the icon, label and count inside the status line.
        llDownloadContent.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams paramsDownload = new LinearLayout.LayoutParams(
                -2, -2);
        paramsDownload.topMargin = smallMargin;
        // This margin adds to the content row's own bottom padding, so the status line sits higher
        // above the divider.
        paramsDownload.bottomMargin = verticalPadding;
        llDownloadContent.setLayoutParams(paramsDownload);
        llTxtContent.addView(llDownloadContent);
        //添加下载完成
        statusIcon = new ImageView(context);
        statusIcon.setId(R.id.iv_download_status);
        LinearLayout.LayoutParams paramsIconStatus = new LinearLayout.LayoutParams(statusIconSize, statusIconSize);
        paramsIconStatus.rightMargin = tinyMargin;
        statusIcon.setLayoutParams(paramsIconStatus);
        statusIcon.setImageBitmap(VolleyLoader.getInstance().get(context, R.drawable.icon_downloaded));
        llDownloadContent.addView(statusIcon);

        statusText = new TextView(context);
        statusText.setId(R.id.tv_download_status);
        statusText.setTextColor(downloadedColor);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        // Default label text and colour marking a finished download; binders may replace or hide
        // it.
        statusText.setText("已下载");
        LinearLayout.LayoutParams paramsStatus = new LinearLayout.LayoutParams(
                -2, -2);
        paramsStatus.rightMargin = tinyMargin;
        llDownloadContent.addView(statusText, paramsStatus);


        //添加下载数目
        countView = new TextView(context);
        countView.setId(R.id.tv_download_count);
        countView.setTextColor(0x59222222);
        countView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        LinearLayout.LayoutParams paramsCount = new LinearLayout.LayoutParams(
                -1, -2);
        paramsCount.rightMargin = tinyMargin;
        llDownloadContent.addView(countView, paramsCount);

        //删除按钮
        moreIcon = new ImageView(context);
        moreIcon.setId(R.id.iv_download_more);
        LinearLayout.LayoutParams paramsMore = new LinearLayout.LayoutParams(
                moreIconWidth, -1);
        paramsMore.gravity = Gravity.CENTER;
        paramsMore.leftMargin = smallMargin;
        moreIcon.setLayoutParams(paramsMore);
        moreIcon.setPadding(morePadding, morePadding, morePadding, morePadding);
        moreIcon.setImageBitmap(VolleyLoader.getInstance().get(context, R.drawable.icon_more));
        contentLayout.addView(moreIcon);

        //添加CheckBox
        checkBox = new ThreeStateCheckBox(context);
        checkBox.setId(R.id.cb_download);
        // Added to the root, not to the content row, so the box overlaps the row's left edge;
        // CartoonPaintBinder moves contentLayout aside with a translation while the box is shown.
        LayoutParams paramsCheck = new LayoutParams(checkBoxWidth, -1);
        paramsCheck.leftMargin = horizontalPadding;
        // Binders may overwrite this margin, as CartoonPaintBinder does with PADDING_LARGE.
        paramsCheck.topMargin = bottomPadding;
        checkBox.setLayoutParams(paramsCheck);
        addView(checkBox);

        //分割线
        divider = new View(context);
        divider.setId(R.id.download_divider);
        LayoutParams paramsLine = new LayoutParams(
                -1, dividerHeight);
        // Bottom gravity pins the line to the row's bottom edge inside the FrameLayout; its side
        // margins reuse verticalPadding.
        paramsLine.gravity = Gravity.BOTTOM;
        paramsLine.leftMargin = verticalPadding;
        paramsLine.rightMargin = verticalPadding;
        divider.setLayoutParams(paramsLine);
        divider.setBackgroundColor(0xffeeeeee);
        addView(divider);
    }

}
