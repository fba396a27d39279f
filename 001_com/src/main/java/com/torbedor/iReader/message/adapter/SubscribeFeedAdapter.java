/*
 * Binds subscription feed rows: avatar, nick, action text, label tag, content, time, source,
 * unread red point and edit-mode checkbox, each filled from one map in the data list. Every text
 * field falls back to the empty string when missing and is_read to 0, so absent keys only leave
 * views blank, and hideIfBlank then collapses the blank ones. The holder prepared in
 * initViewHolder is kept in a field that bindView reads, relying on the base adapter calling them
 * in that order. Read rows are dimmed with the tertiary colour, and in edit mode the checkbox
 * reflects is_selected and reports clicks by position.
 */
package com.torbedor.iReader.message.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.extension.view.CircleImageView;

import java.util.List;
import java.util.Map;

public class SubscribeFeedAdapter extends BaseMessageAdapter {
    /**
     * Compared with each map's type value: only rows of the push style may load a remote avatar.
     */
    public static final String SUBSCRIBE_FEED_STYLE = "subscribe_feed";
    public static final String SUBSCRIBE_FEED_PUSH_STYLE = "subscribe_feed_push";
    private SubscribeFeedHolder holder;

    public SubscribeFeedAdapter(Context context, List<? extends Map<String, ?>> data, int resource) {
        super(context, data, resource);
    }

    @Override
    public void initViewHolder(View view) {
        holder = (SubscribeFeedHolder) view.getTag();
        if (holder == null) {
            holder = new SubscribeFeedHolder();
            holder.avatarView = (CircleImageView) view.findViewById(R.id.common_icon);
            holder.nickView = (TextView) view.findViewById(R.id.remind_author_nick);
            holder.actTextView = (TextView) view.findViewById(R.id.remind_desc);
            holder.contentView = (TextView) view.findViewById(R.id.remind_content);
            holder.timeView = (TextView) view.findViewById(R.id.remind_time);
            holder.sourceView = (TextView) view.findViewById(R.id.remind_source);
            holder.redPoint = (ImageView) view.findViewById(R.id.remind_red_point);
            holder.checkBox = (CheckBox) view.findViewById(R.id.message_checkbox);
            holder.descTagView = (TextView) view.findViewById(R.id.remind_desc_tag);
            view.setTag(holder);
        }
        // All views are made visible again because hideIfBlank only hides, so a reused row would
        // otherwise keep the previous row's collapsed views.
        holder.avatarView.setVisibility(View.VISIBLE);
        holder.contentView.setVisibility(View.VISIBLE);
        holder.timeView.setVisibility(View.VISIBLE);
        holder.sourceView.setVisibility(View.VISIBLE);
        holder.nickView.setVisibility(View.VISIBLE);
        holder.actTextView.setVisibility(View.VISIBLE);
        holder.descTagView.setVisibility(View.VISIBLE);
        holder.redPoint.setVisibility(View.GONE);
        holder.checkBox.setChecked(false);
        holder.checkBox.setVisibility(View.GONE);
    }

