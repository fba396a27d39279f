/*
 * Supplies highlight rows to a list view from the list given to the constructor, showing each
 * highlight's summary and its remark. Like the bookmark adapter, it can remove one entry or drop
 * the whole list.
 */
package com.torbedor.iReader.read.HighLine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.JNI.runtime.BookHighLight;

import java.util.ArrayList;

public class HighLightAdapter extends HighLineBaseAdapter
{
	private ArrayList<BookHighLight> highLights;
	
	public HighLightAdapter(Context context,ArrayList<BookHighLight> items)
	{
		this.listType = TYPE_HIGHLIGHT;
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		highLights = items;
	}

	@Override
	public int getCount() 
	{
		return highLights == null ? 0 : highLights.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Null for a released list or an out-of-range position, in which case getView keeps
		// whatever the row showed before.
		return highLights != null && highLights.size() > position ? highLights.get(position) : null;
	}

	@Override
	public void removeItem(Object obj) 
	{
		highLights.remove(obj);
	}

	@Override
	public void releaseItems() 
	{
		highLights = null;
	}

	@Override
	@SuppressLint({ "InflateParams", "SetTextI18n" })
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		HighLightViewHolder holder;
		if (convertView == null) 
		{
			convertView = inflater.inflate(R.layout.pop_read_high_lighter_item, null);
			TextView textSummary = (TextView)convertView.findViewById(R.id.item_content_id);
			TextView textNote = (TextView)convertView.findViewById(R.id.read_note);
			// label shown in front of the note
			TextView showTextView = (TextView) convertView.findViewById(R.id.item_content_p_id);
			// The label is set only when a row is inflated, so it is not kept in the holder;
			// recycled rows already carry it.
			showTextView.setText(convertView.getResources().getString(R.string.read_bz) + " :");
			
			holder = new HighLightViewHolder();
			holder.summary = textSummary;
			holder.note = textNote;
		}
		else
		{
			// A recycled row reuses the holder that the setTag call below stored on it.
			holder = (HighLightViewHolder)convertView.getTag();
		}
		
		BookHighLight highLight = (BookHighLight)getItem(position);
		if(highLight != null)
		{
			holder.summary.setText(highLight.summary);
			holder.note.setText(highLight.remark);
		}
		convertView.setTag(holder);
		return convertView;
	}
	
	class HighLightViewHolder
	{
		TextView summary;
		TextView note;
	}
}
