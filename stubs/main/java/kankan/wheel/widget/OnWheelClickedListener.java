// Stands in for the kankan wheel library (not served by any registry): only what Paypage_Layout uses.
package kankan.wheel.widget;

public interface OnWheelClickedListener {
	void onItemClicked(WheelView wheel, int itemIndex);
}
