/*
 * Password field view made of a FormEditText and an eye icon, both inflated from one layout. Each
 * tap on the icon flips the active flag and switches the field between shown and hidden password
 * input, swapping the icon and hint to match. Callers read the text with getPassword or take the
 * field itself with getInputForm.
 */
package mx.raldevex.freshdata.components;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.andreabaccega.widget.FormEditText;

import mx.raldevex.freshdata.R;

public class InputPassword extends RelativeLayout {

    private boolean active;
    private FormEditText form;
    private ImageView toggleBtn;

    public InputPassword(Context context) {
        super(context);
        initComponent();
    }

    public InputPassword(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponent();
    }

    private void initComponent() {
        LayoutInflater inf = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inf.inflate(R.layout.component_password_form, this, true);
        // active starts false, so the first tap shows the password.
        active = false;
        form = (FormEditText) findViewById(R.id.input_password_text);
        toggleBtn = (ImageView) findViewById(R.id.input_password_toggle);

        toggleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                active = !active;
                if (active) {
                    // Both states combine TYPE_CLASS_TEXT with a password variation.
                    form.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    toggleBtn.setImageResource(R.drawable.ic_open_eye);
                    form.setHint(R.string.password);
                } else {
                    form.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    toggleBtn.setImageResource(R.drawable.ic_closed_eye);
                    // The hint appears only while the password is visible and is cleared when it
                    // is hidden.
                    form.setHint("");
                }
                // Moves the cursor back to the end of the text after the input type changes.
                form.setSelection(form.getText().length());
            }
        });
    }

    /**
     * Gives callers the underlying FormEditText so they can use it directly.
     */
    public FormEditText getInputForm() {
        return form;
    }

    public String getPassword() {
        return form.getText().toString();
    }
}
