/*
 * Wraps an EditText inflated from a layout, plus a clear button that empties it. A text watcher
 * and a focus listener on the inner field keep the clear button visible only while deletion is
 * enabled, the field has focus and it holds text. The focus event is then passed on to a listener
 * set by the caller. When the field's input type is exactly the phone class, each text change
 * regroups the characters as 3-4-4 with spaces and moves the cursor to match.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.vellelor.xincao.kuaidiankanshu.R;
import resource.AppResources;

public class DeleteEditText extends RelativeLayout {
	private EditText editText;
	private View clearButton;
	/**
	 * The attribute constructor reads this from the first styled attribute, defaulting to true;
	 * the one-argument constructor leaves it false, so there the clear button starts hidden.
	 */
	private boolean enableDelete;
	/**
	 * Holds the last string written by the phone formatting; getTextLength reports its length, not
	 * the field's.
	 */
	private String text;
	private OnFocusChangeListener focusListener;
	
	
	public DeleteEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray type = context.obtainStyledAttributes(attrs,
				AppResources.ItemLineViewStyleable.deleteEditTextAttrs, 0, 0);
		enableDelete = type.getBoolean(0, true);
		type.recycle();
		initView();
	}

	private void initView() {
		// Inflating into this adds the layout's views as children, so the findViewById lookups
		// below resolve against them.
		LayoutInflater.from(getContext()).inflate(R.layout.edittext_layout,
				this);
		clearButton = findViewById(R.id.clear);
		// Runs before editText is assigned, which works because the click handler reads the field
		// only when clicked.
		updateClearButton();
		editText = (EditText) findViewById(R.id.editText);
		editText.addTextChangedListener(new InputTextWatcher());
		editText.setOnFocusChangeListener(new FocusChangeListener());
	}

	private void updateClearButton() {
		if (!enableDelete) {
			clearButton.setVisibility(View.GONE);
		} else {
			// When enabled only the click handler is set; visibility is left to the watcher and
			// the focus listener.
			clearButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing fires onTextChanged with an empty string, which hides the button
					// again while the field is focused.
					editText.setText("");
				}
			});
		}
	}
	
	/**
	 * The inner field's own focus slot is taken by FocusChangeListener, so an outside listener is
	 * kept here and called from it.
	 */
	public void setTextFoucsChangedListener(OnFocusChangeListener onFocusChangeListener){
		focusListener = onFocusChangeListener;
	}

	public DeleteEditText(Context context) {
		super(context);
		initView();
	}
	
	
	public void setInputType(int type){
		try{
			editText.setInputType(type);
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	public void setMaxLength(int maxlength){
		// Replaces every existing filter on the field with this single length filter.
		editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxlength)});
	}

	public String getText() {
		return editText.getText().toString();
	}
	/**
	 * 取出空格再返回
	 */
	public String getTextWithoutSpaces(){
		String str = editText.getText().toString();
		if(!TextUtils.isEmpty(str)){
			// Only the ASCII space is removed; tabs and other whitespace stay.
			str = str.replaceAll(" ", "");
		}
		return str;
	}
	public void setSingleLine(boolean bool) {
		editText.setSingleLine(bool);
	}

	public void addTextWatcher(TextWatcher wather) {
		editText.addTextChangedListener(wather);
	}

	public void setText(String str) {
		editText.setText(str);
	}
	
	public void setSelection(int index){
		try {
			editText.setSelection(index);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void setHint(CharSequence str) {
		editText.setHint(str);
	}

	public EditText getEditText() {
		return editText;
	}

	private class InputTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (enableDelete && editText.isFocused()
					&& clearButton != null) {
				clearButton.setVisibility(s.length() > 0 ? View.VISIBLE
						: View.GONE);
			}
			
			// Compared with ==, so an input type that adds any variation or flag to the phone
			// class skips the formatting.
			if(editText.getInputType()==InputType.TYPE_CLASS_PHONE){
				formatWithSpaces(s, start, before);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	}
	
	private class FocusChangeListener implements OnFocusChangeListener{

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (enableDelete && clearButton != null) {
				if (hasFocus) {
					clearButton.setVisibility(editText.getText().length() > 0 ? View.VISIBLE : View.GONE);
				} else {
					clearButton.setVisibility(View.GONE);
				}
			} 
			if(focusListener!=null){
				focusListener.onFocusChange(v, hasFocus);
			}
		}
	}
	
	/**
	 * 实时加空格的方法，主要用在EditText的TextWatcher接口里
	 */
	private void formatWithSpaces(CharSequence s, int start, int before) {
		if (s == null || s.length() == 0) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			// Spaces are dropped except at indexes 3 and 8, the two separator slots, so existing
			// separators survive and stray ones vanish.
			if ((i != 3) && (i != 8) && (s.charAt(i) == ' ')) {
				continue;
			} else {
				sb.append(s.charAt(i));
				// When the output reaches length 4 or 9 and its last character is not a space, a
				// space goes in before that character; typing the fourth digit of "1381" gives
				// "138 1".
				if ((sb.length() == 4) || (sb.length() == 9)) {
					char c = sb.charAt(sb.length() - 1);
					if (c != ' ') { // 判断是否重复加了空格
						sb.insert(sb.length() - 1, ' ');
					}
				}
			}
		}

		// Default cursor position is just after the character inserted at start.
		int Selection = start + 1;
		if (!sb.toString().equals(s.toString())) {
			if (sb.length() != 0) {
				text = sb.toString();
				// setText fires onTextChanged again; for an already grouped string such as "138
				// 1", sb equals s on that pass, which stops the recursion.
				editText.setText(text);
				// 光标左侧是空格的特殊处理
				try {
					if (sb.length() <= start) {
						Selection = sb.length() - 1;
					} else {
						// Tracing "1381": start 3, before 0, and sb "138 1" has a space at 3, so
						// the cursor goes from 4 to 5, after the new digit; with before 1 (a
						// deletion) it steps back instead.
						if (sb.charAt(start) == ' ') {
							if (before == 0) {
								Selection++;
							} else {
								Selection--;
							}
						} else {
							if (before == 1) {
								Selection--;
							}
						}
					}
					editText.setSelection(Selection);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

		} else {
			// Text already grouped but longer than 13 characters, the length of "138 1234 5678",
			// is cut to 13 with the cursor at the end.
			if (sb.length() > 13) {
				text = sb.substring(0, 13);
				editText.setText(text);
				editText.setSelection(13);
			}

		}
	}
	
	public int getTextLength(){
		// Stays 0 until the phone formatting has written text.
		return TextUtils.isEmpty(text)?0:text.length() ;
	}
	
	public void setEnabelDelete(boolean enableDelete){
		this.enableDelete=enableDelete;
		updateClearButton();
	}
}
