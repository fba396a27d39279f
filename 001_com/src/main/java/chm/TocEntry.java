/*
 * Holds one table-of-contents entry: its name, path, position index and whether it has children.
 */
package chm;

public final class TocEntry {
	private static final String PARENT_FLAG = "..";
	/**
	 * Shared sentinel whose name and path are both ".."; isParent recognises it, and any other
	 * entry with that path.
	 */
	public final static TocEntry PARENT = new TocEntry(PARENT_FLAG, PARENT_FLAG, false);
	// 名称
	protected String name;

	// 路径
	protected String path;

	// 索引
	protected int index;

	// 是否拥有子节点
	protected boolean hasChild;

	public TocEntry() {
	}

	public TocEntry(String name, String path, int index) {
		this.name = name;
		this.path = path;
		this.index = index;
	}

	public TocEntry(String name, String path, boolean hasChild) {
		this.name = name;
		this.path = path;
		this.hasChild = hasChild;
	}

	public final boolean isParent() {
		return path != null && path.equals(PARENT_FLAG);
	}

	@Override
	public final String toString() {
		// Returns the name, so an entry shown as text displays its name.
		return name;
	}

	public final String getPath() {
		return path;
	}

	public final String getName() {
		return name;
	}

	public final boolean getHasChild() {
		return hasChild;
	}

	public final int getIndex() {
		return index;
	}
}
