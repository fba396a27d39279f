/*
 * Resolves Android resources through a three-step fallback: this instance's own assets first, then
 * a plugin's resources, then the host application's original resources. Each id-based getter runs
 * an empty id check and the superclass lookup against the AssetManager given to the constructor.
 * On failure it calls PluginUtil.getPluginResource(id); a non-null result answers, otherwise
 * IreaderApplication's mOrgResources does. Any exception in that second step sends the request to
 * mOrgResources once more, and only a failure there reaches the caller. Name-based lookups skip
 * the plugin step, and display metrics are rebuilt from the default display when the superclass
 * call fails.
 */
package com.torbedor.iReader.plugin;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Movie;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.AnimRes;
import android.support.annotation.AnyRes;
import android.support.annotation.ArrayRes;
import android.support.annotation.BoolRes;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.FractionRes;
import android.support.annotation.IntegerRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.PluralsRes;
import android.support.annotation.RawRes;
import android.support.annotation.RequiresApi;
import android.support.annotation.StringRes;
import android.support.annotation.XmlRes;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;

import java.io.InputStream;

/**
 * 自定义重写Resources返回的接口
 * 资源找不到时，依次从插件资源、宿主原始资源中查找
 */
public class PluginResources extends Resources {

    /**
     * Hands the asset manager, metrics and configuration straight to Resources; the assets passed
     * here are what every super call in this class searches first, so they decide which ids
     * resolve without any fallback.
     */
    public PluginResources(AssetManager assets, DisplayMetrics metrics, Configuration config) {
        super(assets, metrics, config);
    }

    /**
     * Fills outValue from the first source that succeeds. Unlike most getters here, it catches any
     * Exception, not only NotFoundException, so a runtime failure in the superclass lookup also
     * moves on to the plugin and host sources. Every source writes into the caller's outValue, so
     * the caller reads one result whatever its origin.
     */
    @Override
    public void getValue(int id, TypedValue outValue, boolean resolveRefs) throws NotFoundException {
        try {
            // checkId has an empty body and never throws, so the lookup proceeds straight to the
            // superclass.
            checkId(id);
            super.getValue(id, outValue, resolveRefs);
        } catch (Exception e) {
            // The plugin step runs inside its own try so that an exception from PluginUtil or from
            // the plugin's Resources drops to the host lookup rather than escaping.
            try{
                // A null result means no plugin resources were found for this id, and the host
                // resources answer instead.
                Resources mPluginRes = PluginUtil.getPluginResource(id);
                if(mPluginRes!=null) {
                    mPluginRes.getValue(id,outValue,resolveRefs);
                } else {
                    IreaderApplication.getInstance().mOrgResources.getValue(id, outValue, resolveRefs);
                }
            }catch (Exception e1){
                // Reached when the plugin lookup or the host call above threw; when the host call
                // itself failed, this repeats it, and a second failure propagates as the method's
                // exception.
                IreaderApplication.getInstance().mOrgResources.getValue(id, outValue, resolveRefs);
            }
        }
    }

    /**
     * Name-based lookups have no plugin step: a miss in this instance goes straight to the host
     * resources, and a miss there propagates NotFoundException.
     */
    @Override
    public void getValue(String name, TypedValue outValue, boolean resolveRefs) throws NotFoundException {
        try {
            super.getValue(name, outValue, resolveRefs);
        } catch (NotFoundException e) {
            IreaderApplication.getInstance().mOrgResources.getValue(name, outValue, resolveRefs);
        }
    }

    /**
     * Returns styled text from this instance, a plugin or the host, in that order. ret starts as
     * null, but each path either assigns it or throws, so null is returned only if a source itself
     * yields null.
     */
    @Override
    public CharSequence getText(int id) throws NotFoundException {
        CharSequence ret = null;
        try {
            checkId(id);
            ret = super.getText(id);
        } catch (NotFoundException e) {
            try {
                Resources mPluginRes = PluginUtil.getPluginResource(id);
                if(mPluginRes!=null) {
                    ret = mPluginRes.getText(id);
                } else {
                    ret = IreaderApplication.getInstance().mOrgResources.getText(id);
                }
            } catch (Exception e1) {
                ret = IreaderApplication.getInstance().mOrgResources.getText(id);
            }
        }

        return ret;
    }

