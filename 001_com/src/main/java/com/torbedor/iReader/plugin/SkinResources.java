/*
 * Serves a fixed set of resource ids from a skin package and all other ids from the app's own
 * resources. The skin is a separate Resources object, built lazily on first use from the zy.skin
 * file of the skin currently named in the reader config, and kept for the life of this object.
 * Redirected lookups translate an app id to the skin's id by resource name, and any failure on the
 * skin side falls back to the app's own resource.
 */
package com.torbedor.iReader.plugin;

import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.ITheme;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashSet;

public class SkinResources extends Resources {

	/**
	 * Only ids in this set are redirected; adding an id makes every overridden getter try the skin
	 * for it first.
	 */
	private static HashSet<Integer> SKIN_RESOURCE_IDS = new HashSet<Integer>();
	static {
		// insert all resources that may be customized by skin pack
		SKIN_RESOURCE_IDS.add(R.drawable.bookshelf__folder_item_view__background);
		SKIN_RESOURCE_IDS.add(R.drawable.bookshelf_header_logo);
		SKIN_RESOURCE_IDS.add(R.drawable.bookshelf_header_shadow);
		SKIN_RESOURCE_IDS.add(R.drawable.bookshelf_menu_open);
		SKIN_RESOURCE_IDS.add(R.drawable.bookshelf_sidebar_icon);
		SKIN_RESOURCE_IDS.add(R.drawable.cover_default_new);
		SKIN_RESOURCE_IDS.add(R.drawable.cover_net);

		// when modify a child activity to support skin, before inserting its
		// dimen here
		// check DOES ITS SKIN PACK contain such a dimen
		SKIN_RESOURCE_IDS.add(R.dimen.bookshelf_dock_yoffset);

		SKIN_RESOURCE_IDS.add(R.color.bookshelf__header_view__text_color_normal);

		SKIN_RESOURCE_IDS.add(R.drawable.bookshelf_search_icon);
		SKIN_RESOURCE_IDS.add(R.drawable.bksh_head_recommend_default);
		SKIN_RESOURCE_IDS.add(R.drawable.recommend_adv_default_background);
		SKIN_RESOURCE_IDS.add(R.color.book_shelf_head_loading_color);
		SKIN_RESOURCE_IDS.add(R.drawable.bookshelf_book_shop_arrow);
		SKIN_RESOURCE_IDS.add(R.drawable.bookshelf_book_shop_arrow);
		SKIN_RESOURCE_IDS.add(R.drawable.bookshelf_sort_icon);

		SKIN_RESOURCE_IDS.add(R.drawable.sign_readcake_unsign);
	}

	/**
	 * Only stored and returned; the skin actually loaded is the one named in the reader config.
	 */
	private String skinName = null;
	private Resources skinResources = null;

	public SkinResources(AssetManager assets, DisplayMetrics metrics, Configuration config, String skinName) {
		super(assets, metrics, config);
		this.skinName = skinName;
	}

	public String getSkinName() {
		return skinName;
	}

	@Override
	public Drawable getDrawable(int id) throws NotFoundException {
		if (!SKIN_RESOURCE_IDS.contains(id)) {
			return super.getDrawable(id);
		} else if (id == 0) {
			return null;
		} else {
			try {
				ensureSkinLoaded();
				// Any exception, such as a name missing from the skin, falls back to the app
				// drawable.
				return skinResources.getDrawable(mapToSkinResourceId(id));
			} catch (Exception e) {
				e.getMessage();
				e.printStackTrace();
				return super.getDrawable(id);
			}
		}
	}

