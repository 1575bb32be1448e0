// Stands in for the kankan wheel library (not served by any registry): only what Paypage_Layout uses.
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * Shows the given texts. current (the item the library drew highlighted) is not used here.
 */
public class DateArrayAdapter extends AbstractWheelTextAdapter {
	private String[] items;

	public DateArrayAdapter(Context context, String[] items, int current, int textSize) {
		super(textSize);
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public CharSequence getItemText(int index) {
		return items[index];
	}
}