    /**
     * An id of 0 short-circuits to a fully transparent ColorDrawable (color 0), so callers passing
     * an unset drawable id get an empty drawable instead of an exception. Like getValue, it
     * catches any Exception from the superclass lookup, not just NotFoundException.
     */
    @Override
    public Drawable getDrawable(int id) throws NotFoundException {
        Drawable drawable;
        try {
            if (id == 0) {
                return new ColorDrawable(0);
            } else {
                checkId(id);
                drawable = super.getDrawable(id);
            }
        } catch (Exception e) {
            try {
                Resources mPluginRes = PluginUtil.getPluginResource(id);
                if(mPluginRes!=null) {
                    drawable = mPluginRes.getDrawable(id);
                } else {
                    drawable = IreaderApplication.getInstance().mOrgResources.getDrawable(id);
                }
            } catch (Exception e1) {
                // Any exception from the plugin step, not only a missing id, ends here with the
                // host tried last.
                drawable = IreaderApplication.getInstance().mOrgResources.getDrawable(id);
            }
        }
        return drawable;
    }

    /**
     * An id of 0 returns the empty string instead of throwing. Any other id follows the
     * three-source chain, and only NotFoundException from the superclass triggers the fallback.
     */
    @Override
    public String getString(int id) throws NotFoundException {
        String ret;
        try {
            if (id == 0) {
                return "";
            } else {
                checkId(id);
                ret = super.getString(id);
            }
        } catch (NotFoundException e) {
            try {
                Resources mPluginRes = PluginUtil.getPluginResource(id);
                if(mPluginRes!=null) {
                    ret = mPluginRes.getString(id);
                } else {
                    ret = IreaderApplication.getInstance().mOrgResources.getString(id);
                }
            } catch (Exception e1) {
                ret = IreaderApplication.getInstance().mOrgResources.getString(id);
            }
        }
        return ret;
    }

    /**
     * Name resolution follows the same chain. The returned name has the package:type/entry form of
     * whichever source knew the id.
     */
    @Override
    public String getResourceName(int resid) throws NotFoundException {
        String ret;
        try {
            checkId(resid);
            ret = super.getResourceName(resid);
        } catch (NotFoundException e) {
            try {
                Resources mPluginRes = PluginUtil.getPluginResource(resid);
                if(mPluginRes!=null) {
                    ret = mPluginRes.getResourceName(resid);
                } else {
                    ret = IreaderApplication.getInstance().mOrgResources.getResourceName(resid);
                }
            } catch (Exception e1) {
                ret = IreaderApplication.getInstance().mOrgResources.getResourceName(resid);
            }
        }
        return ret;
    }

    /**
     * The returned parser is open and belongs to the caller, who should close it once inflation is
     * done; the source that produced it decides which package's layout XML is read.
     */
    @Override
    public XmlResourceParser getLayout(int id) throws NotFoundException {
        XmlResourceParser ret;
        try {
            checkId(id);
            ret = super.getLayout(id);
        } catch (NotFoundException e) {
            try {
                Resources mPluginRes = PluginUtil.getPluginResource(id);
                if(mPluginRes!=null) {
                    ret = mPluginRes.getLayout(id);
                } else {
                    ret = IreaderApplication.getInstance().mOrgResources.getLayout(id);
                }
            } catch (Exception e1) {
                ret = IreaderApplication.getInstance().mOrgResources.getLayout(id);
            }
        }
        return ret;
    }

    /**
     * Pixel offset truncates the scaled dimension toward zero. For example, 10.6px becomes 10,
     * where getDimensionPixelSize would give 11.
     */
    @Override
    public int getDimensionPixelOffset(int id) throws NotFoundException {
        int ret;
        try {
            checkId(id);
            ret = super.getDimensionPixelOffset(id);
        } catch (NotFoundException e) {
            try {
                Resources mPluginRes = PluginUtil.getPluginResource(id);
                if(mPluginRes!=null) {
                    ret = mPluginRes.getDimensionPixelOffset(id);
                } else {
                    ret = IreaderApplication.getInstance().mOrgResources.getDimensionPixelOffset(id);
                }
            } catch (Exception e1) {
                ret = IreaderApplication.getInstance().mOrgResources.getDimensionPixelOffset(id);
            }
        }
        return ret;
    }

