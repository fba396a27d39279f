/*
 * Reports whether the vivo OS version property allows M-style dark status bar text.
 */
package rom;

import android.os.Build;

import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

public class VivoOsHelper {

	/**
	 * 暂时只处理vivo 2.6以上的系统
	 * 
	 * @return 版本>2.6返回true
	 */
	public static boolean isVivoOsSupported() {
		// Needs both API 23 or later and a level of exactly 1.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getVivoOsLevel() > 0;
	}

	/**
	 * 获取vivo 版本
	 */
	public static int getVivoOsLevel() {
		// Returns -1 when the property is empty, 0 when the version is too low or not numeric, and
		// 1 otherwise. For example "2.6.2" gives 1, while "2.4.1" and "2.5" give 0.
		String version = Util.getSystemProperty("ro.vivo.os.version");
		int result = 0;
		if (!StringUtil.isEmpty(version)) {
			try {
				String[] versions = version.split("\\."); // 2.6.2
				// 2.6以前默认不支持
				if (versions.length == 1 && Integer.valueOf(versions[0]) <= 2 || versions.length == 2
						&& (Integer.valueOf(versions[0]) < 2 || Integer.valueOf(versions[0]) == 2 && Integer.valueOf(versions[1]) <= 5)) {
				} else {
					if (versions.length > 2) {
						if (Integer.valueOf(versions[0]) < 2 || Integer.valueOf(versions[0]) == 2 && Integer.valueOf(versions[1]) < 5) {
							return result;
						}
					}
					result = 1;
				}
			} catch (Throwable e) {
			}

		} else {
			result = -1;
		}
		return result;
	}
}
