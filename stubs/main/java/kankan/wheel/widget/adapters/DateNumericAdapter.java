// Stands in for the kankan wheel library (not served by any registry): only what Paypage_Layout uses.
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * Shows the numbers min to max. current (the item the library drew highlighted) is not used here.
 */
public class DateNumericAdapter extends AbstractWheelTextAdapter {
	private int minValue;
	private int maxValue;

	public DateNumericAdapter(Context context, int minValue, int maxValue, int current, int textSize) {
		super(textSize);
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	@Override
	public CharSequence getItemText(int index) {
		return Integer.toString(minValue + index);
	}
}
