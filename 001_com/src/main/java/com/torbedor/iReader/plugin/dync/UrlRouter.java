package com.torbedor.iReader.plugin.dync;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.batch.ui.SelectionsFragment;
import com.torbedor.iReader.bookshelf.ui.PriceRemindFragment;
import com.torbedor.iReader.cloud3.ui.ActivityMyCloudNoteList;
import com.torbedor.iReader.cloud3.ui.BookNoteListFragment;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.module.ModuleManager;
import com.torbedor.iReader.module.idriver.IModule;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailFragment;
import com.torbedor.iReader.plugin.AbsPlugin;
import com.torbedor.iReader.plugin.AssetPlugin;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;
import com.torbedor.iReader.ui.fragment.MessageFragment;
import com.torbedor.iReader.ui.fragment.MessageListFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.WifiSendlistFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.lang.reflect.Method;
import java.net.URI;

/**
 * Routes page://, plugin:// and http(s) URLs to fragments or activities.
 */
public final class UrlRouter {

	public static final String SKIP_START_ACTIVITY_KEY = "BUNDLE_KEY_SKIP_START_ACTIVITY";

	public static final String NOT_FULLSCREEN_KEY = "BUNDLE_KEY_NOT_FULLSCREEN";

	public static final String NOT_FULLSCREEN_TITLE_KEY = "BUNDLE_KEY_NOT_FULLSCREEN_TITLE";
	
	private static final String PLUGIN_SCHEME = "plugin";
	
	private static final String PAGE_SCHEME = "page";
	
	private static final String HTTP_SCHEME = "http";
	
	private static final String HTTPS_SCHEME = "https";
	
	private static ArrayMap<String, String> PAGE_CLASS_NAMES = new ArrayMap<String, String>();
	
	static {
		PAGE_CLASS_NAMES.put("bookListFragment", BookListDetailFragment.class.getName());
		PAGE_CLASS_NAMES.put("ActivityMyCloudNoteList", ActivityMyCloudNoteList.class.getName());
		PAGE_CLASS_NAMES.put("CloudFragment",CloudFragment.class.getName());
		PAGE_CLASS_NAMES.put("MessageFragment",MessageFragment.class.getName());
		PAGE_CLASS_NAMES.put("MessageListFragment",MessageListFragment.class.getName());
		PAGE_CLASS_NAMES.put("ClubPlayerActivity", ClubPlayerActivity.class.getName());
		PAGE_CLASS_NAMES.put("SelectionsFragment", SelectionsFragment.class.getName());
		PAGE_CLASS_NAMES.put("BookNoteListFragment", BookNoteListFragment.class.getName());
		PAGE_CLASS_NAMES.put("ActivityFee", ActivityFee.class.getName());
		PAGE_CLASS_NAMES.put("LocalBookFragment", LocalBookFragment.class.getName());
		PAGE_CLASS_NAMES.put("WifiSendlistFragment", WifiSendlistFragment.class.getName());
		PAGE_CLASS_NAMES.put("PriceRemindFragment", PriceRemindFragment.class.getName());
	}

	/**
	 * Delegates with animation on, requestCode -1 and newActivity false.
	 */
	public static boolean openUrl(Activity context, String url, Bundle args) {
		return openUrlForResult(context, url, args, -1);
	}

	public static boolean openUrlWithWebFragment(boolean anim, Activity context, String url, Bundle args,
												 boolean startWebFragment) {
		if (args == null) {
			args = new Bundle();
		}
		// Stored in args so openUrlInternal can read it back; false makes a URL that resolves only
		// to WebFragment count as a failure instead of being shown.
		args.putBoolean("startWebFragment", startWebFragment);// 如果本地不包含用WebFragment显示
		return openUrlForResultAnim(anim, context, url, args, -1);
	}

	public static boolean openUrlWithWebFlag(Activity context, String url, Bundle args, boolean startWebFragment) {
		return openUrlWithWebFragment(true, context, url, args, startWebFragment);
	}

	public static boolean openUrlForResult(Activity context, String url, Bundle args, int requestCode) {
		return openUrlInternal(true, context, url, args, requestCode, false);
	}

