/*
 * Draws a single-line preference row whose text and divider come from custom XML attributes. The
 * constructor reads index 0 as the text and index 3 as the divider flag into fields and selects a
 * fixed layout. onBindView then finds the row's views and applies those fields on every bind.
 * Later setTitle or setDividerVisible calls update both the field and the view, if one is already
 * bound.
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

public class PreferenceCenterHoriz extends Preference {

	private String title;

	private boolean showDivider;

	private TextView contentText;

	private View divider;

	private View contentView;

	private Context context;

	public PreferenceCenterHoriz(Context context) {
		this(context, null);
	}

	public PreferenceCenterHoriz(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PreferenceCenterHoriz(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Only indices 0 and 3 are read from the styleable; a missing divider attribute leaves
		// showDivider false. The TypedArray is recycled right after the loop.
		TypedArray a = context.obtainStyledAttributes(attrs, AppResources.ItemLineViewStyleable.attrs, defStyle, 0);

		final int N = a.getIndexCount();
		for (int i = 0; i < N; i++) {
			int attr = a.getIndex(i);
			switch (attr) {
			case 0:
				title = a.getString(attr);
				break;
			case 3:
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
		setLayoutResource(R.layout.preference_center_horiz);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		contentView = view.findViewById(R.id.item_content);
		contentText = (TextView) view.findViewById(R.id.item_content_text);
		divider = view.findViewById(R.id.item_line);

		// Reapplied on each bind because the list may hand this preference a new view, and the
		// fields are the only lasting copy of the text and divider state.
		setTitle(title);
		setDividerVisible(showDivider);
		if (Build.VERSION.SDK_INT >= 27) {
			contentView.setBackgroundResource(R.drawable.drawable_common_theme_background);
		}

	}

	private void updateTitle(String title) {
		// Null or empty titles are ignored, so the previous text stays in both the field and the
		// view.
		if (!TextUtils.isEmpty(title)) {
			this.title = title;
			if (contentText != null) {
				contentText.setText(this.title);
			}
		}
	}

	public void setDividerVisible(boolean visible) {
		this.showDivider = visible;
		if (divider != null) {
			if (this.showDivider) {
				divider.setVisibility(View.VISIBLE);
			} else {
				// GONE removes the divider's space from the layout instead of just hiding it.
				divider.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		updateTitle(title == null ? null : title.toString());
	}

}
