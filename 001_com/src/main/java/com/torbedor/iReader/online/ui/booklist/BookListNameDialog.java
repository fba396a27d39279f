/*
 * Builds the content view of a dialog for renaming a book list: a name field with a
 * remaining-character label, a prompt line, and submit and cancel buttons. The constructor
 * inflates everything at once and prefills the field with initialText. Callers host the view
 * through getDialogView and can show or hide the prompt. Submit trims the name and rejects an
 * empty name, or a missing network, with a toast. Otherwise it passes the name to the
 * ChangeNameListener set through setChangeNameListener. The cancel button is passed to
 * ZYDialog.setTagOnZYClick.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

/**
 * [书单]修改书单名称
 */
public class BookListNameDialog {
	private ChangeNameListener listener;
	private Context context;
	private String[] bookIds;
	private EditText nameInput;
	private ViewGroup dialogView;
	private View submitButton;
	private TextView cancelButton;
	private TextView promptView;
	private TextView overplusView;
	private String initialText ;
	public BookListNameDialog(Context context, String[] bookIds,
			BookListOperationListener listener ,String initialText) {
		this.context = context;
		this.bookIds = bookIds;
		this.initialText = initialText;
		initViews();
	}
	
	/**
	 * Returns the inflated LinearLayout root for the caller to place in its dialog.
	 */
	public ViewGroup getDialogView(){
		ViewGroup result = null;
		if (dialogView != null) {
			result = dialogView;
		}
		return result;
	}
	
	/**
	 * 弹出软键盘
	 */
	private void showSoftKeyboard() {
		// context must be an Activity, or the cast used to reach its window throws
		// ClassCastException.
		if (nameInput != null) {
			nameInput.setFocusableInTouchMode(true);
			nameInput.requestFocus();
			((Activity) context).getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			InputMethodManager inputManager =
					(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE); 
					inputManager.showSoftInput(nameInput, 0);
					inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS); 

		}
	}
	
	private void initViews() {
		showSoftKeyboard();
		
		LinearLayout rootView = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.book_list__update_book_list_name_dialog,
						null,  false);
		dialogView = rootView;
		nameInput = (EditText) rootView.findViewById(R.id.book_list__create_book_list_dialog__input_view);
		submitButton = rootView.findViewById(R.id.book_list__create_book_list_dialog__submit);
		cancelButton = (TextView) rootView.findViewById(R.id.book_list__create_book_list_dialog__cancle);
		promptView = (TextView) rootView.findViewById(R.id.booklist_filter_prompt_create_booklist_dialog);
		overplusView = (TextView) rootView.findViewById(R.id.booklist_overplus_description_number);
		nameInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// 名称最多16个字，显示剩余可输入字数
				if(nameInput.getText().toString().length() <= 16){
					// num is the characters left out of 16, e.g. 10 typed gives 6. Past 16
					// characters the label is not updated and a visible prompt stays shown.
					int num = 16 - nameInput.getText().toString().length() ;
					overplusView.setText(IMenu.file2ShelfHTML(APP.getString(R.string.booklist_detail_last_name_number),num));
					if(promptView != null && promptView.getVisibility() == View.VISIBLE){
						promptView.setVisibility(View.GONE);
					}
				}
				
			}
			
		});
		// setText fires afterTextChanged, so the remaining-count label is filled for the prefilled
		// name. initialText must be non-null because its length is read next.
		nameInput.setText(initialText);
		// Puts the cursor after the prefilled name.
		nameInput.setSelection(initialText.length());
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Surrounding whitespace is trimmed, so a name of only spaces counts as empty.
				String name = nameInput.getText().toString().trim();
				if (TextUtils.isEmpty(name)) {
					APP.showToast(R.string.book_list_general__input_null);
				} else if (Device.getNetType() == -1) {
					APP.showToast(R.string.tip_net_error);
				} else {
					// If no listener has been set through setChangeNameListener, the confirmed
					// name is not passed on.
					if (listener != null) {
						listener.onNameConfirmed(name);
					}
				}
			}
		});
		ZYDialog.setTagOnZYClick(cancelButton);
	}
	
	public TextView getPromptView(){
		return promptView;
	}
	
	public void showPrompt(String prompt) {
		promptView.setVisibility(View.VISIBLE);
		promptView.setText(prompt);
	}
	
	public void hidePrompt() {
		promptView.setVisibility(View.GONE);
		promptView.setText("");
	}

	public View getSubmitButton() {
		return submitButton;
	}

	public EditText getNameInput() {
		return nameInput;
	}

	public void setChangeNameListener(ChangeNameListener iChangeNameListener) {
		this.listener = iChangeNameListener;
	}

	interface ChangeNameListener {
		void onNameConfirmed(String name);
	}
}
