/*
 * Checks sign-in and what follows it. Staff and party logins get different Home menus and session
 * values. A wrong password or a wrong login type keeps Login open. Signing out empties the stored
 * login result. The supplier picker lists, filters and returns a supplier to the voucher.
 */
package com.prinelio;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.utils.MySession;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTestBase {

    @Test
    public void staffSeesTheStaffMenuAndNameLocationTitle() {
        Home home = loginAdmin();
        assertEquals(View.VISIBLE, home.findViewById(R.id.scrStaff).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.scrParty).getVisibility());
        assertEquals("Name: Ravi Mehta  Location: Rajkot Main Godown", text(home, R.id.txtTitle));
        // Logging in also stores setup values in the session, and the carat weight reads back as
        // text.
        assertEquals("0.005", MySession.getSetup(home, Home.key_CaratWeight));
    }

    @Test
    public void partySeesThePartyMenu() {
        Home home = login("shivam", "party123", false);
        assertEquals(View.GONE, home.findViewById(R.id.scrStaff).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.scrParty).getVisibility());
        // The party's account id is kept in the session under UID as text.
        assertEquals("103", MySession.getLogin(home, "UID"));
    }

    @Test
    public void wrongPasswordOrTypeKeepsLoginWithTheErrorToast() {
        Login login = start(Login.class);
        ((EditText) login.findViewById(R.id.edUsername)).setText("admin");
        ((EditText) login.findViewById(R.id.edPassword)).setText("wrong");
        click(login, R.id.crdLogin);
        // The expected login failure text has no comma after wrong, while the other screens'
        // failure text does, so the assertion must match it exactly.
        assertEquals("!Oops something went wrong please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // No activity was started, so Home never opened.
        assertNull(shadowOf(login).getNextStartedActivity());

        // The right password as a Party login does not match a staff user either.
        ((EditText) login.findViewById(R.id.edPassword)).setText("admin123");
        // layParty switches the login type before the same username and the correct password are
        // sent again.
        click(login, R.id.layParty);
        click(login, R.id.crdLogin);
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signingOutReturnsToLoginWithLoginResultEmptied() {
        Home home = loginAdmin();
        click(home, R.id.imgRight);
        assertTrue(home.isFinishing());
        // The stored login result reads back as an empty string after signing out.
        assertEquals("", MySession.getLoginResult(home));
        // next(home) is the screen Home started as it finished.
        assertTrue(next(home) instanceof Login);
    }

    @Test
    public void supplierPickerListsSearchesAndReturnsTheTappedSupplier() {
        Home home = loginAdmin();
        click(home, R.id.crdInFromSupplier);
        Activity voucher = next(home);
        click(voucher, R.id.laySupplier);
        Activity picker = next(voucher);
        ListView list = picker.findViewById(R.id.listView);
        // Each supplier row shows its name and phone.
        assertEquals("Bharat Brass Castings|9825011101|\nJay Ambe Metals|9825011102|\n", rows(list));

        ((EditText) picker.findViewById(R.id.edSearch)).setText("ambe");
        // The search ignores case, and idle() lets the filtered list settle before it is read.
        idle();
        assertEquals("Jay Ambe Metals|9825011102|\n", rows(list));

        // Row 0 of the filtered list is the matching supplier, not the first row of the full list.
        clickRow(list, 0);
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        // The returned account id belongs to the supplier tapped after filtering.
        assertEquals("102", result.getStringExtra(Supplier_Activity.key_AccountId));
        returnResult(voucher, picker);
        assertEquals("Jay Ambe Metals", text(voucher, R.id.edSupplier));
    }
}