	public static boolean openUrlForResultAnim(boolean anim, Activity context, String url, Bundle args, int requestCode) {
		return openUrlInternal(anim, context, url, args, requestCode, false);
	}

	/**
	 * Returns false when nothing resolves or the start fails; when args holds
	 * startWebFragment=false, a WebFragment target also counts as failure and is never started.
	 */
	public static boolean openUrlInternal(boolean anim, Activity context, String url, Bundle args, int requestCode, boolean newActivity) {
		boolean result = true;

		// The prefix test is case-sensitive but the marker test lowercases the URL, so
		// LAUNCH=OUTSIDE in an https URL also leaves the app.
		if (url != null && (url.startsWith("http://") || url.startsWith("https://")) && url.toLowerCase().contains("launch=outside")) {
			result = launchExternalUrl(context, url);
		} else {
			if (args == null) {
				args = new Bundle();
			}

			// A url already in args wins; otherwise the space-stripped form is stored, matching
			// the string that gets resolved.
			if (url != null && !args.containsKey("url")) {
				args.putString("url", url.replace(" ",""));
			}

			if (!args.containsKey("newActivity")) {
				args.putBoolean("newActivity", newActivity);
			}

			// A null url resolves to no target, since the external-launch check above
			// lets a null url fall through to here.
			PluginLaunchInfo enter = url == null ? null : resolveUrlEnter(url.replace(" ",""), args);

			// A missing key defaults to true, so plain openUrl calls accept WebFragment targets.
			if (args.getBoolean("startWebFragment", true)) {// 默认如果本地不包含用WebFragment显示
				if (enter == null || !enter.startForResult(anim, context, requestCode)) {
					result = false;
				}
			} else {
				if (enter == null || enter.targetClass == WebFragment.class || !enter.startForResult(anim, context, requestCode)) {
					result = false;
				}
			}
		}
		
		return result;
	}

	public static boolean openUrlForResultNewActivity(Activity context, String url, Bundle args, 
													  int requestCode, boolean newActivity) {
		return openUrlInternal(true, context, url, args, requestCode, newActivity);
	}

