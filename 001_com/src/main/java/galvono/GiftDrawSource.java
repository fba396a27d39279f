/*
 * Holds the title, author and optional danmu item that GalvoNoUtil turns into template
 * placeholders.
 */
package galvono;

public class GiftDrawSource {

    public String title;
    public GiftResponse.AuthorInfo author;
    public GiftResponse.GiftItem danMu;

    public GiftDrawSource(String title, GiftResponse.AuthorInfo author, GiftResponse.GiftItem danMu) {
        this.title = title;
        this.author = author;
        this.danMu = danMu;
    }
}
