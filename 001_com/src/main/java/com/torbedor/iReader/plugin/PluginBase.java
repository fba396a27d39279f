/*
 * Tracks install state, version and removal for one plugin id, using the file list and version
 * read from its plugin.meta. Most queries call resolveManifest, which reads and decrypts the meta
 * file through readMetaText and parses it through parseManifest; getCachedManifest and isOlderThan
 * reuse the stored copy instead. isInstall checks every listed file for existence and can also
 * compare each file's MD5 with a digest decrypted by an embedded public key. uninstall deletes the
 * zip and both plugin directories, then clears the platform context.
 */
package com.torbedor.iReader.plugin;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.ZipUtil;
import com.torbedor.iReader.tools.RsaCipher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Base for plugins described by an encrypted plugin.meta file in the plugin directory. The
 * manifest field caches the result of the most recent resolveManifest call.
 */
public abstract class PluginBase extends AbsPlugin {
	Plug_Manifest manifest;

	public PluginBase(String pluginId) {
		super(pluginId);
	}

	@Override
	public boolean hasUpdate(double dstVer) {
		boolean bHasUpdate = false;
		if (isInstall(0, false)) {
			double ver = getCurrVersion();
			if (ver < dstVer) {
				bHasUpdate = true;
			}
		}
		return bHasUpdate;
	}

	@Override
	public boolean isInstall(double dstVer, boolean isVerfyMD5) {
		// The manifest is re-read from disk on each call, so the result reflects the current files
		// and also refreshes the manifest field.
		return verifyFiles(resolveManifest(), dstVer, isVerfyMD5);
	}

