/*
 * Checks the voucher list screen reached from a Home card: which vouchers it shows, how a date
 * range and a search narrow it, and the admin-only delete. Each test saves vouchers with
 * enterVoucher and submit first, then opens the list through the voucher screen's list icon.
 * Failures are forced by pointing service.url at a closed local port. hold and release keep a
 * search or a load waiting while a delete or a destroy happens.
 */
package com.prinelio;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ListActivityTest extends AppTestBase {

    /**
     * Formats a day the way list rows and date fields show it.
     */
    private static String shown(LocalDate day) {
        return day.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
    }

    @Test
    public void listShowsTheVouchersOfItsTypeAndTheSearchNarrowsThem() {
        Home home = login("staff", "staff123", true);
        LocalDate day = LocalDate.now().minusDays(1);
        // These are a voucher from yesterday with notes and one line of 7, one from today with
        // lines of 2 and 1.25, and an In From Supplier voucher that must not appear in this list.
        submit(enterVoucher(home, R.id.crdOutForJobWork, day.toString(), 0, "To Shivam", "0 7"));
        submit(enterVoucher(home, R.id.crdOutForJobWork, null, 1, "", "1 2", "2 1.25"));
        submit(enterVoucher(home, R.id.crdInFromSupplier, null, 0, "Not an out", "0 9"));

        click(home, R.id.crdOutForJobWork);
        List_Activity list = openList(next(home));
        ListView rows = list.findViewById(R.id.listView);
        // The second row has no notes, so its date is followed directly by the total, 2 + 1.25 =
        // 3.25.
        assertEquals("1)  Shivam Machining Works|Kiran Patel  |  " + shown(day) + "|To Shivam|7|\n"
                + "2)  Krishna Buffing Works|Kiran Patel  |  " + shown(LocalDate.now()) + "|3.25|\n", rows(rows));

        ((EditText) list.findViewById(R.id.edSearch)).setText("krishna");
        // A lower-case search still matches the party name.
        idle();
        assertEquals("2)  Krishna Buffing Works|Kiran Patel  |  " + shown(LocalDate.now()) + "|3.25|\n", rows(rows));
    }

    @Test
    public void vouchersOnEitherEndOfTheChosenRangeAreListed() {
        Home home = login("staff", "staff123", true);
        LocalDate start = LocalDate.now().minusDays(30), end = LocalDate.now().minusDays(20);
        // Vouchers are saved one day before, on, and one day after each end of the range, each
        // with its ISO date as its notes.
        for (LocalDate day : new LocalDate[]{start.minusDays(1), start, end, end.plusDays(1)}) {
            submit(enterVoucher(home, R.id.crdInFromSupplier, day.toString(), 0, day.toString(), "0 1"));
        }
        click(home, R.id.crdInFromSupplier);
        List_Activity list = openList(next(home));
        click(list, R.id.txtStartDate);
        pickDate(start.toString());
        click(list, R.id.txtEndDate);
        pickDate(end.toString());
        assertEquals(shown(start) + " " + shown(end), text(list, R.id.txtStartDate) + " " + text(list, R.id.txtEndDate));
        // Only the two dated on the ends remain, so both ends of the range are inclusive.
        assertEquals("2)  Bharat Brass Castings|Kiran Patel  |  " + shown(start) + "|" + start + "|1|\n"
                + "3)  Bharat Brass Castings|Kiran Patel  |  " + shown(end) + "|" + end + "|1|\n", rows(list.findViewById(R.id.listView)));
    }

    @Test
    public void onlyAnAdminSeesTheDeleteIconAndDeletesAfterConfirming() {
        Home home = login("staff", "staff123", true);
        submit(enterVoucher(home, R.id.crdInFromSupplier, null, 0, "", "0 1"));
        submit(enterVoucher(home, R.id.crdOutForJobWork, null, 0, "", "0 1"));
        click(home, R.id.crdInFromSupplier);
        ListView rows = openList(next(home)).findViewById(R.id.listView);
        // A staff login sees the delete icon hidden.
        assertEquals(View.GONE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.imgDelete).getVisibility());

        for (int card : new int[]{R.id.crdInFromSupplier, R.id.crdOutForJobWork}) {
            home = loginAdmin();
            click(home, card);
            Activity voucher = next(home);
            deleteOnlyVoucher(openList(voucher).findViewById(R.id.listView));
            assertEquals("", rows(openList(voucher).findViewById(R.id.listView)));
        }
    }

    @Test
    public void theListMatchesValuesDeletesTheTappedRowDuringASearchAndTellsFailures() {
        Home home = login("staff", "staff123", true);
        submit(enterVoucher(home, R.id.crdInFromSupplier, null, 0, "First", "0 1"));
        submit(enterVoucher(home, R.id.crdInFromSupplier, null, 1, "Second", "0 2"));
        home = loginAdmin();
        click(home, R.id.crdInFromSupplier);
        List_Activity list = openList(next(home));
        ListView rows = list.findViewById(R.id.listView);
        // second is the text after the first row's newline, the row expected to survive the
        // delete.
        String both = rows(rows), second = both.substring(both.indexOf('\n') + 1);
        search(list, "narration");                           // a key name, in no row's values
        assertEquals("", rows(rows));
        search(list, "");

        hold();
        search(list, "kiran");                               // both rows match; the search waits
        // The delete taps the first row while the search is held; after release only the second
        // row remains, so the tapped row is the one deleted.
        delete(rows);
        release();
        assertEquals(second, rows(rows));

        // With the service unreachable the delete fails, the Oops toast shows and the rows stay as
        // they were.
        System.setProperty("service.url", "http://127.0.0.1:1/aService.asmx");
        delete(rows);
        assertEquals("!Oops something went wrong, please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(second, rows(rows));
        int toasts = ShadowToast.shownToastCount();
        click(list, R.id.txtEndDate);
        pickDate(LocalDate.now().toString());
        // The failed reload after picking an end date shows exactly one more toast and empties the
        // list.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("", rows(rows));

        hold();
        click(list, R.id.txtEndDate);
        pickDate(LocalDate.now().toString());
        // A load still held when the list is destroyed must leave no dialog behind.
        assertFalse(destroyLeavesDialog(list));
        release();
    }

    /** Taps the delete icon of the first row and confirms. */
    private static void delete(ListView rows) {
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.imgDelete).performClick();
        // Pressing the alert's positive button confirms the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