    @Override
    public void bindView(final int position, View view) {
        Map<String, ?> dataSet = getData().get(position);

        String content = "";
        if (dataSet.get("contentFormat") != null)
            content = (String) dataSet.get("contentFormat");

        String time = "";
        if (dataSet.get("publish_time") != null)
            time = (String) dataSet.get("publish_time");

        String source = "";
        if (dataSet.get("source") != null)
            source = (String) dataSet.get("source");

        String avatar = "";
        if (dataSet.get("avatar") != null)
            avatar = (String) dataSet.get("avatar");

        String nick = "";
        if (dataSet.get("nick") != null)
            nick = (String) dataSet.get("nick");

        String ext = "";
        if (dataSet.get("ext") != null)
            ext = (String) dataSet.get("ext");

        String act = "";
        if (dataSet.get("act") != null)
            act = (String) dataSet.get("act");

        String label = "";
        if (dataSet.get("label") != null)
            label = (String) dataSet.get("label");

        String type = "";
        if (dataSet.get("type") != null)
            type = (String) dataSet.get("type");

        // A missing is_read counts as unread, so the red point shows.
        int isRead = 0;
        if (dataSet.get("is_read") != null)
            isRead = (int) dataSet.get("is_read");

        final SubscribeFeedHolder binder = holder;

        // A remote avatar loads only when type equals subscribe_feed_push and the avatar URL is
        // non-empty; every other row gets the local notify icon. Example: type subscribe_feed with
        // an avatar URL still shows the local icon.
        if (StringUtil.isEmpty(type) || !SUBSCRIBE_FEED_PUSH_STYLE.equals(type) || StringUtil.isEmpty(avatar)) {
            binder.avatarView.setImageResource(R.drawable.notify_left_icon);
        } else {
            ZyImageLoader.getInstance().get(binder.avatarView, avatar, 0, 0, null);

        }
        binder.nickView.setText(nick);
        binder.actTextView.setText(act);
        // A semi-transparent colour with alpha 0x59 of 0xFF; the read-state branch below sets the
        // final action colour.
        binder.actTextView.setTextColor(0x59222222);
        binder.descTagView.setText(label);
        binder.contentView.setText(content);
        binder.timeView.setText(time);
        binder.sourceView.setText(source);


        if (isRead == 1) {
            holder.redPoint.setVisibility(View.GONE);
            // SRC_ATOP tints the avatar's drawn pixels with the tertiary colour; the unread branch
            // clears the filter, which a reused view needs because the filter stays until removed.
            holder.avatarView.setColorFilter(APP.getResources().getColor(R.color.color_common_text_tertiary), PorterDuff.Mode.SRC_ATOP);
            holder.nickView.setTextColor(APP.getResources().getColor(R.color.color_common_text_tertiary));
            holder.actTextView.setTextColor(APP.getResources().getColor(R.color.color_common_text_tertiary));
            holder.contentView.setTextColor(APP.getResources().getColor(R.color.color_common_text_tertiary));
        } else {
            holder.avatarView.clearColorFilter();
            holder.redPoint.setVisibility(View.VISIBLE);
            holder.nickView.setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));
            holder.actTextView.setTextColor(0x59222222);
            // Unread content uses a fixed opaque colour rather than a resource; time and source
            // keep their colours in both states.
            holder.contentView.setTextColor(0xff222222);
        }


        // The nick is not checked, so an empty nick stays visible but blank.
        hideIfBlank(binder.actTextView);
        hideIfBlank(binder.contentView);
        hideIfBlank(binder.timeView);
        hideIfBlank(binder.sourceView);
        hideIfBlank(binder.descTagView);

        // Must follow hideIfBlank: the gap above the content drops to 0 when the action text was
        // hidden, and otherwise uses the message_item_text_top_padding dimension.
        int paddingTop = binder.actTextView.getVisibility() == View.GONE ? 0 : (int) view.getResources().getDimension(R.dimen.message_item_text_top_padding);
        binder.contentView.setPadding(0, paddingTop, 0, 0);

        if (isEditMode()) {
            holder.checkBox.setVisibility(View.VISIBLE);
            // A missing is_selected counts as unchecked; a present value must be a Boolean.
            Object selectstatus = dataSet.get("is_selected");
            boolean status = false;
            if (selectstatus != null)
                status = (boolean) selectstatus;
            holder.checkBox.setChecked(status);
            // Clicks report the position captured at bind time; this code does not write
            // is_selected back into the map.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onItemChecked(position);

                }
            });

        } else {
            holder.checkBox.setChecked(false);
            holder.checkBox.setVisibility(View.GONE);
            // Removing the click listener keeps a reused row from reporting the position it was
            // last bound to.
            holder.checkBox.setOnClickListener(null);
        }
    }

    private class SubscribeFeedHolder {
        private CircleImageView avatarView;
        private TextView nickView;
        private TextView actTextView;
        private TextView contentView;
        private TextView timeView;
        private TextView sourceView;
        private ImageView redPoint;
        private CheckBox checkBox;
        private TextView descTagView;
    }
}
