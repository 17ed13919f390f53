/*
 * Drives the In From JobWork, Rejected Goods and Adjustment voucher screens end to end through
 * Robolectric, checking priced lines, totals, list rows, reopened headers and the admin delete.
 * Most tests first save an Out For JobWork voucher for a party, because In From JobWork and
 * Rejected Goods draw on what that party holds. Screens open from Home cards with click and next,
 * and pickers hand their choice back through returnResult, so every test follows the order: open a
 * screen, pick the party, then add lines. Rejected Goods takes its lines from a keypad item screen
 * rather than the item dialog the other screens use. Tests that call hold before an action and
 * release after it check what a screen shows while that action's work is still waiting.
 */
package com.prinelio;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** In From JobWork (32), Rejected Goods (99) and Adjustment Goods (98), driven through their screens. */
public class JobInRejectedAdjustmentTest extends AppTestBase {

    /**
     * Quotes, an apostrophe, a comma and a hash in the notes check that such characters come back
     * unchanged in the list row and in the reopened header.
     */
    private static final String NOTES = "Lot 7, \"A\" grade #2 - it's back";

    @Test
    public void inFromJobworkIsSavedListedReopenedAsSavedAndDeletedByTheAdmin() {
        Home home = login("staff", "staff123", true);
        outForJobwork(home, "Shivam Machining Works", "Brass Tap Body 15mm", "10", 0, "Brass Elbow 20mm", "6", 0);

        Activity voucher = openFor(home, R.id.crdInFromJobWork, "Shivam Machining Works");
        // The date is set three days back, so the list and the reopened header must show the
        // picked date and not today.
        String date = setDate(voucher, 3);
        // Not in the products' order, so the lines must come back in the order of the rows.
        addLine(voucher, "Brass Elbow 20mm", "2", 0);
        addLine(voucher, "Brass Tap Body 15mm", "4", 0);
        ((EditText) voucher.findViewById(R.id.edNotes)).setText(NOTES);
        // Each row reads product|weight|rate|amount, where the amount is the weight times the
        // MACHINING rate: 2 × 18 = 36 and 4 × 20 = 80.
        String lines = "Brass Elbow 20mm|2|18|36|\nBrass Tap Body 15mm|4|20|80|\n";
        assertEquals(lines, rows(lines(voucher)));
        submit(voucher);
        assertEquals("Successfully saved.", ShadowToast.getTextOfLatestToast());
        assertTrue(voucher.isFinishing());

        // The list row ends with the notes and the total weight, 2 + 4 = 6.
        assertEquals("2)  Shivam Machining Works|Kiran Patel  |  " + date + "|" + NOTES + "|6|\n",
                listed(home, R.id.crdInFromJobWork));
        Activity reopened = reopen(home, R.id.crdInFromJobWork);
        assertEquals(date + "|Shivam Machining Works|" + NOTES + "|MACHINING", header(reopened));
        assertEquals(lines, rows(lines(reopened)));
        // A reopened In From JobWork voucher hides its submit bar.
        assertEquals(View.GONE, reopened.findViewById(R.id.laySubmit).getVisibility());

        // Once the admin deletes the only In From JobWork voucher, the list loads empty.
        assertEquals("", deleteAsAdmin(R.id.crdInFromJobWork));
    }

