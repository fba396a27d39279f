/*
 * Renders bookmarks as rows showing the summary text, the formatted date and the reading
 * percentage, recycling views through a MarkViewHolder stored in each row's tag. When the
 * adapter's base color is nonzero, the title uses that color and the date and percent use a
 * half-alpha version. A 10% alpha divider goes with them. A zero color leaves the layout's own
 * colors.
 */
package app.rennelio;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import java.util.List;

public class MarkAdapter extends BaseListAdapter {

    public MarkAdapter(List items, int color) {
        super(items, color);
    }

	@Override
	@SuppressLint({"DefaultLocale", "InflateParams"})
	public View getView(int position, View convertView, ViewGroup parent) {
		MarkViewHolder holder;

		if (convertView == null) {
            convertView = inflater.inflate(R.layout.pop_read_mark_item, null);
			TextView text = (TextView) convertView.findViewById(R.id.item_content_id);
			TextView textDate = (TextView) convertView.findViewById(R.id.item_content_date_id);
			TextView textP = (TextView) convertView.findViewById(R.id.item_content_p_id);
			ImageView div = (ImageView) convertView.findViewById(R.id.item_div);

            holder = new MarkViewHolder();
            holder.title = text;
			holder.dateText = textDate;
			holder.percentText = textP;
			holder.divider = div;
        } else {
			holder = (MarkViewHolder) convertView.getTag();
        }

        BookMark mark = (BookMark) getItem(position);
        if (mark != null) {
            // Util.mDate is a shared Date reset to this mark's time before formatting, so each row
            // formats its own timestamp.
            Util.mDate.setTime(mark.mDate);
            String date = Util.mDateFormatter.format(Util.mDate);

            String summary = mark.mSummary;
            if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
                summary = core.convertStrFanJian(summary, 1);
            }

            holder.title.setText(summary);
			holder.dateText.setText(date);
            // mPercent is a fraction: 0.1234 becomes "12.34%", formatted in the default locale.
            holder.percentText.setText(String.format("%.2f%%", mark.mPercent * 100));
        }


        if (color != 0) {
			// For alpha 255 the divider alpha is 25 and the secondary text alpha 127 (0x7F),
			// keeping the base RGB.
			int alpha = color >>> 24;
			int nowAlpha = (int) (alpha * 0.1f);
			int divColor = (nowAlpha << 24) + (color & 0x00ffffff);
			int noColor = ((int) (alpha * 0.5f) << 24) + (color & 0x00ffffff);

			holder.divider.setBackgroundColor(divColor);
			holder.title.setTextColor(color);
			holder.dateText.setTextColor(noColor);
			holder.percentText.setTextColor(noColor);
        }

		convertView.setTag(holder);
		return convertView;
	}


	class MarkViewHolder {
		TextView    title;
		TextView    dateText;
		TextView    percentText;
		ImageView	divider;
	}
}
