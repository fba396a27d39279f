package com.torbedor.iReader.tools;

/**
 * Stand-in for the native binary-diff patcher behind PatchUtil: the update server's patch format
 * is not known here, so no patch is applied. patch writes no new package and answers -1; the
 * callers then find no merged package and download the full one instead.
 */
public class PatchUtil {

	public static int patch(String oldPath, String newPath, String patchPath) {
		LOG.I("PatchUtil", "diff patch not available, full package needed for " + newPath);
		return -1;
	}
}
