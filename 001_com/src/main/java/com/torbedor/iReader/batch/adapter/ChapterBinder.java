/*
 * Binds one downloaded chapter into the same download row used for albums. It hides the cover,
 * subtitle and size views and shows the title plus a line with duration and size. Checkbox and row
 * taps update the chapter's check status and call actionListener. The status icon's popup delete
 * entry calls onItemClick.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.reader.util.ThemeColors;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ChapterBean;

class ChapterBinder extends DownloadItemViewHolder<ChapterBean> {
    
    private static final String DURATION_PREFIX = "时长 ";
    
    ChapterBinder(Context context, DownloadItemLayout itemView) {
        super(context, itemView);
    }
    
    @Override
    void bindItem(DownloadItemViewHolder holder, final ChapterBean item, final boolean isMultiModeOn) {
        // Chapter rows have no cover, so horizontal padding and a top padding are set here on
        // every bind.
        holder.contentLayout.setPadding(PADDING_LARGE, PADDING_MEDIUM, PADDING_LARGE, 0);
        holder.coverView.setNeedVoice(false);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#f3f3f3")));
        holder.itemView.setBackgroundDrawable(background);
        // The cast requires the checkbox's layout params to be FrameLayout.LayoutParams. The
        // margin is changed in place to push the checkbox down by PADDING_LARGE.
        FrameLayout.LayoutParams checkBoxParams = (FrameLayout.LayoutParams) holder.checkBox.getLayoutParams();
        checkBoxParams.topMargin = PADDING_LARGE;
        holder.checkBox.setOnActionClickedListener(new ThreeStateCheckBox.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(boolean isChecked) {
                item.setCheckStatus(isChecked ? 1 : 0);
                if (actionListener != null) {
                    actionListener.onSelectionChanged();
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMultiModeOn) {
                    // The item first takes the opposite of the box's current status, then
                    // toggleCheck flips the box to match. This happens only in multi-select;
                    // otherwise the tap just reports the item.
                    item.setCheckStatus(holder.checkBox.getCheckStatus() == 1 ? 0 : 1);
                    holder.checkBox.toggleCheck();
                }
                if (actionListener != null) {
                    actionListener.onItemSelected(item);
                }
            }
        });
        holder.checkBox.setCheckStatus(item.getCheckedStatus());
        if (isMultiModeOn) {
            // The else branch undoes the multi-select shift, because the same holder may have been
            // bound with the mode on.
            holder.contentLayout.setTranslationX(VIEW_HEIGHT);
        } else {
            holder.contentLayout.setTranslationX(0);
        }
        holder.checkBox.setVisibility(isMultiModeOn ? View.VISIBLE : View.GONE);
        // Name, cover and size views are hidden on every chapter bind. The size is shown inside
        // the status text instead.
        holder.nameView.setVisibility(View.GONE);
        holder.coverView.setVisibility(View.GONE);
        holder.sizeText.setVisibility(View.GONE);
        holder.titleView.setText(item.mChapterName);
        // mDuration is divided by 1000 with long division, so fractions drop: 125900 becomes 125
        // before Util.getFormatDuration formats it.
        String chapterDuration = DURATION_PREFIX + Util.getFormatDuration(item.mDuration / 1000l);
        holder.statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        // An empty mSize string counts as size 0. Otherwise it is parsed as a long and passed to
        // Util.fastFileSizeToM, after four spaces that follow the duration.
        holder.statusView.setText(chapterDuration + "    " + Util.fastFileSizeToM(StringUtil.isEmpty(item.mSize) ? 0 : Long.parseLong(item.mSize)));
        holder.statusIcon.setVisibility(isMultiModeOn ? View.INVISIBLE : View.VISIBLE);
        holder.statusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View contentView = inflater.inflate(R.layout.download_op_menu, null);
                TextView menuDelete = (TextView) contentView.findViewById(R.id.menu_delete);
                if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                    menuDelete.setBackgroundResource(R.drawable.booklibrary_right_menu_night_bg);
                } else {
                    menuDelete.setBackgroundResource(R.drawable.booklibrary_right_menu_bg);
                }
                int contentTextColor = ThemeColors.applyAlpha(context.getResources().getColor(R.color.colorContent), 0.65f);
                int pressedTextColor = ThemeColors.applyAlpha(contentTextColor, 0.5f);
                int disabledTextColor = ThemeColors.applyAlpha(contentTextColor, 0.3f);
                menuDelete.setTextColor(Util.createColorStateList(contentTextColor, pressedTextColor, disabledTextColor));
                final PopupWindow mDropdown = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                mDropdown.setOutsideTouchable(true);
                mDropdown.setBackgroundDrawable(new BitmapDrawable());
                // Unlike album rows, chapters always use -LINE_HEIGHT for both popup offsets.
                mDropdown.showAsDropDown(holder.statusIcon, -LINE_HEIGHT, -LINE_HEIGHT);
                menuDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDropdown.dismiss();
                        if (actionListener != null) {
                            actionListener.onItemClick(item);
                        }
                    }
                });
            }
        });
        holder.selectContainer.getLayoutParams().height = MAX_LINES;
    }
}
