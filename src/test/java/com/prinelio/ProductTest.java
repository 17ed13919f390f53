/*
 * Exercises the product screens end to end. All Items lists and searches products, and its add
 * button and row pencil open the product form, which the voucher item pickers can also open. Each
 * test logs in as admin and moves screen to screen with next() and comeBack(). It compares lists
 * flattened by rows() against the seeded catalogue. itemPicker() sets the voucher and itemDialog
 * fields and pick() reads them, so pick() only works after an itemPicker() call in the same test.
 * fill() and assertForm() take the form's values in one fixed order, with the group given as a
 * spinner position.
 */
package com.prinelio;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ProductTest extends AppTestBase {
    /**
     * The voucher and item dialog from the latest itemPicker() call; pick() returns its result to
     * this voucher and reads the dialog's fields.
     */
    private Activity voucher;
    private Dialog itemDialog;

    /**
     * Rows in rows() form as the item pickers show them: each row's texts joined by | with a
     * trailing | and a newline, name only.
     */
    private static final String SEED_NAMES = "Brass Tap Body 15mm|\nBrass Elbow 20mm|\nChrome Tap Handle|\n";
    /**
     * All Items rows add the stock text, and every seeded product starts at zero.
     */
    private static final String SEED_ITEMS = "Brass Tap Body 15mm|Stock: 0|\nBrass Elbow 20mm|Stock: 0|\nChrome Tap Handle|Stock: 0|\n";

    @Test
    public void addedProductIsListedInAllItemsAndReopensWithItsValues() {
        Activity allItems = openAllItems();
        ListView list = allItems.findViewById(R.id.listView);
        assertEquals(SEED_ITEMS, rows(list));
        // The search ignores case: lowercase elbow matches the Elbow row.
        search(allItems, "elbow");
        assertEquals("Brass Elbow 20mm|Stock: 0|\n", rows(list));
        // Clearing the search brings back the full list, so the product added next lands at row
        // index 3.
        search(allItems, "");

        click(allItems, R.id.fabAdd);
        Activity add = next(allItems);
        assertEquals("Add Product", text(add, R.id.txtTitle));
        fill(add, "Brass Nipple 10mm", 0, "11", "12", "13", "14", "250");
        click(add, R.id.vProductAccount);
        Activity suppliers = next(add);
        // Row 1 of the supplier list is the second supplier; returnResult() delivers its name into
        // the form's account field.
        clickRow(suppliers.findViewById(R.id.listView), 1);
        returnResult(add, suppliers);
        assertEquals("Jay Ambe Metals", text(add, R.id.edProductAccount));
        click(add, R.id.layAdd);
        assertEquals("Successfully added", ShadowToast.getTextOfLatestToast());
        // A successful save closes the form by itself.
        assertTrue(add.isFinishing());

        comeBack(allItems);
        // The new product is appended after the three seeded rows with zero stock.
        assertEquals(SEED_ITEMS + "Brass Nipple 10mm|Stock: 0|\n", rows(list));
        // Reopening through the pencil checks that every saved value is loaded back, including the
        // group position and the account.
        Activity edit = edit(allItems, 3);
        assertEquals("Edit Product", text(edit, R.id.txtTitle));
        assertForm(edit, "Brass Nipple 10mm", 0, "11", "12", "13", "14", "250", "Jay Ambe Metals");
    }

    @Test
    public void editedProductShowsItsNewValuesInAllItemsThePickersAndTheOfferedRates() {
        Home home = loginAdmin();
        Activity allItems = open(home, R.id.crdAddProduct);
        Activity edit = edit(allItems, 1);
        // The seeded elbow's stored values, before anything is changed.
        assertForm(edit, "Brass Elbow 20mm", 0, "18", "12", "25", "35", "350", "Jay Ambe Metals");
        // Every field changes, including the group, which moves to position 1.
        fill(edit, "Brass Elbow 25mm", 1, "19", "21", "26", "36", "360");
        click(edit, R.id.layAdd);
        // Saving an edit reports the same toast as adding.
        assertEquals("Successfully added", ShadowToast.getTextOfLatestToast());

        comeBack(allItems);
        // Only the renamed row differs; its position and zero stock stay the same.
        assertEquals(SEED_ITEMS.replace("Elbow 20mm", "Elbow 25mm"), rows(allItems.findViewById(R.id.listView)));
        assertForm(edit(allItems, 1), "Brass Elbow 25mm", 1, "19", "21", "26", "36", "360", "Jay Ambe Metals");

        // partyRow -1 skips choosing a party on the supplier voucher.
        Activity supplierItems = itemPicker(home, R.id.crdInFromSupplier, -1);
        assertEquals(SEED_NAMES.replace("Elbow 20mm", "Elbow 25mm"), rows(supplierItems.findViewById(R.id.listView)));
        // From the supplier voucher the offered rate is the purchase rate just saved, 360.
        assertEquals("Brass Elbow 25mm|360", pick(supplierItems, 1));
        // Krishna Buffing Works, a buffing party: its rate is the product's buffing charge.
        Activity jobItems = itemPicker(home, R.id.crdOutForJobWork, 1);
        assertEquals(SEED_NAMES.replace("Elbow 20mm", "Elbow 25mm"), rows(jobItems.findViewById(R.id.listView)));
        assertEquals("Brass Elbow 25mm|21", pick(jobItems, 1));
    }

    @Test
    public void productAddedFromThePickersIsListedThere() {
        Home home = loginAdmin();
        Activity supplierItems = itemPicker(home, R.id.crdInFromSupplier, -1);
        // The picker lists names only, so the new product appears as a trailing row with no stock
        // text.
        addFrom(supplierItems, "Brass Nipple 10mm");
        assertEquals(SEED_NAMES + "Brass Nipple 10mm|\n", rows(supplierItems.findViewById(R.id.listView)));

        // The job-work picker, opened with party row 0, shows the product added from the supplier
        // picker as well as its own new one.
        Activity jobItems = itemPicker(home, R.id.crdOutForJobWork, 0);
        addFrom(jobItems, "Brass Union 15mm");
        assertEquals(SEED_NAMES + "Brass Nipple 10mm|\nBrass Union 15mm|\n", rows(jobItems.findViewById(R.id.listView)));
    }

    @Test
    public void purchaseOptionsShowOnlyForGroupsBoughtFromSuppliers() {
        Activity allItems = openAllItems();
        click(allItems, R.id.fabAdd);
        Activity add = next(allItems);
        Spinner groups = add.findViewById(R.id.spnGroup);
        // Position 1 hides the purchase options and position 0 shows them; idle() lets the
        // spinner's selection callback run before each check.
        groups.setSelection(1);
        idle();
        assertEquals(View.GONE, add.findViewById(R.id.layOption).getVisibility());
        groups.setSelection(0);
        idle();
        assertEquals(View.VISIBLE, add.findViewById(R.id.layOption).getVisibility());
    }

    @Test
    public void anEmptyNameIsRefusedAndNothingIsSaved() {
        Activity allItems = openAllItems();
        click(allItems, R.id.fabAdd);
        Activity add = next(allItems);
        // Every other field is valid, so the empty name alone blocks the save.
        fill(add, "", 0, "11", "12", "13", "14", "250");
        click(add, R.id.layAdd);
        assertEquals("Please enter product name.", ((EditText) add.findViewById(R.id.edProductName)).getError().toString());
        assertFalse(add.isFinishing());
        // No toast at all means no save was reported, as either a success or a failure.
        assertNull(ShadowToast.getTextOfLatestToast());

        // After the form is left through imgLeft, All Items still shows exactly the seeded rows.
        click(add, R.id.imgLeft);
        comeBack(allItems);
        assertEquals(SEED_ITEMS, rows(allItems.findViewById(R.id.listView)));
    }

    @Test
    public void stockReportsThatCannotEditShowNoPencil() {
        // All_Party_Stock_Activity2 and Party_Stock_Activity share All Items' row adapter but have no callEdit.
        ListView list = open(loginAdmin(), R.id.crdAllPartyReport).findViewById(R.id.listView);
        // The row view is built straight from the adapter, and its edit icon must be hidden.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.imgEdit).getVisibility());
    }

    @Test
    public void addWithNoGroupsTellsTheFailureAFailedFetchKeepsTheStoredGroupsAndNoDialogOutlivesTheScreen() {
        Activity allItems = openAllItems();
        // The app reads the service URL from this system property, so pointing it at an address
        // the test expects to fail makes its calls fail.
        System.setProperty("service.url", "http://127.0.0.1:1/aService.asmx");
        click(allItems, R.id.fabAdd);
        Activity add = next(allItems);
        ((EditText) add.findViewById(R.id.edProductName)).setText("Brass Nipple 10mm");
        click(add, R.id.layAdd);
        // With no groups stored yet, saving reports the generic failure and leaves the form open.
        assertEquals("!Oops something went wrong, please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        // With the working URL restored, opening the form once fetches the groups and stores them.
        System.setProperty("service.url", service.url());
        click(allItems, R.id.fabAdd);
        next(allItems);                                      // stores the groups
        // With the URL failing again, the next form still offers both stored groups, so a failed
        // fetch leaves them in place.
        System.setProperty("service.url", "http://127.0.0.1:1/aService.asmx");
        click(allItems, R.id.fabAdd);
        add = next(allItems);
        assertEquals(2, ((Spinner) add.findViewById(R.id.spnGroup)).getCount());

        // Empty charge and rate fields are accepted, as addFrom() also relies on.
        fill(add, "Brass Nipple 10mm", 0, "", "", "", "", "");
        // The save is clicked between hold() and release(), and destroying the form at that point
        // must leave no dialog behind.
        hold();
        click(add, R.id.layAdd);
        assertFalse(destroyLeavesDialog(add));
        release();
    }

    /**
     * Each call logs in afresh, so All Items always opens from a new Home.
     */
    private static Activity openAllItems() {
        return open(loginAdmin(), R.id.crdAddProduct);
    }

    /**
     * Taps a Home card and returns the screen that card started.
     */
    private static Activity open(Home home, int card) {
        click(home, card);
        return next(home);
    }

    /**
     * Opens a voucher screen from Home, picks its party (row partyRow, none when -1), and opens the
     * item dialog, which opens its product picker.
     */
    private Activity itemPicker(Home home, int card, int partyRow) {
        // Kept for pick(), which sends the picker's result back to this voucher.
        voucher = open(home, card);
        // A party is chosen first when a row is given, because the offered rate can depend on that
        // party.
        if (partyRow >= 0) {
            click(voucher, R.id.laySupplier);
            Activity parties = next(voucher);
            clickRow(parties.findViewById(R.id.listView), partyRow);
            returnResult(voucher, parties);
        }
        click(voucher, R.id.layAddItems);
        // Captured before the picker opens, so pick() can read this dialog's fields once the
        // result comes back.
        itemDialog = ShadowDialog.getLatestDialog();
        return next(voucher);
    }

    /** Picks the product of that row and returns the item dialog's product name and offered rate. */
    private String pick(Activity picker, int row) {
        clickRow(picker.findViewById(R.id.listView), row);
        // The voucher receives the chosen product and fills the item dialog's name and rate.
        returnResult(voucher, picker);
        return ((TextView) itemDialog.findViewById(R.id.txtProductName)).getText() + "|"
                + ((EditText) itemDialog.findViewById(R.id.edRate)).getText();
    }

    private static Activity edit(Activity allItems, int row) {
        ListView list = allItems.findViewById(R.id.listView);
        // The pencil is clicked on a freshly built row view rather than one on screen, so only the
        // adapter's click handler is exercised.
        list.getAdapter().getView(row, null, list).findViewById(R.id.imgEdit).performClick();
        idle();
        Activity edit = next(allItems);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the group is selected a second later
        return edit;
    }

    /** Adds a product of that name through the picker's add button and returns to the picker. */
    private static void addFrom(Activity picker, String name) {
        click(picker, R.id.fabAdd);
        Activity add = next(picker);
        fill(add, name, 0, "", "", "", "", "");
        click(add, R.id.layAdd);
        // Saving from a form opened by a picker also closes it.
        assertTrue(add.isFinishing());
        comeBack(picker);
    }

    /**
     * Sets the spinner first and then the texts, and idles once at the end so selection callbacks
     * have run before the caller saves.
     */
    private static void fill(Activity add, String name, int group, String machining, String buffing, String crom,
                             String buffCrom, String rate) {
        ((Spinner) add.findViewById(R.id.spnGroup)).setSelection(group);
        ((EditText) add.findViewById(R.id.edProductName)).setText(name);
        ((EditText) add.findViewById(R.id.edMACHINING)).setText(machining);
        ((EditText) add.findViewById(R.id.edBUFFING)).setText(buffing);
        ((EditText) add.findViewById(R.id.edCROM)).setText(crom);
        ((EditText) add.findViewById(R.id.edBUFFCROM)).setText(buffCrom);
        ((EditText) add.findViewById(R.id.edPurRate)).setText(rate);
        idle();
    }

    private static void assertForm(Activity add, String name, int group, String machining, String buffing, String crom,
                                   String buffCrom, String rate, String account) {
        // Expected and shown values are joined with | into one string, so a failure shows every
        // field at once; the group is compared as a spinner position.
        assertEquals(name + "|" + group + "|" + machining + "|" + buffing + "|" + crom + "|" + buffCrom + "|" + rate + "|" + account,
                text(add, R.id.edProductName) + "|" + ((Spinner) add.findViewById(R.id.spnGroup)).getSelectedItemPosition()
                        + "|" + text(add, R.id.edMACHINING) + "|" + text(add, R.id.edBUFFING) + "|" + text(add, R.id.edCROM)
                        + "|" + text(add, R.id.edBUFFCROM) + "|" + text(add, R.id.edPurRate) + "|" + text(add, R.id.edProductAccount));
    }
}