    /**
     * Theme-aware overload available from API 23; only NotFoundException from the superclass
     * starts the fallback, so other runtime errors propagate.
     */
    @Nullable
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public ColorStateList getColorStateList(int id, @Nullable Theme theme) throws NotFoundException {
        ColorStateList colorStateList;
        try {
            if (id == 0) {
                // valueOf(0) builds a list with a single color, 0 (transparent black), used for
                // every state, so an unset id yields an invisible color instead of an exception.
                return ColorStateList.valueOf(0);
            } else {
                checkId(id);
                colorStateList = super.getColorStateList(id, theme);
            }
        } catch (NotFoundException e) {
            try {
                Resources mPluginRes = PluginUtil.getPluginResource(id);
                if(mPluginRes!=null) {
                    colorStateList = mPluginRes.getColorStateList(id);
                } else {
                    colorStateList = IreaderApplication.getInstance().mOrgResources.getColorStateList(id, theme);
                }
            } catch (Exception e1) {
                colorStateList = IreaderApplication.getInstance().mOrgResources.getColorStateList(id, theme);
            }
        }
        return colorStateList;
    }

    /**
     * Theme-less twin of the overload above, with the same id 0 shortcut and the same three-source
     * order.
     */
    @Nullable
    @Override
    public ColorStateList getColorStateList(int id) throws NotFoundException {
        ColorStateList colorStateList;
        try {
            if (id == 0) {
                return ColorStateList.valueOf(0);
            } else {
                checkId(id);
                colorStateList = super.getColorStateList(id);
            }
        } catch (NotFoundException e) {
            try {
                Resources mPluginRes = PluginUtil.getPluginResource(id);
                if(mPluginRes!=null) {
                    colorStateList = mPluginRes.getColorStateList(id);
                } else {
                    colorStateList = IreaderApplication.getInstance().mOrgResources.getColorStateList(id);
                }
            } catch (Exception e1) {
                colorStateList = IreaderApplication.getInstance().mOrgResources.getColorStateList(id);
            }
        }
        return colorStateList;
    }

    /**
     * Unlike the getters above, this one catches Throwable and never consults plugin or host
     * resources. On failure it builds fresh metrics from the default display of the application's
     * WindowManager.
     */
    @Override
    public DisplayMetrics getDisplayMetrics() {
        DisplayMetrics metrics = null;
        try {
            metrics = super.getDisplayMetrics();
        } catch (Throwable e) {
            // Created before the display query so that a failure below still returns a non-null,
            // default-initialised object instead of null.
            metrics = new DisplayMetrics();
            try {
                WindowManager wm = (WindowManager) APP.getAppContext()
                        .getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                // Guards against a missing default display; when it is null, the default-valued
                // metrics are returned unchanged.
                if (display != null) {
                    wm.getDefaultDisplay().getMetrics(metrics);
                }
            } catch (Throwable e1) {
                // Only the message is logged; the method still returns the metrics object in
                // whatever state the failed query left it.
                LOG.E("getDisplayMetrics", e1.getMessage());
            }
        }
        return metrics;
    }

    /**
     * Theme-aware drawable lookup for API 21 and later. Unlike getDrawable(int), it has no id 0
     * shortcut, and only NotFoundException from the superclass starts the fallback.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public Drawable getDrawable(@DrawableRes int id, @Nullable Theme theme) throws NotFoundException {
        Drawable drawable;
        try {
            checkId(id);
            drawable = super.getDrawable(id, theme);
        } catch (NotFoundException e) {
            try {
                Resources mPluginRes = PluginUtil.getPluginResource(id);
                if(mPluginRes!=null) {
                    drawable = mPluginRes.getDrawable(id, theme);
                } else {
                    drawable = IreaderApplication.getInstance().mOrgResources.getDrawable(id, theme);
                }
            } catch (Exception e1) {
                drawable = IreaderApplication.getInstance().mOrgResources.getDrawable(id, theme);
            }
        }

        return drawable;
    }

    /**
     * Boolean values follow the same order; a NotFoundException from the host after both attempts
     * reaches the caller.
     */
    @Override
    public boolean getBoolean(@BoolRes int id) throws NotFoundException {
        boolean ret;
        try {
            checkId(id);
            ret = super.getBoolean(id);
        } catch (NotFoundException e) {
            try {
                Resources mPluginRes = PluginUtil.getPluginResource(id);
                if(mPluginRes!=null) {
                    ret = mPluginRes.getBoolean(id);
                } else {
                    ret = IreaderApplication.getInstance().mOrgResources.getBoolean(id);
                }
            } catch (Exception e1) {
                ret = IreaderApplication.getInstance().mOrgResources.getBoolean(id);
            }
        }
        return ret;
    }

