package app.rennelio;

/**
 * Callbacks for moving and dropping a dragged item.
 */
public interface DragListener {

	void onItemMoved(Object dragged, Object over, int position);

	/**
	 * Takes the same arguments as onItemMoved and is sent when the item is dropped.
	 */
	void onItemDropped(Object dragged, Object over, int position);
}
