/*
 * build writes every regular file directly inside the directory into one zip beside it, each entry
 * named by the file name alone; subdirectories are skipped and an existing zip of that name is
 * overwritten.
 */
package app.dictionary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 由解压后的字典目录重新打包同名zip文件(目录名加".zip").
 */
public final class DictionaryBuilder {
	private final File dir;

	public DictionaryBuilder(File dir) {
		this.dir = dir;
	}

	public void build() throws IOException {
		File[] files = dir.listFiles();
		// A path that is not a readable directory gives null, and no zip is written.
		if (files == null) {
			return;
		}
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dir.getPath() + ".zip"));
		try {
			byte[] buf = new byte[4096];
			for (File f : files) {
				if (!f.isFile()) {
					continue;
				}
				out.putNextEntry(new ZipEntry(f.getName()));
				FileInputStream in = new FileInputStream(f);
				try {
					int len;
					while ((len = in.read(buf)) != -1) {
						out.write(buf, 0, len);
					}
				} finally {
					in.close();
				}
				out.closeEntry();
			}
		} finally {
			out.close();
		}
	}
}
