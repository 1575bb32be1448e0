// Stands in for the kankan wheel library (not served by any registry): only what Paypage_Layout uses.
package kankan.wheel.widget.adapters;

/**
 * The item texts a WheelView shows, and their text size.
 */
public abstract class AbstractWheelTextAdapter {
	protected int textSize;

	protected AbstractWheelTextAdapter(int textSize) {
		this.textSize = textSize;
	}

	public int getTextSize() {
		return textSize;
	}

	public abstract int getItemsCount();

	public abstract CharSequence getItemText(int index);
}
