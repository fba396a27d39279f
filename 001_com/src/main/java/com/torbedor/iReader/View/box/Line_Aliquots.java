/*
 * Builds a vertical widget with an optional header row and a horizontal strip of button frames,
 * one per Aliquot, each frame tagged with its Aliquot. One of the four set*Aliquot(s) methods
 * builds the strip, and bindItem fills each frame's text, icon, tip and background and attaches
 * the shared listeners. Clicks go through itemClickListener to aliquotListener with the tagged
 * Aliquot. The select, enable and find methods scan the container's children and match mAliquotId,
 * so they rely on a set* call having created the container. setGoneValue and setSpace are read
 * only while building, so they must come before the set* call.
 */
package com.torbedor.iReader.View.box;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.View.box.listener.ListenerAliquot;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

public class Line_Aliquots extends ABSPluginView
{
    /**
     * Protected so a subclass can install its own handler; itemClickListener forwards every item
     * click here.
     */
    protected ListenerAliquot aliquotListener;
    /**
     * Null unless a subclass assigns it; bindItem attaches whatever it holds at bind time.
     */
    protected OnLongClickListener longClickListener;
    
    /**
     * Comes from styled attribute index 3; the header row is added only when this is non-empty.
     */
    private String title;
    /**
     * Pixel margin used only by setSingleAliquot; zero leaves the text view's layout margins
     * untouched.
     */
    private int space;
    private TextView subjectView;
    private TextView valueView;
    /**
     * Read only inside addSubjectHeader, so setting it after the header exists has no effect.
     */
    private boolean valueGone;
    /**
     * Gate for disableOtherItems and disableItem: while false they change nothing; init resets it
     * to false.
     */
    private boolean disabled;
    /**
     * Replaced by each set* call; every lookup method scans only this latest strip.
     */
    private LinearLayout container;
    
    public Line_Aliquots(Context context)
    {
        this(context, null);
    }
    
    public Line_Aliquots(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    @Override
    protected void init(Context context, AttributeSet attrs, int defStyle)
    {
        super.init(context, attrs, defStyle);
        
        // Attributes are read by index (1 subject colour, 2 value colour, 3 title); a colour left
        // at 0 counts as unset in the colour checks below.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ItemLineViewStyleable);
        
        if (typedArray.hasValue(1))
        {
            mSubjectColor = typedArray.getColor(1, 0);
        }
        if (typedArray.hasValue(2))
        {
            mValueColor = typedArray.getColor(2, 0);
        }
        if (typedArray.hasValue(3))
        {
            title = typedArray.getString(3);
        }
        
        // Recycled only after all three values have been copied out.
        typedArray.recycle();
        disabled = false;
    }
    
    public void setGoneValue()
    {
        valueGone = true;
    }
    
    protected void setValueText(String value)
    {
        if (valueView != null)
        {
            valueView.setText(value);
        }
    }
    
    public LinearLayout getContainer()
    {
        return container;
    }
    
    public void setSpace(int s)
    {
        space = s;
    }
    
    /**
     * Inflates the header layout and keeps its subject and value text views so setValueText can
     * update the value later.
     */
    private void addSubjectHeader()
    {
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(getContext())
                .inflate(R.layout.plugin_default_box_subject, null);
        
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        linearLayout.setOrientation(HORIZONTAL);
        
        subjectView = (TextView) linearLayout.findViewById(R.id.ID__plugin_subject);
        valueView = (TextView) linearLayout.findViewById(R.id.ID__plugin_subject_value);
        // Gives the header 10dp of space above and below, converted through dpToPx.
        params.topMargin = dpToPx(10);
        params.bottomMargin = dpToPx(10);
        
        subjectView.setText(title);
        if (valueGone)
        {
            valueView.setVisibility(View.GONE);
        }
        
        addView(linearLayout, params);
        
        // The subject colour tints both texts first, and a non-zero value colour then overrides
        // the value text; with only colour 2 set, just the value text changes.
        if (mSubjectColor != 0)
        {
            subjectView.setTextColor(mSubjectColor);
            valueView.setTextColor(mSubjectColor);
        }
        if (mValueColor != 0)
        {
            valueView.setTextColor(mValueColor);
        }
    }
    
    /**
     * A null or empty list adds nothing. Each non-empty call appends another header (when titled)
     * and another strip without removing earlier ones.
     */
    public void setAliquots(ArrayList<Aliquot> list)
    {
        int count = 0;
        if (list != null)
        {
            count = list.size();
        }
        if (count > 0)
        {
            setOrientation(VERTICAL);
            
            if (!TextUtils.isEmpty(title))
            {
                addSubjectHeader();
            }
            container = new LinearLayout(getContext());
            LinearLayout.LayoutParams containerParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            containerParams.gravity = Gravity.CENTER;
            addView(container, containerParams);
            
            // With weight 1 on every item they share the row evenly, so three items each get a
            // third of the width.
            LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.weight = 1;
            params.gravity = Gravity.CENTER;
            
            container.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < count; i++)
            {
                Aliquot aliquot = list.get(i);
                FrameLayout layout = (FrameLayout) LayoutInflater.from(getContext())
                        .inflate(R.layout.plugin_view_frame_button, null);
                layout.setTag(aliquot);
                container.addView(layout, params);
                // Only the seek subclass gets a 17dp left margin, set after the frame is added so
                // its params are already attached.
                if (this instanceof Line_Aliquots_Seek)
                {
                    LinearLayout.LayoutParams params_ = (LinearLayout.LayoutParams) layout.getLayoutParams();
                    params_.leftMargin = Util.dipToPixel(getContext(), 17);
                    layout.setLayoutParams(params_);
                }
                bindItem(layout);
                
            }
        }
    }
    
