/*
 * Edit box that passes every text change, with the full new text and the box itself, to one
 * TextChangeListener, so a single listener can tell several boxes apart.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * An edit box that tells one listener each change of its text (the book introduction in an
 * edited book list).
 */
public class ViewEditText extends AppCompatEditText {

    private BookListDetailAdapter.TextChangeListener listener;

    public ViewEditText(Context context) {
        this(context, null);
    }

    public ViewEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registered once in the constructor. Changes made before setListener, or while the
        // listener is null, are dropped.
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Also fires for text set from code, not only for typing.
                if (listener != null) {
                    listener.onTextChanged(ViewEditText.this, s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setListener(BookListDetailAdapter.TextChangeListener listener) {
        this.listener = listener;
    }
}