    /**
     * Pixel size rounds the scaled dimension and keeps any non-zero value at least one pixel. For
     * example, 10.6px gives 11 and 0.3px gives 1.
     */
    @Override
    public int getDimensionPixelSize(@DimenRes int id) throws NotFoundException {
        int ret;
        try {
            checkId(id);
            ret = super.getDimensionPixelSize(id);
        } catch (NotFoundException e) {
            try {
                Resources mPluginRes = PluginUtil.getPluginResource(id);
                if(mPluginRes!=null) {
                    ret = mPluginRes.getDimensionPixelSize(id);
                } else {
                    ret = IreaderApplication.getInstance().mOrgResources.getDimensionPixelSize(id);
                }
            } catch (Exception e1) {
                ret = IreaderApplication.getInstance().mOrgResources.getDimensionPixelSize(id);
            }
        }
        return ret;
    }

    /**
     * formatArgs are applied with String.format rules by whichever source resolves the id, so a
     * string missing here is formatted from the plugin's or the host's text.
     */
    @NonNull
    @Override
    public String getString(@StringRes int id, Object... formatArgs) throws NotFoundException {
        String ret;
        try {
            checkId(id);
            ret = super.getString(id, formatArgs);
        } catch (NotFoundException e) {
            try {
                Resources mPluginRes = PluginUtil.getPluginResource(id);
                if(mPluginRes!=null) {
                    ret = mPluginRes.getString(id, formatArgs);
                } else {
                    ret = IreaderApplication.getInstance().mOrgResources.getString(id, formatArgs);
                }
            } catch (Exception e1) {
                ret = IreaderApplication.getInstance().mOrgResources.getString(id, formatArgs);
            }
        }
        return ret;
    }

    /**
     * The quantity selects the plural form under the current locale's rules; in English, 1 picks
     * the "one" form and 5 picks "other". The text is not formatted with the quantity.
     */
    @NonNull
    @Override
    public CharSequence getQuantityText(@PluralsRes int id, int quantity) throws NotFoundException {
        CharSequence ret;
        try {
            checkId(id);
            ret = super.getQuantityText(id, quantity);
        } catch (NotFoundException e) {
            try {
                Resources mPluginRes = PluginUtil.getPluginResource(id);
                if(mPluginRes!=null) {
                    ret = mPluginRes.getQuantityText(id, quantity);
                } else {
                    ret = IreaderApplication.getInstance().mOrgResources.getQuantityText(id, quantity);
                }
            } catch (Exception e1) {
                ret = IreaderApplication.getInstance().mOrgResources.getQuantityText(id, quantity);
            }
        }
        return ret;
    }

    /**
     * Every source receives the same def, which is the text a source returns when it holds nothing
     * for the id.
     */
    @Override
    public CharSequence getText(@StringRes int id, CharSequence def) {
        CharSequence ret;
        try {
            checkId(id);
            ret = super.getText(id, def);
        } catch (NotFoundException e) {
            try {
                Resources mPluginRes = PluginUtil.getPluginResource(id);
                if(mPluginRes!=null) {
                    ret = mPluginRes.getText(id, def);
                } else {
                    ret = IreaderApplication.getInstance().mOrgResources.getText(id, def);
                }
            } catch (Exception e1) {
                ret = IreaderApplication.getInstance().mOrgResources.getText(id, def);
            }
        }
        return ret;
    }

