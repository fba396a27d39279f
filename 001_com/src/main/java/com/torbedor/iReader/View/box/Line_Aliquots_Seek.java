/*
 * A stepper built on the aliquot strip: each item carries a signed mAliquotValue that a click, or
 * a held long press, adds to currentValue. The result is clamped to the max/min range and shown in
 * the header's value text. Each step reports onRangeEnd. After a pick, items are enabled or
 * disabled at the bounds, and one onRangeStart is scheduled 100ms later. The constructor puts its
 * own listeners into the parent's protected fields, so setListenerAliquot would replace the
 * stepping click behaviour.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.View.box.listener.ListenerAliquot;
import com.torbedor.iReader.View.box.listener.ListenerRange;

import java.util.ArrayList;

public class Line_Aliquots_Seek extends Line_Aliquots
{
    /**
     * Receives onRangeEnd after every step and onRangeStart after the delayed message; null means
     * no reporting.
     */
    private ListenerRange seekListener;
    /**
     * Lets a held press keep stepping; setupListeners turns it on by default.
     */
    private boolean repeat;
    private int maxValue;
    private int minValue;
    private int currentValue;
    
    private static final int MSG_SEEK = 2;
    
    /**
     * Handles the delayed MSG_SEEK by refreshing the shown value and reporting onRangeStart with
     * the latest value.
     */
    private Handler handler = new Handler()
    {
        
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case MSG_SEEK:
                    setValueText(String.valueOf(currentValue));
                    if (seekListener != null)
                    {
                        seekListener.onRangeStart(maxValue, minValue, currentValue);
                    }
                    break;
                
                default:
                    break;
            }
        }
        
    };
    
    public Line_Aliquots_Seek(Context context)
    {
        this(context, null);
    }
    
    public Line_Aliquots_Seek(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Must run before any set* call, because bindItem copies longClickListener onto each item
        // when the strip is built.
        setupListeners();
    }
    
    /**
     * Builds the strip first, then seeds the range and current value. The value text appears only
     * if the title produced a header, since setValueText ignores a missing value view.
     */
    public void setSeekAliquots(ArrayList<Aliquot> list, int maxAliquotValue, int minAliquotValue, int value)
    {
        super.setAliquots(list);
        maxValue = maxAliquotValue;
        minValue = minAliquotValue;
        currentValue = value;
        
        setValueText(String.valueOf(currentValue));
    }
    
    public void setWeightedSeekAliquots(ArrayList<Aliquot> list, int maxAliquotValue, int minAliquotValue, int value)
    {
        super.setWeightedAliquots(list);
        maxValue = maxAliquotValue;
        minValue = minAliquotValue;
        currentValue = value;
        setValueText(String.valueOf(currentValue));
    }
    
    public void setSplitSeekAliquots(ArrayList<Aliquot> list, boolean split, int maxAliquotValue, int minAliquotValue,
            int value)
    {
        super.setSplitAliquots(list, split);
        maxValue = maxAliquotValue;
        minValue = minAliquotValue;
        currentValue = value;
        setValueText(String.valueOf(currentValue));
    }
    
    public void setRepeat(boolean canRepeat)
    {
        repeat = canRepeat;
    }
    
    public void setListenerAliquot_Seek(ListenerRange listener)
    {
        seekListener = listener;
    }
    
    /**
     * Long press repeats steps and click applies one step. Both paths end in onAliquotPicked,
     * which updates enabling and schedules the report.
     */
    private void setupListeners()
    {
        longClickListener = new OnLongClickListener()
        {
            
            @Override
            public boolean onLongClick(View v)
            {
                onSeekItemPressed(v, (Aliquot) v.getTag());
                // Returning true marks the long press as consumed.
                return true;
            }
        };
        
        aliquotListener = new ListenerAliquot()
        {
            
            @Override
            public void onAliquotChanged(View view, Aliquot value)
            {
                applyAliquotValue(value);
                onAliquotPicked(value);
            }
        };
        
        repeat = true;
    }
    
    /**
     * Adds the item's delta, then clamps. For example, 5 + 3 with max 7 gives 8, which becomes 7.
     * A sum exactly at a bound is kept, and the max check runs before the min check.
     */
    protected void applyAliquotValue(Aliquot aliquot)
    {
        int value = currentValue + aliquot.mAliquotValue;
        if (value >= maxValue)
        {
            
            value = maxValue;
        }
        else if (value <= minValue)
        {
            value = minValue;
        }
        currentValue = value;
        
        setValueText(String.valueOf(currentValue));
        
        if (seekListener != null)
        {
            seekListener.onRangeEnd(maxValue, minValue, currentValue);
        }
    }
    
    /**
     * Applies one step, then reposts itself every 100ms while the item stays pressed, enabled and
     * repeat is on. When any of these stops holding, onAliquotPicked runs once. About one second
     * of holding gives roughly ten further steps.
     */
    private void onSeekItemPressed(final View view, final Aliquot aliquot)
    {
        applyAliquotValue(aliquot);
        if (repeat && view.isPressed() && view.isEnabled())
        {
            // keep stepping while the item stays pressed
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    onSeekItemPressed(view, aliquot);
                }
            }, 100);
        }
        else
        {
            onAliquotPicked(aliquot);
        }
    }
    
    /**
     * Reaching either bound calls disableOtherItems with the picked item's id; any other value
     * re-enables every item.
     */
    private void onAliquotPicked(Aliquot aliquot)
    {
        if (maxValue == currentValue)
        {
            disableOtherItems(aliquot.mAliquotId);
        }
        else if (minValue == currentValue)
        {
            disableOtherItems(aliquot.mAliquotId);
        }
        else
        {
            enableAllItems();
        }
        // Dropping any pending message before sending a new one means rapid picks produce a single
        // onRangeStart, 100ms after the last one.
        handler.removeMessages(MSG_SEEK);
        handler.sendEmptyMessageDelayed(MSG_SEEK, 100);
    }
    
}
