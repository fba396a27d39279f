/*
 * Container of eight stacked label slots plus a dashed CirqueView, bound from a
 * PreferenceCategory. bindPreference builds the slots once and then fills them. If the category
 * has at most eight labels, all slots are text views; otherwise slot 1 is an image-in-frame
 * button, and the seven text slots show a rotating window whose position is kept in the
 * preference's index between calls. Each slot tap is forwarded to the PrefActionListener set by
 * setIClickListener, along with this container and the tapped view. Measure and layout give every
 * slot the same doublePadding square, centred, and give the circle the full largeItemHeight
 * square.
 */
package com.vellelor.iReader.ui.activity.SelectBook.preference;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;

public class ExpandViewContainer extends ViewGroup {
    /**
     * Position of the image slot in the mixed layout; text binding skips this slot.
     */
    public final static int ICON_INDEX = 1;

    public final static int MAX_LABELS = 8;

    /**
     * If at least this many labels remain from the window start, the seven text slots are filled
     * without wrapping back to label 0.
     */
    public final static int WRAP_THRESHOLD = 7;

    public ExpandViewContainer(Context context, int category) {
        super(context);
        this.category = category;
        init();
    }

    public ExpandViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExpandViewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private ArrayList<View> itemViews = new ArrayList<>();
    private CirqueView circle;
    private int category;

    public void init() {
        addCircle();
    }

    private void addCircle() {
        circle = new CirqueView(getContext(), category);
        addView(circle);
    }

    public void bindPreference(PreferenceCategory preference) {
        List<PreferenceCategory.PreferenceLabel> labels = preference.getLabels();
        // In the text-only layout, only as many slots as there are labels are bound.
        int size = labels.size();

        // Slots are only created while itemViews is empty, so the layout picked on the first bind
        // is kept for every later bind.
        if (size <= MAX_LABELS) {
            addTextItems();
        } else {
            addMixedItems();
        }

        int lastIndex = size - 1;
        if (size <= MAX_LABELS) {
            bindLabels(preference, labels);
        } else {
            bindRotatingLabels(preference, labels, lastIndex);
        }
    }

    private void bindLabels(PreferenceCategory preference, List<PreferenceCategory.PreferenceLabel> labels) {
        for (int i = 0; i < itemViews.size(); i++) {
            TextView tv = (TextView) itemViews.get(i);
            // Slots without a label are hidden, so no empty slot can be tapped.
            tv.setVisibility(i < labels.size() ? VISIBLE : GONE);
            if (i < labels.size()) {
                bindLabel(preference, tv, labels.get(i));
            }
        }
    }

    /**
     * Fills the text slots with the labels that follow the stored index, wrapping to the start of
     * the list when fewer than WRAP_THRESHOLD remain, and then stores the index of the last label
     * shown. An index of 0 means the window starts at label 0 itself; any other index means it
     * starts after that label. With ten labels: index 0 gives gap 10, shows labels 0 to 6 and
     * stores 6. The next call gives gap 3, shows 7, 8 and 9, then 0 to 3, and stores 3.
     */
    private void bindRotatingLabels(PreferenceCategory preference, List<PreferenceCategory.PreferenceLabel> labels, int lastIndex) {
        PreferenceCategory.PreferenceLabel label;
        int index = preference.getIndex();
        int gap = index == 0 ? lastIndex - index + 1 : lastIndex - index;
        int count = 0, resetCount = 0;

        // When the last label was the last one shown, the window restarts from label 0.
        if (index == lastIndex) {
            index = 0;
            gap = lastIndex - index;
        }

        for (int i = 0; i < itemViews.size(); i++) {
            // The image slot shows the category's icon as its background, with a 28 dp refresh
            // drawable centred over it.
            if (i == ICON_INDEX) {
                FrameLayout frameLayout = (FrameLayout) itemViews.get(i);
                frameLayout.setBackgroundResource(PreferenceStyle.getIcon(preference.getId()));

                ImageView imageView = (ImageView) frameLayout.getChildAt(0);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                Drawable drawable = getResources().getDrawable(PreferenceStyle.getRefreshIcon(preference.getId()));
                drawable.setBounds(0, 0, Util.dipToPixelRounded(28), Util.dipToPixelRounded(28));
                imageView.setImageDrawable(drawable);
            } else {
                TextView tv = (TextView) itemViews.get(i);

                if (gap >= WRAP_THRESHOLD) {
                    label = labels.get(index == 0 ? index + count++ : index + 1 + count++);
                } else {
                    label = count < gap ? labels.get(index == 0 ? index + count++ : index + 1 + count++) : labels.get(resetCount++);
                }

                bindLabel(preference, tv, label);
            }
        }

        // Without wrapping, index + count - 1 (or index + count) is the last label shown; with
        // wrapping, it is resetCount - 1, counted from the front.
        if (gap >= WRAP_THRESHOLD) {
            index = index == 0 ? index + count - 1 : index + count;
            preference.setIndex(index);
        } else {
            preference.setIndex(resetCount - 1);
        }
    }