    /**
     * Entries keep their styling spans, unlike getStringArray, and come from the first source that
     * holds the array.
     */
    @NonNull
    @Override
    public CharSequence[] getTextArray(@ArrayRes int id) throws NotFoundException {
        CharSequence[] ret;
        try {
            checkId(id);
            ret = super.getTextArray(id);
        } catch (NotFoundException e) {
            try {
                Resources mPluginRes = PluginUtil.getPluginResource(id);
                if(mPluginRes!=null) {
                    ret = mPluginRes.getTextArray(id);
                } else {
                    ret = IreaderApplication.getInstance().mOrgResources.getTextArray(id);
                }
            } catch (Exception e1) {
                ret = IreaderApplication.getInstance().mOrgResources.getTextArray(id);
            }
        }
        return ret;
    }

    /**
     * Returns the dimension scaled to pixels as a float without rounding; for example, 4dp at
     * density 2.0 gives 8.0. The metrics of the source that resolves the id are the ones applied.
     */
    @Override
    public float getDimension(@DimenRes int id) throws NotFoundException {
        float ret;
        try {
            checkId(id);
            ret = super.getDimension(id);
        } catch (NotFoundException e) {
            try {
                Resources mPluginRes = PluginUtil.getPluginResource(id);
                if(mPluginRes!=null) {
                    ret = mPluginRes.getDimension(id);
                } else {
                    ret = IreaderApplication.getInstance().mOrgResources.getDimension(id);
                }
            } catch (Exception e1) {
                ret = IreaderApplication.getInstance().mOrgResources.getDimension(id);
            }
        }
        return ret;
    }

    /**
     * Integer values follow the same three-step order, with NotFoundException as the only trigger
     * for falling back.
     */
    @Override
    public int getInteger(@IntegerRes int id) throws NotFoundException {
        int ret;
        try {
            checkId(id);
            ret = super.getInteger(id);
        } catch (NotFoundException e) {
            try {
                Resources mPluginRes = PluginUtil.getPluginResource(id);
                if(mPluginRes!=null) {
                    ret = mPluginRes.getInteger(id);
                } else {
                    ret = IreaderApplication.getInstance().mOrgResources.getInteger(id);
                }
            } catch (Exception e1) {
                ret = IreaderApplication.getInstance().mOrgResources.getInteger(id);
            }
        }
        return ret;
    }

    /**
     * Density-specific lookup for API 21 and later. density and theme pass unchanged to every
     * source, so each picks its own match for that density.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public Drawable getDrawableForDensity(@DrawableRes int id, int density, @Nullable Theme theme) {
        Drawable ret;
        try {
            checkId(id);
            ret = super.getDrawableForDensity(id, density, theme);
        } catch (NotFoundException e) {
            try {
                Resources mPluginRes = PluginUtil.getPluginResource(id);
                if(mPluginRes!=null) {
                    ret = mPluginRes.getDrawableForDensity(id, density, theme);
                } else {
                    ret = IreaderApplication.getInstance().mOrgResources.getDrawableForDensity(id, density, theme);
                }
            } catch (Exception e1) {
                ret = IreaderApplication.getInstance().mOrgResources.getDrawableForDensity(id, density, theme);
            }
        }
        return ret;
    }

    /**
     * API 23 theme overload. The returned int is a packed ARGB color, and the theme is passed to
     * every source.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public int getColor(@ColorRes int id, @Nullable Theme theme) throws NotFoundException {
        int ret;
        try {
            checkId(id);
            ret = super.getColor(id, theme);
        } catch (NotFoundException e) {
            try {
                Resources mPluginRes = PluginUtil.getPluginResource(id);
                if(mPluginRes!=null) {
                    ret = mPluginRes.getColor(id, theme);
                } else {
                    ret = IreaderApplication.getInstance().mOrgResources.getColor(id, theme);
                }
            } catch (Exception e1) {
                ret = IreaderApplication.getInstance().mOrgResources.getColor(id, theme);
            }
        }
        return ret;
    }

    /**
     * Integer arrays resolve the same way. An array that exists only in the host is read from
     * mOrgResources after the plugin lookup yields null or throws.
     */
    @NonNull
    @Override
    public int[] getIntArray(@ArrayRes int id) throws NotFoundException {
        int[] ret;
        try {
            checkId(id);
            ret = super.getIntArray(id);
        } catch (NotFoundException e) {
            try {
                Resources mPluginRes = PluginUtil.getPluginResource(id);
                if(mPluginRes!=null) {
                    ret = mPluginRes.getIntArray(id);
                } else {
                    ret = IreaderApplication.getInstance().mOrgResources.getIntArray(id);
                }
            } catch (Exception e1) {
                ret = IreaderApplication.getInstance().mOrgResources.getIntArray(id);
            }
        }
        return ret;
    }

