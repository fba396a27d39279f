/*
 * Plain holder of text, icon resource, gravity, colour and padding for a temporary display row;
 * both flags start false.
 */
package com.torbedor.iReader.bookshelf.item;

/**
 * 简化的显示项，只用于临时显示使用
 */
public class DisplayItem {

    public CharSequence text;
    public int          iconRes;

    public int          gravity;
    public int          color;
    public int          padding;

    public boolean      isSelectable   = false;
    public boolean      isVisible      = false;
}