    @Test
    public void rejectedGoodsAreSavedListedReopenedAsSavedAndDeletedByTheAdmin() {
        Home home = login("staff", "staff123", true);
        outForJobwork(home, "Krishna Buffing Works", "Brass Tap Body 15mm", "10", 0, "Brass Elbow 20mm", "6", 0);

        Activity voucher = openFor(home, R.id.crdRejectedGoods, "Krishna Buffing Works");
        Select_Items_Activity items = openItems(voucher);
        tap(items, "Brass Elbow 20mm");
        // Rejected Goods has no item dialog, so weights are typed on the item screen's keypad
        // after tapping a product row.
        keys(items, "4.5");
        tap(items, "Brass Tap Body 15mm");
        keys(items, "2");
        done(voucher, items);
        ((EditText) voucher.findViewById(R.id.edNotes)).setText("Pitting");
        // Priced by the party's process, BUFFING.
        String lines = "Brass Elbow 20mm|4.5|12|54|\nBrass Tap Body 15mm|2|15|30|\n";
        // 4.5 × 12 = 54 and 2 × 15 = 30.
        assertEquals(lines, rows(lines(voucher)));
        submit(voucher);
        assertEquals("Successfully saved.", ShadowToast.getTextOfLatestToast());
        assertTrue(voucher.isFinishing());

        // The list total is 4.5 + 2 = 6.5.
        assertEquals("2)  Krishna Buffing Works|Kiran Patel  |  " + day(0) + "|Pitting|6.5|\n",
                listed(home, R.id.crdRejectedGoods));
        Activity reopened = reopen(home, R.id.crdRejectedGoods);
        assertEquals(day(0) + "|Krishna Buffing Works|Pitting|BUFFING", header(reopened));
        assertEquals(lines, rows(lines(reopened)));

        assertEquals("", deleteAsAdmin(R.id.crdRejectedGoods));
    }

    @Test
    public void adjustmentGoodsAreSavedListedReopenedAsSavedAndDeletedByTheAdmin() {
        Home home = login("staff", "staff123", true);
        Activity voucher = openFor(home, R.id.crdAdjustment, "Jay Ambe Metals");  // all parties: a supplier too
        addLine(voucher, "Chrome Tap Handle", "2", 0);        // all items, at their rate
        addLine(voucher, "Brass Elbow 20mm", "1.5", 0);
        ((EditText) voucher.findViewById(R.id.edNotes)).setText("Count");
        // 2 × 500 = 1000 and 1.5 × 350 = 525, for a total weight of 3.5.
        String lines = "Chrome Tap Handle|2|500|1000|\nBrass Elbow 20mm|1.5|350|525|\n";
        assertEquals(lines, rows(lines(voucher)));
        submit(voucher);
        assertEquals("Successfully saved.", ShadowToast.getTextOfLatestToast());
        assertTrue(voucher.isFinishing());

        assertEquals("1)  Jay Ambe Metals|Kiran Patel  |  " + day(0) + "|Count|3.5|\n", listed(home, R.id.crdAdjustment));
        Activity reopened = reopen(home, R.id.crdAdjustment);
        assertEquals(day(0) + "|Jay Ambe Metals|Count|MACHINING", header(reopened));
        assertEquals(lines, rows(lines(reopened)));

        assertEquals("", deleteAsAdmin(R.id.crdAdjustment));
    }

    @Test
    public void inFromJobworkAndRejectedGoodsWantAnAccountBeforeItemsButAdjustmentsOnlyAtSubmit() {
        Home home = login("staff", "staff123", true);
        // Both screens refuse to open the item picker or to submit until an account is picked, and
        // both show the same snackbar.
        for (int card : new int[]{R.id.crdInFromJobWork, R.id.crdRejectedGoods}) {
            click(home, card);
            Activity voucher = next(home);
            click(voucher, R.id.layAddItems);
            assertEquals("Please select account|", snack(voucher));
            // No activity was started, so the item picker stayed closed.
            assertNull(shadowOf(voucher).getNextStartedActivity());
            click(voucher, R.id.laySubmit);
            assertEquals("Please select account|", snack(voucher));
            click(voucher, R.id.laySupplier);
            pick(voucher, "Shivam Machining Works");
            click(voucher, R.id.laySubmit);
            // With an account picked but no lines, submit asks for items instead.
            assertEquals("Please select add items|", snack(voucher));
        }

        click(home, R.id.crdAdjustment);
        Activity adjustment = next(home);
        // An Adjustment accepts a line with no account, priced at the item's own 350; only submit
        // asks for the account.
        addLine(adjustment, "Brass Elbow 20mm", "1", 0);
        assertEquals("Brass Elbow 20mm|1|350|350|\n", rows(lines(adjustment)));
        click(adjustment, R.id.laySubmit);
        assertEquals("Please select account|", snack(adjustment));
    }