    /**
     * Returns a packed ARGB int, such as 0xFF000000 for opaque black, from the first source that
     * knows the id.
     */
    @Override
    public int getColor(@ColorRes int id) throws NotFoundException {
        int ret;
        try {
            checkId(id);
            ret = super.getColor(id);
        } catch (NotFoundException e) {
            try {
                Resources mPluginRes = PluginUtil.getPluginResource(id);
                if(mPluginRes!=null) {
                    ret = mPluginRes.getColor(id);
                } else {
                    ret = IreaderApplication.getInstance().mOrgResources.getColor(id);
                }
            } catch (Exception e1) {
                ret = IreaderApplication.getInstance().mOrgResources.getColor(id);
            }
        }
        return ret;
    }

    /**
     * Only this instance and the host are asked; the plugin step needs an id, and here there is
     * only a name. A 0 result from the superclass is returned as is; the host is consulted only
     * when super throws NotFoundException.
     */
    @Override
    public int getIdentifier(String name, String defType, String defPackage) {
        int ret;
        try {
            ret = super.getIdentifier(name, defType, defPackage);
        } catch (NotFoundException e) {
            ret = IreaderApplication.getInstance().mOrgResources.getIdentifier(name, defType, defPackage);
        }
        return ret;
    }

    /**
     * Opens a compiled XML resource. The parser is owned by the caller and should be closed after
     * reading, whichever source opened it.
     */
    @Override
    public XmlResourceParser getXml(@XmlRes int id) throws NotFoundException {
        XmlResourceParser ret;
        try {
            checkId(id);
            ret = super.getXml(id);
        } catch (NotFoundException e) {
            try {
                Resources mPluginRes = PluginUtil.getPluginResource(id);
                if(mPluginRes!=null) {
                    ret = mPluginRes.getXml(id);
                } else {
                    ret = IreaderApplication.getInstance().mOrgResources.getXml(id);
                }
            } catch (Exception e1) {
                ret = IreaderApplication.getInstance().mOrgResources.getXml(id);
            }
        }
        return ret;
    }

    /**
     * Animation XML resolves in the same order; the parser comes from the first source holding the
     * id and is closed by the caller.
     */
    @Override
    public XmlResourceParser getAnimation(@AnimRes int id) throws NotFoundException {
        XmlResourceParser ret;
        try {
            checkId(id);
            ret = super.getAnimation(id);
        } catch (NotFoundException e) {
            try {
                Resources mPluginRes = PluginUtil.getPluginResource(id);
                if(mPluginRes!=null) {
                    ret = mPluginRes.getAnimation(id);
                } else {
                    ret = IreaderApplication.getInstance().mOrgResources.getAnimation(id);
                }
            } catch (Exception e1) {
                ret = IreaderApplication.getInstance().mOrgResources.getAnimation(id);
            }
        }
        return ret;
    }

    /**
     * Plain strings without styling spans, in the order defined by the source that resolves the
     * array.
     */
    @NonNull
    @Override
    public String[] getStringArray(@ArrayRes int id) throws NotFoundException {
        String[] ret;
        try {
            checkId(id);
            ret = super.getStringArray(id);
        } catch (NotFoundException e) {
            try {
                Resources mPluginRes = PluginUtil.getPluginResource(id);
                if(mPluginRes!=null) {
                    ret = mPluginRes.getStringArray(id);
                } else {
                    ret = IreaderApplication.getInstance().mOrgResources.getStringArray(id);
                }
            } catch (Exception e1) {
                ret = IreaderApplication.getInstance().mOrgResources.getStringArray(id);
            }
        }
        return ret;
    }

