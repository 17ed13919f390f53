/*
 * Drives the supplier-inward and jobwork-outward voucher screens end to end under Robolectric,
 * after logging in as staff. Each voucher test enters a party, notes and item lines, checks the
 * shown rows and totals, and submits. It then opens the saved list and reopens the first entry to
 * check that the same values come back. The later tests run the five party, supplier and item
 * pickers in PICKERS through held background work (hold, runHeld, release), typed searches, a
 * destroyed screen and a stopped service, and check which rows show and which row a tap returns.
 */
package com.prinelio;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.utils.MySession;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The helpers called without a receiver, and the service field, are not declared here, so they
 * come from AppTestBase.
 */
public class SupplierInJobOutTest extends AppTestBase {

    /**
     * Compared as is against the saved list row and the reopened notes field, so whatever encoding
     * the save applies must be undone exactly on the way back.
     */
    private static final String NOTES = "Lot \"A\", box #3";

    @Test
    public void inFromSupplierIsSavedListedAndReopenedAsSaved() {
        // Entered in ISO form through day.toString(), and expected back on the list and the
        // reopened screen in the dd-MM-yyyy form built on the next line.
        LocalDate day = LocalDate.now().minusDays(2);
        String shown = day.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
        Home home = login("staff", "staff123", true);
        // Lines out of product order, and a narration with a quote, a comma and a '#'.
        Activity voucher = enterVoucher(home, R.id.crdInFromSupplier, day.toString(), 1, NOTES, "2 3.25", "0 12.5");
        // Each line reads product, weight, rate and amount: 3.25 × 500 = 1625 and 12.5 × 400 =
        // 5000, kept in entry order.
        String lines = "Chrome Tap Handle|3.25|500|1625|\nBrass Tap Body 15mm|12.5|400|5000|\n";
        assertEquals(lines, rows(voucher.findViewById(R.id.listViewItem)));
        // Totals: weight 3.25 + 12.5 = 15.75 and amount 1625 + 5000 = 6625.
        assertEquals("15.75 6625", text(voucher, R.id.txtQtyTT) + " " + text(voucher, R.id.txtAmountTT));
        submit(voucher);
        assertEquals("Successfully saved.", ShadowToast.getTextOfLatestToast());
        // A successful save closes the voucher screen.
        assertTrue(voucher.isFinishing());

        // The same card opens a fresh voucher screen, and the saved list is opened from that
        // screen.
        click(home, R.id.crdInFromSupplier);
        Activity screen = next(home);
        List_Activity list = openList(screen);
        // The row shows the serial, party and user, the date in dd-MM-yyyy, the notes and the
        // total weight 15.75.
        assertEquals("1)  Jay Ambe Metals|Kiran Patel  |  " + shown + "|" + NOTES + "|15.75|\n", rows(list.findViewById(R.id.listView)));
        Activity reopened = reopen(screen, list, 0);
        assertEquals(shown + "|Jay Ambe Metals|" + NOTES, text(reopened, R.id.edDate) + "|" + text(reopened, R.id.edSupplier) + "|" + text(reopened, R.id.edNotes));
        assertEquals(lines, rows(reopened.findViewById(R.id.listViewItem)));
        assertEquals("15.75 6625", text(reopened, R.id.txtQtyTT) + " " + text(reopened, R.id.txtAmountTT));
    }

    @Test
    public void outForJobworkTakesTheProcessOfThePartyAndIsReopenedAsSaved() {
        Home home = login("staff", "staff123", true);
        Activity voucher = enterVoucher(home, R.id.crdOutForJobWork, null, 1, "Buffing batch", "2 4", "0 6.5");
        // Picking the party at index 1 selects its process on the spinner without the test
        // touching it.
        assertEquals("BUFFING", ((Spinner) voucher.findViewById(R.id.spnProcess)).getSelectedItem());
        // The rates are the products' buffing charges.
        String lines = "Chrome Tap Handle|4|16|\nBrass Tap Body 15mm|6.5|15|\n";
        // Job-work lines carry product, weight and rate but no amount: 4 at 16 and 6.5 at 15.
        assertEquals(lines, rows(voucher.findViewById(R.id.listViewItem)));
        // Net weight 4 + 6.5 = 10.5.
        assertEquals("10.5", text(voucher, R.id.txtNetWeightTT));
        ((CheckBox) voucher.findViewById(R.id.chkAllAddINStock)).setChecked(true);
        // Submitted with the all-in-stock box ticked, which the stock report below depends on.
        submit(voucher);
        assertEquals("Successfully saved.", ShadowToast.getTextOfLatestToast());
        assertTrue(voucher.isFinishing());

        // Also in stock: what went out to the party is back in the godown.
        click(home, R.id.crdReport2);
        // After the out and the matching in, both products read Stock: 0.
        assertEquals("Brass Tap Body 15mm|Stock: 0|\nChrome Tap Handle|Stock: 0|\n", rows(next(home).findViewById(R.id.listView)));

        click(home, R.id.crdOutForJobWork);
        Activity screen = next(home);
        List_Activity list = openList(screen);
        // Only the start of the row is fixed, because no date was entered for this voucher.
        assertTrue(rows(list.findViewById(R.id.listView)).startsWith("1)  Krishna Buffing Works|Kiran Patel  |  "));
        Activity reopened = reopen(screen, list, 0);
        // The reopened voucher keeps the party's process on its spinner.
        assertEquals("Krishna Buffing Works|Buffing batch|BUFFING", text(reopened, R.id.edSupplier) + "|"
                + text(reopened, R.id.edNotes) + "|" + ((Spinner) reopened.findViewById(R.id.spnProcess)).getSelectedItem());
        assertEquals(lines, rows(reopened.findViewById(R.id.listViewItem)));
        assertEquals("10.5", text(reopened, R.id.txtNetWeightTT));
    }

