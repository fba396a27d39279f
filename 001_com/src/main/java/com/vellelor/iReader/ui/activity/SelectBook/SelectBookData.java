/*
 * Plain holder for a name and a BookItem2 that every new instance creates, so it is never null at
 * first.
 */
package com.vellelor.iReader.ui.activity.SelectBook;

public class SelectBookData {
    public String name;
    public BookItem2 preferenceConfig = new BookItem2();
}
