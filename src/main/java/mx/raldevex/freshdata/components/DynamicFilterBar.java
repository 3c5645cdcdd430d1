/*
 * Inflates a scrollable row of ButtonFilter children, sets itself as each child's click listener
 * and treats them as a single-choice group. A tap or setCurrentOption first deactivates every
 * option, then activates the chosen one and records it as current; only taps notify the listener.
 * The listener starts as a no-op, so it is never null. The initial current option is the last
 * child marked active in XML, or null if none is.
 */
package mx.raldevex.freshdata.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import mx.raldevex.freshdata.R;

public class DynamicFilterBar extends RelativeLayout implements View.OnClickListener {

    public interface OnEventListener {
        void onClick(ButtonFilter item);
    }

    private List<ButtonFilter> options;
    private OnEventListener listener;
    private ButtonFilter currentOption;

    public DynamicFilterBar(Context context) {
        super(context);
        init();
    }

    public DynamicFilterBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DynamicFilterBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater layoutInflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.component_dynamic_filter, this, true);

        options = new ArrayList<>();

        // The layout's first child must be a HorizontalScrollView wrapping a LinearLayout, and
        // every row child must be a ButtonFilter, or the casts throw ClassCastException.
        HorizontalScrollView scrollView = (HorizontalScrollView) this.getChildAt(0);
        LinearLayout layout = (LinearLayout) scrollView.getChildAt(0);
        for(int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            v.setOnClickListener(this);
            options.add((ButtonFilter) v);
            // If several children start active, the last one becomes the current option.
            if (((ButtonFilter) v).isActive())
                currentOption = options.get(i);
        }
        listener = (item) -> {};
    }

    @Override
    public void onClick(View v) {
        ButtonFilter selectedItem = (ButtonFilter) v;
        // Deactivating all options before activating the tapped one is what leaves exactly one
        // option active afterwards.
        disableAllItems();
        selectedItem.setActive(true);
        currentOption = selectedItem;
        listener.onClick(selectedItem);
    }

    private void disableAllItems() {
        for (ButtonFilter filter : options) {
            filter.setActive(false);
        }
    }

    /**
     * Matches on ButtonFilter.getId, the XML integer. If nothing matches, nothing changes; if
     * several options share the id, the last match stays active. The listener is not notified.
     */
    public void setCurrentOption(int id) {

        ListIterator<ButtonFilter> i = options.listIterator();
        while (i.hasNext()) {
            ButtonFilter b = i.next();
            if (b.getId() == id){
                disableAllItems();
                b.setActive(true);
                i.set(b);
                currentOption = b;
            }
        }
    }

    public void setOnEventListener(OnEventListener listener) {
        this.listener = listener;
    }

    /**
     * The index follows layout order; an index outside the row throws IndexOutOfBoundsException.
     */
    public ButtonFilter getItem(int position) {
        return options.get(position);
    }

    public ButtonFilter getItem() {
        return currentOption;
    }

}
