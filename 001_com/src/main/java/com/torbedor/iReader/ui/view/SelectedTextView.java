/*
 * A TextView that flips its selected state on every click and then passes the click on to the
 * caller's listener. Each constructor registers the view itself as the real listener through
 * super, and setOnClickListener is overridden to store the caller's listener instead, so outside
 * code cannot replace the toggle.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class SelectedTextView extends TextView implements View.OnClickListener{

    private OnClickListener clickListener;

    public SelectedTextView(Context context) {
        super(context);
        setupClickListener();
    }

    public SelectedTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupClickListener();
    }

    public SelectedTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupClickListener();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SelectedTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupClickListener();
    }

    private void setupClickListener() {
        super.setOnClickListener(this);
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        // Stored rather than installed; passing null keeps the toggling but forwards nothing.
        clickListener = l;
    }

    @Override
    public void onClick(View v) {
        // Toggling comes first, so the forwarded listener already sees the new state.
        setSelected(!isSelected());
        if (clickListener != null) {
            clickListener.onClick(v);
        }
    }
}