	/**
	 * Returns true even when context is null and nothing is started; false only when parsing or
	 * starting the intent throws.
	 */
	private static boolean launchExternalUrl(Activity context, String url) {
		Intent intent ;
		boolean result = false;
		
		try {
			Uri uri = Uri.parse(url);
			intent = new Intent(Intent.ACTION_VIEW, uri);
			if (context != null) {
				context.startActivity(intent);
			}
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Unlike openUrlInternal, the url stored in args keeps its spaces here; resolveUrlEnter strips
	 * only its own copy. Returns null when no target resolves.
	 */
	public static BaseFragment getFragment(String url, Bundle args) {
		BaseFragment result = null;
		
		if (args == null) {
			args = new Bundle();
		}
		
		if (!args.containsKey("url")) {
			args.putString("url", url);
		}
		
		PluginLaunchInfo enter = resolveUrlEnter(url, args);
		if (enter != null) {
			result = enter.createFragment();
		}
		
		return result;
	}

	public static BaseFragment getFragmentFromConfig(String url, Bundle args) {
		BaseFragment result = null;

		if (args == null) {
			args = new Bundle();
		}

		if (!args.containsKey("url")) {
			args.putString("url", url);
		}

		PluginLaunchInfo enter = resolvePluginEnter(url, args);
		if (enter != null) {
			result = enter.createFragment();
		}

		return result;
	}

	/**
	 * Returns null when no holder is found, when the target class fails to load, or when an
	 * installed plugin's diff cannot be loaded or yields no manifest.
	 */
	public static PluginLaunchInfo resolvePluginEnter(String url, Bundle extra) {
		PluginHolder holder = queryPluginHolder(url, extra);
		PluginLaunchInfo enter = null;
		
		if (holder != null) {
			// 是本身
			if ("main".equals(holder.mPluginId)) {
				enter = createPageEnter(holder.mPageName, holder.bundle);
			} else {
				// The holder's extra string is copied into the caller's bundle under the key
				// extra.
				if (extra != null && !TextUtils.isEmpty(holder.mExtra)) {
					extra.putString("extra", holder.mExtra);
				}
				
				// A caller-given plugin_version overrides the configured one; it is read with
				// getInt, so only whole-number versions come through this key.
				if (extra != null && extra.containsKey("plugin_version")) {
					holder.mPluginVersion = extra.getInt("plugin_version");
				}
				
				// With no specific version, PluginUpdater decides whether that version counts as
				// installed; otherwise the installed version must be at least the required one,
				// e.g. required 3 with installed 2 counts as not installed.
				if (holder.mPluginVersion == PluginUpdater.invalidVersion) {
					holder.mIsInstalled = PluginManager.isInstall(holder.mPluginId) && 
						PluginUpdater.getInstance().isVersionInstalled(holder.mPluginId, holder.mPluginVersion);
				} else {
					holder.mIsInstalled = PluginManager.isInstall(holder.mPluginId) && 
						holder.mPluginVersion <= PluginManager.getPluginVersion(holder.mPluginId);
					// Falls back to a copy bundled in the app: when a default exists for this id,
					// the result of installing from assets sets the install state.
					if (!holder.mIsInstalled && PluginManager.getDefaultPlugin().get(holder.mPluginId) != null) {//如果没有下载，看APP有没有内置
						Object object = PluginFactory.createPlugin(holder.mPluginId);
						holder.mIsInstalled = ((AssetPlugin)object).installFromAssets();
					}
				}

				if (!holder.mIsInstalled) {
					// Not installed: routes to LoadPluginFragment with pluginId and pluginVersion
					// in its args; url is added only if the holder bundle lacks it.
					enter = new PluginLaunchInfo();
					enter.targetClass = LoadPluginFragment.class;
					enter.targetType = 2;// fragment
					enter.args = holder.bundle;
					if (enter.args == null) {
						enter.args = new Bundle();
					}

					if (!enter.args.containsKey("url")) {
						enter.args.putString("url", url);
					}
					
					enter.args.putString("pluginId", holder.mPluginId);
					enter.args.putDouble("pluginVersion", holder.mPluginVersion);
				} else {
					AbsPlugin plugin = PluginFactory.createPlugin(holder.mPluginId);
					if (plugin instanceof AssetPlugin) {
						// 插件加载差异类，动态获取的差异插件
						AssetPlugin config = (AssetPlugin) plugin;
						// If the diff plugin fails to load, enter stays null and resolveUrlEnter
						// moves on to its page-table and http fallbacks.
						if (PluginManager.loadDiffPlugin(holder.mPluginId)) {
							// A registered module with a live instance maps the page name itself;
							// otherwise the plugin manifest maps it to a class name.
							if (ModuleManager.instance().isModule(holder.mPluginId)) {
								IModule modul = ModuleManager.instance().getModule(holder.mPluginId);
								if (modul != null) {
									enter = createPageEnter(modul.getEnterName(holder.mPageName), holder.bundle);
								} else {
									Plug_Manifest meta = config.resolveManifest();
									if (meta != null) {
										enter = createPageEnter(meta.getEnterClassName(holder.mPageName), holder.bundle);
									}
								}
							} else {
								Plug_Manifest meta = config.resolveManifest();
								if (meta != null) {
									enter = createPageEnter(meta.getEnterClassName(holder.mPageName), holder.bundle);
								}
							}
						}
					}
				}

				// pluginId is set here only on routes into other plugins, never on the main-app
				// branch above.
				if (enter != null) {
					enter.pluginId = holder.mPluginId;
				}
			}
		}
		
		return enter;
	}
	
	/**
	 * Loads the class through the application class loader; a class that is neither a Fragment nor
	 * an Activity subclass gets no targetType assigned here, and any load failure returns null.
	 */
	private static PluginLaunchInfo createPageEnter(String enterName, Bundle args) {
		
		PluginLaunchInfo meta = new PluginLaunchInfo();
		
		try {
			meta.targetClass = IreaderApplication.getInstance().getClassLoader().loadClass(enterName);

			// 是 Fragment
			if (isSubclassOf(meta.targetClass, Fragment.class)) {
				meta.targetType = 2;// fragment
			}
			else if (isSubclassOf(meta.targetClass, Activity.class)) {
				meta.targetType = 1;// activity
			}
			meta.args = args;
		} catch (Exception e) {
			e.printStackTrace();
			meta = null;
		}
		
		return meta;
	}
	
	/**
	 * For ordinary classes, returns true when calcClass equals fromClass or fromClass appears in
	 * its superclass chain; an interface other than fromClass itself gives false, since
	 * implemented interfaces are never checked.
	 */
	private static boolean isSubclassOf(Class calcClass, Class fromClass) {

		boolean result = true;
		
	    if (calcClass != fromClass) {
	    	if (calcClass == Object.class){
	            if (calcClass.isPrimitive()){
	                result = false;
	            }
	        } else if (calcClass.isArray()){
	            if (!calcClass.isArray() || !isSubclassOf(calcClass.getComponentType(), fromClass.getComponentType())){
	                result = false;
	            }
	        } else if (calcClass.isInterface()) {
	            result = false;
	        } else {// class
	        	boolean extended = false;
	        	for (Class superC = calcClass.getSuperclass(); superC != null; superC = superC.getSuperclass()) {
	        		if (superC == fromClass) {
	        			extended = true;
	        			break;
	        		}
	        	}
	        	
	        	if (!extended) {
	        		result = false;
	        	}
	        }
	    }
	    
	    return result;
	}

	/**
	 * Calls PluginConfig.queryPluginFromUrl by reflection only after the pluginwebdiff_config diff
	 * loads; if that load just returns false, the result is null without trying UrlPluginParser,
	 * which runs only when a step here throws.
	 */
	private static PluginHolder queryPluginHolder(String url, Bundle args) {
		PluginHolder holder = null;
		
		try {
			if (PluginManager.loadDiffPlugin("pluginwebdiff_config")) {
				Class<?> clazz = null;
				
				clazz = IreaderApplication.getInstance().getClassLoader().loadClass("com.torbedor.iReader.plugin.config.PluginConfig");
				
				Method method = clazz.getDeclaredMethod("queryPluginFromUrl", new Class[] { String.class, Bundle.class });
				holder = (PluginHolder) method.invoke(null, new Object[] { url, args });
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			holder = UrlPluginParser.parse(url, args);
		}
		
		return holder;
	}
	
	public static PluginLaunchInfo resolveUrlEnter(String url, Bundle args) {
		PluginLaunchInfo result = null;
		
		if (!StringUtil.isEmpty(url)) {
			String scheme = null;
			
			try {
				url=url.replace(" ","");
				URI uri = URI.create(url);
				scheme = uri.getScheme();
				
				result = UrlRouter.resolvePluginEnter(url, args);
				
				if (result == null && PAGE_SCHEME.equalsIgnoreCase(scheme)){
					// 以page://开头
					String host = uri.getAuthority();
					String pageName = uri.getPath();
					if (!StringUtil.isEmpty(pageName)) {
						// Drops the leading slash, so the path /CloudFragment becomes the table
						// key CloudFragment.
						pageName = pageName.substring(1, pageName.length());
					}
					// The host main is matched ignoring case, but page names must match the table
					// keys exactly.
					if ("main".equalsIgnoreCase(host) && PAGE_CLASS_NAMES.containsKey(pageName)) {
						result = createPageEnter(PAGE_CLASS_NAMES.get(pageName), args);
					}
				}
				
				if (result == null && (HTTP_SCHEME.equalsIgnoreCase(scheme) || HTTPS_SCHEME.equalsIgnoreCase(scheme))) {

					// http解析，并且确定不是本地的
					result = new PluginLaunchInfo();
					result.args = args;
					result.targetType = 2;// Fragment
					result.targetClass = WebFragment.class;
				}
			} catch (Exception e) {
				// Reached when URI.create rejects the string; anything still starting with http, a
				// case-sensitive check unlike the scheme test above, falls back to WebFragment.
				e.printStackTrace();
				// 如果是加载网页
				if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
					result = new PluginLaunchInfo();
					result.args = args;
					result.targetType = 2;// Fragment
					result.targetClass = WebFragment.class;
				}
			}
		}
		
		return result;
	}

	public static String buildPageUrl(String pageName) {
		return PAGE_SCHEME + "://main/" + pageName;
	}
	
	public static String buildPluginUrl(String pluginId) {
		return PLUGIN_SCHEME + "://" + pluginId;
	}
	
}
