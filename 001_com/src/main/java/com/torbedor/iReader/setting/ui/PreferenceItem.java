/*
 * Draws a two-line preference row with a title, a summary and an optional divider, all taken from
 * custom XML attributes. The constructor reads indices 0, 1 and 3 into fields and sets the
 * two-line layout. Each bind finds the views and pushes the fields into them through the
 * overridden setTitle and setSummary, which keep the framework's own values and the local ones in
 * step. On API 27 and above the row also gets the themed background and primary text colour.
 */
package com.torbedor.iReader.setting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;

import resource.AppResources;

public class PreferenceItem extends Preference {
	
	private TextView titleView, summaryView;
	
	private View contentView;
	
	private String titleText, summaryText;
	private boolean showDivider;
	private View divider;
	Context context;
	
	public PreferenceItem(Context context) {
		this(context, null);
	}
	
	public PreferenceItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public PreferenceItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, AppResources.ItemLineViewStyleable.attrs, defStyle, 0);
		
		final int N = a.getIndexCount();
		for (int i = 0; i < N; i++) {
			int attr = a.getIndex(i);
			switch (attr) {
			case 0:
				titleText = a.getString(attr);
				break;
			case 1:
				summaryText = a.getString(attr);
				break;
			case 3:
				// Indices 0, 1 and 3 supply the title, summary and divider flag, and any other
				// index is skipped. A missing divider attribute leaves the flag false.
				showDivider = a.getBoolean(attr, false);
				break;
			default:
				break;
			}
		}
		
		a.recycle();
		
		initLayout(context);
		
	}

	private void initLayout(Context context) {
		this.context = context;
		setLayoutResource(R.layout.preference_item_two_line);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		contentView = view.findViewById(R.id.item_content);
		titleView = (TextView) view.findViewById(R.id.item_title);
		summaryView = (TextView) view.findViewById(R.id.item_summary);
		divider = view.findViewById(R.id.item_line);

		// Goes through the overrides so the framework's title and summary are reset from the
		// stored fields on every bind.
		setTitle(titleText);
		setSummary(summaryText);
		setLineVisible(showDivider);
		if (Build.VERSION.SDK_INT >= 27) {
			contentView.setBackgroundResource(R.drawable.drawable_common_theme_background);
			titleView.setTextColor(contentView.getResources().getColor(R.color.color_common_text_primary));
		}

	}

	private void updateTitle(String title) {
		if (!TextUtils.isEmpty(title)) {
			titleText = title;
			if (titleView != null) {
				titleView.setText(titleText);
			}
		}
	}
	
	private void updateSummary(String summary) {
		// Null or empty summaries are ignored here, so setSummary(null) clears the framework's
		// summary but leaves the old text in the view.
		if (!TextUtils.isEmpty(summary)) {
			summaryText = summary;
			if (summaryView != null) {
				summaryView.setText(summaryText);
			}
		}
	}

	/**
	 * Stores the flag so that the next bind reapplies it; if no view is bound yet, only the flag
	 * changes.
	 */
	public void setLineVisible(boolean visible) {
		this.showDivider = visible;
		if (divider != null) {
			if (this.showDivider) {
				divider.setVisibility(View.VISIBLE);
			} else {
				divider.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		updateTitle(title == null ? null : title.toString());
	}
	
	@Override
	public void setSummary(CharSequence summary) {
		super.setSummary(summary);
		updateSummary(summary == null ? null : summary.toString());
	}

}
