package com.torbedor.iReader.Plug.Reader;

/**
 * 阅读器插件接口
 * 用户可以通过该接口实现扩展的格式的阅读器
 */

public interface IPlugReader {

	/**
	 * 获取支持的扩展名
	 * 
	 * @return 支持的扩展名
	 */
	String getSupportExtension();
	
	/**
	 * 获取书籍图标路径
	 * 
	 * @return 图标路径
	 */
	String getBookCoverPath();
	
	/**
	 * 获取书籍类型
	 * 
	 * @return 类型号
	 */
	int getBookType();
	
}
