package com.torbedor.iReader.Plug;

/**
 * The category of a plugin, as stored in PlugInfo.type.
 */
public enum PlugType
{
	Fee, 		// 充值
	Reader,		// 阅读器
	Updater,	// 更新
	Service		// 服务
}
