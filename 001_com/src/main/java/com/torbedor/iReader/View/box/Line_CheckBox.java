/*
 * A row with a title text and a SwitchButton, inflated into this view, where children 0 and 1 are
 * taken as the title and the switch. Tapping anywhere on the row flips the switch, and its change
 * listener reports the new state to checkListener. The row click, the switch listener and the
 * background are attached only by setTitle or setTitleId. setText and setTextId change the text
 * without wiring them.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.View.box.listener.ListenerCheck;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.ui.extension.view.SwitchButton;

/**
 * 勾选框
 * */
public class Line_CheckBox extends ABSPluginView
{
    private TextView titleView;
    private SwitchButton switchButton;
    
    public Line_CheckBox(Context context)
    {
        this(context, null);
    }
    
    public Line_CheckBox(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    @Override
    protected void init(Context context, AttributeSet attrs, int defStyle)
    {
        // Inflation runs before the parent init and before the getChildAt lookups, which depend on
        // the layout's child order.
        LayoutInflater inflater = APP.getLayoutInflater(context);
        inflater.inflate(R.layout.plugin_view_check_line, this, true);
        
        super.init(context, attrs, defStyle);
        
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ItemLineViewStyleable);
        
        titleView = (TextView) getChildAt(0);
        switchButton = (SwitchButton) getChildAt(1);
        
        // Applies a subject colour already set by the parent init; 0 keeps the layout colour.
        if (mSubjectColor != 0)
        {
            titleView.setTextColor(mSubjectColor);
        }
        
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        
        typedArray.recycle();
    }
    
    /**
     * Wires the listeners and background before setting the text, so this or setTitleId is the
     * call that makes the row interactive.
     */
    public void setTitle(String title)
    {
        bindListeners();
        titleView.setText(title);
    }
    
    public void setTitleId(int strId)
    {
        bindListeners();
        titleView.setText(strId);
    }
    
    /**
     * Skips the background when mBackgroundId is 0. Repeated calls just reassign the same
     * listeners.
     */
    private void bindListeners()
    {
        if (mBackgroundId != 0)
        {
            setBackgroundResource(mBackgroundId);
        }
        switchButton.setOnCheckedChangeListener(checkedChangeListener);
        setOnClickListener(rowClickListener);
    }
    
    /**
     * An id of 0 is ignored. Otherwise the bitmap is loaded through VolleyLoader, sized to its
     * pixel dimensions and placed left of the title.
     */
    public void setIcon(int iconDrawableId)
    {
        if (iconDrawableId != 0)
        {
            Bitmap bitmap = VolleyLoader.getInstance().get(getContext(), iconDrawableId);
            Drawable drawable = new BitmapDrawable(bitmap);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            
            titleView.setCompoundDrawables(drawable, null, null, null);
        }
    }
    
    public void setText(String text)
    {
        titleView.setText(text);
    }
    
    public void setTextId(int strId)
    {
        titleView.setText(strId);
    }
    
    public void setChecked(boolean check)
    {
        switchButton.setChecked(check);
    }
    
    public void setCheckBackground(int drawableId)
    {
    }
    
    @Override
    public void setSubjectColor(int color)
    {
        // Lets the parent store the colour, then applies it to the title only when it is non-zero.
        super.setSubjectColor(color);
        if (mSubjectColor != 0)
        {
            titleView.setTextColor(mSubjectColor);
        }
    }
    
    public boolean isChecked()
    {
        return switchButton.isChecked();
    }
    
    /**
     * Reports to checkListener with this row and the switch's new state; with no listener set,
     * changes go unreported.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if (checkListener != null)
            {
                checkListener.onCheck(Line_CheckBox.this, isChecked);
            }
        }
    };
    
    /**
     * Flips the switch from its current state, so a row tap and a direct switch tap reach the same
     * change listener.
     */
    private OnClickListener rowClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switchButton.setChecked(!switchButton.isChecked(), true);
        }
    };
    
    /**
     * Null until setListenerCheck is called.
     */
    private ListenerCheck checkListener;
    
    public void setListenerCheck(ListenerCheck listener)
    {
        checkListener = listener;
    }
}
