/*
 * Holds the app's single active theme mode and the Resources from which themed values are read. On
 * creation it restores the saved mode and path, and it reverts to the default if that load fails.
 * setThemeMode either loads an external resource package in an AsyncTask or switches back to the
 * app's own resources. On success it installs the resources in ThemeResourceHelper, notifies the
 * weakly held observers and saves the mode. Every value getter reads through the helper, so it
 * reflects the resources from the last successful switch.
 */
package com.torbedor.iReader.theme.loader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.ITheme;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.listener.ThemeLoadListener;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ThemeManager {
    public static final int THEME_DEFAULT = 0;
    public static final int THEME_COLOR = 1;
    public static final int THEME_NIGHT = 2;
    public static final int THEME_SKIN = 4;
    /**
     * Application context, used to copy assets and to create Resources objects.
     */
    private Context context;
    private Resources resources;
    private String themePath;
    @SuppressLint("StaticFieldLeak")
    private static ThemeManager instance;
    private static Object lock = new Object();
    private ThemeResourceHelper resourceHelper;
    /**
     * The active mode. It is 0 or one of the flags 1, 2 or 4, but any other value passed to
     * setThemeMode is stored unchanged through the default branch.
     */
    private int themeMode;
    /**
     * Created on the first attach, so it stays null until then.
     */
    private List<WeakReference<OnThemeChangedListener>> observers;

    /**
     * Preference keys read in the constructor and written after each successful change of mode,
     * colour or path.
     */
    public static final String SP_THEME_MODE = "themeMode";
    public static final String SP_THEME_COLOR = "themeColor";
    public static final String SP_THEME_PATH = "themePath";

    private ThemeManager() {
        this.context = IreaderApplication.getInstance();
        resourceHelper = new ThemeResourceHelper(IreaderApplication.getInstance());
        int mode = SPHelperTemp.getInstance().getInt(SP_THEME_MODE, THEME_DEFAULT);
        if (mode != THEME_DEFAULT) {
            String path = SPHelperTemp.getInstance().getString(SP_THEME_PATH, null);
            setThemeMode(mode, path, new ThemeLoadListener() {
                @Override
                public void onLoadStart() {
                }

                @Override
                public void onLoadSuccess() {
                }

                @Override
                public void onLoadFailed() {
                    // Runs when the load task finishes, after construction is done, so getInstance
                    // returns the instance that is already assigned.
                    ThemeManager.getInstance().setThemeMode(THEME_DEFAULT, null, null);
                    ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo(ITheme.DEFAULT_SKIN_NAME);
                }
            });
        }
    }

    /**
     * Created lazily, at most once, under the shared lock.
     */
    public static ThemeManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ThemeManager();
                }
            }
        }
        return instance;
    }

    @Deprecated
    public boolean isDarkTheme() {
        return themeMode == THEME_DEFAULT || themeMode == THEME_NIGHT;
    }

    public boolean isDefaultTheme() {
        return themeMode == THEME_DEFAULT;
    }


    /**
     * Null until a skin load finishes or default mode is applied; a failed load keeps the
     * previous resources.
     */
    public Resources getResources() {
        return resources;
    }


    /**
     * COLOR and NIGHT reload only when the mode actually changes. SKIN always reloads, so a new
     * path can replace the current skin. DEFAULT reports success first and then falls into the
     * default branch. Any other value, for example 3, also takes that branch: it switches to the
     * app's own resources and stores 3 as the mode.
     */
    public void setThemeMode(int mode, final String path, final ThemeLoadListener callback) {
        switch (mode) {
            case THEME_COLOR:
            case THEME_NIGHT:
                if (mode != themeMode) {
                    loadSkin(path, mode, callback);
                }
                break;

            case THEME_SKIN:
                loadSkin(path, mode, callback);
                break;

            case THEME_DEFAULT:
                if (callback != null) {
                    callback.onLoadSuccess();
                }
                // fall through: the default resources are applied below
            default:
                // When the mode is unchanged, nothing is reloaded, notified or saved.
                if (mode != themeMode) {
                    resourceHelper.setLoading(true);
                    resources = context.getResources();
                    resourceHelper.setResources(resources);
                    resourceHelper.reload();
                    themeMode = mode;
                    notifySkinUpdate(true);
                    SPHelperTemp.getInstance().setInt(SP_THEME_MODE, this.themeMode);
                }
                break;
        }
    }

    public int getThemeMode() {
        return themeMode;
    }

    /**
     * The package is loaded in the background and applied on the main thread. The callback's
     * onLoadStart runs before the work starts, and success or failure is reported only after it
     * ends.
     */
    private void loadSkin(final String path, final int mode, final ThemeLoadListener callback) {
        new AsyncTask<String, Integer, Resources>() {
            @Override
            protected Resources doInBackground(String... params) {
                return loadResources(params);
            }

            @Override
            protected void onPostExecute(Resources result) {
                applyResources(result);
            }


            @Override
            protected void onPreExecute() {
                if (callback != null)
                    callback.onLoadStart();
            }

            protected Resources loadResources(String... params) {
                try {
                    if (params.length == 1) {
                        String resourcePkgPath = params[0];
                        String desPath = PATH.getSkinDir();
                        if (resourcePkgPath.startsWith("asset://")) {
                            String fileName = path.substring(8);
                            Util.copy(context, fileName, desPath, fileName);
                            resourcePkgPath = desPath + fileName;
                        }
                        // The path is recorded before the file is checked, but it is saved only
                        // when applyResources succeeds.
                        themePath = path;

                        File file = new File(resourcePkgPath);
                        if (file != null && file.exists()) {
                            // Loads the package's resources through the framework's hidden
                            // addAssetPath method, reached by reflection. It uses the app's
                            // display metrics and configuration.
                            AssetManager assetManager = AssetManager.class.newInstance();
                            Method addAssetPath = assetManager.getClass().getMethod("addAssetPath", String.class);
                            addAssetPath.invoke(assetManager, resourcePkgPath);
                            Resources superRes = context.getResources();
                            Resources skinResource = new Resources(assetManager, superRes.getDisplayMetrics(), superRes.getConfiguration());
                            int color = ThemeResourceHelper.getColorId(skinResource, R.color.theme_color);
                            // The package counts as a failed load unless the helper finds
                            // theme_color in it with a value above zero.
                            if (color <= 0) {
                                skinResource = null;
                            }
                            return skinResource;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returns null on any exception, on a missing file or when the number of
                // parameters is not one, and applyResources treats null as a failure.
                return null;
            }

            // themeMode and the resources are set only on success, so a failed load keeps the
            // previous mode and resources. Only success persists the mode and path.
            protected void applyResources(Resources result) {
                resourceHelper.setLoading(false);
                if (result != null) {
                    resources = result;
                    resourceHelper.setResources(resources);
                    resourceHelper.reload();
                    themeMode = mode;
                    if (callback != null)
                        callback.onLoadSuccess();

                    // In COLOR mode the saved colour (0 if none) is applied again, which notifies
                    // observers with false. Other modes notify with true.
                    if (themeMode == THEME_COLOR) {
                        ThemeManager.this.setThemeColor(SPHelperTemp.getInstance().getInt(SP_THEME_COLOR, 0));
                    } else {
                        ThemeManager.this.notifySkinUpdate(true);
                    }
                    SPHelperTemp.getInstance().setInt(SP_THEME_MODE, ThemeManager.this.themeMode);
                    SPHelperTemp.getInstance().setString(SP_THEME_PATH, themePath);
                } else {
                    if (callback != null)
                        callback.onLoadFailed();
                }
            }

        }.execute(path);
    }


    /**
     * Duplicates are found by identity, so attaching the same observer twice has no effect.
     */
    public void attach(OnThemeChangedListener observer) {
        if (observers == null) {
            observers = new ArrayList<>();
        }
        if (!containsObserver(observer)) {
            observers.add(new WeakReference<>(observer));
        }
    }

    private boolean containsObserver(OnThemeChangedListener observer) {
        for (WeakReference<OnThemeChangedListener> onThemeChangedListenerWeakReference : observers) {
            if (onThemeChangedListenerWeakReference != null) {
                if (onThemeChangedListenerWeakReference.get() == observer) {
                    return true;
                }

            }
        }
        return false;
    }

    private void removeObserver(OnThemeChangedListener observer) {
        // The list is walked backwards so that removing an element does not skip the next one.
        // Cleared references are pruned in the same pass.
        for (int i = observers.size() - 1; i >= 0; i--) {
            WeakReference<OnThemeChangedListener> listener = observers.get(i);
            if (listener == null || listener.get() == null || listener.get() == observer) {
                observers.remove(i);
            }
        }
    }

    public void detach(OnThemeChangedListener observer) {
        if (observers != null) {
            if (containsObserver(observer)) {
                removeObserver(observer);
            }
        }
    }


    /**
     * Observers are called in the order they were attached. Cleared references are skipped but
     * stay in the list until a detach prunes them.
     */
    public void notifySkinUpdate(boolean refreshAll) {
        if (observers != null) {
            for (WeakReference<OnThemeChangedListener> observer : observers) {
                if (observer != null && observer.get() != null) {
                    observer.get().onThemeChanged(refreshAll);
                }
            }
        }

    }


    public void setThemeColorId(int... id) {
        resourceHelper.setColorIds(id);
    }


    /**
     * Notifies with false, a partial refresh, and saves the colour so that a later COLOR load can
     * restore it.
     */
    public void setThemeColor(int color) {
        resourceHelper.setColor(color);
        notifySkinUpdate(false);
        SPHelperTemp.getInstance().setInt(SP_THEME_COLOR, color);
    }


    /**
     * Reads through the helper, so the value comes from whichever resources the last successful
     * switch installed.
     */
    public int getColor(int id) {
        return resourceHelper.getColor(id);
    }

    public String getString(int id) {
        return resourceHelper.getString(id);
    }


    public ColorStateList getColorStateList(int id) {
        return resourceHelper.getColorStateList(id);
    }


    public Drawable getDrawable(int id) {
        return getDrawable(id, false);
    }


    public Drawable getDrawable(int id, boolean isColorIcon) {
        return resourceHelper.getDrawable(id, isColorIcon);
    }


    public int getDimensionPixelSize(int id) {
        return resourceHelper.getDimensionPixelSize(id);
    }

    public int getIdentifier(String name, String defType) {
        return resourceHelper.getIdentifier(name, defType);
    }


    public int getInteger(int id) {
        return resourceHelper.getInteger(id);
    }


    public boolean getBoolean(int id) {
        return resourceHelper.getBoolean(id);
    }
}
