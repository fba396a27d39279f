/*
 * Plain holder of public fields with no checks; any field left unset keeps Java's default of 0,
 * false or null.
 */
package com.vellelor.iReader.ui.activity.SelectBook;

/**
 * A starter book the server proposes for a chosen category: where to download it and how its
 * catalogue is organised.
 */
public class BookItem2 {
    public int bookId;
    public int bookType;
    public String downloadUrl;
    public String fileName;
    public boolean isEpubSerial;
    public int catalogType;
    public String genreName;
    public int genreId;
    public int orderId;
}