    @Test
    public void submitAsksForTheAccountThenForItems() {
        Home home = login("staff", "staff123", true);
        // Party index -1 leaves the account unpicked and gives no lines, so submit must stop at
        // the account check.
        Activity voucher = enterVoucher(home, R.id.crdInFromSupplier, null, -1, "");
        click(voucher, R.id.laySubmit);
        // The message is looked for among the texts of the window's views, not in a toast.
        assertTrue(texts(voucher.getWindow().getDecorView()).contains("Please select account"));

        voucher = enterVoucher(home, R.id.crdInFromSupplier, null, 0, "");
        click(voucher, R.id.laySubmit);
        // With the party at index 0 but no lines, the check moves on to the items.
        assertTrue(texts(voucher.getWindow().getDecorView()).contains("Please select add items"));

        // Out For JobWork wants the party before any item.
        voucher = enterVoucher(home, R.id.crdOutForJobWork, null, -1, "");
        click(voucher, R.id.layAddItems);
        assertTrue(texts(voucher.getWindow().getDecorView()).contains("Please select account"));
        // No activity is started, so the item picker does not open before a party is chosen.
        assertNull(shadowOf(voucher).getNextStartedActivity());
    }

    @Test
    public void caratsComeOffTheWeightAlsoOnReopening() {
        Home home = login("staff", "staff123", true);
        // Sai Buff and Chrome works BUFF+CROM; 4 carats of 0.005 come off 10.
        Activity voucher = enterVoucher(home, R.id.crdOutForJobWork, null, 3, "", "1 10 4", "0 5 0");
        assertEquals("BUFF+CROM", ((Spinner) voucher.findViewById(R.id.spnProcess)).getSelectedItem());
        // The elbow's 10 drops to 9.98 after its carats, and the tap body's third field 0 leaves
        // its 5 unchanged, at the BUFF+CROM rates 35 and 40.
        String lines = "Brass Elbow 20mm|9.98|35|\nBrass Tap Body 15mm|5|40|\n";
        assertEquals(lines, rows(voucher.findViewById(R.id.listViewItem)));
        submit(voucher);

        click(home, R.id.crdOutForJobWork);
        Activity screen = next(home);
        Activity reopened = reopen(screen, openList(screen), 0);
        assertEquals(lines, rows(reopened.findViewById(R.id.listViewItem)));
        // 9.98 + 5 = 14.98, so the carat deduction also holds on the stored lines.
        assertEquals("14.98", text(reopened, R.id.txtNetWeightTT));
    }

