package com.torbedor.aac.player;

import com.torbedor.aac.datasource.AacFileDataSource;
import com.torbedor.aac.datasource.IAacDataSource;

import java.io.FileNotFoundException;
import java.util.HashMap;

/**
 * Stand-in for the native AAC decoder library (libZYAccDecoder) behind AacDecoder. It decodes no
 * AAC: it plays 16-bit PCM WAV data, handing the PCM on in frames of about 4 KB, with times in
 * microseconds taken from the byte offsets. Any other data fails to prepare. The source is
 * read only through readAt, as the native library read it.
 */
public class NativeAacDecoder {

	private static final int FRAME_BYTES = 4096;

	private static final HashMap<Long, Decoder> sDecoders = new HashMap<Long, Decoder>();
	private static long sNextHandle = 1;

	private static class Decoder {
		IAacDataSource source;
		long dataStart;
		long dataEnd;
		int byteRate;
		int blockAlign;
		long offset;
		byte[] frame;
		long frameTime;
		boolean reachEnd;
	}

	public static synchronized long createHandle() {
		long handle = sNextHandle++;
		sDecoders.put(handle, new Decoder());
		return handle;
	}

	private static synchronized Decoder get(long handle) {
		return sDecoders.get(handle);
	}

	public static boolean setDataSource(long handle, String path) {
		try {
			return setDataSource(handle, new AacFileDataSource(path));
		} catch (FileNotFoundException e) {
			return false;
		}
	}

	public static boolean setDataSource(long handle, IAacDataSource dataSource) {
		Decoder d = get(handle);
		if (d == null || dataSource == null) {
			return false;
		}
		d.source = dataSource;
		return true;
	}

	/** Reads the RIFF header: a PCM "fmt " chunk with 16-bit samples, then the "data" chunk. */
	public static boolean prepareDataSource(long handle) {
		Decoder d = get(handle);
		if (d == null || d.source == null) {
			return false;
		}
		byte[] head = d.source.readAt(0, 12);
		if (head == null || head.length < 12 || !tag(head, 0, "RIFF") || !tag(head, 8, "WAVE")) {
			return false;
		}
		long pos = 12;
		while (true) {
			byte[] chunk = d.source.readAt(pos, 8);
			if (chunk == null || chunk.length < 8) {
				return false;
			}
			long size = le(chunk, 4, 4);
			if (tag(chunk, 0, "fmt ")) {
				byte[] fmt = d.source.readAt(pos + 8, 16);
				if (fmt == null || fmt.length < 16 || le(fmt, 0, 2) != 1 || le(fmt, 14, 2) != 16) {
					return false;
				}
				d.byteRate = (int) le(fmt, 8, 4);
				d.blockAlign = (int) le(fmt, 12, 2);
			} else if (tag(chunk, 0, "data")) {
				if (d.byteRate <= 0 || d.blockAlign <= 0) {
					return false;
				}
				d.dataStart = d.offset = pos + 8;
				d.dataEnd = d.dataStart + size;
				return true;
			}
			pos += 8 + size + (size & 1);
		}
	}

	public static long getDuration(long handle) {
		Decoder d = get(handle);
		return d == null || d.byteRate == 0 ? 0 : toTime(d, d.dataEnd);
	}

	public static void seekTo(long handle, long timestampUs) {
		Decoder d = get(handle);
		if (d == null || d.byteRate == 0) {
			return;
		}
		long bytes = timestampUs * d.byteRate / 1000000L;
		bytes -= bytes % d.blockAlign;
		d.offset = Math.min(d.dataStart + Math.max(bytes, 0), d.dataEnd);
	}

	/** False at the end of the data or when a read fails; frameReachEnd then answers true. */
	public static boolean decodeFrame(long handle) {
		Decoder d = get(handle);
		if (d == null) {
			return false;
		}
		d.reachEnd = false;
		long len = Math.min(FRAME_BYTES - FRAME_BYTES % d.blockAlign, d.dataEnd - d.offset);
		byte[] data = len > 0 ? d.source.readAt(d.offset, len) : null;
		if (data == null || data.length == 0) {
			d.reachEnd = true;
			return false;
		}
		d.frame = data;
		d.frameTime = toTime(d, d.offset);
		d.offset += data.length;
		return true;
	}

	public static byte[] frameData(long handle) {
		Decoder d = get(handle);
		return d == null ? null : d.frame;
	}

	public static long frameTimeStamp(long handle) {
		Decoder d = get(handle);
		return d == null ? 0 : d.frameTime;
	}

	public static boolean frameReachEnd(long handle) {
		Decoder d = get(handle);
		return d == null || d.reachEnd;
	}

	public static synchronized void releaseHandle(long handle) {
		sDecoders.remove(handle);
	}

	private static long toTime(Decoder d, long offset) {
		return (offset - d.dataStart) * 1000000L / d.byteRate;
	}

	private static boolean tag(byte[] b, int at, String tag) {
		for (int i = 0; i < 4; i++) {
			if (b[at + i] != tag.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	private static long le(byte[] b, int at, int n) {
		long v = 0;
		for (int i = n - 1; i >= 0; i--) {
			v = (v << 8) | (b[at + i] & 0xff);
		}
		return v;
	}
}
