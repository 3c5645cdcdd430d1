/*
 * Tests of the reset-password screen that type an email, press the button and read the toast that
 * follows. A registered address gets a confirmation toast naming it, and its field is emptied. A
 * malformed address gets an error on the field and no fragment. A well-formed but unknown address
 * shows the server's message after "Error: ".
 */
package mx.raldevex.freshdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import mx.raldevex.freshdata.activities.ResetPasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest extends Harness {

    /**
     * Clears earlier toasts so the wait cannot return a stale one, then submits the email and
     * polls until a toast appears, returning its text.
     */
    private String reset(ResetPasswordActivity activity, String email) throws Exception {
        ShadowToast.reset();
        ((EditText) activity.findViewById(R.id.reset_password_email)).setText(email);
        activity.findViewById(R.id.reset_password_btn).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aKnownEmailGetsTheLinkAndTheFieldIsCleared() throws Exception {
        register("Cris", "cris@example.com", "secret3");
        ResetPasswordActivity activity = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        assertEquals("Link sent to cris@example.com", reset(activity, "cris@example.com"));
        assertEquals("", ((EditText) activity.findViewById(R.id.reset_password_email)).getText().toString());
    }

    @Test
    public void anInvalidEmailIsRefusedAndAnUnknownOneShowsTheServerError() throws Exception {
        ResetPasswordActivity activity = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        EditText email = activity.findViewById(R.id.reset_password_email);
        email.setText("nobody@");
        activity.findViewById(R.id.reset_password_btn).performClick();
        // Runs pending main-thread work so that anything the click posted has run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(email.getError());
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());

        assertEquals("Error: No account has the email nobody@example.com", reset(activity, "nobody@example.com"));
    }
}
