/*
 * A thin wrapper over Glide's DiskLruCache that exposes only string reads and writes, hiding the
 * library types behind its own Snapshot and Editor. A writer gets an Editor for a key, sets each
 * value index and commits; a reader gets a Snapshot. getSize and getTime read the entry's first
 * value file and turn a lookup IOException into 0, so callers cannot tell a missing entry from a
 * failed read.
 */
package com.torbedor.iReader.cache;

import com.bumptech.glide.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;

/**
 * Journaled disk cache of string entries, kept by the DiskLruCache that Glide ships; adds the size
 * and the store time of one entry.
 */
public class DiskCache {
	private final DiskLruCache mCache;

	private DiskCache(DiskLruCache cache) {
		mCache = cache;
	}

	/**
	 * valueCount fixes how many values each entry holds, and the Snapshot and Editor indexes must
	 * stay below it.
	 */
	public static DiskCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
		return new DiskCache(DiskLruCache.open(directory, appVersion, valueCount, maxSize));
	}

	/**
	 * Null when there is no entry for the key.
	 */
	public Snapshot get(String key) throws IOException {
		DiskLruCache.Value value = mCache.get(key);
		return value == null ? null : new Snapshot(value);
	}

	/**
	 * Null while another edit of the key is open.
	 */
	public Editor edit(String key) throws IOException {
		DiskLruCache.Editor editor = mCache.edit(key);
		return editor == null ? null : new Editor(editor);
	}

	public boolean remove(String key) throws IOException {
		return mCache.remove(key);
	}

	public void flush() throws IOException {
		mCache.flush();
	}

	/**
	 * Bytes held by the key's first value, 0 when there is none.
	 */
	public long getSize(String key) {
		try {
			DiskLruCache.Value value = mCache.get(key);
			return value == null ? 0L : value.getLength(0);
		} catch (IOException e) {
			return 0L;
		}
	}

	/**
	 * When the key's first value was written (ms), 0 when there is none.
	 */
	public long getTime(String key) {
		try {
			DiskLruCache.Value value = mCache.get(key);
			// Uses the file's modification time, so rewriting the entry resets it.
			return value == null ? 0L : value.getFile(0).lastModified();
		} catch (IOException e) {
			return 0L;
		}
	}

	public static class Snapshot {
		private final DiskLruCache.Value mValue;

		Snapshot(DiskLruCache.Value value) {
			mValue = value;
		}

		public String getString(int index) throws IOException {
			return mValue.getString(index);
		}
	}

	public static class Editor {
		private final DiskLruCache.Editor mEditor;

		Editor(DiskLruCache.Editor editor) {
			mEditor = editor;
		}

		/**
		 * The value is staged and becomes visible to get only after commit.
		 */
		public void set(int index, String value) throws IOException {
			mEditor.set(index, value);
		}

		public void commit() throws IOException {
			mEditor.commit();
		}
	}
}