    @Test
    public void reopenedCaratLinesTakeTheCaratsOffTheGrossWeightAndTheNetLeavesThePartysStock() {
        Home home = login("staff", "staff123", true);
        outForJobwork(home, "Sai Buff and Chrome", "Brass Tap Body 15mm", "10", 0, "Brass Elbow 20mm", "6", 0);

        Activity voucher = openFor(home, R.id.crdInFromJobWork, "Sai Buff and Chrome");
        addLine(voucher, "Brass Tap Body 15mm", "5.1", 2);   // 5.1 - 2 x 0.005 = 5.09 at BUFF+CROM's 40
        addLine(voucher, "Brass Elbow 20mm", "3", 0);
        // 5.09 × 40 = 203.6 and 3 × 35 = 105.
        String lines = "Brass Tap Body 15mm|5.09|40|203.6|\nBrass Elbow 20mm|3|35|105|\n";
        assertEquals(lines, rows(lines(voucher)));
        submit(voucher);

        Activity reopened = reopen(home, R.id.crdInFromJobWork);
        assertEquals("BUFF+CROM", ((Spinner) reopened.findViewById(R.id.spnProcess)).getSelectedItem());
        assertEquals(lines, rows(lines(reopened)));
        // The reopened total is 5.09 + 3 = 8.09, so the carat deduction is kept after saving.
        assertEquals("8.09", text(reopened, R.id.txtQtyTT));

        voucher = openFor(home, R.id.crdInFromJobWork, "Sai Buff and Chrome");
        click(voucher, R.id.layAddItems);
        Activity picker = next(voucher);
        // The party's stock is what went out less what came back: 10 − 5.09 = 4.91 and 6 − 3 = 3,
        // for 7.91 in all.
        assertEquals("Brass Tap Body 15mm|Stock: 4.91|\nBrass Elbow 20mm|Stock: 3|\n", rows(picker.findViewById(R.id.listView)));
        assertEquals("Total Stock: 7.91", text(picker, R.id.txtTotal));
    }

