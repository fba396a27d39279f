/*
 * Binds a CartoonPaint to a download list row. It restyles the shared row views for a single-line
 * entry that shows the paint name and its size, and it wires three touch paths. Check box taps,
 * and row taps in multi-select mode, write the item's check status and tell actionListener about
 * the change. A row tap also reports the item as selected, and the status icon opens a one-entry
 * popup whose action hands the item to actionListener's onItemClick. All three listeners are set
 * again on each bind, so a recycled row never keeps the previous item's closures.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import app.reader.util.ThemeColors;

class CartoonPaintBinder extends DownloadItemViewHolder<CartoonPaint> {

    CartoonPaintBinder(Context context, DownloadItemLayout itemView) {
        super(context, itemView);
    }

    @Override
    void bindItem(DownloadItemViewHolder holder, final CartoonPaint item, final boolean isMultiModeOn) {
        //contentLayout
        holder.contentLayout.setPadding(PADDING_LARGE, PADDING_MEDIUM, PADDING_LARGE, 0);
        //coverView
        holder.coverView.setNeedVoice(false);
        //itemView
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(Color.parseColor("#f3f3f3")));
        holder.itemView.setBackgroundDrawable(drawable);
        //checkBox
        ((FrameLayout.LayoutParams) holder.checkBox.getLayoutParams()).topMargin = PADDING_LARGE;
        // Maps the box's boolean onto the item's status, 1 for checked and 0 for unchecked, before
        // notifying, so the listener already reads the new value.
        holder.checkBox.setOnActionClickedListener(new ThreeStateCheckBox.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(boolean checked) {
                item.setCheckStatus(checked ? 1 : 0);
                if (actionListener != null) {
                    actionListener.onSelectionChanged();
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In multi-select mode a row tap flips the check: a status of 1 becomes 0, and any
                // other status becomes 1. The item is updated before the box itself toggles.
                if (isMultiModeOn) {
                    int toggle = holder.checkBox.getCheckStatus() == 1 ? 0 : 1;
                    item.setCheckStatus(toggle);
                    holder.checkBox.toggleCheck();
                }
                // Reached in both modes, so a plain tap and a multi-select toggle both report the
                // item.
                if (actionListener != null) {
                    actionListener.onItemSelected(item);
                }
            }
        });

        //刷新状态改变
        holder.checkBox.setCheckStatus(item.getCheckedStatus());
        // In multi-select mode the content slides right by VIEW_HEIGHT to make room for the
        // visible check box; otherwise the offset goes back to 0.
        if (isMultiModeOn) {
            holder.contentLayout.setTranslationX(VIEW_HEIGHT);
        } else {
            holder.contentLayout.setTranslationX(0);
        }

        holder.checkBox.setVisibility(isMultiModeOn ? View.VISIBLE : View.GONE);
        holder.nameView.setVisibility(View.GONE);
        holder.coverView.setVisibility(View.GONE);
        holder.sizeText.setVisibility(View.VISIBLE);

        holder.titleView.setText(item.mPaintName);
        holder.titleView.setMaxLines(1);
        holder.titleView.setEllipsize(TextUtils.TruncateAt.END);
        holder.statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        holder.statusView.setText(Util.fastFileSizeToM(item.mPaintSize));

        // INVISIBLE rather than GONE keeps the icon's space during multi-select, so the row's
        // layout does not shift.
        holder.statusIcon.setVisibility(isMultiModeOn ? View.INVISIBLE : View.VISIBLE);
        holder.statusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new menu view and popup are built on each tap; nothing carries over between
                // taps.
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.download_op_menu, null);

                TextView mTextView = (TextView) layout.findViewById(R.id.menu_delete);

                if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                    mTextView.setBackgroundResource(R.drawable.booklibrary_right_menu_night_bg);
                } else {
                    mTextView.setBackgroundResource(R.drawable.booklibrary_right_menu_bg);
                }

                // The pressed and disabled colours are derived from the normal colour, so all
                // three follow the theme's content colour.
                int colorNormal = ThemeColors.applyAlpha(context.getResources().getColor(R.color.colorContent), 0.65F);
                int colorPressed = ThemeColors.applyAlpha(colorNormal, 0.5F);
                int colorDisable = ThemeColors.applyAlpha(colorNormal, 0.3F);
                mTextView.setTextColor(Util.createColorStateList(colorNormal, colorPressed, colorDisable));

                // The popup is focusable, and with outside touch enabled and a background drawable
                // set, a tap outside it closes the window.
                final PopupWindow mDropdown = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                mDropdown.setOutsideTouchable(true);
                mDropdown.setBackgroundDrawable(new BitmapDrawable());
                // The negative offsets shift the popup up and to the left of the icon by
                // LINE_HEIGHT on each axis.
                mDropdown.showAsDropDown(holder.statusIcon, -LINE_HEIGHT, -LINE_HEIGHT);
                mTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The popup is closed before the callback runs, so it does not stay over
                        // whatever the listener does next.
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