    /**
     * Returns only the type segment of the name, for example "drawable" for a drawable id, from
     * the first source that knows the id.
     */
    @Override
    public String getResourceTypeName(@AnyRes int resid) throws NotFoundException {
        String ret;
        try {
            checkId(resid);
            ret = super.getResourceTypeName(resid);
        } catch (NotFoundException e) {
            try {
                Resources mPluginRes = PluginUtil.getPluginResource(resid);
                if(mPluginRes!=null) {
                    ret = mPluginRes.getResourceTypeName(resid);
                } else {
                    ret = IreaderApplication.getInstance().mOrgResources.getResourceTypeName(resid);
                }
            } catch (Exception e1) {
                ret = IreaderApplication.getInstance().mOrgResources.getResourceTypeName(resid);
            }
        }
        return ret;
    }

    /**
     * Returns only the entry segment, for example "icon" for an id named app:drawable/icon.
     */
    @Override
    public String getResourceEntryName(@AnyRes int resid) throws NotFoundException {
        String ret;
        try {
            checkId(resid);
            ret = super.getResourceEntryName(resid);
        } catch (NotFoundException e) {
            try {
                Resources mPluginRes = PluginUtil.getPluginResource(resid);
                if(mPluginRes!=null) {
                    ret = mPluginRes.getResourceEntryName(resid);
                } else {
                    ret = IreaderApplication.getInstance().mOrgResources.getResourceEntryName(resid);
                }
            } catch (Exception e1) {
                ret = IreaderApplication.getInstance().mOrgResources.getResourceEntryName(resid);
            }
        }
        return ret;
    }

    /**
     * Returns only the package segment; for an id answered by a plugin or the host, this is that
     * source's package.
     */
    @Override
    public String getResourcePackageName(@AnyRes int resid) throws NotFoundException {
        String ret;
        try {
            checkId(resid);
            ret = super.getResourcePackageName(resid);
        } catch (NotFoundException e) {
            try {
                Resources mPluginRes = PluginUtil.getPluginResource(resid);
                if(mPluginRes!=null) {
                    ret = mPluginRes.getResourcePackageName(resid);
                } else {
                    ret = IreaderApplication.getInstance().mOrgResources.getResourcePackageName(resid);
                }
            } catch (Exception e1) {
                ret = IreaderApplication.getInstance().mOrgResources.getResourcePackageName(resid);
            }
        }
        return ret;
    }

    /**
     * Picks the plural form for the quantity and returns it as a plain String. Unlike the
     * formatArgs overload, placeholders in the text are left as written.
     */
    @NonNull
    @Override
    public String getQuantityString(@PluralsRes int id, int quantity) throws NotFoundException {
        String ret;
        try {
            checkId(id);
            ret = super.getQuantityString(id, quantity);
        } catch (NotFoundException e) {
            try {
                Resources mPluginRes = PluginUtil.getPluginResource(id);
                if(mPluginRes!=null) {
                    ret = mPluginRes.getQuantityString(id, quantity);
                } else {
                    ret = IreaderApplication.getInstance().mOrgResources.getQuantityString(id, quantity);
                }
            } catch (Exception e1) {
                ret = IreaderApplication.getInstance().mOrgResources.getQuantityString(id, quantity);
            }
        }
        return ret;
    }

    /**
     * Scales a fraction resource: a plain value is multiplied by base, and a parent-relative one
     * (written with %p) by pbase. For example, 50% with base 200 gives 100, and 50%p with pbase
     * 400 gives 200.
     */
    @Override
    public float getFraction(@FractionRes int id, int base, int pbase) {
        float ret;
        try {
            checkId(id);
            ret = super.getFraction(id, base, pbase);
        } catch (NotFoundException e) {
            try {
                Resources mPluginRes = PluginUtil.getPluginResource(id);
                if(mPluginRes!=null) {
                    ret = mPluginRes.getFraction(id, base, pbase);
                } else {
                    ret = IreaderApplication.getInstance().mOrgResources.getFraction(id, base, pbase);
                }
            } catch (Exception e1) {
                ret = IreaderApplication.getInstance().mOrgResources.getFraction(id, base, pbase);
            }
        }
        return ret;
    }

