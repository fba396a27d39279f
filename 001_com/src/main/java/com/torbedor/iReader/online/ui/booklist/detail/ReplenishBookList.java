/*
 * Carries the hot and new entry counts together with the BeanReplenishBook2 entries they describe.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import java.util.ArrayList;

/**
 * 自己的书单补书后所特有的数据Bean
 */
public class ReplenishBookList {
	
	public int mHotCount;
	public int mNewCount;
	// 书籍数据
	public ArrayList<BeanReplenishBook2> mBooks = new ArrayList<BeanReplenishBook2>();
   
}
