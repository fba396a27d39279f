/*
 * One category bubble: a CatgImageView with a tick image below it inside a RelativeLayout, and
 * behind them an initially invisible ExpandViewContainer of that category's labels. The owner sets
 * an Integer category code as the tag and then calls init. The tag picks the content description,
 * the icons, and the offsets used on first layout. Taps on the category image, the tick and each
 * expand slot all go to one PrefActionListener set through setIClickListener.
 */
package com.vellelor.iReader.ui.activity.SelectBook.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class SinglePrefContainer extends FrameLayout {

    private CatgImageView catgImage;
    private ImageView tickImage;
    private ExpandViewContainer expandView;
    private RelativeLayout iconLayout;
    private PrefActionListener listener;

    public SinglePrefContainer(Context context) {
        super(context);
    }

    public SinglePrefContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SinglePrefContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 初始化方法
     */
    public void init() {
        // Order matters here: the image and tick must exist before createIconLayout adds them. A
        // missing tag makes the int unboxing in setCategoryDescription throw.
        createCatgImage();

        createTickImage();

        createIconLayout();

        createExpandView();
    }

    private void createExpandView() {
        expandView = new ExpandViewContainer(getContext(), (int) getTag());
        expandView.setVisibility(View.INVISIBLE);
        // Index 0 puts the expand view first in child order, so it draws under the icon layout.
        addView(expandView, 0);
    }

    private void createIconLayout() {
        iconLayout = new RelativeLayout(getContext());
        iconLayout.setTag(false);

        iconLayout.addView(catgImage, PrefConfig.doubleItemWidth, PrefConfig.doubleItemWidth);

        // The tick is a lineHeight square, centred horizontally at the bottom of the icon area and
        // tinyGap above its edge.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.bottomMargin = PrefConfig.tinyGap;
        layoutParams.width = PrefConfig.lineHeight;
        layoutParams.height = layoutParams.width;
        iconLayout.addView(tickImage, layoutParams);

        addView(iconLayout, PrefConfig.doubleItemWidth, PrefConfig.doubleItemWidth);
    }

    private void createCatgImage() {
        catgImage = new CatgImageView(getContext());
        setCategoryDescription();
        catgImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPrefContainerSelected(SinglePrefContainer.this);
                }
            }
        });
    }

    private void createTickImage() {
        tickImage = new ImageView(getContext());
        tickImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPrefImageClicked(SinglePrefContainer.this, tickImage);
                }
            }
        });
    }

    /**
     * Set after the first layout pass. Later passes leave iconLayout and expandView where they
     * are, so positions changed afterwards are not reset.
     */
    private boolean laidOut;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (iconLayout != null && !laidOut) {
            // The icon layout takes its top-left from getLayoutOffset and the expand view from
            // getIconPosition, both keyed by the category tag.
            int[] initRlXY = PreferenceStyle.getLayoutOffset((int) getTag());
            int l = initRlXY[0];
            int t = initRlXY[1];
            iconLayout.layout(l, t, l + iconLayout.getMeasuredWidth(), t + iconLayout.getMeasuredHeight());

            int[] initExpXY = PreferenceStyle.getIconPosition((int) getTag());
            int l2 = initExpXY[0];
            int t2 = initExpXY[1];
            expandView.layout(l2, t2, l2 + expandView.getMeasuredWidth(), t2 + expandView.getMeasuredHeight());

            laidOut = true;
        }
    }

    public void setCatgImageResource(int resourceId) {
        catgImage.setImageResource(resourceId);
    }

    public void setTickImage() {
        tickImage.setImageResource(PreferenceStyle.getSelectIcon((int) getTag()));
    }

    public void setSecd(PreferenceCategory preference) {
        // The preference goes on the expand view's tag before binding, so code holding the view
        // can read it back.
        expandView.setTag(preference);
        expandView.bindPreference(preference);
    }

    /**
     * Rebinds the current slots; no new slots are made after the first bind.
     */
    public void updatePreference(PreferenceCategory preference) {
        expandView.updatePreference(preference);
    }

    /**
     * Always shows the tick; true picks the select icon and false picks the add icon.
     */
    public void showTick(boolean isSelected) {
        tickImage.setVisibility(View.VISIBLE);
        if (isSelected) {
            tickImage.setImageResource(PreferenceStyle.getSelectIcon((int) getTag()));
        } else {
            tickImage.setImageResource(PreferenceStyle.getAddIcon((int) getTag()));
        }
    }

    public void animateTick() {
        ViewAnimHelper.playScaleAlphaOvershoot(tickImage, 0, 0f, 1f, 0f, 1f, 0f, 1f);
    }

    public ImageView getTickImage() {
        return tickImage;
    }

    public void setTickImageVisibility(int visibility) {
        tickImage.setVisibility(visibility);
    }

    public void setCatgImage(int resourceId) {
        catgImage.setImageResource(resourceId);
    }

    public RelativeLayout getIconLayout() {
        return iconLayout;
    }

    public ExpandViewContainer getExpandView() {
        return expandView;
    }

    private void setCategoryDescription() {
        // Tags 1, 2, 4, 8 and 16 get a description; any other code leaves it unset.
        int id = (Integer) getTag();
        switch (id) {
            case 1:
                catgImage.setContentDescription("categtory/" + "男生");
                break;
            case 2:
                catgImage.setContentDescription("categtory/" + "女生");
                break;
            case 8:
                catgImage.setContentDescription("categtory/" + "漫画");
                break;
            case 16:
                catgImage.setContentDescription("categtory/" + "有声");
                break;
            case 4:
                catgImage.setContentDescription("categtory/" + "出版");
                break;
            default:
                break;
        }
    }

    public void setIClickListener(PrefActionListener listener) {
        this.listener = listener;
        // The expand view gets the same listener, so taps on its slots reach it too.
        expandView.setIClickListener(listener);
    }
}
