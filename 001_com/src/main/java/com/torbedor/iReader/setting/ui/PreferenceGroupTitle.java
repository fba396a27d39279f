/*
 * Draws a section header row that is either a plain divider or a titled label, chosen by the group
 * type attribute. The constructor reads the title text from index 0 and the type from index 4, and
 * picks the layout once from the type. onBindView looks up the title view only for titled rows and
 * pushes the stored text into it.
 */
package com.torbedor.iReader.setting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;

import resource.AppResources;

public class PreferenceGroupTitle extends Preference {
	
	public static final int TYPE_DIVIDER = 0;
	public static final int TYPE_TITLE = 1;
	
	private TextView titleView;
	private String titleText;
	private int groupType;
	Context context;
	
	public PreferenceGroupTitle(Context context) {
		this(context, null);
	}
	
	public PreferenceGroupTitle(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public PreferenceGroupTitle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, AppResources.ItemLineViewStyleable.attrs, defStyle, 0);
		
		final int N = a.getIndexCount();
		for (int i = 0; i < N; i++) {
			int attr = a.getIndex(i);
			switch (attr) {
			case 0:
				titleText = a.getString(attr);
				break;
			case 4:
				// An absent attribute leaves groupType at 0, which is TYPE_DIVIDER.
				groupType = a.getInt(attr, TYPE_DIVIDER);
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
		// The layout is chosen only here, in the constructor, so changing groupType later would
		// not switch layouts. Any value other than TYPE_TITLE gets the divider layout.
		if (groupType == TYPE_TITLE) {
			setLayoutResource(R.layout.preference_group_title);
		} else {
			setLayoutResource(R.layout.preference_group_divider);
		}
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		// Divider rows never look up titleView, so on them updateTitle only stores the text.
		if(groupType == TYPE_TITLE) {
			titleView = (TextView) view.findViewById(R.id.setting_group_title);
			updateTitle(titleText);
		}
	}
	
	public void updateTitle(String title) {
		// Null or empty titles are ignored, and an unbound view only has its text stored until the
		// next bind.
		if (!TextUtils.isEmpty(title)) {
			titleText = title;
			if (titleView != null) {
				titleView.setText(titleText);
			}
		}
	}

}