    /**
     * Same build as setAliquots, but items start at zero width and split the row by weight.
     */
    public void setWeightedAliquots(ArrayList<Aliquot> list)
    {
        int count = 0;
        if (list != null)
        {
            count = list.size();
        }
        if (count > 0)
        {
            setOrientation(VERTICAL);
            
            if (!TextUtils.isEmpty(title))
            {
                addSubjectHeader();
            }
            container = new LinearLayout(getContext());
            LinearLayout.LayoutParams containerParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            containerParams.gravity = Gravity.CENTER;
            addView(container, containerParams);
            
            for (int i = 0; i < count; i++)
            {
                Aliquot aliquot = list.get(i);
                FrameLayout layout = (FrameLayout) LayoutInflater.from(getContext())
                        .inflate(R.layout.plugin_view_frame_button, null);
                layout.setTag(aliquot);
                
                // The item at index 1 gets weight 1.3 and the rest get 1. With three items the
                // total is 3.3, so the middle one takes about 39% of the width and each side one
                // about 30%.
                LinearLayout.LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
                if (i == 1)
                {
                    params.weight = 1.3f;
                }
                else
                {
                    params.weight = 1;
                }
                params.gravity = Gravity.CENTER;
                
                container.setOrientation(LinearLayout.HORIZONTAL);
                container.addView(layout, params);
                if (this instanceof Line_Aliquots_Seek)
                {
                    LinearLayout.LayoutParams params_ = (LinearLayout.LayoutParams) layout.getLayoutParams();
                    layout.setLayoutParams(params_);
                }
                bindItem(layout);
                
            }
        }
    }
    
