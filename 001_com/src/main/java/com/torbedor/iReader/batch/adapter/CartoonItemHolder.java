/*
 * Binds one ParserPaints entry into a reused download row: cover, title, author line, episode
 * count with storage size, a multi-select checkbox, and a status icon that opens a one-entry
 * delete popup. The item's check status is kept in step with the checkbox. Each user action goes
 * to the inherited actionListener: checkbox changes call onSelectionChanged, row taps call
 * onItemSelected, and the popup's delete entry calls onItemClick. All listeners are recreated on
 * each bind, so they close over the item the recycled holder shows now.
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
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.bookshelf.manager.BookshelfSyncManager;
import com.torbedor.iReader.cartoon.ParserPaints;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

class CartoonItemHolder extends DownloadItemViewHolder<ParserPaints> {

    CartoonItemHolder(Context context, DownloadItemLayout itemView) {
        super(context, itemView);
    }

    @Override
    void bindItem(final DownloadItemViewHolder holder, final ParserPaints item, final boolean isMultiModeOn) {
        holder.coverView.setNeedVoice(false);
        // Only the pressed state gets a drawable, so the row shows the light grey fill while
        // pressed and nothing otherwise.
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
                    // The new status is read from the checkbox before it toggles: a box showing 1
                    // makes the item 0, and any other status makes it 1. toggleCheck then brings
                    // the view in line, and onItemSelected below fires in both modes.
                    item.setCheckStatus(holder.checkBox.getCheckStatus() == 1 ? 0 : 1);
                    holder.checkBox.toggleCheck();
                }

                if (actionListener != null) {
                    actionListener.onItemSelected(item);
                }
            }
        });
        // Restores the tick from the item, so a recycled holder doesn't keep the previous row's
        // state.
        holder.checkBox.setCheckStatus(item.getCheckedStatus());

        // In multi mode the content moves right by VIEW_HEIGHT while the checkbox is shown;
        // otherwise any earlier offset is undone.
        if (isMultiModeOn){
            holder.contentLayout.setTranslationX(VIEW_HEIGHT);
        }else {
            holder.contentLayout.setTranslationX(0);
        }

        holder.checkBox.setVisibility(isMultiModeOn ? View.VISIBLE:View.GONE);

        holder.coverView.setCoverType(2);
        holder.coverView.setVisibility(View.VISIBLE);
        // An empty cartoon id falls back to 0 for the cover URL; a non-empty id must parse as an
        // int.
        String url = BookshelfSyncManager.getCoverUrl(28, StringUtil.isEmpty(item.mCartoonId) ? 0 : Integer.parseInt(item.mCartoonId));
        Util.setCover(holder.coverView, url);

        // Without an author the line is removed from layout rather than left blank.
        if (!TextUtils.isEmpty(item.mCartoonAuthor)) {
            holder.nameView.setText(item.mCartoonAuthor);
            holder.nameView.setVisibility(View.VISIBLE);
        } else {
            holder.nameView.setVisibility(View.GONE);
        }

        holder.titleView.setText(item.mCartoonName);

        holder.tailIcon.setVisibility(View.GONE);
        holder.sizeText.setVisibility(View.GONE);

        // Status reads as the episode count with its unit, four spaces, then the storage size
        // formatted by Util.fastFileSizeToM.
        holder.statusView.setText(item.count + "话" + "    " + Util.fastFileSizeToM(item.storageSpace));

        // INVISIBLE rather than GONE keeps the icon's space in multi mode, so the row layout
        // doesn't shift.
        holder.statusIcon.setVisibility(isMultiModeOn ?View.INVISIBLE:View.VISIBLE);
        holder.statusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View menuView = mLayoutInflater.inflate(R.layout.download_op_menu, null);
                final TextView deleteMenu = (TextView) menuView.findViewById(R.id.menu_delete);
                final PopupWindow mDropdown;
                // The delete entry's background follows the night setting as it is when the menu
                // opens.
                if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                    deleteMenu.setBackgroundResource(R.drawable.booklibrary_right_menu_night_bg);
                } else {
                    deleteMenu.setBackgroundResource(R.drawable.booklibrary_right_menu_bg);
                }

                int normalColor = context.getResources().getColor(R.color.colorContent);
                // normalColor is faded first, so the pressed and disabled colors are derived from
                // the already faded value.
                normalColor = ThemeColors.applyAlpha(normalColor, 0.65f);
                int pressColor = ThemeColors.applyAlpha(normalColor, 0.5f);// 透明度50%
                int disableColor = ThemeColors.applyAlpha(normalColor, 0.3f);// 透明度30%
                deleteMenu.setTextColor(Util.createColorStateList(normalColor, pressColor, disableColor));

                // A focusable popup with a background set below, so touches outside it dismiss it;
                // it is placed with offsets from the status icon.
                mDropdown = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                mDropdown.setOutsideTouchable(true);
                mDropdown.setBackgroundDrawable(new BitmapDrawable());
                mDropdown.showAsDropDown(holder.statusIcon,-LINE_HEIGHT,- ITEM_WIDTH);

                deleteMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The popup is closed before the listener runs, so it is gone whatever the
                        // delete handling does next.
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
