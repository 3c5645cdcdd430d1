/*
 * Inflates a fixed row of DynamicTabBarItem children, listens for their taps and keeps one tab
 * active, starting with the first. Changing tabs deactivates every active item and activates the
 * new one, calling startAnimation after each state change. currentItemPosition records the
 * selection and is passed to the listener, which starts as a no-op so it is never null.
 */
package mx.raldevex.freshdata.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import mx.raldevex.freshdata.R;

public class DynamicTabBar extends RelativeLayout implements View.OnClickListener{

    private List<DynamicTabBarItem> options;
    private OnEventListener listener;
    /**
     * Defaults to 0, which matches the first item being activated in init.
     */
    private int currentItemPosition;

    public DynamicTabBar(Context context) {
        super(context);
        init();
    }

    public DynamicTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DynamicTabBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater layoutInflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.component_dynamic_tab_bar, this, true);

        options = new ArrayList<>();

        LinearLayout layout = (LinearLayout) this.getChildAt(0);
        for(int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            v.setOnClickListener(this);
            options.add((DynamicTabBarItem) v);
        }
        // The row needs at least one child; with none, get(0) throws IndexOutOfBoundsException.
        DynamicTabBarItem currentItem = options.get(0);
        currentItem.setActive(true);
        currentItem.startAnimation();
        listener = (item, position) -> {};
    }

    @Override
    public void onClick(View v) {
        DynamicTabBarItem selectedItem = (DynamicTabBarItem) v;
        // Tapping the tab that is already active skips the animations but still notifies the
        // listener, so a second tap on a tab is reported too.
        if (!selectedItem.isActive()) {
            disablePreviousItem();
            selectedItem.setActive(true);
            selectedItem.startAnimation();
        }
        // The index follows the children's layout order.
        currentItemPosition = options.indexOf(selectedItem);
        listener.onClick(selectedItem, currentItemPosition);
    }

    public void setOnEventListener(OnEventListener listener){
        this.listener = listener;
    }

    /**
     * Compares with the stored position rather than the items' states, and does not notify the
     * listener; an index outside the row throws IndexOutOfBoundsException.
     */
    public void setSelectedItem(int position) {
        if (currentItemPosition != position) {
            disablePreviousItem();
            options.get(position).setActive(true);
            options.get(position).startAnimation();
        }
        currentItemPosition = position;
    }

    private void disablePreviousItem() {
        // Every active item is deactivated and animated, not just one, so repeated activations
        // cannot leave two tabs lit.
        for (DynamicTabBarItem o : options){
            if (o.isActive()) {
                o.setActive(false);
                o.startAnimation();
            }
        }
    }

    public int getCurrentItemPosition() {
        return currentItemPosition;
    }

    public DynamicTabBarItem getItem(int position) {
        return options.get(position);
    }

    public interface OnEventListener{
        void onClick(DynamicTabBarItem item, int position);
    }
}
