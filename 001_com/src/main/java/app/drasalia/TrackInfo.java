/*
 * Plain holder pairing a book and chapter with URL, token, type.
 */
package app.drasalia;

public class TrackInfo {

    public int bookId;

    public int chapterId;

    public String url;

    public String token;

    public String type;
}