    private void bindLabel(PreferenceCategory preference, TextView tv, PreferenceCategory.PreferenceLabel label) {
        String labName = label.getName();
        // For category id 2, this one name is replaced by a form without the slash before
        // wrapping.
        if (preference.getId() == 2 && "惊悚/恐怖".equals(labName)) {
            labName = "惊悚恐怖";
        }
        labName = wrapLabel(labName);

        tv.setText(labName);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        // The label object is stored in the view's tag, so a listener handed only the view can
        // read it.
        tv.setTag(label);

        if (label.isSelected()) {
            tv.setTextColor(Color.WHITE);
            tv.setBackgroundResource(PreferenceStyle.getSelectedIcon(preference.getId()));
        } else {
            tv.setTextColor(getResources().getColor(PreferenceStyle.getColor(preference.getId())));
            tv.setBackgroundResource(PreferenceStyle.getIcon(preference.getId()));
        }
    }

    /**
     * Rebinds through bindPreference, reusing the slots built on the first bind.
     */
    public void updatePreference(PreferenceCategory preference) {
        bindPreference(preference);
    }

    private PrefActionListener listener;

    /**
     * 设置点击监听事件
     */
    public void setIClickListener(PrefActionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < itemViews.size(); i++) {
            View child = itemViews.get(i);
            // OR-ing EXACTLY with a size builds an exact spec of that size, as
            // MeasureSpec.makeMeasureSpec would for sizes within range.
            child.measure(MeasureSpec.EXACTLY | PrefConfig.doublePadding, MeasureSpec.EXACTLY | PrefConfig.doublePadding);
        }

        int whMeasureSpec = MeasureSpec.EXACTLY | PrefConfig.largeItemHeight;
        circle.measure(whMeasureSpec, whMeasureSpec);

        setMeasuredDimension(PrefConfig.largeItemHeight, PrefConfig.largeItemHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren();
        layoutCircle();
    }

    private void layoutCircle() {
        circle.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    /**
     * Every slot is centred on the same point, so all slots overlap at rest.
     */
    private void layoutChildren() {
        for (int i = 0; i < itemViews.size(); i++) {
            View view = itemViews.get(i);
            int left = getMeasuredWidth() / 2 - view.getMeasuredWidth() / 2;
            int top = getMeasuredHeight() / 2 - view.getMeasuredHeight() / 2;
            view.layout(left, top, view.getMeasuredWidth() + left, view.getMeasuredHeight() + top);
        }
    }

    public ArrayList<View> getItemViews() {
        return itemViews;
    }

    public CirqueView getCirqueView() {
        return circle;
    }

    private void addTextItems() {
        if (itemViews.size() == 0) {
            for (int i = 0; i < MAX_LABELS; i++) {
                addTextView();
            }
        }
    }

    private void addMixedItems() {
        if (itemViews.size() == 0) {
            for (int i = 0; i < MAX_LABELS; i++) {
                if (i == ICON_INDEX) {
                    FrameLayout frameLayout = new FrameLayout(getContext());
                    ImageView imageView = new ImageView(getContext());
                    imageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                // The listener receives the frame, not the ImageView that was
                                // tapped.
                                listener.onExpandChildSelected(ExpandViewContainer.this, frameLayout);
                            }
                        }
                    });
                    frameLayout.addView(imageView);
                    addView(frameLayout);
                    itemViews.add(frameLayout);
                } else {
                    addTextView();
                }
            }
        }
    }

    private void addTextView() {
        TextView textView = new TextView(getContext());
        textView.setGravity(Gravity.CENTER);
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onExpandChildSelected(ExpandViewContainer.this, textView);
                }
            }
        });

        addView(textView);
        itemViews.add(textView);
    }

    /**
     * 将分类标签的文字包装一下
     */
    private String wrapLabel(String labName) {
        if (TextUtils.isEmpty(labName))
            return "";

        // Names of four or more characters are cut to at most five and broken after the second
        // character. So ABCDEF becomes AB, newline, CDE; ABCD becomes AB, newline, CD; names of
        // three or fewer characters stay on one line.
        if (labName.length() > 3) {
            if (labName.length() > 5) {
                labName = labName.substring(0, 5);
            }
            labName = labName.substring(0, 2) + "\n" + labName.substring(2, labName.length());
        }
        return labName;
    }
}
