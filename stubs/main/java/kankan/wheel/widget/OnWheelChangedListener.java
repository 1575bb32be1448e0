// Stands in for the kankan wheel library (not served by any registry): only what Paypage_Layout uses.
package kankan.wheel.widget;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
