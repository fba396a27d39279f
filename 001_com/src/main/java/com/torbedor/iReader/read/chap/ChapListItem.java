/*
 * Mutable record for one list entry, filled from and written back to XML.
 */
package com.torbedor.iReader.read.chap;

public class ChapListItem {
    public String bid;
    public String name;
    public String vid;
    public String dt;
    public String pic;
    public String displayName;

    public boolean flag;
}
