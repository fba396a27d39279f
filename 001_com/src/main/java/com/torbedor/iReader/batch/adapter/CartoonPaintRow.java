/*
 * Builds a cartoon episode row in code and binds a CartoonPaint to it. The constructor lays out
 * the views once per holder: a checkbox, a single-line title, an empty status strip under the
 * title, a right-aligned status label and a thin divider. bindHolder then sets text, status label
 * and background for the current bean. A check change is written straight into the bean's
 * mCheckStatus and announced by broadcasting an "action_cartoon_check" intent through
 * ActionManager. Only free or bought episodes count as selectable.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

class CartoonPaintRow extends BaseDownloadViewHolder<CartoonPaint> {

    private TextView titleView;
    private TextView statusView;
    private ThreeStateCheckBox checkBox;
    /**
     * Kept for the string lookups in bindHolder.
     */
    private Context context;

    /**
     * The RelativeLayout row is added to itemView first and the divider after it.
     */
    CartoonPaintRow(LinearLayout itemView, Context context) {
        super(itemView, context);
        this.context = context;
        RelativeLayout rlRoot = new RelativeLayout(context);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height taken from the content.
        rlRoot.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        rlRoot.setPadding(0, Util.dipToPixel(context, 10), 0, Util.dipToPixel(context, 10));

        checkBox = new ThreeStateCheckBox(context);
        // Ids are set on the checkbox and the title because the RIGHT_OF and BELOW rules below
        // refer to them by id.
        checkBox.setId(R.id.id_download_iv_select);
        checkBox.setLayoutParams(new RelativeLayout.LayoutParams(Util.dipToPixel(context, 35), Util.dipToPixel(context, 30)));
        ((RelativeLayout.LayoutParams) checkBox.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        ((RelativeLayout.LayoutParams) checkBox.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        ((RelativeLayout.LayoutParams) checkBox.getLayoutParams()).rightMargin = Util.dipToPixel(context, 10);
        rlRoot.addView(checkBox);

        titleView = new TextView(context);
        titleView.setId(R.id.id_download_tv_audio);
        titleView.setLayoutParams(new RelativeLayout.LayoutParams(-2, -2));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // Capped at one line and a fixed maximum width and ending in an ellipsis, so long names
        // stay short of the right-aligned status label.
        titleView.setMaxWidth(context.getResources().getDimensionPixelOffset(R.dimen.download_title_max_width));
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextColor(ContextCompat.getColor(context, R.color.color_222222));
        ((RelativeLayout.LayoutParams) titleView.getLayoutParams()).rightMargin = Util.dipToPixel(context, 5);
        ((RelativeLayout.LayoutParams) titleView.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        ((RelativeLayout.LayoutParams) titleView.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, checkBox.getId());
        rlRoot.addView(titleView);

        LinearLayout llStatus = new LinearLayout(context);
        llStatus.setId(R.id.id_download_ll_status);
        llStatus.setOrientation(LinearLayout.HORIZONTAL);
        // The strip is 75dp wide and sits below the title and right of the checkbox; no children
        // are added to it here.
        llStatus.setLayoutParams(new RelativeLayout.LayoutParams(Util.dipToPixel(context, 75), -2));
        ((RelativeLayout.LayoutParams) llStatus.getLayoutParams()).addRule(RelativeLayout.BELOW, titleView.getId());
        ((RelativeLayout.LayoutParams) llStatus.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, checkBox.getId());
        rlRoot.addView(llStatus);

        statusView = new TextView(context);
        statusView.setLayoutParams(new RelativeLayout.LayoutParams(-2, -2));
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        // This initial text and color are replaced on every bind.
        statusView.setText(context.getString(R.string.selections_need_to_buy));
        statusView.setGravity(Gravity.CENTER);
        statusView.setTextColor(PluginRely.getColor(R.color.theme_red_font_color));
        ((RelativeLayout.LayoutParams) statusView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        ((RelativeLayout.LayoutParams) statusView.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        ((RelativeLayout.LayoutParams) statusView.getLayoutParams()).rightMargin = context.getResources().getDimensionPixelOffset(R.dimen.dp_12);
        rlRoot.addView(statusView);

        itemView.addView(rlRoot);

        View line = new View(context);
        // The divider is one dp in pixels, capped at 2: if 1dp maps to 3px the line is 2px, and if
        // it maps to 1px it stays 1px.
        line.setLayoutParams(new LinearLayout.LayoutParams(-1, Math.min(2, Util.dipToPixel(context, 1))));
        line.setBackgroundColor(Color.parseColor("#eeeeee"));
        itemView.addView(line);
    }

    @Override
    void bindHolder(BaseDownloadViewHolder baseHolder, final CartoonPaint bean) {
        // The checkbox is set from the bean first, since the holder may still show an earlier
        // bean's state.
        checkBox.setCheckStatus(bean.getCheckedStatus());

        String name = bean.mPaintName;
        titleView.setText(name);

        // Branch order matters: an episode that is neither free nor bought shows the buy label
        // even if it is downloaded. Only a selectable episode can show the downloaded label, and
        // any other selectable one hides the label.
        if (!isSelectable(bean)) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setTextColor(ThemeManager.getInstance().getColor(R.color.theme_red_font_color));
            statusView.setText(context.getString(R.string.selections_need_to_buy));
        } else if (bean.isDownloaded()) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setTextColor(Color.parseColor("#8FC2EF"));
            statusView.setText(context.getString(R.string.download_text_downloaded));
        } else {
            statusView.setVisibility(View.GONE);
        }

        // The pressed highlight is only set while the checkbox is enabled, so disabled rows give
        // no touch feedback.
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
                // Writes the bean directly, then broadcasts so receivers of that action learn of
                // the change.
                bean.mCheckStatus = isChecked ? 1 : 0;

                ActionManager.sendBroadcast(new Intent("action_cartoon_check"));
            }
        });

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Row taps do nothing while the checkbox is disabled. Otherwise the status is read
                // before toggling, so 1 becomes 0 and any other value becomes 1.
                if (!checkBox.isDisabled()) {
                    bean.mCheckStatus = checkBox.getCheckStatus() == 1 ? 0 : 1;
                    checkBox.toggleCheck();

                    ActionManager.sendBroadcast(new Intent("action_cartoon_check"));
                }
            }
        });
    }

    @Override
    boolean isSelectable(CartoonPaint bean) {
        // True for free or bought episodes; bindHolder gives the buy label to every other episode.
        return bean.isFree || bean.isBuy;
    }
}
