/*
 * A single menu row with a title line and an optional value line underneath, taken from the
 * inflated plugin_view_slide_text layout. init looks up the two text views and applies colors from
 * XML and from the inherited color fields. setTitleAndValue and setTitleOnly each re-apply the
 * shared styling, fill the texts and show or hide the value line. A click on the row is passed to
 * the ListenerSlideText together with this row.
 */
package com.torbedor.iReader.View.box;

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
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.View.box.listener.ListenerSlideText;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

import resource.AppResources.ItemLineViewStyleable;

public class Line_SlideText extends ABSPluginView {
    private TextView titleView;
    private TextView valueView;
    protected ListenerSlideText slideListener;
    /**
     * Left padding for the title only; zero means the title keeps its own padding.
     */
    private int padding;
    public Line_SlideText(Context context) {
        this(context, null);
    }
    public Line_SlideText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    protected void init(Context context, AttributeSet attrs, int defStyle) {
        // The layout is inflated into this view before anything else, so the two text children
        // exist when they are fetched by index below.
        LayoutInflater.from(context).inflate(R.layout.plugin_view_slide_text, this, true);
        super.init(context, attrs, defStyle);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // Style index 2 overrides the inherited value color; the subject color comes from the
        // inherited field set up by super.init.
        TypedArray a = context.obtainStyledAttributes(attrs, ItemLineViewStyleable.ATTRS);
        // index 2: value text color
        if (a.hasValue(2)) {
            mValueColor =  a.getColor(2, 0);
        }
        // Assumes the layout puts the title first and the value second; reordering the XML would
        // swap them or break the casts.
        titleView = (TextView) getChildAt(0);
        valueView = (TextView) getChildAt(1);
        // A color of 0 is treated as "not configured", so the text views keep the colors from the
        // layout.
        if (mSubjectColor != 0) {
            titleView.setTextColor(mSubjectColor);
        }
        if (mValueColor != 0) {
            valueView.setTextColor(mValueColor);
        }
        a.recycle();

    }
    /**
     * This single-argument overload only stores the value and does not touch View padding. It
     * takes effect in applyCommonStyle, so call it before setTitleAndValue or setTitleOnly.
     */
    public void setPadding(int padding) {
        this.padding = padding;
    }
    public void setTitleAndValue(String text, String value) {
        setTitleAndValue(text, value,getResources().getDimensionPixelSize(R.dimen.about_item_height));
    }
    /**
     * An empty or null value hides the value line and uses the given height. A non-empty value
     * shows it and forces 72dp. Both height changes only happen once the row already has layout
     * params; on a row not yet added to a parent the height comes from whatever params it is later
     * added with.
     */
    public void setTitleAndValue(String text, String value,int height) {
        applyCommonStyle();
        titleView.setText(text);
        valueView.setText(value);
        if (TextUtils.isEmpty(value)) {
            setHeight(height);
            valueView.setVisibility(View.GONE);
        } else {
            setDefaultHeight();
            valueView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * The cast requires the parent's params to be MarginLayoutParams, which LinearLayout and
     * RelativeLayout params are.
     */
    private void setDefaultHeight(){
        if (getLayoutParams() != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
            params.height = Util.dipToPixel(getContext(),72) ;
            setLayoutParams(params);
        }

    }
    private void setHeight(int height){
        if (getLayoutParams() != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
            params.height = height ;
            setLayoutParams(params);
        }
    }
    public void setTitleOnly(String text) {
        applyCommonStyle();
        titleView.setText(text);
        valueView.setVisibility(View.GONE);
    }
    /**
     * Runs on every setTitleAndValue or setTitleOnly, so a background set here can be replaced by
     * a later setBackgroundResource call.
     */
    private void applyCommonStyle() {
        if (mBackgroundId != 0) {
            setBackgroundResource(mBackgroundId);
        }
        setOnClickListener(clickListener);
        if (padding != 0) {
            titleView.setPadding(padding, 0, 0, 0);
        }
    }
    public void setBoxTitleGravity(int gravity) {
        titleView.setGravity(gravity);
    }
    /**
     * Bounds must be set by hand because setCompoundDrawables draws with the drawable's current
     * bounds; here they match the bitmap size. A zero id leaves the current left drawable
     * unchanged. Any left drawable already present, for example from setLeftIcon, is replaced.
     */
    public void setIcon(int srcId) {
        if (srcId != 0) {
            Bitmap bitmap = VolleyLoader.getInstance().get(getContext(), srcId);
            Drawable drawable = new BitmapDrawable(bitmap);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            titleView.setCompoundDrawables(drawable, null, null, null);
        }
    }
    public void setIconPadding(int iconPadding) {
        titleView.setCompoundDrawablePadding(iconPadding);
    }
    public void setRightIcon(int srcId) {

    }
    public void setLeftIcon(int srcId) {
        if (srcId != 0) {
            Bitmap bitmap = VolleyLoader.getInstance().get(getContext(), srcId);
            Drawable drawable = new BitmapDrawable(bitmap);

            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());

            titleView.setCompoundDrawables(drawable, null, null, null);
        }
    }
    /**
     * Only applied while the value line is visible, so it has an effect only after
     * setTitleAndValue has been given a non-empty value.
     */
    public void setValuePadding(int lrPadding) {
        if (valueView.getVisibility() == View.VISIBLE) {
            valueView.setPadding(lrPadding, 0, lrPadding, 0);
        }
    }
    /**
     * Reads slideListener at click time, so the listener can be set before or after the row is
     * styled.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (slideListener != null) {
                slideListener.onSlideClick(Line_SlideText.this);
            }
        }
    };

    public void setListenerSlideText(ListenerSlideText listen) {
        slideListener = listen;
    }

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
    }

    /**
     * titleView is checked because this may run before init has assigned it; in that case only the
     * stored color is updated.
     */
    @Override
    public void setSubjectColor(int resid) {
        super.setSubjectColor(resid);
        if (mSubjectColor != 0) {
            if (titleView != null) {
                titleView.setTextColor(mSubjectColor);
            }
        }
    }
}
