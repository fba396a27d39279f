/*
 * Plugin record of id, name, version, enabled and loaded flags, type, path and entry point.
 */
package com.torbedor.iReader.Plug;

/**
 * 插件信息
 */
public class PlugInfo
{
	private int			id;
	private String		name;
	private String		version;
	// 生效
	private boolean		enabled;
	// 已载入
	private boolean		loaded;
	private PlugType	type;
	// 插件路径
	private String		path;
	// 入口点
	private String		entry;
}