	/**
	 * Fails on a null manifest or when a nonzero dstVer exceeds the manifest version; dstVer 0
	 * skips the version check. A null file list passes with only the manifest present.
	 */
	private boolean verifyFiles(Plug_Manifest meta, double dstVer, boolean isVerfyMD5) {
		boolean result = true;
		if (meta == null) {
			result = false;
		} else if (dstVer != 0 && dstVer > meta.getVersion()) {
			result = false;
		} else {
			int cpuType = PluginUtil.getCpuArchitecture();
			String libFileDir = PluginUtil.getLibFile(cpuType);
			String libPath = PATH.getInsidePluginPath() + meta.cfgName + "/" + PluginUtil.getPathInfo(meta.cfgName) + "/";
			String dataPath = PluginUtil.getPlugDir(meta.cfgName);
			File pluginFile = null;
			if (meta.fileList != null) {
				for (Plug_Manifest.PluginFile file : meta.fileList) {
					// CPU-specific native libraries are first looked up under their listed name in
					// the inside plugin path; if absent, the name produced by getFinalSoName is
					// used instead.
					if (file.fileName.endsWith(".so") && file.fileName.startsWith(libFileDir)) {
						if (FILE.isExist(libPath + file.fileName)) {
							pluginFile = new File(libPath + file.fileName);
						} else {
							pluginFile = new File(libPath + PluginUtil.getFinalSoName(file.fileName, getPathInfo()));
						}
					} else if (file.fileName.endsWith(".apk")) {
						// Any .apk entry maps to the single install package path, not to its
						// listed name.
						pluginFile = new File(getInstallDir(pluginId));
					} else {
						pluginFile = new File(dataPath + file.fileName);
					}
					if (isVerfyMD5) {
						if (!pluginFile.exists()) {
							result = false;
							break;
						}
						// fileMD5 holds an encrypted digest: it is turned into bytes, decrypted
						// with the embedded public key and compared as a string with the MD5 of
						// the file on disk. A decrypt failure leaves decodedData null and fails
						// the file.
						byte[] data = MD5.getByte(file.fileMD5);
						byte[] decodedData = null;
						try {
							decodedData = RsaCipher.decryptByPublicKey(data,
									"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC43ybfty3yUYJylo3daJTH9CCqHp0jQBCoyb81qgo2Pkuczv0xrrn74/vml6w8l1xsU5T2CMPZvuijIA84Rkfp1bD8+8vZLRprCSSwtn+cdObkx45uIBWZj5p/JpTErwXFTNZNhi7MxoxwzpNnBK51tTOyycAeCO421FQXq4C/2wIDAQAB");
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (decodedData == null)
							result = false;
						else {
							byte[] fileDigest = MD5.md5(pluginFile);
							if (fileDigest == null)
								result = false;
							else {
								if (!MD5.getString(fileDigest).equals(MD5.getString(decodedData)))
									result = false;
							}
						}
						// Checking stops at the first failing file.
						if (!result)
							break;
					} else if (!pluginFile.exists()) {
						result = false;
						break;
					}
				}
			}
		}
		return result;
	}

	@Override
	public boolean install() {
		// Does no work here and reports success.
		return true;
	}

	@Override
	public boolean uninstall() {
		try {
			String path = PluginUtil.getZipPath(pluginId);
			FILE.delete(path);
			String modulePath = PATH.getInsidePluginPath() + pluginId + "/";
			File insideModulePathF = new File(modulePath);
			PluginUtil.deleteDirectory(insideModulePathF);
			File baseModulePathF = new File(PluginUtil.getPlugDir(pluginId));
			PluginUtil.deleteDirectory(baseModulePathF);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// The platform context for this id is cleared whether deletion succeeded or threw.
			PlatForm.clearPluginContext(pluginId);
		}

		return true;
	}

	@Override
	public double getCurrVersion() {
		// Stays 0 when the plugin is not installed or the manifest cannot be read.
		double version = 0;
		if (isInstall(0, false)) {
			Plug_Manifest meta = resolveManifest();
			if (meta != null)
				version = Double.valueOf(meta.version);
		}
		return version;
	}

	@Override
	public String getPluginName() {
		Plug_Manifest meta = resolveManifest();
		return meta != null ? meta.name : null;
	}

	public Plug_Manifest resolveManifest() {
		Plug_Manifest meta = null;
		// A missing, empty or undecryptable meta file yields null, and that null also replaces the
		// value in the manifest field.
		String result = readMetaText(pluginId);
		if (!TextUtils.isEmpty(result)) {
			meta = parseManifest(result);
		}
		manifest = meta;
		return meta;
	}

	protected String getMetaPath(String cfgName) {
		return PluginUtil.getPlugDir(cfgName) + "plugin.meta";
	}

	/**
	 * Reads the whole file in 512-byte chunks, takes the bytes as UTF-8 text and decrypts it with
	 * a second embedded public key. An empty file gives null, and any exception is printed and
	 * also gives null.
	 */
	protected String readMetaText(String cfgName) {
		String path = getMetaPath(cfgName);
		File file = new File(path);
		if (file.exists()) {
			try {
				InputStream mInputStream = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[512];
				int count = 0;
				int length = 0;
				boolean r = true;
				while (r) {
					// read returns -1 at end of stream, so any result that is not positive ends
					// the loop.
					if ((length = mInputStream.read(buffer, 0, buffer.length)) > 0) {
						bos.write(buffer, 0, length);
						count += length;
					} else
						r = false;
				}
				String metaText = null;
				if (count > 0) {
					metaText = RsaCipher
							.decryptByPublicKey(new String(bos.toByteArray(), "UTF-8"),
									"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDNf/Rpgdfom9qA+gxTKiYyKNw6BXjUAtIs9K6sFInwUw7lz+CHpFpRIfaJk4UbhpvkrGPAdqVxw9F2IFARMhbMQAgRf4Qt0h0QuozFzSEIuT2NZ7XtAVnJSKBk+VAUnHSgdZ1RGp7x3YdhW8PF2els9vn+uJ7iFlMlpfzT7r1TXQIDAQAB");
				}
				mInputStream.close();
				bos.close();
				return metaText;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	protected Plug_Manifest parseManifest(String metaString) {

		return new Plug_Manifest(metaString);
	}

	/**
	 * Creates the inside lib directory for pathInfo and extracts into it the libraries under the
	 * CPU-specific folder of the install package, returning the unzip result.
	 */
	protected boolean checkArchitecture(String pathInfo, int cpuType) {
		String insideLibPath = PATH.getInsidePluginPath() + pluginId + "/" + pathInfo + "/";
		FILE.createDir(insideLibPath);
		String apkLibPath = PluginUtil.getLibFile(cpuType);
		return ZipUtil.unzipLibs(getInstallDir(pluginId), insideLibPath, apkLibPath, pathInfo);
	}

	public String getInstallDir(String pluginName) {
		// Web and hotfix plugins are stored as an .apk, all others as a .jar, both named by
		// getPathInfo inside the plugin directory.
		return !PluginUtil.isWebPlugin(pluginName) && !PluginUtil.isHotFix(pluginName) ? PluginUtil.getPlugDir(pluginName) + getPathInfo() + ".jar" : PluginUtil.getPlugDir(pluginName) + getPathInfo() + ".apk";
	}

	protected boolean verifyInstall(String pluginName, String pathInfo) {
		String assetPath = PluginUtil.getPlugDir(pluginName);
		// Extracts the assets folder of the pathInfo .jar into the plugin directory and returns
		// the unzip result.
		return ZipUtil.unzipDir(assetPath + pathInfo + ".jar", assetPath, "assets");
	}
	
	public Plug_Manifest getCachedManifest()
	{
		// Only a null field triggers a disk read, so a failed resolve is retried on each call
		// while a loaded manifest is not refreshed here.
		if (this.manifest == null)
		{
			manifest = resolveManifest();
		}
		return manifest;
	}
	
	public boolean isOlderThan(double dstVer)
	{
		Plug_Manifest meta = getCachedManifest();
		// A missing manifest counts as not older.
		return meta != null && (Double.valueOf(meta.version) < dstVer);
	}
}
