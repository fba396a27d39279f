/*
 * A list adapter for editing channels in a grid. It tracks one selected position and an edit-mode
 * flag. The add, remove and move methods change the shared channel list in place and set the
 * changed flag. The host calls notifyDataSetChanged afterwards, and getView then draws the
 * selection highlight and the edit markers from these fields.
 */
package com.torbedor.iReader.ui.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookLibrary.model.Channel;

import java.util.ArrayList;
import java.util.List;

public class ChannelEditAdapter extends BaseAdapter {
    private List<Channel> channels;
    /**
     * Index of the highlighted channel. removeChannel keeps it pointing at the same channel when
     * an earlier entry goes away. moveChannel does not touch it.
     */
    private int selectedPosition = 0;
    /**
     * Set to true by every add, remove and move. Only setChanged clears it, so a caller can tell
     * whether the list was edited since it last reset the flag.
     */
    private boolean changed = false;
    /**
     * When true, getView shows the editing icon on editable channels and disables the non-editable
     * ones.
     */
    private boolean editMode = false;

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }


    public ChannelEditAdapter(List<Channel> channel) {
        channels = channel;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public int getCount() {
        return channels == null ? 0 : channels.size();
    }


    public Channel getChannel(int position) {
        // Returns null when the list is null or the position is past the end. getView then
        // dereferences the result, so it must only be asked for positions below getCount.
        return channels != null && position < channels.size() ? channels
                .get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row. convertView is not reused, so no state carries over
        // between rows.
        View view = LayoutInflater
                .from(APP.getAppContext()).inflate(R.layout.booklibrary_item_grid_channel, null);
        TextView tv = (TextView) view.findViewById(R.id.tv_channel);
        ImageView iv = (ImageView) view.findViewById(R.id.iv_editing);
        Channel channel = getChannel(position);
        tv.setText(channel.name);
        // The icon is VISIBLE only when edit mode is on and the channel is editable. INVISIBLE
        // keeps the space it takes, so every cell keeps the same size.
        iv.setVisibility(editMode && channel.isEditable ? View.VISIBLE : View.INVISIBLE);
        if (channel.isEditable == false && editMode) {
            // editMode is always true inside this branch, so the alpha is always 0. The fixed
            // channel's background is hidden while it is disabled.
            tv.getBackground().setAlpha(editMode ? 0 : 255);
            tv.setEnabled(false);
        } else {
            tv.setEnabled(true);
        }
        // The selected channel gets the accent text colour and every other channel the primary
        // colour.
        if (position == selectedPosition) {
            tv.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
        } else {
            tv.setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));
        }
        return view;
    }

    @Override
    public Object getItem(int position) {
        return getChannel(position);
    }

    public void addChannel(Channel item) {
        if (channels == null) {
            channels = new ArrayList<Channel>();
        }
        changed = true;
        channels.add(item);
    }

    public void removeChannel(int position) {
        if (channels == null) {
            channels = new ArrayList<Channel>();
        }
        if (position >= 0 && position < getCount()) {
            // Example: with the selection at 3, removing 1 moves it to 2, so it still marks the
            // same channel. Removing the selected channel itself resets it to 0, and removing a
            // later one leaves it alone.
            if (position == selectedPosition) {
                selectedPosition = 0;
            } else if (position < selectedPosition) {
                selectedPosition--;
            }
            changed = true;
            channels.remove(position);
        }

    }

    public void moveChannel(int dragPosition, int dropPosition) {
        Channel channel = getChannel(dragPosition);

        if (dragPosition < dropPosition) {
            // Moving forward inserts the copy after the target first, then removes the original.
            // Example: [A,B,C,D], drag 1 to drop 2 gives [A,B,C,B,D] and then [A,C,B,D].
            channels.add(dropPosition + 1, channel);
            channels.remove(dragPosition);
        } else {
            // Moving backward inserts first, which shifts the original one place right, hence the
            // +1. Example: [A,B,C,D], drag 2 to drop 0 gives [C,A,B,C,D] and then [C,A,B,D].
            channels.add(dropPosition, channel);
            channels.remove(dragPosition + 1);

        }
        changed = true;
    }

    public void setEditMode(boolean isDelete) {
        this.editMode = isDelete;
    }

}
