/*
 * Tab bar entry view built from an inflated layout holding a circle, an icon, a label and a badge,
 * filled in from XML attributes. Callers set the active flag with setActive and then call
 * startAnimation, which grows or shrinks the circle and recolors the icon and label to match that
 * flag. The badge shows a running counter that sumCounter adds to and setCounter replaces.
 */
package mx.raldevex.freshdata.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mx.raldevex.freshdata.R;

public class DynamicTabBarItem extends RelativeLayout {

    private ImageView circle;
    private ImageView icon;
    private TextView label;
    private TextView badge;
    private ScaleAnimation scale;
    private int counter;
    private boolean active;

    public DynamicTabBarItem(Context context) {
        super(context);
    }

    public DynamicTabBarItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public DynamicTabBarItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public DynamicTabBarItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Reads the styleable attributes by index: 0 gives the icon drawable, 1 the label text, and 2,
     * when true, makes the badge visible. The views are looked up only after the layout is
     * inflated into this view, since findViewById searches only its children.
     */
    private void init(AttributeSet attrs) {
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.DynamicTabBarItem);
        LayoutInflater inf = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inf.inflate(R.layout.component_tab_bar_item, this, true);
        circle = (ImageView) findViewById(R.id.component_tab_bar_item_circle);
        icon = (ImageView) findViewById(R.id.component_tab_bar_item_icon);
        label = (TextView) findViewById(R.id.component_tab_bar_item_label);
        badge = (TextView) findViewById(R.id.component_tab_bar_item_badge);

        active = false;
        counter = 0;

        label.setText(attributes.getString(1));
        icon.setImageDrawable(attributes.getDrawable(0));
        // The icon starts tinted with the primary color, the same inactive look that
        // startAnimation restores when the flag is false.
        icon.setColorFilter(getResources().getColor(R.color.colorPrimary));

        if (attributes.getBoolean(2, false)) badge.setVisibility(VISIBLE);
        // The TypedArray is recycled only after every attribute has been read, because it cannot
        // be read once it is returned.
        attributes.recycle();

        if (active) {
            circle.setVisibility(VISIBLE);
            startAnimation();
        }
    }

    /**
     * Only stores the flag; nothing on screen changes until startAnimation is called.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Active: the circle scales from 0 to 1 around its center, the label takes the primary color
     * at once, and the icon turns white only when the animation ends. Inactive: the circle scales
     * from 1 to 0, and the icon and label switch back to primary and gray right away.
     */
    public void startAnimation() {

        if (active) {
            scale = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scale.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    icon.setColorFilter(Color.WHITE);
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
            label.setTextColor(getResources().getColor(R.color.colorPrimary));
        } else {
            scale = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            icon.setColorFilter(getResources().getColor(R.color.colorPrimary));
            label.setTextColor(Color.parseColor("#aaaaaa"));
        }
        scale.setDuration(150);
        // Fill-after keeps the circle at its final scale once the 150 ms run ends, so it stays
        // grown or shrunk instead of snapping back.
        scale.setFillAfter(true);
        scale.setFillEnabled(true);
        scale.setInterpolator(new AccelerateDecelerateInterpolator());
        circle.startAnimation(scale);
    }

    public void setIcon(int resourceId) {
        icon.setImageResource(resourceId);
    }

    public void setLabel(String text) {
        label.setText(text);
    }

    /**
     * Adds val to the stored counter, so a negative val lowers it; with counter at 3,
     * sumCounter(2) shows "5". Only the badge text changes, never its visibility.
     */
    public void sumCounter(int val) {
        counter += val;
        badge.setText(String.valueOf(counter));
    }

    public void setCounter(int val) {
        counter = val;
        badge.setText(String.valueOf(counter));
    }
}
