/*
 * Drives the Login screen under Robolectric: empty fields are reported one at a time, username
 * before password, and leaving the screen while a login is under way must not leave its dialog
 * showing.
 */
package com.prinelio;

import android.widget.EditText;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {

    @Test
    public void emptyFieldsAreCheckedUsernameFirst() {
        Login login = start(Login.class);
        EditText username = login.findViewById(R.id.edUsername);
        EditText password = login.findViewById(R.id.edPassword);

        click(login, R.id.crdLogin);
        assertEquals("Please enter your username", username.getError().toString());
        // Only the first empty field gets an error; the password is not checked until a username
        // is filled in.
        assertNull(password.getError());

        username.setText("staff");
        click(login, R.id.crdLogin);
        assertEquals("Please enter your password", password.getError().toString());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void leavingDuringLoginClosesItsDialog() {
        Login login = start(Login.class);
        ((EditText) login.findViewById(R.id.edUsername)).setText("admin");
        ((EditText) login.findViewById(R.id.edPassword)).setText("admin123");
        // The login click runs between hold() and release(), so the screen is destroyed before the
        // login completes.
        hold();
        click(login, R.id.crdLogin);
        assertFalse(destroyLeavesDialog(login));
        release();
    }
}
