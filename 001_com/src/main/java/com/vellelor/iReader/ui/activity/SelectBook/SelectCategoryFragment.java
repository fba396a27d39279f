/*
 * Runs the reading-preference category page, reached either from settings or from the first-run
 * guide. A SelectCategoryPresenter built in the constructor holds the state and actions. Its
 * getEnterFrom value picks the theme, toolbar menu and title style. refreshPreferences binds the
 * presenter's categories by position onto the root view's children, and child clicks go straight
 * to the presenter. updateSelectState ties the start button, the reset menu item and the cartoon
 * guide icons to whether anything is selected. A layout listener keeps the horizontal scroll near
 * PrefConfig.offset.
 */
package com.vellelor.iReader.ui.activity.SelectBook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.iReader.ui.activity.SelectBook.preference.PrefConfig;
import com.vellelor.iReader.ui.activity.SelectBook.preference.PrefRootView;
import com.vellelor.iReader.ui.activity.SelectBook.preference.PreferenceCategory;
import com.vellelor.iReader.ui.activity.SelectBook.preference.PreferenceEventReporter;
import com.vellelor.iReader.ui.activity.SelectBook.preference.SelectCategoryPresenter;
import com.vellelor.iReader.ui.activity.SelectBook.preference.SinglePrefContainer;
import com.vellelor.iReader.ui.activity.SelectBook.preference.ViewAnimHelper;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.util.List;

/**
 * 推荐类型页
 */
public class SelectCategoryFragment extends BaseFragment<SelectCategoryPresenter> implements View.OnClickListener {
    /**
     * Compared with the presenter's getEnterFrom; every check here tests for FROM_SETTING only, so
     * any other value takes the guide path.
     */
    public static final int FROM_SETTING = 0;
    public static final int FROM_GUIDE = 1;

    public static final String ENTER_FROM_KEY = "enterFrom";

    private PrefRootView rootView;
    private HorizontalScrollView scrollView;
    private Button selectButton;//开启阅读之旅按钮
    private ImageView paperImage,planeImage;//卡通起始 和终点图标

