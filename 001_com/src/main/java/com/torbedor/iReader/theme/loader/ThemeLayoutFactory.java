/*
 * Inflates layouts so that views can follow the app's theme. It first asks a wrapped factory for
 * the view. Only elements that carry a "themeMode" attribute in the custom theme namespace are
 * handled further. For those elements it creates the view if needed and turns the mode tokens into
 * a bitmask. It then collects the themeable attributes into a SkinItem that is stored by the
 * view's hash code, and it keeps listener views through weak references. If the current
 * ThemeManager mode is not the default and overlaps the view's mask, the theme is applied at once.
 * applyTheme refreshes every stored item and listener later, and clear detaches them.
 */
package com.torbedor.iReader.theme.loader;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.torbedor.iReader.theme.base.ThemeFragmentActivity;
import com.torbedor.iReader.theme.entity.AttrFactory;
import com.torbedor.iReader.theme.entity.SkinAttr;
import com.torbedor.iReader.theme.entity.SkinItem;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ThemeLayoutFactory implements LayoutInflater.Factory2 {
    /**
     * Keyed by view.hashCode(), so a later view with the same hash replaces the earlier entry;
     * items hold their views only weakly.
     */
    private HashMap<Integer, SkinItem> skinItems = new HashMap<>();

    /**
     * Listener views are held weakly, so an inflated view is not kept alive by this set.
     * WeakReference compares by identity, so adding the same listener twice gives two entries.
     */
    private HashSet<WeakReference<OnThemeChangedListener>> listeners = new HashSet<>();

    /**
     * Used by createView to build views that the wrapped factory did not create.
     */
    public LayoutInflater inflater;

    /**
     * Factory that is asked first; its result is used whenever it is not null.
     */
    private LayoutInflater.Factory factory = null;


    /**
     * Index order must match the switch in applySkinAttrs; ATTRS_BASIC reuses slot 3 for
     * colorControlActivated, which the switch reads by isDyncDimen.
     */
    private static final int[] ATTRS_FULL = {
            android.R.attr.textColor,//0
            android.R.attr.background,//1
            android.R.attr.src,//2
            android.R.attr.layout_width,//3
            android.R.attr.layout_height,//4
            android.R.attr.paddingTop,//5
            android.R.attr.paddingBottom,//6
            android.R.attr.colorControlActivated//7
    };

    private static final int[] ATTRS_BASIC = {
            android.R.attr.textColor,//0
            android.R.attr.background,//1
            android.R.attr.src,//2
            android.R.attr.colorControlActivated//3
    };

    /**
     * Bound to the main looper, so delayed dimension updates run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public ThemeLayoutFactory(LayoutInflater inflater, LayoutInflater.Factory factory) {
        this.inflater = inflater;
        this.factory = factory;
    }


    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        View view = null;
        if (factory != null) {
            view = factory.onCreateView(name, context, attrs);
        }
        // The custom namespace attribute "themeMode" is what opts a view into theming. Without it
        // the view is returned just as the wrapped factory made it, and that may be null, in which
        // case the inflater creates the view itself.
        String xmlGroup = "http://schemas.android.com/android/theme";
        String themeString = attrs.getAttributeValue(xmlGroup, "themeMode");
        if (!TextUtils.isEmpty(themeString)) {
            if (view == null) {
                view = createView(context, name, attrs);
            }

            if (view != null) {
                int themeMode = 0;
                String[] themes = themeString.split("\\|");
                // Tokens are OR-ed into a mask and unknown tokens are ignored. For example,
                // "night|color" gives 2|1 = 3. "all" sets all three flags (7) and stops the scan.
                for (int i = 0; i < themes.length; i++) {
                    if ("night".equals(themes[i])) {
                        themeMode |= ThemeManager.THEME_NIGHT;
                    } else if ("color".equals(themes[i])) {
                        themeMode |= ThemeManager.THEME_COLOR;
                    } else if ("skin".equals(themes[i])) {
                        themeMode |= ThemeManager.THEME_SKIN;
                    } else if ("all".equals(themes[i])) {
                        themeMode = ThemeManager.THEME_NIGHT | ThemeManager.THEME_SKIN | ThemeManager.THEME_COLOR;
                        break;
                    }
                }

                // Attributes are collected before the listener callback, so the view's SkinItem
                // already exists when onThemeChanged runs.
                applySkinAttrs(context, attrs, view, themeMode);
                if (view instanceof OnThemeChangedListener) {
                    listeners.add(new WeakReference<>((OnThemeChangedListener) view));
                    // The immediate callback fires only if the active mode shares a bit with the
                    // view's mask. For example, with night active (2) and a view marked "skin"
                    // (4), 2 & 4 = 0, so no call is made.
                    if (!ThemeManager.getInstance().isDefaultTheme() && (ThemeManager.getInstance().getThemeMode() & themeMode) != 0) {
                        ((OnThemeChangedListener) view).onThemeChanged(true);
                    }
                }
            }
        }
        return view;
    }

    /**
     * Builds a framework view by its short name, or a custom view by its full class name. Any
     * exception during creation gives null, so the inflater falls back to its own creation.
     */
    private View createView(Context context, String name, AttributeSet attrs) {
        View view = null;
        try {
            // A name without a dot is a framework class, so a package prefix is added. "View"
            // lives in android.view and the others are tried in android.widget.
            if (-1 == name.indexOf('.')) {
                if ("View".equals(name)) {
                    view = inflater.createView(name, "android.view.", attrs);
                }
                if (null == view) {
                    view = inflater.createView(name, "android.widget.", attrs);
                }
                if (null == view) {
                    view = inflater.createView(name, "android.webkit.", attrs);
                }
            } else {
                view = inflater.createView(name, null, attrs);
            }
            // Hands this inflater to the hosting activity when that activity is a
            // ThemeFragmentActivity.
            if (context instanceof ThemeFragmentActivity) {
                ((ThemeFragmentActivity) context).setlayoutInflater(inflater);
            }
        } catch (Exception e) {
            view = null;
        }

        return view;
    }

    /**
     * Builds the list of themeable attributes for one view, each tagged with the view's mode mask,
     * and registers them as a single SkinItem.
     */
    private void applySkinAttrs(Context context, AttributeSet attrs, View view, int themeMode) {
        List<SkinAttr> viewAttrs = new ArrayList<>();

        // Dimension and padding attributes are considered only when the view sets enableDyncDimen
        // to true, which also selects the larger attribute array.
        boolean isDyncDimen = attrs.getAttributeBooleanValue("http://schemas.android.com/android/theme", "enableDyncDimen", false);

        for (int i = 0; i < attrs.getAttributeCount(); ++i) {
            String attrName = attrs.getAttributeName(i);
            String attrValue = attrs.getAttributeValue(i);

            if (attrName.equals("style")) {

                TypedArray tArray = context.obtainStyledAttributes(attrs, isDyncDimen ? ATTRS_FULL : ATTRS_BASIC);

                // getIndex returns positions in the requested array, and only for attributes that
                // are actually set. Each position is mapped back to the attribute name that
                // AttrFactory expects.
                for (int j = 0; j < tArray.length(); j++) {
                    int index = tArray.getIndex(j);
                    switch (index) {
                        case 0:
                            attrName = "textColor";
                            break;
                        case 1:
                            attrName = "background";
                            break;
                        case 2:
                            attrName = "src";
                            break;
                        case 3:
                            attrName = isDyncDimen ? "layout_width" : "colorControlActivated";
                            break;
                        case 4:
                            attrName = "layout_height";
                            break;
                        case 5:
                            attrName = "paddingTop";
                            break;
                        case 6:
                            attrName = "paddingBottom";
                            break;
                        case 7:
                            attrName = "colorControlActivated";
                            break;
                    }
                    try {
                        // An id of 0 means the value is not a resource reference, for example a
                        // literal colour, so it cannot be themed and is skipped.
                        int id = tArray.getResourceId(index, 0);
                        if (id != 0 && AttrFactory.isSupportedAttr(attrName, isDyncDimen)) {
                            SkinAttr skinAttr = AttrFactory.get(context, attrName, id);
                            if (skinAttr != null) {
                                skinAttr.themeMode = themeMode;
                                viewAttrs.add(skinAttr);
                            }
                        }
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }
                tArray.recycle();


            } else if (AttrFactory.isSupportedAttr(attrName, isDyncDimen) && attrValue.startsWith("@")) {
                // Resource references appear in the AttributeSet as "@" followed by a decimal id,
                // so substring(1) is the id itself; for example "@2131034112" gives 2131034112.
                try {
                    int id = Integer.parseInt(attrValue.substring(1));
                    SkinAttr skinAttr = AttrFactory.get(context, attrName, id);
                    if (skinAttr != null) {
                        skinAttr.themeMode = themeMode;
                        viewAttrs.add(skinAttr);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            } else if ("dyncVisible".equals(attrName) && attrValue.startsWith("@")) {
                try {
                    // A numeric "@<id>" value is parsed directly; otherwise a fixed 9-character prefix
                    // is dropped and the remainder looked up as an integer resource; a miss gives id 0.
                    int id = Character.isDigit(attrValue.charAt(1)) ? Integer.parseInt(attrValue.substring(1))
                            : context.getResources().getIdentifier(attrValue.substring(9), "integer", context.getPackageName());

                    SkinAttr skinAttr = AttrFactory.get(context, attrName, id);
                    if (skinAttr != null) {
                        skinAttr.themeMode = themeMode;
                        viewAttrs.add(skinAttr);
                    }
                    // The visibility is applied at once, but only if the themed integer is one of
                    // View.VISIBLE (0), INVISIBLE (4) or GONE (8); any other value leaves the view
                    // unchanged.
                    int visible = ThemeManager.getInstance().getInteger(id);
                    if (visible == View.VISIBLE || visible == View.INVISIBLE || visible == View.GONE) {
                        view.setVisibility(visible);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }

            } else if ("dyncBackground".equals(attrName) && attrValue.startsWith("@")) {
                try {
                    // Same parsing as dyncVisible, except that an 8-character prefix is dropped
                    // and the remainder is looked up as a string resource; a miss gives id 0,
                    // which is still passed to AttrFactory.get.
                    int id = Character.isDigit(attrValue.charAt(1)) ? Integer.parseInt(attrValue.substring(1))
                            : context.getResources().getIdentifier(attrValue.substring(8), "string", context.getPackageName());
                    SkinAttr skinAttr = AttrFactory.get(context, attrName, id);
                    if (skinAttr != null) {
                        skinAttr.themeMode = themeMode;
                        viewAttrs.add(skinAttr);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        // No SkinItem is stored for a view that has no usable attributes.
        if (viewAttrs != null && viewAttrs.size() > 0) {

            final SkinItem skinItem = new SkinItem();
            skinItem.viewRef = new WeakReference<>(view);
            skinItem.skinAttrs = viewAttrs;
            skinItem.themeMode = themeMode;
            skinItems.put(view.hashCode(), skinItem);
            ThemeManager mgr = ThemeManager.getInstance();
            // The first application uses false. The dynamic dimension update runs as a separate
            // step, posted 5 ms later on the main thread.
            if (!mgr.isDefaultTheme() && (mgr.getThemeMode() & themeMode) != 0) {
                skinItem.applyTheme(false);
                if (isDyncDimen && skinItem.needsDyncDimen()) {
                    handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                skinItem.applyDyncDimen(false);
                                            }
                                        },
                            5);
                }
            }

        }
    }

    /**
     * Refreshes every stored SkinItem with the given flag and then calls each listener that is
     * still alive. Listeners that have been collected are skipped, but they are not removed.
     */
    public void applyTheme(boolean refreshAll) {
        if (skinItems != null && skinItems.size() > 0) {
            for (SkinItem si : skinItems.values()) {
                si.update(refreshAll);
            }
        }
        if (listeners != null) {
            Iterator<WeakReference<OnThemeChangedListener>> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                WeakReference<OnThemeChangedListener> listener = iterator.next();
                if (listener != null && listener.get() != null) {
                    listener.get().onThemeChanged(true);
                }
            }
        }
    }

    /**
     * Registers one attribute for a view created in code. The item's mask is forced to all three
     * flags, so it reacts to every non-default mode. An existing item for the same hash is reused,
     * its view reference is replaced and the attribute is appended, and then it is applied at
     * once.
     */
    public void addSkinAttr(Context context, View view, String attrName, int id) {
        SkinAttr attr = AttrFactory.get(context, attrName, id);
        if (attr != null && view != null) {
            SkinItem themeItem = skinItems.get(view.hashCode());
            if (themeItem == null) {
                themeItem = new SkinItem();
                skinItems.put(view.hashCode(), themeItem);
            }


            themeItem.themeMode = ThemeManager.THEME_NIGHT | ThemeManager.THEME_SKIN | ThemeManager.THEME_COLOR;
            themeItem.viewRef = new WeakReference<View>(view);
            themeItem.skinAttrs.add(attr);
            themeItem.update(true);
        }
    }

    /**
     * The listener is called once right away, so it matches the current theme before any later
     * change.
     */
    public void addListener(OnThemeChangedListener listener) {
        if (listener != null) {
            listeners.add(new WeakReference<>(listener));
            listener.onThemeChanged(true);
        }
    }

    /**
     * Each SkinItem is cleared but left in the map, while the listener set is emptied completely.
     */
    public void clear() {
        if (skinItems != null && skinItems.size() > 0) {
            for (SkinItem si : skinItems.values()) {
                si.clear();
            }
        }
        if (listeners != null) {
            listeners.clear();
        }
    }


    /**
     * Ignores the parent and uses the same handling as the three-argument variant.
     */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return onCreateView(name, context, attrs);
    }
}
