/*
 * Binds a downloaded audio album into a shared download row: cover, title, a speaker or author
 * subtitle, and a line showing episode count and storage size. Checkbox taps and row taps keep the
 * item's check status in step with the checkbox and report through the inherited actionListener.
 * The status icon opens a small popup whose delete entry reports through onItemClick. The
 * isMultiModeOn flag passed to each bind shows the checkbox, slides the content aside and hides
 * the status icon.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.reader.util.ThemeColors;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

class AlbumBinder extends DownloadItemViewHolder<VoiceAlbumInfo> {
    
    AlbumBinder(Context context, DownloadItemLayout itemView) {
        super(context, itemView);
    }
    
    @Override
    void bindItem(DownloadItemViewHolder holder, final VoiceAlbumInfo item, final boolean isMultiModeOn) {
        holder.coverView.setNeedVoice(false);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#f3f3f3")));
        holder.itemView.setBackgroundDrawable(background);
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
                    // The item gets the inverse of the checkbox's current status before
                    // toggleCheck flips the box, so the two end up agreeing. For example, a box at
                    // 1 sets the item to 0 and then shows unchecked. Outside multi-select the
                    // click only reports the item.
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
            // In multi-select the content shifts right by VIEW_HEIGHT pixels to clear the
            // checkbox. The else branch resets it to 0, so a row bound earlier in multi-select
            // does not stay shifted.
            holder.contentLayout.setTranslationX(VIEW_HEIGHT);
            
        } else {
            holder.contentLayout.setTranslationX(0);
        }
        holder.checkBox.setVisibility(isMultiModeOn ? View.VISIBLE : View.GONE);
        
        // album types 27 and 26 choose the cover mark and the subtitle source
        final int type = TextUtils.isEmpty(item.mAlbumType) ? 0 : Integer.parseInt(item.mAlbumType);
        // Type 27 takes its subtitle from the speaker description and type 26 from the author. In
        // both cases an empty value hides nameView. An empty mAlbumType parses as 0 and matches
        // neither branch.
        if (type == 27) {
            holder.coverView.setCoverType(1);
            String name = item.getAlbumSpeakerDesc();
            if (!StringUtil.isEmpty(name)) {
                holder.nameView.setText(name);
                holder.nameView.setVisibility(View.VISIBLE);
            } else {
                holder.nameView.setVisibility(View.GONE);
            }
        } else if (type == 26) {
            holder.coverView.setCoverType(2);
            if (!TextUtils.isEmpty(item.getTingAuthor())) {
                holder.nameView.setText(item.getTingAuthor());
                holder.nameView.setVisibility(View.VISIBLE);
            } else {
                holder.nameView.setVisibility(View.GONE);
            }
        }
        holder.coverView.setVisibility(View.VISIBLE);
        Util.setCover(holder.coverView, item.mCoverPic);
        // An empty name is replaced with one space and written back into the item, so later reads
        // of mAlbumName see the space too.
        if (TextUtils.isEmpty(item.mAlbumName)) {
            item.mAlbumName = " ";
        }
        holder.titleView.setText(item.mAlbumName);
        holder.tailIcon.setVisibility(View.GONE);
        holder.sizeText.setVisibility(View.GONE);
        // The status text is the count with its episode suffix, four spaces, then storageSpace
        // formatted by Util.fastFileSizeToM. A count of 12 starts the text with 12集.
        holder.statusView.setText(item.count + "集" + "    " + Util.fastFileSizeToM(item.storageSpace));
        // INVISIBLE rather than GONE keeps the icon's space, so the status text does not move when
        // the mode changes.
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
                // The offset defaults to -LINE_HEIGHT and changes only when getType() is 26, which
                // uses -ITEM_WIDTH. The 27 branch repeats the default. This tests getType(), not
                // the mAlbumType parsed above.
                int yOff = -LINE_HEIGHT;
                if (26 == item.getType()) {
                    yOff = -ITEM_WIDTH;
                } else if (27 == item.getType()) {
                    yOff = -LINE_HEIGHT;
                }
                mDropdown.showAsDropDown(holder.statusIcon, -LINE_HEIGHT, yOff);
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