    @Test
    public void rowsDeletedOrChangedBeforeSubmitComeBackInTheirOrder() {
        Home home = login("staff", "staff123", true);
        // Three lines in entry order: elbow 2, tap handle 3 and tap body 4.
        Activity voucher = enterVoucher(home, R.id.crdInFromSupplier, null, 0, "", "1 2", "2 3", "0 4");
        ListView items = voucher.findViewById(R.id.listViewItem);
        // The second row's view is built straight from the adapter, so a click on its delete icon
        // removes the tap handle.
        items.getAdapter().getView(1, null, items).findViewById(R.id.imgDelete).performClick();
        // After the delete, index 1 is the tap body, which the edit dialog changes to 1.5.
        clickRow(items, 1);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.edWeight)).setText("1.5");
        edit.findViewById(R.id.layAdd).performClick();
        idle();
        // 1.5 × 400 = 600, and the elbow stays first at 2 × 350 = 700.
        String lines = "Brass Elbow 20mm|2|350|700|\nBrass Tap Body 15mm|1.5|400|600|\n";
        assertEquals(lines, rows(items));
        submit(voucher);

        click(home, R.id.crdInFromSupplier);
        Activity screen = next(home);
        Activity reopened = reopen(screen, openList(screen), 0);
        assertEquals(lines, rows(reopened.findViewById(R.id.listViewItem)));
        // A reopened saved voucher hides its submit button.
        assertEquals(View.GONE, reopened.findViewById(R.id.laySubmit).getVisibility());
    }

    /** The party, supplier and item pickers of the voucher screens and the party stock views. */
    private static final List<Class<? extends Activity>> PICKERS = List.of(All_Job_Work_Party_Activity.class,
            Job_Work_Party_Activity.class, Job_Work_Party_items_Activity.class, Supplier_Activity.class, Supplier_items_Activity.class);

    /** Shows a picker's cached rows, then taps the first while a typed search or the refresh runs. */
    private static void assertTapPicksTheShownRow(Class<? extends Activity> cls, boolean typed) {
        // The first runHeld shows the cached rows, and either the typed search or a second runHeld
        // is then in flight when the row is tapped.
        hold();
        Activity picker = start(cls);
        runHeld();
        ListView list = picker.findViewById(R.id.listView);
        // The tap must return the first field of this first shown row.
        String first = rows(list).split("\n")[0];
        if (typed) {
            // 'zz' is typed so that a search is under way when the row is tapped.
            search(picker, "zz");
        } else {
            runHeld();
        }
        clickRow(list, 0);
        // Names containing 'items', such as Supplier_items_Activity, return ProductName, and the
        // rest, such as All_Job_Work_Party_Activity, return AccountName.
        String key = cls.getSimpleName().contains("items") ? "ProductName" : "AccountName";
        // The returned name must head the row that was on screen, not a row produced by the search
        // or the refresh.
        assertTrue(cls.getSimpleName(), first.startsWith(shadowOf(picker).getResultIntent().getStringExtra(key) + "|"));
        release();
    }

    @Test
    public void aTapWhileASearchOrARefreshRunsPicksTheShownRow() {
        Home home = login("staff", "staff123", true);
        for (Class<? extends Activity> cls : PICKERS) {
            // This first start fills the cache that the held run then shows.
            start(cls);
            assertTapPicksTheShownRow(cls, true);
        }
        // The item lists changed on the service since they were cached: the refresh searches again.
        for (String key : List.of("jobitem", "supplieritem")) {
            // Replacing Elbow with Bend in the stored session text makes the cached list differ
            // from the service's list.
            MySession.set(home, MySession.get(home, key).replace("Elbow", "Bend"), key);
            // The jobitem list feeds the job-work item picker, and the supplieritem list feeds the
            // supplier item picker.
            assertTapPicksTheShownRow(key.equals("jobitem") ? Job_Work_Party_items_Activity.class : Supplier_items_Activity.class, false);
        }
    }

    @Test
    public void searchesMatchValuesNotFieldNames() {
        login("staff", "staff123", true);
        for (Class<? extends Activity> cls : PICKERS) {
            Activity picker = start(cls);
            assertFalse(rows(picker.findViewById(R.id.listView)).isEmpty());
            // 'name' occurs in field names such as AccountName and ProductName but in no value, so
            // no row may match.
            search(picker, "name");
            assertEquals(cls.getSimpleName(), "", rows(picker.findViewById(R.id.listView)));
        }
    }

    @Test
    public void theFirstFetchsDialogGoesOnDestroyAndWhenASearchRunsDuringIt() {
        login("staff", "staff123", true);
        for (Class<? extends Activity> cls : PICKERS) {
            hold();
            Activity picker = start(cls);
            runHeld();
            // The first fetch shows a dialog while it runs.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // Destroying the picker during that fetch must not leave the dialog behind.
            assertFalse(cls.getSimpleName(), destroyLeavesDialog(picker));
            release();

            hold();
            picker = start(cls);
            runHeld();
            // A search typed while the first fetch is held must close the dialog as well.
            search(picker, "a");
            runHeld();
            assertFalse(cls.getSimpleName(), ShadowDialog.getLatestDialog().isShowing());
            release();
        }
    }

    @Test
    public void cachedRowsStillShowWhenTheServiceFails() {
        login("staff", "staff123", true);
        List<String> shown = new ArrayList<>();
        for (Class<? extends Activity> cls : PICKERS) {
            // The rows each picker shows while the service is up.
            shown.add(rows(start(cls).findViewById(R.id.listView)));
        }
        service.stop();
        for (int i = 0; i < PICKERS.size(); i++) {
            start(PICKERS.get(i));
            // With the service down, each picker must still show the rows recorded above.
            assertEquals(PICKERS.get(i).getSimpleName(), shown.get(i), rows(start(PICKERS.get(i)).findViewById(R.id.listView)));
        }
    }

    @Test
    public void aWeightWithoutDigitsInTheEditDialogCountsAsZero() {
        Home home = login("staff", "staff123", true);
        // A single tap-body line of weight 6.5 for the party at index 1.
        Activity voucher = enterVoucher(home, R.id.crdOutForJobWork, null, 1, "", "0 6.5");
        ListView items = voucher.findViewById(R.id.listViewItem);
        clickRow(items, 0);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.edWeight)).setText(".");
        edit.findViewById(R.id.layAdd).performClick();
        idle();
        // The weight '.' has no digits and becomes 0, while the rate 15 stays.
        assertEquals("Brass Tap Body 15mm|0|15|\n", rows(items));
    }
}
