/*
 * Base of the preference-based settings screens. It wraps the preference list under a toolbar and
 * forwards every fragment lifecycle step to an optional presenter. Messages go first to the
 * presenter and then to the host activity's handler. Subclasses that implement
 * OnThemeChangedListener are registered with ThemeManager between onCreate and onDestroy. Toolbar
 * callbacks arrive through overridable methods, and views added with addThemeView are re-skinned
 * by onThemeChanged.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeLayoutFactory;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.toolbar.ToolbarManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.BaseView;

/**
 * Base of the settings screens: a preference list under a ZYToolbar (wired to the screen through
 * its IToolbar methods), an optional presenter that follows the fragment's lifecycle, and theme
 * registration for the views the screen adds.
 */
public class AbsFragmentSetting<P extends FragmentPresenter> extends PreferenceFragment implements BaseView<P> {

    /**
     * Optional. Each lifecycle hook forwards to it only when it is set, and ActivityMySetting
     * reads it directly to route its own messages.
     */
    protected P presenter;
    /**
     * Set in onViewCreated from attachToolbar and may stay null. In that case assembleToolbar is
     * not run there and theme changes skip the toolbar.
     */
    protected ZYToolbar toolbar;
    /**
     * Created lazily by the first addThemeView. Until then onThemeChanged has nothing to re-skin.
     */
    private ThemeLayoutFactory themeFactory;
    private Handler handler;

    /**
     * Messages go to the presenter first; what it leaves goes on to the host activity's handler.
     */
    public Handler getHandler() {
        if (handler == null) {
            // Runs on the main looper. The forward uses Message.obtain(msg) because the looper
            // recycles the original message once this callback returns.
            handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (presenter != null && presenter.handleMessage(msg)) {
                        return true;
                    }
                    if (getActivity() instanceof ActivityBase && ((ActivityBase) getActivity()).getHandler() != null) {
                        ((ActivityBase) getActivity()).getHandler().sendMessage(Message.obtain(msg));
                    }
                    // Always reports the message as handled, even when there is no host handler
                    // and the message is dropped.
                    return true;
                }
            });
        }
        return handler;
    }

    public void attachPresenter(P presenter) {
        setPresenter(presenter);
    }

    @Override
    public void setPresenter(P presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A presenter must be set before attachment, for example in a subclass constructor, to get
        // onAttach and every later hook.
        if (presenter != null) {
            presenter.onAttach(activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This class has onThemeChanged but does not implement the listener itself, so only
        // subclasses that do are registered. The matching detach is in onDestroy.
        if (this instanceof OnThemeChangedListener) {
            ThemeManager.getInstance().attach((OnThemeChangedListener) this);
        }
        if (presenter != null) {
            presenter.onCreate(savedInstanceState);
        }
    }

    /**
     * The preference list goes under a toolbar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super builds the preference list. The list takes all height left under the toolbar
        // through height 0 and weight 1.
        View list = super.onCreateView(inflater, container, savedInstanceState);
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(new ZYToolbar(inflater.getContext()), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The anonymous IToolbar sends toolbar events back to this fragment's overridable methods.
        // Subclasses override those instead of implementing the interface.
        toolbar = new ToolbarManager().attachToolbar(new com.torbedor.iReader.toolbar.IToolbar() {
            @Override
            public void assembleToolbar() {
                AbsFragmentSetting.this.assembleToolbar();
            }

            @Override
            public boolean onToolMenuItemClick(MenuItem item) {
                return AbsFragmentSetting.this.onToolMenuItemClick(item);
            }

            @Override
            public void onNavigationClick(View navigation) {
                AbsFragmentSetting.this.onNavigationClick(navigation);
            }
        }, view);
        if (toolbar != null) {
            // The toolbar is built before the presenter sees onViewCreated, so the presenter finds
            // it ready.
            assembleToolbar();
        }
        if (presenter != null) {
            presenter.onViewCreated(view, savedInstanceState);
        }
    }

    /**
     * Takes the preference with this key off the screen, if it is there.
     */
    protected void removeExitLoginPreference(String key) {
        // findPreference returns null when the key is absent, so a missing preference is a no-op.
        android.preference.Preference pref = findPreference(key);
        if (pref != null) {
            getPreferenceScreen().removePreference(pref);
        }
    }

    /**
     * Does nothing by default. Subclasses add their toolbar content here.
     */
    public void assembleToolbar() {
    }

    public boolean onToolMenuItemClick(MenuItem item) {
        // false leaves the menu click unconsumed.
        return false;
    }

    public void onNavigationClick(View navigation) {
        // The toolbar's navigation button behaves like BACK on the host activity.
        getActivity().onBackPressed();
    }

    public void addThemeView(View view, String attrName, int id) {
        // The theme factory only tracks views registered here. It is built with no parent factory,
        // so it does not take part in inflation.
        getThemeFactory().addSkinAttr(getActivity(), view, attrName, id);
    }

    public void addThemeView(OnThemeChangedListener listener) {
        getThemeFactory().addListener(listener);
    }

    public void onThemeChanged(boolean refreshAll) {
        // The registered views are re-skinned first, then the toolbar.
        if (themeFactory != null) {
            themeFactory.applyTheme(refreshAll);
        }
        if (toolbar != null) {
            toolbar.onThemeChanged(refreshAll);
        }
    }

    private ThemeLayoutFactory getThemeFactory() {
        if (themeFactory == null) {
            themeFactory = new ThemeLayoutFactory(LayoutInflater.from(getActivity()), null);
        }
        return themeFactory;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (presenter != null) {
            presenter.onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) {
            presenter.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (presenter != null) {
            presenter.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (presenter != null) {
            presenter.onStop();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.onDestroyView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this instanceof OnThemeChangedListener) {
            ThemeManager.getInstance().detach((OnThemeChangedListener) this);
        }
        if (presenter != null) {
            // The presenter gets onDestroy and then destroyUI, in that order, after the theme
            // listener is detached.
            presenter.onDestroy();
            presenter.destroyUI();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (presenter != null) {
            // onDetach is the last hook forwarded to the presenter.
            presenter.onDetach();
        }
    }
}
