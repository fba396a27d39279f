/*
 * Feeds a suggestion list with search history entries first and suggestions after them. Each row
 * shows the word with the keyword marked by Util.searchKeyWords2Html, plus an icon for its kind.
 * setHistories and setSuggestions both replace the keyword used for marking. setSuggestions drops
 * any suggestion whose keyword equals a current history entry, so histories must be set first for
 * that filter to apply. clear empties both arrays.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.model.Suggestion;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.tools.Util;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * 书单搜索联想适配器
 */
public class BookListSearchAdapter extends BaseAdapter
{
	/**
	 * Starts empty so the list has no rows before data arrives.
	 */
	private Suggestion[] suggestions = new Suggestion[0];
	private String keyword = "";
	private String[] histories = new String[0];
	private Context context;
	public BookListSearchAdapter(Context context)
	{
		super();
		this.context = context;
	}

	public void setSuggestions(String key, Suggestion[] suggestion)
	{
		keyword = key;
		// The filter uses an exact String.equals match, e.g. histories [a, b] and suggestions [b,
		// c, a] leave [c].
		if (histories!=null && suggestion!=null)
		{
			// 过滤掉与历史记录重复的联想词
			Suggestion[] tmps = new Suggestion[suggestion.length];
			int index=0;
			for (int i=0; i<suggestion.length;i++)
			{
				Suggestion tmp  = suggestion[i];
				int j = 0;
				for (; j<histories.length;j++)
				{
					if (tmp.keyword.equals(histories[j]))
					{
						break;
					}
				}
				// j reaches histories.length only when the inner loop found no match.
				if (j == histories.length)
				{
					tmps[index++] = tmp;
				}
			}
			// Trims the scratch array to the number of suggestions kept.
			suggestion = Arrays.copyOf(tmps, index);
		}
		suggestions = suggestion;

		notifyDataSetChanged();
	}

	public void clear()
	{
		suggestions = new Suggestion[0];
		histories = new String[0];
		notifyDataSetChanged();
	}

	public void setHistories(String key, String[] historys)
	{
		keyword = key;
		// A null history array is stored as empty.
		histories = historys == null ? new String[0] : historys;
		notifyDataSetChanged();
	}

	public int getCount()
	{
		// Positions below histories.length are history rows and the rest are suggestions, e.g. 2
		// histories and 3 suggestions give 5 rows, with row 3 being suggestion 1.
		return histories.length + suggestions.length;
	}

	public Object getItem(int position)
	{
		return histories != null && histories.length > 0 && position < histories.length ? histories[position]
				: suggestions[position - (histories == null ? 0 : histories.length)];
	}

	public long getItemId(int position)
	{
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		// Recycled rows are reused, since text, icon and tag are set again below for every
		// position.
		if (convertView == null)
		{
			view = LayoutInflater.from(context).inflate(R.layout.book_list__search_suggest_item_view, parent, false);
		}
		TextView textView = (TextView) view.findViewById(R.id.searching_view__content_item_view__title);
		String word;
		// Book icon by default: history rows swap in the history icon, and suggestions with hits 1
		// swap in the author icon.
		Drawable icon = context.getResources().getDrawable(R.drawable.book_list__search_suggest_item_view__book_icon);
		if (position < histories.length)
		{
			word = histories[position];
			icon = context.getResources().getDrawable(R.drawable.searching_view__content_item_view__history_icon);
		} else
		{
			int i = position - histories.length;
			word = suggestions[i].keyword;
			switch (suggestions[i].hits)
			{
			case 1:
				icon = context.getResources().getDrawable(
						R.drawable.book_list__search_suggest_item_view__author_icon);
				break;

			default:
				break;
			}

		}
		textView.setText(Util.searchKeyWords2Html(word, keyword));

		textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		// The plain word, without markup, is stored as the row's tag.
		view.setTag(word);

		return view;
	}

	private SpannableString highlightKeyword(String src, String key)
	{
		SpannableString s = new SpannableString(src);

		try
		{
			// key is compiled as a regular expression, so its special characters affect matching.
			// An invalid pattern leaves the text unmarked.
			Pattern p = Pattern.compile(key);
			Matcher m = p.matcher(s);
			while (m.find())
			{
				int start = m.start();
				int end = m.end();
				s.setSpan(new ForegroundColorSpan(Color.rgb(0xe8, 0x55, 0x4d)), start, end,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		} catch (PatternSyntaxException e1)
		{
		} catch (Throwable e2)
		{
		}

		return s;
	}

}
