/*
 * Packs files into zip archives by walking folders recursively. Unpacking goes through the single
 * extract routine that every unzip variant calls; the variants differ only in target folder, entry
 * prefix filter, flat versioned naming and overwrite policy. Byte arrays can also be compressed
 * with zlib or gzip, answering null instead of throwing. readAll closes its input, while copy
 * moves bytes through an 8 KB buffer and closes nothing.
 */
package com.torbedor.iReader.tools;

import com.torbedor.iReader.hotfix.PluginPaths;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zip archives (pack, unpack, read one entry) and zlib/gzip compression of byte arrays.
 */
public class ZipUtil {

	/** zlib-compresses the bytes; null on failure. */
	public static byte[] compress(byte[] data) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DeflaterOutputStream out = new DeflaterOutputStream(bos);
		try {
			out.write(data);
			// Closing finishes the deflate stream; reading bos before this would miss the final
			// compressed bytes.
			out.close();
			return bos.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/** Reverses compress; null on failure. */
	public static byte[] decompress(byte[] data) {
		try {
			return readAll(new InflaterInputStream(new ByteArrayInputStream(data)));
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] gzip(byte[] data) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			GZIPOutputStream out = new GZIPOutputStream(bos);
			out.write(data);
			// Closing writes the gzip trailer before the bytes are taken.
			out.close();
			return bos.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] gunzip(byte[] data) {
		try {
			return readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
		} catch (Exception e) {
			return null;
		}
	}

	/** Packs the file, or the folder with its name as the root of the entries. */
	public static void zip(String srcPath, String zipPath) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(FILE.createDirWithFile(zipPath)));
		try {
			File src = new File(srcPath);
			// The file "a.txt" becomes entry "a.txt"; a folder "books" holding "x/y.txt" becomes
			// "books/x/y.txt".
			addEntry(out, src, src.getName());
		} finally {
			out.close();
		}
	}

	/** Packs the files at the top level of the archive. */
	public static void zip(List<String> files, String zipPath) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(FILE.createDirWithFile(zipPath)));
		try {
			for (String path : files) {
				File f = new File(path);
				// Only the file names are kept, so two equal names from different folders make
				// ZipOutputStream throw a ZipException for a duplicate entry.
				addEntry(out, f, f.getName());
			}
		} finally {
			out.close();
		}
	}

	private static void addEntry(ZipOutputStream out, File file, String name) throws IOException {
		if (file.isDirectory()) {
			// Folders get no entry of their own, so empty folders are left out. A folder whose
			// listing returns null is skipped silently.
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					addEntry(out, child, name + "/" + child.getName());
				}
			}
			return;
		}
		out.putNextEntry(new ZipEntry(name));
		InputStream in = new FileInputStream(file);
		try {
			copy(in, out);
		} finally {
			FILE.close(in);
		}
		// Closing the entry after the copy completes it before the next entry starts.
		out.closeEntry();
	}

	/** Unpacks every entry under destDir; false on any failure. */
	public static boolean unzip(File zip, String destDir) {
		return zip != null && extract(zip.getAbsolutePath(), destDir, "", null, true);
	}

	/** Unpacks every entry under destDir; an existing file is replaced only when override is set. */
	public boolean unzip(String zipPath, String destDir, boolean override) {
		// An instance method, unlike the static variants, so it needs a ZipUtil object.
		return extract(zipPath, destDir, "", null, override);
	}

	/** Unpacks a plugin's package into destDir/pathInfo/, the folder of this install. */
	public boolean unzip(String pluginName, String pathInfo, String zipPath, String destDir, boolean override) {
		// destDir must end with a separator: "/data/p/" + "v2" + "/" gives "/data/p/v2/".
		return extract(zipPath, destDir + pathInfo + "/", "", null, override);
	}

	/** Unpacks the entries under the folder dir of the archive, keeping their paths. */
	public static boolean unzipDir(String zipPath, String destDir, String dir) {
		// The trailing slash keeps "lib" from also matching entries under "library/".
		return extract(zipPath, destDir, dir.endsWith("/") ? dir : dir + "/", null, true);
	}

	/**
	 * Unpacks the files of the folder libDir of the archive flat into destDir, each name carrying
	 * the install's pathInfo (as PluginUtil.getFinalSoName).
	 */
	public static boolean unzipLibs(String zipPath, String destDir, String libDir, String pathInfo) {
		return extract(zipPath, destDir, libDir.endsWith("/") ? libDir : libDir + "/", pathInfo, true);
	}

	/** The entry as UTF-8 text, null when it is missing or can't be read. */
	public static String readEntryAsString(String zipPath, String entryName) {
		ZipFile zip = null;
		try {
			zip = new ZipFile(zipPath);
			ZipEntry entry = zip.getEntry(entryName);
			return entry == null ? null : new String(readAll(zip.getInputStream(entry)), "UTF-8");
		} catch (Exception e) {
			return null;
		} finally {
			FILE.close(zip);
		}
	}

	/**
	 * Unpacks the entries whose names start with prefix. With a pathInfo the files go flat into
	 * destDir under their versioned names, else under their full entry path. Entries that would
	 * land outside destDir are refused.
	 */
	private static boolean extract(String zipPath, String destDir, String prefix, String pathInfo, boolean override) {
		ZipFile zip = null;
		try {
			zip = new ZipFile(zipPath);
			// The separator is appended so a sibling folder such as "/dest2" does not pass a
			// startsWith test for "/dest".
			String root = new File(destDir).getCanonicalPath() + File.separator;
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String name = entry.getName();
				// The empty prefix matches every entry; otherwise entries keep their full path,
				// prefix folder included.
				if (!name.startsWith(prefix)) {
					continue;
				}
				if (pathInfo != null) {
					if (entry.isDirectory()) {
						continue;
					}
					// Only the last path segment survives: "lib/armeabi/libx.so" becomes
					// "libx.so", which then gets pathInfo's versioned form.
					name = PluginPaths.buildVersionedName(name.substring(name.lastIndexOf('/') + 1), pathInfo);
				}
				File target = new File(destDir, name);
				// A name resolving outside the root, e.g. through "../", ends the whole extraction
				// with false; files already written stay in place.
				if (!target.getCanonicalPath().startsWith(root)) {
					return false;
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// With override off an existing file is left untouched, so an earlier copy wins.
				if (target.exists() && !override) {
					continue;
				}
				FILE.createDirWithFile(target.getAbsolutePath());
				InputStream in = zip.getInputStream(entry);
				OutputStream out = new FileOutputStream(target);
				try {
					copy(in, out);
				} finally {
					FILE.close(in);
					FILE.close(out);
				}
			}
			return true;
		} catch (Exception e) {
			// Any failure answers false, but entries extracted before it remain on disk.
			LOG.e(e);
			return false;
		} finally {
			FILE.close(zip);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			copy(in, bos);
		} finally {
			FILE.close(in);
		}
		return bos.toByteArray();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}
}