    /**
     * Decodes a raw resource as a Movie from the first source that holds it, with the same plugin
     * and host steps as the other getters.
     */
    @Override
    public Movie getMovie(@RawRes int id) throws NotFoundException {
        Movie ret;
        try {
            checkId(id);
            ret = super.getMovie(id);
        } catch (NotFoundException e) {
            try {
                Resources mPluginRes = PluginUtil.getPluginResource(id);
                if(mPluginRes!=null) {
                    ret = mPluginRes.getMovie(id);
                } else {
                    ret = IreaderApplication.getInstance().mOrgResources.getMovie(id);
                }
            } catch (Exception e1) {
                ret = IreaderApplication.getInstance().mOrgResources.getMovie(id);
            }
        }
        return ret;
    }

    /**
     * Selects the plural form by quantity, then formats it with formatArgs. The quantity is not
     * inserted on its own, so text such as "5 books" needs 5 passed both as quantity and as an
     * argument.
     */
    @NonNull
    @Override
    public String getQuantityString(@PluralsRes int id, int quantity, Object... formatArgs) throws NotFoundException {
        String ret;
        try {
            checkId(id);
            ret = super.getQuantityString(id, quantity, formatArgs);
        } catch (NotFoundException e) {
            try {
                Resources mPluginRes = PluginUtil.getPluginResource(id);
                if(mPluginRes!=null) {
                    ret = mPluginRes.getQuantityString(id, quantity, formatArgs);
                } else {
                    ret = IreaderApplication.getInstance().mOrgResources.getQuantityString(id, quantity, formatArgs);
                }
            } catch (Exception e1) {
                ret = IreaderApplication.getInstance().mOrgResources.getQuantityString(id, quantity, formatArgs);
            }
        }
        return ret;
    }

    /**
     * The returned stream is open and must be closed by the caller. It reads from the assets of
     * whichever source resolved the id.
     */
    @Override
    public InputStream openRawResource(@RawRes int id) throws NotFoundException {
        InputStream ret;
        try {
            checkId(id);
            ret = super.openRawResource(id);
        } catch (NotFoundException e) {
            try {
                Resources mPluginRes = PluginUtil.getPluginResource(id);
                if(mPluginRes!=null) {
                    ret = mPluginRes.openRawResource(id);
                } else {
                    ret = IreaderApplication.getInstance().mOrgResources.openRawResource(id);
                }
            } catch (Exception e1) {
                ret = IreaderApplication.getInstance().mOrgResources.openRawResource(id);
            }
        }
        return ret;
    }

    /**
     * Same order as openRawResource(int). value is filled with the resource's TypedValue details
     * by the source that opens it, overwriting whatever the caller put there.
     */
    @Override
    public InputStream openRawResource(@RawRes int id, TypedValue value) throws NotFoundException {
        InputStream ret;
        try {
            checkId(id);
            ret = super.openRawResource(id, value);
        } catch (NotFoundException e) {
            try {
                Resources mPluginRes = PluginUtil.getPluginResource(id);
                if(mPluginRes!=null) {
                    ret = mPluginRes.openRawResource(id, value);
                } else {
                    ret = IreaderApplication.getInstance().mOrgResources.openRawResource(id, value);
                }
            } catch (Exception e1) {
                ret = IreaderApplication.getInstance().mOrgResources.openRawResource(id, value);
            }
        }
        return ret;
    }

    /**
     * Returns a descriptor into the resolving source's package file; the caller owns it and must
     * close it.
     */
    @Override
    public AssetFileDescriptor openRawResourceFd(@RawRes int id) throws NotFoundException {
        AssetFileDescriptor ret;
        try {
            checkId(id);
            ret = super.openRawResourceFd(id);
        } catch (NotFoundException e) {
            try {
                Resources mPluginRes = PluginUtil.getPluginResource(id);
                if(mPluginRes!=null) {
                    ret = mPluginRes.openRawResourceFd(id);
                } else {
                    ret = IreaderApplication.getInstance().mOrgResources.openRawResourceFd(id);
                }
            } catch (Exception e1) {
                ret = IreaderApplication.getInstance().mOrgResources.openRawResourceFd(id);
            }
        }
        return ret;
    }

    /**
     * Passes straight to the superclass and does not touch the plugin or host Resources, so those
     * keep their own configuration and metrics.
     */
    @Override
    public void updateConfiguration(Configuration config, DisplayMetrics metrics) {
        super.updateConfiguration(config, metrics);
    }

    // 资源ID检查，目前为空实现
    private void checkId(int id) {
    }
}
