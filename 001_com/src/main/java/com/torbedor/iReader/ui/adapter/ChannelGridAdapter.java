/*
 * A read-only grid adapter that shows each channel's name with its grid-cell background and a
 * "new" tag icon. It serves the same list it was built with. addChannel and removeChannel change
 * that list directly, and the caller must notify the adapter afterwards for the grid to update.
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

public class ChannelGridAdapter extends BaseAdapter {
    private List<Channel> channels;


    public ChannelGridAdapter(List<Channel> channel) {
        channels = channel;
    }


    @Override
    public int getCount() {
        return channels == null ? 0 : channels.size();
    }


    public Channel getChannel(int position) {
        // Returns null for a null list or a position past the end. getView then dereferences it,
        // so positions must stay below getCount.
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

        View view = LayoutInflater
                .from(APP.getAppContext()).inflate(R.layout.booklibrary_item_grid_channel, null);

        TextView tv = (TextView) view.findViewById(R.id.tv_channel);
        ImageView iv = (ImageView) view.findViewById(R.id.iv_tag);
        Channel channel = getChannel(position);

        tv.setText(channel.name);
        // The background is set on every call because each row is freshly inflated and convertView
        // is ignored.
        tv.setBackgroundResource(R.drawable.booklibrary_channel_manager_grid_item_background);
        // The tag icon is shown only for channels flagged with showNewIcon. Otherwise it is
        // INVISIBLE, so the layout keeps its size.
        if (channel.showNewIcon) {
            iv.setVisibility(View.VISIBLE);
        } else {
            iv.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    @Override
    public Object getItem(int position) {
        return getChannel(position);
    }

    public void addChannel(Channel item) {
        // A null list is replaced by a new empty list on first use, so adding works even when the
        // adapter was built with null.
        if (channels == null) {
            channels = new ArrayList<Channel>();
        }
        channels.add(item);
    }


    public void removeChannel(int position) {
        if (channels == null) {
            channels = new ArrayList<Channel>();
        }
        // Positions outside 0 to count-1 are ignored instead of throwing.
        if (position >= 0 && position < getCount()) {
            channels.remove(position);
        }

    }

}
