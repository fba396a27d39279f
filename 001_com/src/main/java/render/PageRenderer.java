package render;

/** The reader's page renderer, held by BookBrowserFragment; the code calls none of its members. */
public class PageRenderer {
}
