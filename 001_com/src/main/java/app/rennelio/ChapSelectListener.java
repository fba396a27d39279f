/*
 * Callback that reports a selected int, with two predefined constant values.
 */
package app.rennelio;

public interface ChapSelectListener {
	
	public static final int VALUE_ONE = 1;
	public static final int VALUE_TWO = 2;

	public void onSelected(int selected);
}