    @Test
    public void rejectedGoodsKeypadTypesWeightsAndTheRateDialogRepricesARow() {
        Home home = login("staff", "staff123", true);
        outForJobwork(home, "Krishna Buffing Works", "Brass Tap Body 15mm", "20", 0, "Brass Elbow 20mm", "6", 0);
        Activity voucher = openFor(home, R.id.crdRejectedGoods, "Krishna Buffing Works");

        Select_Items_Activity items = openItems(voucher);
        ListView list = items.findViewById(R.id.listView);
        tap(items, "Brass Tap Body 15mm");
        keys(items, "12..5");                                // a second dot is refused
        // On the item screen each row reads typed weight|product|stock, and the untyped Elbow row
        // has an empty first field.
        assertEquals("12.5|Brass Tap Body 15mm|Stock: 20|\n|Brass Elbow 20mm|Stock: 6|\n", rows(list));
        keys(items, "<3");                                   // clear takes off the last key
        tap(items, "Brass Elbow 20mm");
        keys(items, "2");
        // The title adds up the typed weights: 12.5 less its last key, then a 3, gives 12.3, and
        // 12.3 + 2 = 14.3.
        assertEquals("Weight: 14.3", text(items, R.id.txtTotalQTYTitle));
        tap(items, "Brass Tap Body 15mm");
        keys(items, "4");                                    // goes on from the weight it has
        // Typing 4 after tapping the Tap Body again turns 12.3 into 12.34.
        assertEquals("12.34|Brass Tap Body 15mm|Stock: 20|\n2|Brass Elbow 20mm|Stock: 6|\n", rows(list));
        done(voucher, items);
        // Back on the voucher, the lines are priced at BUFFING rates: 12.34 × 15 = 185.1 and 2 ×
        // 12 = 24.
        assertEquals("Brass Tap Body 15mm|12.34|15|185.1|\nBrass Elbow 20mm|2|12|24|\n", rows(lines(voucher)));

        // Tapping a line opens the rate dialog, filled with that line's name, rate and weight.
        clickRow(lines(voucher), 1);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertEquals("Brass Elbow 20mm", ((android.widget.TextView) rate.findViewById(R.id.txtDTitle)).getText().toString());
        assertEquals("12", ((EditText) rate.findViewById(R.id.edRate)).getText().toString());
        assertEquals("2", ((EditText) rate.findViewById(R.id.edWeight)).getText().toString());
        ((EditText) rate.findViewById(R.id.edRate)).setText("20");
        ((EditText) rate.findViewById(R.id.edWeight)).setText("5");
        rate.findViewById(R.id.layAdd).performClick();
        idle();
        // The dialog reprices only the tapped row: 5 × 20 = 100.
        assertEquals("Brass Tap Body 15mm|12.34|15|185.1|\nBrass Elbow 20mm|5|20|100|\n", rows(lines(voucher)));

        // Through the item screen again: the new weight is there and the new rate is kept.
        items = openItems(voucher);
        assertEquals("12.34|Brass Tap Body 15mm|Stock: 20|\n5|Brass Elbow 20mm|Stock: 6|\n", rows(items.findViewById(R.id.listView)));
        done(voucher, items);
        assertEquals("Brass Tap Body 15mm|12.34|15|185.1|\nBrass Elbow 20mm|5|20|100|\n", rows(lines(voucher)));
        // The totals are 12.34 + 5 = 17.34 in weight and 185.1 + 100 = 285.1 in amount.
        assertEquals("17.34", text(voucher, R.id.txtQtyTT));
        assertEquals("285.1", text(voucher, R.id.txtAmountTT));

        ListView rows = lines(voucher);
        // Deleting the first row leaves only the Elbow, and the totals drop to its 5 and 100.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.imgDelete).performClick();
        idle();
        assertEquals("Brass Elbow 20mm|5|20|100|\n", rows(lines(voucher)));
        assertEquals("5", text(voucher, R.id.txtQtyTT));
        assertEquals("100", text(voucher, R.id.txtAmountTT));
    }

    /**
     * This is the toast text the screens show when a service call fails.
     */
    private static final String OOPS = "!Oops something went wrong, please try again.";
    /**
     * Calls pointed at port 1 of the loopback address are expected to fail to connect, which is
     * how these tests force a service failure.
     */
    private static final String NOWHERE = "http://127.0.0.1:1/aService.asmx";
    /**
     * These are the five voucher cards of Home that the looping tests share.
     */
    private static final int[] VOUCHERS = {R.id.crdInFromSupplier, R.id.crdOutForJobWork, R.id.crdInFromJobWork,
            R.id.crdRejectedGoods, R.id.crdAdjustment};

    @Test
    public void voucherScreensLeaveNoSubmitDialogOnDestroyAndTellAFailedReopen() {
        Home home = login("staff", "staff123", true);
        outForJobwork(home, "Shivam Machining Works", "Brass Tap Body 15mm", "10", 0);
        for (int card : VOUCHERS) {
            Activity voucher = filled(home, card);
            // Submitting while held checks that destroying the screen mid-submit leaves no dialog
            // behind.
            hold();
            submit(voucher);
            assertFalse(destroyLeavesDialog(voucher));
            release();

            // A second, normal submit gives the list a row to reopen.
            submit(filled(home, card));
            click(home, card);
            Activity screen = next(home);
            List_Activity list = openList(screen);
            // Pointing service.url at the closed port makes the reopen fail with the Oops toast;
            // the real URL is put back so the next card's calls succeed.
            System.setProperty("service.url", NOWHERE);
            reopen(screen, list, 0);
            assertEquals(OOPS, ShadowToast.getTextOfLatestToast());
            System.setProperty("service.url", service.url());
        }
    }

