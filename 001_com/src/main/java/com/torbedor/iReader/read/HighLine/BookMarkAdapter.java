/*
 * Supplies bookmark rows to a list view from the list passed to the constructor. getView fills a
 * new or recycled row with each bookmark's summary, formatted time and reading percent. removeItem
 * and releaseItems change or drop that same list, so the list view shows the change only after it
 * is refreshed.
 */
package com.torbedor.iReader.read.HighLine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

public class BookMarkAdapter extends HighLineBaseAdapter
{
	private ArrayList<BookMark> marks;

	public BookMarkAdapter(Context context, ArrayList<BookMark> listMark)
	{
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		listType = TYPE_BOOKMARK;
		marks = listMark;
	}

	@Override
	public int getCount() 
	{
		return marks == null ? 0 : marks.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null instead of throwing when the list has been released or the position is past
		// its end; getView then leaves the row's previous text in place.
		return marks != null && marks.size() > position ? marks.get(position) : null;
	}
	
	@Override
	public void removeItem(Object obj)
	{
		marks.remove(obj);
	}
	
	@Override
	public void releaseItems()
	{
		marks = null;
	}
	
	@Override
	@SuppressLint({ "DefaultLocale", "InflateParams" })
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		MarkViewHolder holder;
		// A new row caches its three text views in a holder. A recycled row gets its holder back
		// from the tag, which is set on every call below.
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.pop_read_mark_item, null);
			TextView text = (TextView) convertView.findViewById(R.id.item_content_id);
			TextView textDate = (TextView) convertView.findViewById(R.id.item_content_date_id);
			TextView textP = (TextView) convertView.findViewById(R.id.item_content_p_id);

			holder = new MarkViewHolder();
			holder.summary = text;
			holder.date = textDate;
			holder.percent = textP;
		}
		else 
		{
			holder = (MarkViewHolder) convertView.getTag();
		}

		BookMark mark = (BookMark)getItem(position);
		if(mark != null)
		{
			Util.mDate.setTime(mark.mDate);
			String date = Util.mDateFormatter.format(Util.mDate);
			holder.summary.setText(mark.mSummary);
			holder.date.setText(date);
			// The stored fraction is scaled to a percentage with two decimals, so mPercent 0.1234
			// shows as "12.34%".
			holder.percent.setText(String.format("%.2f%%", mark.mPercent*100));
		}
		convertView.setTag(holder);
		return convertView;
	}

	class MarkViewHolder
	{
		TextView summary;
		TextView date;
		TextView percent;
	}
}
