/*
 * Mutable pair of two strings, with no behaviour beyond its fields.
 */
package com.torbedor.iReader.bookshelf.item;

public class NamePair {

    public String  first;
    public String  second;
}