    @Test
    public void fractionalWeightsAddUpOnACommaLocale() {
        Locale old = Locale.getDefault();
        // Under the German default locale the decimal separator is a comma, so these checks show
        // that weights and amounts still parse and print with a dot.
        Locale.setDefault(Locale.GERMANY);
        try {
            Home home = login("staff", "staff123", true);
            outForJobwork(home, "Shivam Machining Works", "Brass Tap Body 15mm", "10", 0);
            for (int card : VOUCHERS) {
                Activity voucher = filled(home, card);
                // Out For JobWork shows its total in a net-weight field, while the other screens
                // use the quantity total.
                assertEquals("1.25", text(voucher, card == R.id.crdOutForJobWork ? R.id.txtNetWeightTT : R.id.txtQtyTT));
                if (card != R.id.crdOutForJobWork) {
                    // The amount is 500 for Adjustment and In From Supplier and 25 for the other
                    // two; each is 1.25 times the rate that screen applies to the first product.
                    assertEquals(card == R.id.crdAdjustment || card == R.id.crdInFromSupplier ? "500" : "25", text(voucher, R.id.txtAmountTT));
                }
                submit(voucher);
                assertTrue("saved", voucher.isFinishing());
            }
        } finally {
            // The locale is restored in finally, so a failed assertion does not leave the German
            // locale to later tests.
            Locale.setDefault(old);
        }
    }