	/**
	 * Looks the name up directly in the skin package, with no package-name swap; 0 means not found
	 * or the skin could not be loaded.
	 */
	public int getSkinIdentifier(String name, String defType, String defPackage) {
		try {
			ensureSkinLoaded();
			return skinResources.getIdentifier(name, defType, defPackage);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Takes an id that already belongs to the skin package, not an app id, and returns null for 0
	 * or on any failure instead of throwing.
	 */
	public Drawable getSkinDrawable(int id) throws NotFoundException {
		Drawable drawable = null;

		if (id != 0) {
			try {
				ensureSkinLoaded();
				drawable = skinResources.getDrawable(id);
			} catch (Exception e) {
			}
		}

		return drawable;
	}

	@Override
	public int getColor(int id) throws NotFoundException {
		// Same pattern as getDrawable: ids outside the set, or any skin-side failure, give the
		// app's color.
		if (!SKIN_RESOURCE_IDS.contains(id)) {
			return super.getColor(id);
		} else {
			try {
				ensureSkinLoaded();
				return skinResources.getColor(mapToSkinResourceId(id));
			} catch (Exception e) {
				return super.getColor(id);
			}
		}
	}

	@Override
	public InputStream openRawResource(int id, TypedValue value) throws NotFoundException {
		if (!SKIN_RESOURCE_IDS.contains(id)) {
			return super.openRawResource(id, value);
		} else {
			try {
				ensureSkinLoaded();
				// When redirected, value is filled by the skin's resources rather than the app's.
				return skinResources.openRawResource(mapToSkinResourceId(id), value);
			} catch (Exception e) {
				return super.openRawResource(id, value);
			}
		}
	}

	@Override
	public int getDimensionPixelOffset(int id) throws NotFoundException {
		if (!SKIN_RESOURCE_IDS.contains(id)) {
			return super.getDimensionPixelOffset(id);
		} else {
			try {
				ensureSkinLoaded();
				// A redirected dimension missing from the skin package makes mapToSkinResourceId
				// throw, and the app value is used.
				return skinResources.getDimensionPixelOffset(mapToSkinResourceId(id));
			} catch (Exception e) {
				return super.getDimensionPixelOffset(id);
			}
		}
	}

	@Override
	public ColorStateList getColorStateList(int id) throws NotFoundException {
		if (!SKIN_RESOURCE_IDS.contains(id)) {
			return super.getColorStateList(id);
		} else {
			try {
				ensureSkinLoaded();
				return skinResources.getColorStateList(mapToSkinResourceId(id));
			} catch (Exception e) {
				return super.getColorStateList(id);
			}
		}
	}

	/**
	 * Maps by full resource name, with the app package swapped for com.vellelor.iReaderFree. For
	 * example, with app package a.b, "a.b:drawable/cover_net" is looked up as
	 * "com.vellelor.iReaderFree:drawable/cover_net".
	 */
	private int mapToSkinResourceId(int id) throws NotFoundException {
		if (id == 0) {
			throw new NotFoundException("resource id is 0");
		}

		// The name is taken from the application's resources, so the id must belong to the app
		// package.
		String name = IreaderApplication.getInstance().getApplicationContext().getResources().getResourceName(id);
		try{
			// If the replacement throws, the unchanged name is used.
			name = name.replace(APP.getAppContext().getPackageName(), "com.vellelor.iReaderFree");
		}catch(Exception e)
		{
			
		}
		// A fully qualified type/name string needs no separate type or package.
		int rId = skinResources.getIdentifier(name, null, null);
		if (rId == 0) {
			throw new NotFoundException("skin resource id is 0");
		}
		return rId;
	}

	public static String getSkinPath(String skinName) {
		return PATH.getSkinDir() + skinName + "/zy.skin";
	}

	private void ensureSkinLoaded() throws Exception {
		// Loads only once; after that a skin change in the config is not picked up by this
		// instance.
		if (skinResources != null) {
			return;
		}
		AssetManager assetManager = AssetManager.class.newInstance();
		final Method addAssetPath = assetManager.getClass().getMethod("addAssetPath", String.class);

		File file = new File(getSkinPath(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin));

		// If the configured skin file is missing, the config is switched to the default skin and
		// the path is read again, so the default file itself is not checked here.
		if (!file.exists()) {
			ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo(ITheme.DEFAULT_SKIN_NAME);
		}

		addAssetPath.invoke(assetManager, getSkinPath(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin));

		// The skin starts with this object's metrics and configuration; updateConfiguration below
		// keeps them matched afterwards.
		skinResources = new Resources(assetManager, getDisplayMetrics(), getConfiguration());
	}

	@Override
	public void updateConfiguration(Configuration config, DisplayMetrics metrics) {
		super.updateConfiguration(config, metrics);
		// Before the skin is loaded there is nothing to update; it takes the current configuration
		// when built.
		if (skinResources != null) {
			skinResources.updateConfiguration(config, metrics);
		}
	}
}
