/*
 * Empty common base type shared by the BookSummary and Suggestion records.
 */
package app.model;

public class ItemBase {
}