    @Test
    public void aRejectedRowTappedWhileTheRowsAreRecalculatedIsTheRowShown() {
        Home home = login("staff", "staff123", true);
        outForJobwork(home, "Krishna Buffing Works", "Brass Tap Body 15mm", "10", 0, "Brass Elbow 20mm", "6", 0);
        Activity voucher = openFor(home, R.id.crdRejectedGoods, "Krishna Buffing Works");
        Select_Items_Activity items = openItems(voucher);
        tap(items, "Brass Elbow 20mm");
        keys(items, "2");
        tap(items, "Brass Tap Body 15mm");
        keys(items, "3");
        done(voucher, items);

        // While held, the rate change to row 1 is stored but the rows are not yet recalculated, so
        // tapping row 0 must still open the Elbow, the row shown there.
        hold();
        clickRow(lines(voucher), 1);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edRate)).setText("20");
        ShadowDialog.getLatestDialog().findViewById(R.id.layAdd).performClick();
        runHeld();                                           // the rate is stored; the recalculation waits
        clickRow(lines(voucher), 0);
        assertEquals("Brass Elbow 20mm", ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtDTitle)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        release();
        // After release only the Tap Body takes the new rate, 3 × 20 = 60, and the Elbow keeps 2 ×
        // 12 = 24.
        assertEquals("Brass Elbow 20mm|2|12|24|\nBrass Tap Body 15mm|3|20|60|\n", rows(lines(voucher)));
    }

    @Test
    public void partyStockPickerTellsAFailedLoadLoadsAgainMatchesValuesAndWaitsForItsLookup() {
        Home home = login("staff", "staff123", true);
        outForJobwork(home, "Krishna Buffing Works", "Brass Tap Body 15mm", "10", 0, "Brass Elbow 20mm", "6", 0);
        Activity voucher = openFor(home, R.id.crdRejectedGoods, "Krishna Buffing Works");
        // With the service unreachable, opening the item screen shows the Oops toast and leaves
        // the list empty.
        System.setProperty("service.url", NOWHERE);
        Select_Items_Activity items = openItems(voucher);
        assertEquals(OOPS, ShadowToast.getTextOfLatestToast());
        ListView list = items.findViewById(R.id.listView);
        assertEquals("", rows(list));
        System.setProperty("service.url", service.url());
        // A search made after the URL is restored loads the stock again.
        search(items, "brass");
        assertEquals("|Brass Tap Body 15mm|Stock: 10|\n|Brass Elbow 20mm|Stock: 6|\n", rows(list));
        search(items, "productname");                        // a key name, in no row's values
        assertEquals("", rows(list));
        // An empty search brings every row back before any typing.
        search(items, "");

        tap(items, "Brass Elbow 20mm");
        keys(items, "2");
        hold();
        tap(items, "Brass Elbow 20mm");                      // stored: the keypad waits for its lookup
        assertEquals(View.GONE, items.findViewById(R.id.layKeyboard).getVisibility());
        release();
        // After release the lookup finishes and the keypad shows again.
        assertEquals(View.VISIBLE, items.findViewById(R.id.layKeyboard).getVisibility());
        keys(items, "5");
        done(voucher, items);
        // The 5 goes on from the stored 2, so 25 × 12 = 300.
        assertEquals("Brass Elbow 20mm|25|12|300|\n", rows(lines(voucher)));
    }

    @Test
    public void anAdjustmentKeepsItsProcessWhenAnotherGroupsAccountIsPickedAfterItems() {
        Home home = login("staff", "staff123", true);
        // The account is switched to a party of another process after a line is added, and the
        // spinner keeps BUFFING from the first party.
        Activity voucher = openFor(home, R.id.crdAdjustment, "Krishna Buffing Works");
        addLine(voucher, "Brass Elbow 20mm", "1", 0);
        click(voucher, R.id.laySupplier);
        pick(voucher, "Sai Buff and Chrome");
        assertEquals("Sai Buff and Chrome", text(voucher, R.id.edSupplier));
        assertEquals("BUFFING", ((Spinner) voucher.findViewById(R.id.spnProcess)).getSelectedItem());
    }

    /** Opens the card's voucher screen, picks its party and adds one line of 1.25 of the first product. */
    private static Activity filled(Home home, int card) {
        // Every card except Rejected Goods adds its line through enterVoucher; Rejected Goods
        // picks from the party's stock on the keypad screen, so it relies on the Out For JobWork
        // voucher saved first for Shivam Machining Works.
        if (card != R.id.crdRejectedGoods) {
            return enterVoucher(home, card, null, 0, "", "0 1.25");
        }
        Activity voucher = openFor(home, card, "Shivam Machining Works");
        Select_Items_Activity items = openItems(voucher);
        tap(items, "Brass Tap Body 15mm");
        keys(items, "1.25");
        done(voucher, items);
        return voucher;
    }

    // ------------------------------------------------------------------ helpers

    /** The position of the first row whose texts hold name. */
    private static int row(ListView list, String name) {
        // A name matches by substring of each row's rendered text, so when a name is part of
        // several rows the first one wins.
        String[] texts = rows(list).split("\n");
        for (int i = 0; i < texts.length; i++) {
            if (texts[i].contains(name)) {
                return i;
            }
        }
        // fail throws an AssertionError, so -1 is never returned.
        fail(name + " not in " + rows(list));
        return -1;
    }

    /** Taps the row holding name in the picker the caller started last, and hands it back. */
    private static void pick(Activity caller, String name) {
        Activity picker = next(caller);
        ListView list = picker.findViewById(R.id.listView);
        int position = row(list, name);
        // Picker rows must have their edit icon hidden, so a tap selects the row.
        assertEquals("a picker row has no edit icon", View.GONE,
                list.getAdapter().getView(position, null, list).findViewById(R.id.imgEdit).getVisibility());
        clickRow(list, position);
        returnResult(caller, picker);
    }

    /** Opens the card's voucher screen from Home and picks its party. */
    private static Activity openFor(Home home, int card, String party) {
        click(home, card);
        Activity voucher = next(home);
        click(voucher, R.id.laySupplier);
        pick(voucher, party);
        return voucher;
    }

    /** Adds a line through the screen's item dialog: the product from its picker, the weight, the carats. */
    private static void addLine(Activity voucher, String product, String weight, int carats) {
        click(voucher, R.id.layAddItems);
        // The dialog is read before pick starts the product picker, so this reference is the item
        // dialog itself.
        Dialog dialog = ShadowDialog.getLatestDialog();
        pick(voucher, product);
        // With 0 carats the spinner stays at its first entry.
        if (carats > 0) {
            ((Spinner) dialog.findViewById(R.id.spnCarat)).setSelection(carats);
        }
        ((EditText) dialog.findViewById(R.id.edWeight)).setText(weight);
        dialog.findViewById(R.id.layAdd).performClick();
        // idle runs the pending work, so the added line is in the list before the caller reads it.
        idle();
    }

    /** Saves an Out For JobWork voucher through its screen: the party, then product, weight, carats per line. */
    private static void outForJobwork(Home home, String party, Object... lines) {
        Activity voucher = openFor(home, R.id.crdOutForJobWork, party);
        // The lines arrive in threes: the product name, the weight string and the carat count as
        // an Integer.
        for (int i = 0; i < lines.length; i += 3) {
            addLine(voucher, (String) lines[i], (String) lines[i + 1], (Integer) lines[i + 2]);
        }
        submit(voucher);
        assertTrue("Out For JobWork saved", voucher.isFinishing());
    }

    private static Select_Items_Activity openItems(Activity rejectedGoods) {
        click(rejectedGoods, R.id.layAddItems);
        return (Select_Items_Activity) next(rejectedGoods);
    }

    private static void tap(Select_Items_Activity items, String product) {
        ListView list = items.findViewById(R.id.listView);
        clickRow(list, row(list, product));
    }

    /** Presses the keypad's keys: digits, '.' and '<' for clear. */
    private static void keys(Select_Items_Activity items, String keys) {
        int[] digits = {R.id.lay0, R.id.lay1, R.id.lay2, R.id.lay3, R.id.lay4, R.id.lay5, R.id.lay6, R.id.lay7, R.id.lay8, R.id.lay9};
        for (char key : keys.toCharArray()) {
            // A digit finds its key through key - '0', which is its index into digits.
            click(items, key == '.' ? R.id.layDot : key == '<' ? R.id.layClear : digits[key - '0']);
        }
    }

    private static void done(Activity rejectedGoods, Select_Items_Activity items) {
        click(items, R.id.layDone);
        returnResult(rejectedGoods, items);
    }

    /** The date daysAgo days before today, as the screens show it. */
    private static String day(int daysAgo) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -daysAgo);
        // Locale.US keeps this text the same whatever the default locale, which the comma-locale
        // test needs.
        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(calendar.getTime());
    }

    /** Sets the voucher's date through its date picker; returns it as the screen shows it. */
    private static String setDate(Activity voucher, int daysAgo) {
        click(voucher, R.id.layDate);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -daysAgo);
        // The picker takes the date as yyyy-MM-dd, while the screen shows dd-MM-yyyy.
        pickDate(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime()));
        assertEquals(day(daysAgo), text(voucher, R.id.edDate));
        return day(daysAgo);
    }

    private static ListView lines(Activity voucher) {
        return voucher.findViewById(R.id.listViewItem);
    }

    private static String header(Activity voucher) {
        // The header is joined as date|party|notes|process, the form the tests compare against.
        return text(voucher, R.id.edDate) + "|" + text(voucher, R.id.edSupplier) + "|" + text(voucher, R.id.edNotes) + "|"
                + ((Spinner) voucher.findViewById(R.id.spnProcess)).getSelectedItem();
    }

    /** The text of the snackbar the screen showed last. */
    private static String snack(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The last child of the content frame is taken as the snackbar.
        return texts(content.getChildAt(content.getChildCount() - 1));
    }

    /** Opens the card's voucher screen and its list icon; returns the list screen. */
    private static Activity openList(Home home, int card) {
        click(home, card);
        return openList(next(home));
    }

    private static String listed(Home home, int card) {
        return rows(openList(home, card).findViewById(R.id.listView));
    }

    /** Opens the card's list and the edit icon of its first row; returns the voucher screen it reopens. */
    private static Activity reopen(Home home, int card) {
        click(home, card);
        Activity voucher = next(home);
        return reopen(voucher, openList(voucher), 0);
    }

    /** Signs in as the admin and deletes the first row of the card's list; returns the list as it then loads. */
    private static String deleteAsAdmin(int card) {
        Home home = loginAdmin();
        // deleteOnlyVoucher removes the first row, and listing again shows what remains.
        deleteOnlyVoucher(openList(home, card).findViewById(R.id.listView));
        return listed(home, card);
    }
}
