/*
 * Provides a list preference that shows its choices in a support-library AlertDialog and draws its
 * row with custom title, summary and divider views. Constructors read the custom attributes and
 * set the row layout. showDialog builds and shows the dialog itself, keeps it in a field returned
 * by getDialog, and styles it once shown. A pick goes through the change listener and setValue and
 * then closes the dialog after a short delay. onActivityDestroy dismisses a dialog still showing,
 * and it can be called only if the reflective registration in showDialog succeeded.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;

import java.lang.reflect.Method;

import resource.AppResources;

public class PreferenceListRightIcon extends ListPreference {

	private TextView titleView, summaryView;

	private View contentView;

	private String titleText, summaryText;
	private boolean showDivider;
	private View divider;
	Context context;
	private AlertDialog dialog;

	public PreferenceListRightIcon(Context context) {
		super(context, null);

		readAttributes(context, null, 0, 0);
	}

	public PreferenceListRightIcon(Context context, AttributeSet attrs) {
		super(context, attrs);

		readAttributes(context, attrs, 0, 0);
	}

	public PreferenceListRightIcon(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle, 0);
	}

	public PreferenceListRightIcon(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		readAttributes(context, attrs, defStyleAttr, defStyleRes);
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyle, int defRes) {
		// Indices 0, 1 and 3 give the title, summary and divider flag; the TypedArray is recycled
		// afterwards.
		TypedArray a = context.obtainStyledAttributes(attrs, AppResources.ItemLineViewStyleable.attrs, defStyle, defRes);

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
		setLayoutResource(R.layout.preference_list_item);
	}

	@Override
	public void setEntries(CharSequence[] entries) {
		super.setEntries(entries);
	}

	@Override
	public Dialog getDialog() {
		// Returns the dialog built in showDialog, or null before the first call.
		return dialog;
	}

	@Override
	protected void showDialog(Bundle state) {
		// Without both arrays the single-choice list and the value lookup cannot work, so this
		// fails fast.
		if (getEntries() == null || getEntryValues() == null) {
			throw new IllegalStateException("ListPreferenceCompat requires an entries array and an entryValues array.");
		}

		// findIndexOfValue gives -1 when the current value matches no entry, and the list then
		// opens with nothing checked.
		int preselect = findIndexOfValue(getValue());

		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(getDialogTitle()).setMessage(getDialogMessage())
				.setIcon(getDialogIcon()).setNegativeButton(getNegativeButtonText(), null)
				.setSingleChoiceItems(getEntries(), preselect, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, int which) {
						// The value is stored only if the change listener accepts it and the
						// preference is persistent; otherwise the pick is dropped.
						if (which >= 0 && getEntryValues() != null) {
							String value = getEntryValues()[which].toString();
							if (callChangeListener(value) && isPersistent()) {
								setValue(value);
							}
						}
						// Dismissal waits 100 ms on the application handler, so the new check mark
						// is visible briefly before the dialog closes.
						IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {

							@Override
							public void run() {
								dialog.dismiss();
							}
						}, 100);

					}
				});

		// Create the dialog
		View contentView = onCreateDialogView();
		// A custom dialog view replaces the message; when none is provided the message is set
		// again.
		if (contentView != null) {
			onBindDialogView(contentView);
			builder.setView(contentView);
		} else {
			builder.setMessage(getDialogMessage());
		}

		try {

			PreferenceManager pm = getPreferenceManager();

			// Registers this preference through a non-public PreferenceManager method so
			// onActivityDestroy is called. If reflection fails the error is only printed, and the
			// dialog is then not dismissed when the activity is destroyed.
			Method method = pm.getClass().getDeclaredMethod("registerOnActivityDestroyListener", PreferenceManager.OnActivityDestroyListener.class);
			method.setAccessible(true);
			method.invoke(pm, this);

		} catch (Exception e) {
			e.printStackTrace();
		}

		dialog = builder.create();
		// Styling waits for onShow because an AlertDialog's buttons exist only once it is shown.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				AlertDialogController.buildButtonColor(PreferenceListRightIcon.this.dialog, R.color.colorAccent, R.color.colorAccent, false);
				AlertDialogController.buildAlertNight(PreferenceListRightIcon.this.dialog);
				AlertDialogController.buildAlertScreen(PreferenceListRightIcon.this.dialog);
			}
		});
		// Restores saved dialog state, such as after a configuration change, before showing it.
		if (state != null) {
			dialog.onRestoreInstanceState(state);
		}

		dialog.show();
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		contentView = view.findViewById(R.id.item_content);
		titleView = (TextView) view.findViewById(R.id.item_title);
		summaryView = (TextView) view.findViewById(R.id.item_summary);
		divider = view.findViewById(R.id.item_line);

		// Uses the update methods directly, which skip null or empty text, so an unset attribute
		// keeps whatever the views already hold.
		updateTitle(titleText);
		updateSummary(summaryText);
		setDividerVisible(showDivider);
		if (Build.VERSION.SDK_INT >= 27) {
			contentView.setBackgroundResource(R.drawable.drawable_common_theme_background);
			titleView.setTextColor(contentView.getResources().getColor(R.color.color_common_text_primary));
		}
	}

	public void updateTitle(String title) {
		if (!TextUtils.isEmpty(title)) {
			titleText = title;
			if (titleView != null) {
				titleView.setText(titleText);
			}
			// The row title also becomes the dialog title unless one was set explicitly.
			if (getDialogTitle() == null) {
				setDialogTitle(titleText);
			}
		}
	}

	public void updateSummary(String summary) {
		if (!TextUtils.isEmpty(summary)) {
			summaryText = summary;
			if (summaryView != null) {
				summaryView.setText(summaryText);
			}

			// Keeps the framework summary equal to the text shown in the row.
			super.setSummary(summaryText);

		}
	}

	public void setDividerVisible(boolean visible) {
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
	public CharSequence getSummary() {
		// Returns the stored text instead of ListPreference's own summary, so any entry formatting
		// in the summary is not applied.
		return summaryText;
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		if (!TextUtils.isEmpty(title))
			updateTitle(title.toString());
	}

	@Override
	public void setSummary(CharSequence summary) {
		super.setSummary(summary);
		if (!TextUtils.isEmpty(summary))
			updateSummary(summary.toString());
	}

	@Override
	public void onActivityDestroy() {
		super.onActivityDestroy();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	public void setValue(String value) {
		// On API 19 and above super.setValue is relied on to refresh bound views. Below it,
		// notifyChanged is called whenever the value actually differs, for example going from "a"
		// to "b", but not from "a" to "a".
		if (Build.VERSION.SDK_INT >= 19) {
			super.setValue(value);
		} else {
			String oldValue = getValue();
			super.setValue(value);
			if (!TextUtils.equals(value, oldValue))
				notifyChanged();
		}

	}

}
