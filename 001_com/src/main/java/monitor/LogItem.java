/*
 * Carries one queued log line and its type code, both fixed when the item is built.
 */
package monitor;

/**
 * One line for the monitor log; an item with no content only wakes the writer.
 */
public class LogItem {
    public final int type;
    public final String content;

    public LogItem(int type, String content) {
        this.type = type;
        this.content = content;
    }
}
