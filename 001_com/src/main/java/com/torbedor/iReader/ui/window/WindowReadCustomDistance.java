/*
 * Shows a pop-up panel with four sliders for the line spacing, paragraph spacing, vertical padding
 * and horizontal padding of a custom reading style. Callers set the summary item, call build, seed
 * each slider with the set*Distance methods, then call setInited(true) so that slider changes take
 * effect. Each adjustment records the slider's progress, applies all four values to the layout and
 * style loaded for the custom style's key, and forwards the event to an outer listener. On close,
 * if anything changed, the values are written to the user store.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.LayoutConfig;
import com.torbedor.iReader.read.Config.ReadStyle;
import com.torbedor.iReader.read.Config.OrderedItem;
import com.torbedor.iReader.read.Config.LastReadStyle;
import com.torbedor.iReader.tools.DisplayUtil;

public class WindowReadCustomDistance extends WindowBase implements ListenerSeek {
    public Line_SeekBar mLineLine_SeekBar;
    public Line_SeekBar mLRLine_SeekBar;
    public Line_SeekBar mUDLine_SeekBar;
    public Line_SeekBar mDuanLine_SeekBar;
    private ListenerSeek seekListener;
    /**
     * Gate for adjust: until setInited(true) is called, slider callbacks change nothing and are
     * not forwarded.
     */
    private boolean initialized = false;
    /**
     * Set when a slider moves while an outer listener is attached, or when build finds no stored
     * padding while the custom style is in use. onCloseAnimation saves only when this is true.
     */
    private boolean changed = false;

    /**
     * Values on the slider scale: spacing is held in tenths and padding in hundredths, so a line
     * spacing of 1.2 is held as 12.
     */
    private float lineValue;
    private float sectValue;
    private float udValue;
    private float lrValue;

    private ImageView backView;
    private View resetView;
    private Runnable resetListener;
    private OrderedItem customSummary;

    public WindowReadCustomDistance(Context context) {
        super(context);
    }

    public WindowReadCustomDistance(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowReadCustomDistance(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void build(int id) {
        super.build(id);

        enableAnimation();

        ViewGroup mViewGroup = (ViewGroup) mInflater.inflate(R.layout.pop_read_distance_custom, null);
        // Side padding comes from the display's safe insets at indices 0 and 2, so the panel
        // clears side cut-outs; top and bottom stay zero.
        mViewGroup.setPadding(DisplayUtil.getSafeInsets()[0], 0, DisplayUtil.getSafeInsets()[2], 0);

        mLineLine_SeekBar = (Line_SeekBar) mViewGroup.findViewById(R.id.read_line);
        mDuanLine_SeekBar = (Line_SeekBar) mViewGroup.findViewById(R.id.read_duan);
        mUDLine_SeekBar = (Line_SeekBar) mViewGroup.findViewById(R.id.read_ud);
        mLRLine_SeekBar = (Line_SeekBar) mViewGroup.findViewById(R.id.read_lr);
        backView = (ImageView) mViewGroup.findViewById(R.id.iv_back);
        resetView = mViewGroup.findViewById(R.id.tv_reset);

        addButtom(mViewGroup);

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                close();
            }
        });

        resetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Reset restores the values last saved to the user store. It does nothing when
                // that store has no top padding.
                LastReadStyle customStore = ConfigMgr.getInstance().getConfig_UserStore();
                if (customStore.hasPaddingTop()) {
                    // Stored values are fractions. Scaling and rounding with rint turns paddingTop
                    // 0.05 into slider value 5 and lineSpace 1.2 into 12, which reverses the
                    // division in saveConfig.
                    float topF = customStore.paddingTop * 100;
                    float leftF = customStore.paddingLeft * 100;
                    int top = (int) Math.rint(topF);
                    int left = (int) Math.rint(leftF);

                    float lineF = customStore.lineSpace * 10;
                    float sectF = customStore.sectSpace * 10;
                    int line = (int) Math.rint(lineF);
                    int sect = (int) Math.rint(sectF);

                    // Each slider is rebuilt with minimum 0 and step 1. Its maximum is a layout or
                    // style constant times 100 for padding or 10 for spacing, truncated to int.
                    setLRDistance((int) (LayoutConfig.screenPaddingHorizontalLarge * 100), 0, 1, left);
                    setUDDistance((int) (LayoutConfig.screenPaddingVerticalLarge * 100), 0, 1, top);
                    setLineDistance((int) (ReadStyle.fontSizeScale * 10), 0, 1, line);
                    setDuanDistance((int) (ReadStyle.indentCharRatio * 10), 0, 1, sect);

                    // Reset neither sets changed nor calls applyDistances, so any refresh of the
                    // page is left to the registered runnable.
                    if (null != resetListener) {
                        resetListener.run();
                    }

                    APP.showToast("设置成功");
                }
            }
        });

        mLineLine_SeekBar.setListenerSeek(this);
        mDuanLine_SeekBar.setListenerSeek(this);
        mLRLine_SeekBar.setListenerSeek(this);
        mUDLine_SeekBar.setListenerSeek(this);

        // The reset button is enabled only when saved padding exists to reset to.
        LastReadStyle customStore = ConfigMgr.getInstance().getConfig_UserStore();
        if (customStore.hasPaddingTop()) {
            resetView.setEnabled(true);
        } else {
            resetView.setEnabled(false);
            // With nothing saved yet but the custom style in use, marking changed makes closing
            // write the current slider values to the store.
            if (isStyleSelected()) {
                changed = true;
            }
        }
    }

    public void setCustomSummary(OrderedItem customSummary) {
        this.customSummary = customSummary;
    }

    public OrderedItem getCustomSummary() {
        return customSummary;
    }

    /** 是否是自定义配置 */
    private boolean isStyleSelected() {
        String mCurrentStyle = ConfigMgr.getInstance().getReadConfig().mUseStyle;
        return mCurrentStyle.equals(customSummary.thumb);
    }

    public void setListenerSeek(ListenerSeek l) {
        seekListener = l;
    }

    /**
     * Stores value as the current line spacing and rebuilds the slider with the given range. The
     * Aliquot objects carry -mutil and +mutil as the slider's left and right step values.
     */
    public void setLineDistance(int max, int min, int mutil, int value) {
        lineValue = value;

        Aliquot mAliquotLeft = new Aliquot(0, 0, 0);
        Aliquot mAliquotRight = new Aliquot(0, 0, 0);
        mAliquotLeft.mAliquotValue = -mutil;
        mAliquotRight.mAliquotValue = mutil;
        mLineLine_SeekBar.initSeekParam(max, min, value, mAliquotLeft, mAliquotRight, false);
    }

    /**
     * Works like setLineDistance, but for paragraph spacing.
     */
    public void setDuanDistance(int max, int min, int mutil, int value) {
        sectValue = value;

        Aliquot mAliquotLeft = new Aliquot(0, 0, 0);
        Aliquot mAliquotRight = new Aliquot(0, 0, 0);
        mAliquotLeft.mAliquotValue = -mutil;
        mAliquotRight.mAliquotValue = mutil;
        mDuanLine_SeekBar.initSeekParam(max, min, value, mAliquotLeft, mAliquotRight, false);
    }

    public void setUDDistance(int max, int min, int mutil, int value) {
        udValue = value;

        Aliquot mAliquotLeft = new Aliquot(0, 0, 0);
        Aliquot mAliquotRight = new Aliquot(0, 0, 0);
        mAliquotLeft.mAliquotValue = -mutil;
        mAliquotRight.mAliquotValue = mutil;
        mUDLine_SeekBar.initSeekParam(max, min, value, mAliquotLeft, mAliquotRight, false);
    }

    public void setLRDistance(int max, int min, int mutil, int value) {
        lrValue = value;

        Aliquot mAliquotLeft = new Aliquot(0, 0, 0);
        Aliquot mAliquotRight = new Aliquot(0, 0, 0);
        mAliquotLeft.mAliquotValue = -mutil;
        mAliquotRight.mAliquotValue = mutil;
        mLRLine_SeekBar.initSeekParam(max, min, value, mAliquotLeft, mAliquotRight, false);
    }

    public void setInited(boolean inited) {
        initialized = inited;
    }

    @Override
    public void onSeek(View v, int progress, int progressMax) {
        if (seekListener != null) {
            seekListener.onSeek(v, progress, progressMax);
        }
    }

    @Override
    public void adjust(View v, int value, int valueMax) {
        if (initialized) {
            // Only the slider that reported is re-read. An identity comparison picks which of the
            // four values to update.
            if (v == mLineLine_SeekBar) {
                lineValue = mLineLine_SeekBar.getProgress();
            } else if (v == mDuanLine_SeekBar) {
                sectValue = mDuanLine_SeekBar.getProgress();
            } else if (v == mUDLine_SeekBar) {
                udValue = mUDLine_SeekBar.getProgress();
            } else if (v == mLRLine_SeekBar) {
                lrValue = mLRLine_SeekBar.getProgress();
            }

            // All four values are applied, not just the one that changed.
            applyDistances();

            if (seekListener != null) {
                seekListener.adjust(v, value, valueMax);
                // changed is set only when an outer listener exists. Without one, adjustments are
                // applied but not saved on close.
                changed = true;
            }
        }
    }

    public void setOnResetListener(Runnable listener) {
        resetListener = listener;
    }

    @Override
    public void onCloseAnimation() {
        // Saves before the base close animation runs.
        if (changed) {
            saveConfig();
        }
        super.onCloseAnimation();
    }

    private void saveConfig() {
        LastReadStyle customStore = ConfigMgr.getInstance().getConfig_UserStore();
        // Converts slider values back to fractions: 12 becomes spacing 1.2 and 5 becomes padding
        // 0.05. Float division keeps the fractional part.
        customStore.setLineSpace(lineValue / 10);
        customStore.setSectSpace(sectValue / 10);
        customStore.setPaddingTop(udValue / 100);
        customStore.setPaddingLeft(lrValue / 100);
    }

    private void applyDistances() {
        // Both objects are looked up by the custom summary's thumb and take values on the same
        // scales that saveConfig uses.
        LayoutConfig layout = LayoutConfig.load(customSummary.thumb, 0);
        ReadStyle style = ReadStyle.load(customSummary.thumb);

        layout.setHorizontalPadding(lrValue / 100);
        layout.setVerticalPadding(udValue / 100);
        style.setLineSpace(lineValue / 10);
        style.setSectSpace(sectValue / 10);
    }

}
