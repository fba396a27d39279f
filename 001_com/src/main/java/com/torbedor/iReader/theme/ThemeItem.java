package com.torbedor.iReader.theme;

/**
 * Holds an item's name and its skin folder as two public string fields, with plain getters and
 * setters.
 */
final class ThemeItem {
	public String itemName;
	public String skinFolder;

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getSkinFolder() {
		return skinFolder;
	}

	public void setSkinFolder(String skinFolder) {
		this.skinFolder = skinFolder;
	}
}