    /**
     * Builds a strip holding one item whose alignment comes from gravity. A null aliquot builds
     * nothing, header included.
     */
    public void setSingleAliquot(Aliquot aliquot, boolean rightside, int gravity)
    {
        if (aliquot != null)
        {
            setOrientation(VERTICAL);
            
            if (!TextUtils.isEmpty(title))
            {
                addSubjectHeader();
            }
            
            container = new LinearLayout(getContext());
            LinearLayout.LayoutParams containerParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            containerParams.gravity = Gravity.CENTER_VERTICAL;
            addView(container, containerParams);
            
            LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.weight = 1;
            params.gravity = gravity;
            
            FrameLayout layout = (FrameLayout) LayoutInflater.from(getContext())
                    .inflate(R.layout.plugin_view_frame_button, null);
            layout.setTag(aliquot);
            container.addView(layout, params);
            // Child 0 of the inflated frame is the main text view; bindItem relies on the same
            // layout order.
            TextView tView = (TextView) layout.getChildAt(0);
            // A non-zero space adds equal side margins to the text view and also applies gravity
            // inside the frame.
            if (space != 0)
            {
                FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) tView.getLayoutParams();
                params2.leftMargin = space;
                params2.rightMargin = space;
                params2.gravity = gravity;
            }
            // The right-side form uses the icon resource as the text background and wires only the
            // click listener. No text, tip or long-click listener is bound in this branch.
            if (rightside)
            {
                tView.setBackgroundResource(aliquot.mSrcRightDrawableId);
                layout.setBackgroundResource(aliquot.mBackgroundId);
                layout.setOnClickListener(itemClickListener);
            }
            else
            {
                bindItem(layout);
            }
            
        }
    }
    
    /**
     * Like setAliquots, but each item has 5dp on both sides, leaving 10dp between neighbours and
     * 5dp at the ends.
     */
    public void setSplitAliquots(ArrayList<Aliquot> list, boolean split)
    {
        int count = 0;
        if (list != null)
        {
            count = list.size();
        }
        if (count > 0)
        {
            setOrientation(VERTICAL);
            if (!TextUtils.isEmpty(title))
            {
                addSubjectHeader();
            }
            container = new LinearLayout(getContext());
            LinearLayout.LayoutParams containerParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            containerParams.gravity = Gravity.CENTER;
            addView(container, containerParams);
            
            LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.weight = 1;
            params.gravity = Gravity.CENTER;
            params.leftMargin = dpToPx(5);
            params.rightMargin = dpToPx(5);
            
            for (int i = 0; i < count; i++)
            {
                Aliquot aliquot = list.get(i);
                FrameLayout layout = (FrameLayout) LayoutInflater.from(getContext())
                        .inflate(R.layout.plugin_view_frame_button, null);
                layout.setTag(aliquot);
                
                container.addView(layout, params);
                
                bindItem(layout);
            }
        }
    }
    
    /**
     * Reads the Aliquot from the frame's tag, so the tag must be set before this runs.
     */
    protected void bindItem(FrameLayout layout)
    {
        Aliquot aliquot = (Aliquot) layout.getTag();
        TextView tView = (TextView) layout.getChildAt(0);
        TextView tipView = (TextView) layout.getChildAt(1);
        tView.setText(aliquot.mContent);
        // A text size of -1 keeps the size from the layout.
        if (aliquot.mTextSize != -1)
        {
            tView.setTextSize(aliquot.mTextSize);
        }
        // Colour 0 keeps the layout's text colour.
        if (aliquot.mAliquotColor != 0)
        {
            tView.setTextColor(aliquot.mAliquotColor);
        }
        setCompoundIcon(tView, aliquot);
        // The tip appears if it has text or a background. This method never hides it, so without
        // either the tip keeps its inflated visibility.
        if (!TextUtils.isEmpty(aliquot.mTipContent))
        {
            tipView.setVisibility(View.VISIBLE);
            tipView.setText(aliquot.mTipContent);
        }
        if (aliquot.mTipBackgroundId != 0)
        {
            tipView.setVisibility(View.VISIBLE);
            tipView.setBackgroundResource(aliquot.mTipBackgroundId);
        }
        
        layout.setBackgroundResource(aliquot.mBackgroundId);
        layout.setOnClickListener(itemClickListener);
        // May be null, which leaves long press unhandled.
        layout.setOnLongClickListener(longClickListener);
    }
    
    /**
     * Uses the tip view (child 1) as the selection marker and shows it on the first item with a
     * matching id. Later items with the same id are left alone.
     */
    public void selectAliquot(int id)
    {
        int count = container.getChildCount();
        for (int i = 0; i < count; i++)
        {
            FrameLayout layout = (FrameLayout) container.getChildAt(i);
            Aliquot aliquot = (Aliquot) layout.getTag();
            if (aliquot.mAliquotId == id)
            {
                layout.getChildAt(1).setVisibility(View.VISIBLE);
                break;
            }
        }
    }
    
    /**
     * Hides the first matching item's tip with GONE, so it takes no space.
     */
    public void deselectAliquot(int id)
    {
        int count = container.getChildCount();
        for (int i = 0; i < count; i++)
        {
            FrameLayout layout = (FrameLayout) container.getChildAt(i);
            Aliquot aliquot = (Aliquot) layout.getTag();
            if (aliquot.mAliquotId == id)
            {
                layout.getChildAt(1).setVisibility(View.GONE);
                break;
            }
        }
    }
    
    /**
     * Enables every item in the current strip.
     */
    public void enableAllItems()
    {
        int count = container.getChildCount();
        for (int i = 0; i < count; i++)
        {
            FrameLayout layout = (FrameLayout) container.getChildAt(i);
            if (!layout.isEnabled())
            {
                layout.setEnabled(true);
            }
        }
    }
    
    /**
     * Disables the item whose id matches and enables all others. This only happens while disabled
     * is true; when it is false, nothing changes.
     */
    public void disableOtherItems(int id)
    {
        int count = container.getChildCount();
        for (int i = 0; i < count; i++)
        {
            FrameLayout layout = (FrameLayout) container.getChildAt(i);
            Aliquot aliquot = (Aliquot) layout.getTag();
            // For example, with ids 1 and 2 and id 2 passed in, item 1 becomes enabled and item 2
            // disabled.
            boolean enable = aliquot.mAliquotId != id;
            if (layout.isEnabled() != enable && disabled)
            {
                layout.setEnabled(enable);
            }
        }
    }
    
    /**
     * Enables only the items matching id and disables the rest, whatever the disabled flag holds.
     */
    public void setItemEnabledExclusive(int id)
    {
        int count = container.getChildCount();
        for (int i = 0; i < count; i++)
        {
            FrameLayout layout = (FrameLayout) container.getChildAt(i);
            Aliquot aliquot = (Aliquot) layout.getTag();
            boolean enable = aliquot.mAliquotId == id;
            if (layout.isEnabled() != enable)
            {
                layout.setEnabled(enable);
            }
        }
    }
    
    /**
     * Disables the first matching item only while disabled is true.
     */
    public void disableItem(int id)
    {
        int count = container.getChildCount();
        for (int i = 0; i < count; i++)
        {
            FrameLayout layout = (FrameLayout) container.getChildAt(i);
            Aliquot aliquot = (Aliquot) layout.getTag();
            if (aliquot.mAliquotId == id && disabled)
            {
                layout.setEnabled(false);
                break;
            }
        }
    }
    
    /**
     * Enables the first matching item, whatever the disabled flag holds.
     */
    public void enableItem(int id)
    {
        int count = container.getChildCount();
        for (int i = 0; i < count; i++)
        {
            FrameLayout layout = (FrameLayout) container.getChildAt(i);
            Aliquot aliquot = (Aliquot) layout.getTag();
            if (aliquot.mAliquotId == id)
            {
                layout.setEnabled(true);
                break;
            }
        }
    }
    
    /**
     * Returns the first Aliquot whose id matches, or null when none does.
     */
    public Aliquot findAliquot(int id)
    {
        int count = container.getChildCount();
        for (int i = 0; i < count; i++)
        {
            FrameLayout layout = (FrameLayout) container.getChildAt(i);
            Aliquot aliquot = (Aliquot) layout.getTag();
            if (aliquot.mAliquotId == id)
            {
                return aliquot;
            }
        }
        return null;
    }
    
    @Override
    public void setSubjectColor(int color)
    {
        
    }
    
    /**
     * Passes the clicked frame and its tagged Aliquot on; if no listener is set, the click is
     * dropped.
     */
    private OnClickListener itemClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (aliquotListener != null)
            {
                aliquotListener.onAliquotChanged(v, (Aliquot) v.getTag());
            }
            
        }
    };
    
    public void setListenerAliquot(ListenerAliquot listenerAliquot)
    {
        aliquotListener = listenerAliquot;
    }
    
    @SuppressLint("RtlHardcoded")
    private void setCompoundIcon(TextView tView, Aliquot aliquot)
    {
        if (aliquot.mSrcRightDrawableId != 0)
        {
            Bitmap bm = VolleyLoader.getInstance().get(getContext(), aliquot.mSrcRightDrawableId);
            Drawable drawable = new BitmapDrawable(bm);
            drawable.setBounds(0, 0, bm.getWidth(), bm.getHeight());
            switch (aliquot.mGravity)
            {
                case Gravity.LEFT:
                    tView.setCompoundDrawables(drawable, null, null, null);
                    break;
                case Gravity.RIGHT:
                    tView.setCompoundDrawables(null, null, drawable, null);
                    break;
                case Gravity.TOP:
                    tView.setCompoundDrawables(null, drawable, null, null);
                    break;
                case Gravity.BOTTOM:
                    tView.setCompoundDrawables(null, null, null, drawable);
                    break;
                default:
                    tView.setBackgroundResource(aliquot.mSrcRightDrawableId);
                    break;
            }
        }
    }
    
    /**
     * Sets the gate flag checked by disableOtherItems and disableItem.
     */
    public void setDisable(boolean resetJudge)
    {
        disabled = resetJudge;
    }
}
