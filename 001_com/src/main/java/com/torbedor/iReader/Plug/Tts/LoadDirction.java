package com.torbedor.iReader.Plug.Tts;

public enum LoadDirction {
	next,	// 下一个块
	pre,	// 前一个块
	/**
	 * The _here values load more text within the current block instead of moving to the
	 * neighbouring one.
	 */
	next_here,	// 接着在当前块加载下一个
	pre_here	// 接着在当前块加载上一个
}
