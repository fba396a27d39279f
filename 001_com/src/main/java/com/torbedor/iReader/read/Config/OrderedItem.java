/*
 * A sortable record of path, name and thumbnail, ordered ascending by order.
 */
package com.torbedor.iReader.read.Config;

public class OrderedItem implements Comparable<Object>
{
	@Override
	public int compareTo(Object another)
	{
		return compareOrder((OrderedItem) another);
	}

	public int compareOrder(OrderedItem item)
	{
		// Item orders 3 and 5 give -2, so the item with order 3 sorts first.
		return this.order - item.order;
	}

	public String path;
	public String name;
	public String thumb;
	public int order;
}
