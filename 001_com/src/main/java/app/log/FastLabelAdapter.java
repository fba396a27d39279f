/*
 * One shared instance forwards each label and message to LOG.I.
 */
package app.log;

import com.torbedor.iReader.tools.LOG;

/**
 * 带调用方标签的日志输出
 */
public class FastLabelAdapter {

	private static final FastLabelAdapter INSTANCE = new FastLabelAdapter();

	public static FastLabelAdapter getInstance() {
		return INSTANCE;
	}

	public void log(String label, String msg) {
		LOG.I(label, msg);
	}
}
