/*
 * Builds a chapter row for the batch download screen in code and binds ChapterBean data into it.
 * The constructor creates the views once and keeps them in fields. bindHolder then sets the check
 * state, downloaded marker, title, duration and buy label on each bind. isSelectable decides
 * whether a chapter can be bought-free chosen, and selection changes are sent as an
 * action_batch_download_check broadcast, not a listener callback.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ChapterBean;

/**
 * 分集下载行
 */
class ChapterRowHolder extends BaseDownloadViewHolder<ChapterBean> {

    /**
     * Kept so bindHolder can read string resources after construction.
     */
    private Context context;

    private ImageView statusIcon;
    private ThreeStateCheckBox checkBox;
    private TextView titleView;
    private TextView durationView;
    private TextView buyView;

    ChapterRowHolder(LinearLayout itemView, Context context) {
        super(itemView, context);
        this.context = context;

        RelativeLayout rlRoot = new RelativeLayout(context);
        rlRoot.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rlRoot.setPadding(0, Util.dipToPixel(context, 10), 0, Util.dipToPixel(context, 10));

        checkBox = new ThreeStateCheckBox(context);
        checkBox.setId(R.id.id_download_iv_select);
        // -1 is the value of RelativeLayout.TRUE, so the rules below pin the checkbox to the
        // parent's left edge and centre it vertically.
        checkBox.setLayoutParams(new RelativeLayout.LayoutParams(Util.dipToPixel(context, 35), Util.dipToPixel(context, 30)));
        ((RelativeLayout.LayoutParams)checkBox.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
        ((RelativeLayout.LayoutParams)checkBox.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, -1);
        ((RelativeLayout.LayoutParams)checkBox.getLayoutParams()).rightMargin = Util.dipToPixel(context, 10);
        rlRoot.addView(checkBox);

        // RelativeLayout rules refer to sibling views by id. That is why the checkbox, title and
        // status row each get setId before other views point at them.
        titleView = new TextView(context);
        titleView.setId(R.id.id_download_tv_audio);
        titleView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextColor(ContextCompat.getColor(context, R.color.color_222222));
        ((RelativeLayout.LayoutParams)titleView.getLayoutParams()).rightMargin = Util.dipToPixel(context, 5);
        ((RelativeLayout.LayoutParams)titleView.getLayoutParams()).bottomMargin = Util.dipToPixel(context, 6);
        ((RelativeLayout.LayoutParams)titleView.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, checkBox.getId());
        rlRoot.addView(titleView);

        LinearLayout llStatus = new LinearLayout(context);
        llStatus.setId(R.id.id_download_ll_status);
        llStatus.setOrientation(LinearLayout.HORIZONTAL);
        // The status row is a fixed 75dp wide, below the title and right of the checkbox. This
        // width sets where the buy label starts.
        llStatus.setLayoutParams(new RelativeLayout.LayoutParams(Util.dipToPixel(context, 75), ViewGroup.LayoutParams.WRAP_CONTENT));
        ((RelativeLayout.LayoutParams)llStatus.getLayoutParams()).addRule(RelativeLayout.BELOW, titleView.getId());
        ((RelativeLayout.LayoutParams)llStatus.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, checkBox.getId());
        rlRoot.addView(llStatus);

        statusIcon = new ImageView(context);
        statusIcon.setId(R.id.id_download_iv_status);
        statusIcon.setLayoutParams(new LinearLayout.LayoutParams(Util.dipToPixel(context, 11), Util.dipToPixel(context, 11)));
        statusIcon.setImageResource(R.drawable.icon_downloaded);
        ((LinearLayout.LayoutParams)statusIcon.getLayoutParams()).rightMargin = Util.dipToPixel(context, 3);
        llStatus.addView(statusIcon);

        durationView = new TextView(context);
        durationView.setId(R.id.id_download_tv_duration);
        durationView.setLayoutParams(new LinearLayout.LayoutParams(Util.dipToPixel(context, 68), ViewGroup.LayoutParams.WRAP_CONTENT));
        // setTextSize without a unit uses sp, unlike the dip sizes given to the other text views.
        durationView.setTextSize(10);
        durationView.setTextColor(Color.parseColor("#999999"));
        llStatus.addView(durationView);


        // The buy label has no id because no rule refers to it. It sits below the title, right of
        // the status row.
        buyView = new TextView(context);
        buyView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        buyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        buyView.setText(context.getString(R.string.selections_need_to_buy));
        buyView.setGravity(Gravity.CENTER);
        buyView.setTextColor(PluginRely.getColor(R.color.theme_red_font_color));
        ((RelativeLayout.LayoutParams)buyView.getLayoutParams()).addRule(RelativeLayout.BELOW, titleView.getId());
        ((RelativeLayout.LayoutParams)buyView.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, llStatus.getId());
        rlRoot.addView(buyView);

        itemView.addView(rlRoot);
        View line = new View(context);
        // The divider is 1dp capped at 2 pixels. For example, if 1dp converts to 3 pixels, the
        // line is 2 pixels tall.
        line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.min(2, Util.dipToPixel(context, 1))));
        line.setBackgroundColor(Color.parseColor("#eeeeee"));
        itemView.addView(line);
    }

    @Override
    void bindHolder(BaseDownloadViewHolder holder, final ChapterBean bean) {
        checkBox.setCheckStatus(bean.getCheckedStatus());
        // GONE removes the downloaded icon's space, so for chapters not yet downloaded the
        // duration moves left.
        statusIcon.setVisibility(bean.isDownloaded() ? View.VISIBLE : View.GONE);
        String titleString = bean.mChapterName;
        titleView.setText(titleString);
        String duration = context.getString(R.string.downloaded_duration) + Util.getFormatDuration(bean.mDuration / 1000);
        durationView.setText(duration);
        // The label stays INVISIBLE for chapters that can be selected, so the row keeps the same
        // layout.
        buyView.setVisibility(isSelectable(bean) ? View.INVISIBLE : View.VISIBLE);
        // A disabled checkbox also turns off the pressed-state background, so rows that cannot be
        // selected give no touch feedback.
        if (!checkBox.isDisabled()) {
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#f3f3f3")));
            itemView.setBackgroundDrawable(background);
        } else {
            itemView.setBackgroundDrawable(null);
        }
        checkBox.setOnActionClickedListener(new ThreeStateCheckBox.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(boolean isChecked) {
                bean.mCheckStatus = isChecked ? 1 : 0;
                ActionManager.sendBroadcast(new Intent("action_batch_download_check"));
            }
        });
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A disabled checkbox makes row taps do nothing. Otherwise mCheckStatus is set to
                // the opposite of the box's status before toggleCheck, then the broadcast is sent.
                if (!checkBox.isDisabled()) {
                    bean.mCheckStatus = checkBox.getCheckStatus() == 1 ? 0 : 1;
                    checkBox.toggleCheck();
                    ActionManager.sendBroadcast(new Intent("action_batch_download_check"));
                }
            }
        });
    }

    @Override
    boolean isSelectable(ChapterBean bean) {
        // A chapter can be selected when either isBuy or isFree is exactly 1. Any other values
        // leave it needing purchase and show the buy label.
        return 1 == bean.isBuy || 1 == bean.isFree;
    }
}
