// Stands in for the kankan wheel library (not served by any registry): only what Paypage_Layout uses.
package kankan.wheel.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * A plain vertical view showing the items before, at and after the current one. A tap on one of
 * the three rows tells the clicking listeners its index; a new current item tells the changing
 * listeners. An index outside the adapter is ignored, as in the library.
 */
public class WheelView extends TextView {
	private AbstractWheelTextAdapter viewAdapter;
	private int currentItem = 0;
	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private List<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();

	public WheelView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
	}

	public void setViewAdapter(AbstractWheelTextAdapter adapter) {
		viewAdapter = adapter;
		setTextSize(adapter.getTextSize());
		showItems();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * animated is ignored here and the item changes at once, whereas the library's wheel scrolls
	 * to the item when animated is true.
	 */
	public void setCurrentItem(int index, boolean animated) {
		if (!isItem(index) || index == currentItem)
			return;
		int old = currentItem;
		currentItem = index;
		showItems();
		for (OnWheelChangedListener listener : changingListeners)
			listener.onChanged(this, old, index);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		clickingListeners.add(listener);
	}

	/**
	 * Only the release of a tap is handled; the library's wheel also scrolls and flings under a
	 * drag.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && getHeight() > 0) {
			int index = currentItem - 1 + (int) (event.getY() * 3 / getHeight());
			if (isItem(index))
				for (OnWheelClickedListener listener : clickingListeners)
					listener.onItemClicked(this, index);
		}
		return true;
	}

	private boolean isItem(int index) {
		return viewAdapter != null && index >= 0 && index < viewAdapter.getItemsCount();
	}

	private void showItems() {
		setText(itemText(currentItem - 1) + "\n" + itemText(currentItem) + "\n" + itemText(currentItem + 1));
	}

	private CharSequence itemText(int index) {
		return isItem(index) ? viewAdapter.getItemText(index) : "";
	}
}
