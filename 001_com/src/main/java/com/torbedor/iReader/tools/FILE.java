/*
 * Static path-based file operations that report failure through return values (false, -1, null, 0
 * or error text) instead of throwing, except readInt. Deletes come in plain and "safe" forms: the
 * safe form first renames the target to a unique name so its old path is free at once. Copy and
 * read helpers own and close every stream they open, including the one passed to copy. Version
 * helpers treat the number-named subfolders of a root as versions.
 */
package com.torbedor.iReader.tools;

import com.torbedor.iReader.app.PATH;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers on paths: existence, names, reading, writing, copying, renaming and deleting.
 */
public class FILE {

	public static void close(Closeable c) {
		// Close errors are swallowed, so finally blocks can call this without their own try.
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
				// nothing to do
			}
		}
	}

	public static boolean isExist(String path) {
		// A null or empty path is reported as missing.
		return path != null && path.length() > 0 && new File(path).exists();
	}

	public static boolean isDirExist(String path) {
		return path != null && path.length() > 0 && new File(path).isDirectory();
	}

	public static long getSize(String path) {
		// A missing file gives 0 through File.length.
		return path == null ? 0 : new File(path).length();
	}

	/** Length of a file, or the summed length of the files under a directory. */
	public static long getFileSize(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		// listFiles is null for an unreadable folder, which then counts as 0 bytes.
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				size += getFileSize(f);
			}
		}
		return size;
	}

	public static long getLastModified(String path) {
		return path == null ? 0 : new File(path).lastModified();
	}

	/** The file name with its extension. */
	public static String getName(String path) {
		if (path == null) {
			return "";
		}
		// With no slash, lastIndexOf gives -1 and +1 gives 0, so the whole path is the name; only
		// '/' is treated as a separator.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** The file name without its extension. */
	public static String getNameNoPostfix(String path) {
		String name = getName(path);
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a name that starts with its only dot, such as ".nomedia", whole.
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/** The extension without the dot, "" when there is none. */
	public static String getExt(String path) {
		String name = getName(path);
		int dot = name.lastIndexOf('.');
		// Unlike getNameNoPostfix, ".nomedia" gives "nomedia" here; "a.tar.gz" gives "gz".
		return dot >= 0 ? name.substring(dot + 1) : "";
	}

	/** The folder of the path, without a trailing slash. */
	public static String getDirName(String path) {
		if (path == null) {
			return "";
		}
		int slash = path.lastIndexOf('/');
		// "/sdcard/a.txt" gives "/sdcard", and "/a" gives "" because the slash is at index 0.
		return slash >= 0 ? path.substring(0, slash) : "";
	}

	public static boolean isApk(String path) {
		return "apk".equalsIgnoreCase(getExt(path));
	}

	public static boolean createDir(String path) {
		if (path == null) {
			return false;
		}
		File dir = new File(path);
		// An existing folder counts as success without calling mkdirs.
		return dir.isDirectory() || dir.mkdirs();
	}

	/** Creates the parent folders of the path and returns its File. */
	public static File createDirWithFile(String path) {
		File file = new File(path);
		File parent = file.getParentFile();
		// A bare name has no parent, and then no folder is made.
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		return file;
	}

	public static boolean createEmptyFile(String path) {
		try {
			File file = createDirWithFile(path);
			// An existing file is reported as success and left as it is.
			return file.exists() || file.createNewFile();
		} catch (IOException e) {
			return false;
		}
	}

	/** Deletes what stands at the path and makes it an empty folder. */
	public static boolean delAndCreateNew(String path) {
		File file = new File(path);
		if (file.isDirectory()) {
			deleteDirectory(file);
		} else {
			file.delete();
		}
		// The result is that of mkdirs alone, not of the deletion.
		return file.mkdirs();
	}

	public static boolean delete(String path) {
		if (path == null) {
			return false;
		}
		File file = new File(path);
		// A missing file gives false.
		return file.exists() && file.delete();
	}

	/**
	 * Renames the file before deleting it, so that a new file made at once under the old name
	 * does not meet the one being deleted.
	 */
	public static boolean deleteFileSafe(File file) {
		if (file == null || !file.exists()) {
			return false;
		}
		// The temporary name is the full path with the current millisecond count appended, in the
		// same folder.
		File tmp = new File(file.getAbsolutePath() + System.currentTimeMillis());
		// If the rename fails, the file is deleted under its own name.
		return file.renameTo(tmp) ? tmp.delete() : file.delete();
	}

	public static boolean deleteFileSafe(String path) {
		return path != null && deleteFileSafe(new File(path));
	}

	/** Deletes the folder with everything in it. */
	public static boolean deleteDirectory(File dir) {
		if (dir == null || !dir.exists()) {
			return false;
		}
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					// Children go first because File.delete cannot remove a non-empty folder; the
					// return value reflects only the top folder.
					deleteDirectory(f);
				} else {
					f.delete();
				}
			}
		}
		return dir.delete();
	}

	/** Renames the folder first (see deleteFileSafe), then deletes it with its contents. */
	public static boolean deleteDirectorySafe(File dir) {
		if (dir == null || !dir.exists()) {
			return false;
		}
		File tmp = new File(dir.getAbsolutePath() + System.currentTimeMillis());
		return deleteDirectory(dir.renameTo(tmp) ? tmp : dir);
	}

	/** Deletes the files in the folder and keeps the folder. */
	public static void deleteFilesInDirectory(String path) {
		if (path == null) {
			return;
		}
		// A missing folder lists as null, and nothing happens.
		File[] files = new File(path).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					deleteDirectory(f);
				} else {
					f.delete();
				}
			}
		}
	}

	public static void deleteFilesInDirectorySafe(File dir) {
		if (dir == null) {
			return;
		}
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					deleteDirectorySafe(f);
				} else {
					deleteFileSafe(f);
				}
			}
		}
	}

	/** Deletes the downloaded chapter files of the book. */
	public static void clearChapCache(long bookId) {
		File[] files = new File(PATH.getChapDir()).listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			// The book id is taken from each top-level file's path by PATH, and files of other
			// books are kept.
			if (PATH.getBookIDByChapPathName(f.getAbsolutePath()) == bookId) {
				f.delete();
			}
		}
	}

	public static boolean rename(String from, String to) {
		if (from == null || to == null) {
			return false;
		}
		File src = new File(from);
		if (!src.exists()) {
			return false;
		}
		File dst = createDirWithFile(to);
		// An existing target is removed first so renameTo can take its name; the equals check
		// keeps a rename onto itself from deleting the source.
		if (dst.exists() && !dst.equals(src)) {
			dst.delete();
		}
		return src.renameTo(dst);
	}

	/** Copies the stream to the path and closes it; returns the bytes copied, -1 on failure. */
	public static int copy(InputStream in, String to) {
		if (in == null || to == null) {
			// The stream is closed even on bad arguments, so the caller always gives up ownership
			// of it.
			close(in);
			return -1;
		}
		OutputStream out = null;
		int total = 0;
		try {
			out = new FileOutputStream(createDirWithFile(to));
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				total += n;
			}
			out.flush();
			return total;
		} catch (Exception e) {
			return -1;
		} finally {
			// Both streams are closed on success and failure alike; after a failure, a partly
			// written file may remain at the target.
			close(in);
			close(out);
		}
	}

	public static int copy(String from, String to) {
		if (!isExist(from)) {
			return -1;
		}
		try {
			// copy(InputStream, String) closes the stream opened here.
			return copy(new FileInputStream(from), to);
		} catch (IOException e) {
			return -1;
		}
	}

	public static boolean copyFileUsingFileChannels(String from, String to) {
		FileChannel in = null;
		FileChannel out = null;
		try {
			in = new FileInputStream(from).getChannel();
			out = new FileOutputStream(createDirWithFile(to)).getChannel();
			// Bytes from the start of the source are written from position 0 of the target.
			out.transferFrom(in, 0, in.size());
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	/** The bytes from offset; len -1 reads to the end. Null when the file can't be read. */
	public static byte[] read(String path, long offset, int len) {
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(path, "r");
			// The bytes left after offset; an offset past the end gives null.
			long size = raf.length() - offset;
			if (size < 0) {
				return null;
			}
			// A negative or too large len is cut to what is left: in a 100-byte file, offset 90
			// with len 20 reads 10 bytes.
			int count = len < 0 || len > size ? (int) size : len;
			byte[] data = new byte[count];
			raf.seek(offset);
			raf.readFully(data);
			return data;
		} catch (Exception e) {
			return null;
		} finally {
			close(raf);
		}
	}

	public static byte[] readToByte(String path) {
		return path == null ? null : read(path, 0, -1);
	}

	/** The file as UTF-8 text, null when it can't be read. */
	public static String read(String path) {
		byte[] data = readToByte(path);
		if (data == null) {
			return null;
		}
		try {
			return new String(data, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	public static String readPathContent(String path) {
		return read(path);
	}

	/** Reads len bytes at offset into buf from bufOffset; false unless all were read. */
	public static boolean readData(String path, long offset, int len, byte[] buf, int bufOffset) {
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(path, "r");
			raf.seek(offset);
			// readFully throws if the file ends before len bytes, which gives false.
			raf.readFully(buf, bufOffset, len);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			close(raf);
		}
	}

	/** The little-endian int at offset; data that ends before the four bytes throws. */
	public static int readInt(byte[] data, int offset) throws IOException {
		if (offset < 0 || offset + 4 > data.length) {
			throw new IOException("readInt past end: " + offset);
		}
		// Masking with 0xff stops negative bytes from sign-extending; bytes 78 56 34 12 (hex) give
		// 0x12345678.
		return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16
				| (data[offset + 3] & 0xff) << 24;
	}

	public static boolean writeFile(byte[] data, String path) {
		// Success is an empty error text.
		return writeFileReturnError(data, path).length() == 0;
	}

	/** Writes the data (creating the folders); returns "" on success, the error text otherwise. */
	public static String writeFileReturnError(byte[] data, String path) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(createDirWithFile(path));
			out.write(data);
			out.flush();
			return "";
		} catch (Exception e) {
			// A Throwable's text holds at least its class name, so a failure never looks like
			// success.
			return String.valueOf(e);
		} finally {
			close(out);
		}
	}

	public static boolean writePathContent(String path, String content) {
		try {
			// A null content throws inside the try and gives false.
			return writeFile(content.getBytes("UTF-8"), path);
		} catch (Exception e) {
			return false;
		}
	}

	/** The highest version among the number-named subfolders of root, -1 when there is none. */
	public static int getMaxVersion(String root) {
		int max = -1;
		// Subfolders "3", "10" and "tmp" give 10.
		for (int v : listVersions(root)) {
			max = Math.max(max, v);
		}
		return max;
	}

	/** root + the highest version + "/", null when there is none. */
	public static String getMaxVersionDir(String root) {
		int max = getMaxVersion(root);
		// root must end with "/" because the number is appended directly: "/v/" gives "/v/10/".
		return max < 0 ? null : root + max + "/";
	}

	/** The folders of the versions below the highest one. */
	public static List<String> getVersionDirBelowMax(String root) {
		List<String> dirs = new ArrayList<String>();
		int max = getMaxVersion(root);
		for (int v : listVersions(root)) {
			// Every version below the highest is returned, in listing order.
			if (v < max) {
				dirs.add(root + v + "/");
			}
		}
		return dirs;
	}

	private static List<Integer> listVersions(String root) {
		List<Integer> versions = new ArrayList<Integer>();
		File[] files = root == null ? null : new File(root).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory() && StringUtil.isNumeric(f.getName())) {
					try {
						versions.add(Integer.parseInt(f.getName()));
					} catch (NumberFormatException e) {
						// too long to be a version
					}
				}
			}
		}
		return versions;
	}
}