    /**
     * The presenter is created before any lifecycle callback, so mPresenter is ready when
     * onCreateView first asks for the entry mode.
     */
    public SelectCategoryFragment() {
        SelectCategoryPresenter presenter = new SelectCategoryPresenter(this);
        setPresenter(presenter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // In settings mode the inflater is cloned with the preference settings theme, so the
        // layout resolves that theme's attributes; guide mode keeps the inflater it was given.
        if (mPresenter.getEnterFrom() == FROM_SETTING) {
            Context contextTheme = new ContextThemeWrapper(getActivity(), R.style.Theme_ActivitySetting_Preference);
            inflater = inflater.cloneInContext(contextTheme);
        }
        View v = inflater.inflate(R.layout.splash_fragment_select_category, container, false);
        initViews(v, inflater);
        // The show event is reported only for guide entry, passing FROM_GUIDE as the string "1".
        if (mPresenter.getEnterFrom() != FROM_SETTING) {
            //上报展示开始页
            PreferenceEventReporter.reportShowEvent(String.valueOf(FROM_GUIDE));
        }
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupTitle();
    }

    @SuppressLint("InflateParams")
    private void initViews(View v, final LayoutInflater inflater) {
        rootView = (PrefRootView) v.findViewById(R.id.container_fl);
        scrollView = (HorizontalScrollView) v.findViewById(R.id.scroll_view);

        rootView.setChildClickListener(mPresenter);

        selectButton = (Button) v.findViewById(R.id.btn_select);
        selectButton.setContentDescription("开启阅读之旅");
        selectButton.setOnClickListener(this);

        paperImage = (ImageView) v.findViewById(R.id.pref_paper);
        planeImage = (ImageView) v.findViewById(R.id.pref_plane);

        // The listener is never removed, so every layout pass, such as one caused by rebinding
        // categories, snaps the scroll back to PrefConfig.offset.
        final ViewTreeObserver observer = rootView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scrollView.scrollTo(PrefConfig.offset, 0);//每次重新布局让偏移到中间
            }
        });
    }

    /**
     * Category i is bound to child i of rootView. If there are more categories than children,
     * getChildAt returns null and the extras are skipped. Each existing child must be a
     * SinglePrefContainer or the cast throws.
     */
    public void refreshPreferences() {
        List<PreferenceCategory> preferences = mPresenter.getCategories();
        for (int i = 0; i < preferences.size(); i++) {
            SinglePrefContainer viewGroup = (SinglePrefContainer) rootView.getChildAt(i);
            if (viewGroup != null) {
                PreferenceCategory preference = preferences.get(i);
                bindPreference(viewGroup, preference);
            }
        }
        selectButton.setEnabled(mPresenter.hasSelection());
    }

    /**
     * Sets the icon first, then the tick image and its visibility from the selection flag, then
     * hands the whole category to the container.
     */
    private void bindPreference(SinglePrefContainer container, PreferenceCategory preference) {
        container.setCatgImageResource(preference.getIcon());//设置图标
        container.setTickImage();
        container.showTick(preference.isSelected());
        container.setSecd(preference);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_select:
                // inQuickClick filters rapid repeat taps, so confirmSelection is not run twice for
                // one double tap.
                if (!Util.inQuickClick())
                    mPresenter.confirmSelection();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the toolbar background and tints it with the theme title colour on each resume.
        mToolbar.setBackgroundDrawable(null);
        mToolbar.setColorFilter(getResources().getColor(R.color.theme_title_color));
    }

    @Override
    public void addThemeView(OnThemeChangedListener listener) {
    }

    /**
     * With a selection, the button and reset item are enabled and the guide icons fade out; with
     * none, the reverse. The menu may not be inflated yet, hence the null checks.
     */
    public void updateSelectState() {
        boolean isEnable = mPresenter.hasSelection();
        selectButton.setEnabled(isEnable);//开启阅读之旅按钮
        setGuideVisibility(isEnable ? View.INVISIBLE : View.VISIBLE);//卡通ICON
//        被选中，重置按钮
        if (mToolbar != null && mToolbar.getMenu() != null) {
            MenuItem item = mToolbar.getMenu().findItem(R.id.menu_preference_reset_id);
            if (item != null) {
                item.setEnabled(isEnable);
            }
        }
    }

    /* 标题左侧 */
    private void setupTitle() {
        // Settings mode uses a plain title. Guide mode drops the navigation icon and adds a custom
        // title view indented 20dp.
        if (mPresenter.getEnterFrom() == FROM_SETTING) {
            mToolbar.setTitle(R.string.title_read_preference_setting);
        } else {
            mToolbar.setNavigationIcon(null);
            //设置偏好阅读标题，标题向右偏移
            TextView textView = new TextView(getActivity());
            textView.setText(APP.getString(R.string.preference_title));
            textView.setTextAppearance(getActivity(), R.style.Overwrite_Toolbar_TitleTextAppearance);
            Toolbar.LayoutParams params = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);
            //标题向右偏移
            params.leftMargin = Util.dipToPixelRounded(20);
            mToolbar.addTitleView(textView, params);
        }
    }

    @Override
    public void onNavigationClick(View view) {
        finish();
    }

    public PrefRootView getRootView() {
        return rootView;
    }

    @Override
    protected boolean enableGesture() {
        return false;//左侧水平滚动，关闭滑动关闭
    }

    @Override
    public void assembleToolbar() {
        // The menu resource depends on the entry mode, so menu_preference_reset_id may be absent
        // and updateSelectState copes with a null item.
        if (mPresenter.getEnterFrom() == FROM_SETTING) {
            mToolbar.inflateMenu(R.menu.menu_preference);
        } else {
            mToolbar.inflateMenu(R.menu.menu_preference_guide);
        }
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem item) {
        // Items handled here return true; any other id goes to the base class and its result is
        // returned.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_preference_reset_id:
                mPresenter.closeOpenedCategory();
                break;
            case R.id.menu_preference_jump_id:
                // Posts a Message to the host activity's handler. getActivity() must be an
                // ActivityBase or the cast throws. The restore event is then reported with
                // FROM_GUIDE.
                Message msg = Message.obtain();
                msg.what = 920020;
                msg.obj = 31;
                ((ActivityBase) getActivity()).getHandler().sendMessage(msg);
                PreferenceEventReporter.reportRestoreEvent(String.valueOf(FROM_GUIDE));
                break;
            default:
                result = super.onToolMenuItemClick(item);
                break;
        }
        return result;
    }

    /**
     * 动画
     */
    public void setGuideVisibility(int visibility) {
        float start;
        float end;
        // VISIBLE fades alpha from 0 to 1; any other value, INVISIBLE or GONE, fades from 1 to 0.
        if (visibility == View.VISIBLE) {
            start = 0.0f;
            end = 1.0f;
        } else {
            start = 1.0f;
            end = 0.0f;
        }
        paperImage.setVisibility(visibility);
        planeImage.setVisibility(visibility);
        ViewAnimHelper.fadeAlpha(paperImage, start, end);
        ViewAnimHelper.fadeAlpha(planeImage, start, end);
    }

    /**
     * 偏离基础偏移过多时，平滑滚动到指定位置
     */
    public void smoothScrollIfNeeded(int centerX) {
        int scrollX = scrollView.getScrollX();
        // Allows 25% drift around the base offset. With offset 400, scrollX from 300 to 500 is
        // left alone, while 250 or 520 triggers a smooth scroll. The target is centerX, not the
        // offset.
        if (scrollX < PrefConfig.offset * 0.75
                || scrollX > PrefConfig.offset * 1.25) {
            scrollView.smoothScrollTo(centerX, 0);
        }
    }
}
