/*
 * A compound toggle that inflates an image button with a label and reads its initial active state,
 * image, label text and an integer id from XML attributes. Tapping the view flips the button's
 * selected state and copies it into the active flag, while setActive sets both directly. getId is
 * overridden to return the XML integer instead of the framework view id.
 */
package mx.raldevex.freshdata.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import mx.raldevex.freshdata.R;

public class ButtonFilter extends LinearLayout {

    private ImageButton imageButton;
    private TextView text;
    private boolean active;
    private int id;

    public ButtonFilter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {

        TypedArray typedArray = this.getContext()
                .obtainStyledAttributes(attrs, R.styleable.ButtonFilter);

        LayoutInflater layoutInflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.component_button_filter, this, true);

        // styleable indices: 0 active, 1 src, 2 id, 3 txt
        id = typedArray.getInt(2, 1);


        // These lookups must follow the inflate call above, which is what adds these children to
        // this layout.
        imageButton = (ImageButton) findViewById(R.id.custom_btn_image);
        text = (TextView) findViewById(R.id.custom_btn_text);

        active = typedArray.getBoolean(0, false);
        imageButton.setSelected(this.active);

        text.setText(typedArray.getString(3));
        imageButton.setImageDrawable(typedArray.getDrawable(1));
        // Every attribute read sits above this line, because the TypedArray must not be read after
        // it is recycled.
        typedArray.recycle();

        // DynamicFilterBar sets its own click listener on each ButtonFilter, which replaces this
        // toggle, so inside that bar only its single-choice logic runs.
        this.setOnClickListener(v -> {
            imageButton.setSelected(!imageButton.isSelected());
            active = imageButton.isSelected();
        });
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
        imageButton.setSelected(active);
    }

    @Override
    public int getId() {
        return id;
    }
}
