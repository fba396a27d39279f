/*
 * Lazily created single plugin manager that holds a platform reference and the list of loaded
 * plugins; getInstance builds it on the first call.
 */
package com.torbedor.iReader.Plug;

import com.torbedor.iReader.Plug.Fee.IPlugFee;

import java.util.List;

/*
 * 插件管理器
 */
public class PlugMgr
{
	private static PlugMgr	instance	= null;
	private IPlatform		platform;
	// 已载入的插件
	List<PlugInfo>			plugInfos;

	private PlugMgr()
	{

	}

	// 获取插件管理器
	public static PlugMgr getInstance()
	{
		if (instance == null)
			instance = new PlugMgr();
		return instance;
	}

	public void loadPlug(String param)
	{

	}

	public IPlugFee getFee(String bid)
	{
		return null;
	}

}
