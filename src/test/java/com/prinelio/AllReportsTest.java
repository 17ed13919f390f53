/*
 * Robolectric tests that drive the staff All Reports screen and the party All Transactions screen
 * end to end. Each test logs in, enters and submits vouchers through the voucher screens, then
 * opens a report and checks its rows, totals, filter labels and exported CSV. Helpers reduce rows
 * and totals to pipe- or space-joined strings, so a whole screen compares in one assertEquals.
 * day() gives picker input and shown() gives the displayed date, both counted back from today. The
 * service is started fresh with seed data for each test, so voucher TIDs count from 1 in each.
 */
package com.prinelio;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.utils.URLString;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** All Reports (staff) and All Transactions (party): rows, totals, filters and their CSV files. */
public class AllReportsTest extends AppTestBase {

    /**
     * This is the header of the unsorted All Reports file; every CSV line, this one included, ends
     * with a comma before its newline.
     */
    private static final String CSV_HEADER = "TID,Vch_date,LocationName,Voucher,AccountName,ProductName,Process,Carat,InKg,OutKg,Rate,Amount,\n";

    @Test
    public void allReportListsTheLinesBetweenTheChosenDatesWithTotalsAndExportsThem() throws IOException {
        Home home = login("staff", "staff123", true);
        // The vouchers from four days ago and from today fall outside the day(3) to day(1) range
        // picked below, so only TIDs 2 to 4 are listed.
        submit(enterVoucher(home, R.id.crdInFromSupplier, day(4), 0, "", "0 7"));
        submit(enterVoucher(home, R.id.crdInFromSupplier, day(3), 0, "", "0 10", "1 4"));
        // The line text reads product row, weight, then carat spinner row, and here it shows as
        // carat 2.
        submit(enterVoucher(home, R.id.crdOutForJobWork, day(2), 2, "", "0 6 2"));
        // Returning 2 kg from job work earns an amount of 2 × rate 30 = 60.
        submit(enterVoucher(home, R.id.crdInFromJobWork, day(1), 2, "", "0 2"));
        submit(enterVoucher(home, R.id.crdInFromSupplier, null, 1, "", "2 1"));

        click(home, R.id.crdAllReports);
        Activity report = next(home);
        // Nothing loads before Find Now, so there is nothing to export.
        click(report, R.id.imgRight);
        assertEquals("No data available", ShadowToast.getTextOfLatestToast());
        // Both ends of the range are inclusive, so the lines dated day(3) and day(1) are listed.
        click(report, R.id.layStartDate);
        pickDate(day(3));
        click(report, R.id.layEndDate);
        pickDate(day(1));
        click(report, R.id.layFindNow);
        String godown = "|Rajkot Main Godown|";
        // The row cells are TID, location, date, voucher, party, product, process, carat, In, Out,
        // rate and amount.
        String lines = "2" + godown + shown(3) + "|In From Supplier|Bharat Brass Castings|Brass Tap Body 15mm||0|10|0|400|4000|\n"
                + "2" + godown + shown(3) + "|In From Supplier|Bharat Brass Castings|Brass Elbow 20mm||0|4|0|350|1400|\n"
                // 2 carats of 0.005 come off the chrome plater's 6.
                + "3" + godown + shown(2) + "|Out For JobWork|Om Chrome Plating|Brass Tap Body 15mm|CROMING|2|0|5.99|30|0|\n"
                + "4" + godown + shown(1) + "|In From JobWork|Om Chrome Plating|Brass Tap Body 15mm|CROMING|0|2|0|30|60|\n";
        assertEquals(lines, rows(report.findViewById(R.id.listView)));
        // The totals read In, Out, Carat and Amount: In 10 + 4 + 2 = 16, Out 5.99, Carat 2, and
        // Amount 4000 + 1400 + 0 + 60 = 5460.
        assertEquals("16 5.99 2 5460", totals(report));

        // The file has the date before the location.
        String csvLines = lines.replaceAll("(?m)^(\\d+)\\|([^|]*)\\|([^|]*)\\|", "$1,$3,$2,").replace('|', ',');
        // The regex swaps each line's second and third cells, so "2|Rajkot Main Godown|date|"
        // becomes "2,date,Rajkot Main Godown,". The Total line puts Total under Process and the
        // sums under Carat, InKg, OutKg and Amount, leaving Rate empty.
        assertEquals(CSV_HEADER + csvLines + ",,,,,,Total,2,16,5.99,,5460,\n", exportCsv(report));
    }

    @Test
    public void eachFilterAloneAndTwoTogether() {
        Home home = login("staff", "staff123", true);
        // Voucher 1 is the supplier's, with both products; voucher 2 (party row 0, Shivam) also
        // has both, and voucher 3 (row 1, Krishna) has only the elbow.
        submit(enterVoucher(home, R.id.crdInFromSupplier, null, 0, "", "0 5", "1 3"));
        submit(enterVoucher(home, R.id.crdOutForJobWork, null, 0, "", "0 2", "1 1"));
        submit(enterVoucher(home, R.id.crdOutForJobWork, null, 1, "", "1 4"));
        click(home, R.id.crdAllReports);
        Activity report = next(home);

        // tap() toggles, so this ticks Krishna, and the tap after the assert unticks it and puts
        // the label back to All Party.
        tap(report, R.id.layParty, "krishna");
        assertEquals("1 Party Selected", text(report, R.id.txtParty));
        assertEquals("3 Brass Elbow 20mm\n", find(report));
        tap(report, R.id.layParty, "krishna");
        assertEquals("All Party", text(report, R.id.txtParty));

        tap(report, R.id.layItem, "elbow");
        assertEquals("1 Items Selected", text(report, R.id.txtItem));
        // find() lists each row as TID and product, so the elbow filter alone keeps one line from
        // each voucher.
        assertEquals("1 Brass Elbow 20mm\n2 Brass Elbow 20mm\n3 Brass Elbow 20mm\n", find(report));
        tap(report, R.id.layParty, "shivam");
        // Filters of different kinds combine: elbow and Shivam together leave only voucher 2's
        // elbow line.
        assertEquals("2 Brass Elbow 20mm\n", find(report));
        tap(report, R.id.layParty, "shivam");
        tap(report, R.id.layItem, "elbow");

        tap(report, R.id.layVoucher, "supplier");
        assertEquals("1 Voucher Selected", text(report, R.id.txtVoucher));
        // Only voucher 1 is In From Supplier, so both of its lines are listed.
        assertEquals("1 Brass Tap Body 15mm\n1 Brass Elbow 20mm\n", find(report));
        tap(report, R.id.layVoucher, "supplier");
        // This ticks the first voucher type matching "out"; with Shivam added, only voucher 2's
        // two lines remain.
        tap(report, R.id.layVoucher, "out");
        tap(report, R.id.layParty, "shivam");
        assertEquals("2 Brass Tap Body 15mm\n2 Brass Elbow 20mm\n", find(report));
    }

    @Test
    public void theProcessFilterFindsTheSavedVouchersOfThoseProcesses() {
        Home home = login("staff", "staff123", true);
        submit(enterVoucher(home, R.id.crdInFromSupplier, null, 0, "", "0 5"));
        // Party rows 0 to 3 make vouchers 2 to 5, which the asserts below show as MACHINING,
        // BUFFING, CROMING and BUFF+CROM; voucher 1 matches no process that is tapped.
        for (int party = 0; party < 4; party++) {
            submit(enterVoucher(home, R.id.crdOutForJobWork, null, party, "", "0 1"));
        }
        click(home, R.id.crdAllReports);
        Activity report = next(home);

        // The report's Buffing and CROM against the saved BUFFING and CROMING.
        tap(report, R.id.layProcess, "buffing");
        tap(report, R.id.layProcess, "crom");
        assertEquals("2 Process Selected", text(report, R.id.txtProcess));
        // With two processes ticked, processes() lists the TID and process of each matching
        // voucher.
        assertEquals("3 BUFFING\n4 CROMING\n", processes(report));

        tap(report, R.id.layProcess, "buffing");
        tap(report, R.id.layProcess, "crom");
        // MACHINING and BUFFCROM against the saved MACHINING and BUFF+CROM.
        tap(report, R.id.layProcess, "machining");
        tap(report, R.id.layProcess, "buffcrom");
        assertEquals("2 MACHINING\n5 BUFF+CROM\n", processes(report));
    }

    @Test
    public void theSortedReportSumsEachVoucherWithoutLocationProductRateAndAmount() throws IOException {
        Home home = login("staff", "staff123", true);
        submit(enterVoucher(home, R.id.crdInFromSupplier, null, 0, "", "0 10", "1 4"));
        submit(enterVoucher(home, R.id.crdOutForJobWork, null, 2, "", "0 6 2", "1 4 2"));
        click(home, R.id.crdAllReports);
        Activity report = next(home);

        // Ticking sort folds each voucher's lines into one row with summed weights and carats.
        click(report, R.id.chkSort);
        String today = shown(0);
        // Voucher 1 sums In 10 + 4 = 14; voucher 2 sums carats 2 + 2 = 4 and Out (6 − 0.01) + (4 −
        // 0.01) = 9.98.
        String sums = "1|" + today + "|In From Supplier|Bharat Brass Castings||0|14|0|\n"
                + "2|" + today + "|Out For JobWork|Om Chrome Plating|CROMING|4|0|9.98|\n";
        assertEquals(sums, rows(report.findViewById(R.id.listView)));
        // The sorted view hides Amount, so totals() leaves it out.
        assertEquals("14 9.98 4", totals(report));
        assertTrue(texts(report.getWindow().getDecorView()).contains("|ID|Date|Voucher|Party|Process|Carat|In KG|Out KG|1|"));
        assertEquals("TID,Vch_date,Voucher,AccountName,Process,Carat,InKg,OutKg,\n" + sums.replace('|', ',')
                + ",,,,Total,4,14,9.98,\n", exportCsv(report));

        // Unticking brings back the four product lines and the Amount total 4000 + 1400 = 5400,
        // since the chrome plating lines add 0.
        click(report, R.id.chkSort);
        assertEquals(4, ((ListView) report.findViewById(R.id.listView)).getAdapter().getCount());
        assertEquals("14 9.98 4 5400", totals(report));
    }

    @Test
    public void allTransactionsListThePartysLinesBetweenTheDatesWithTotalsAndExportThem() throws IOException {
        Home home = login("staff", "staff123", true);
        // Vouchers 1, 2 and 4 belong to party row 0, shivam; voucher 3 is row 1's and never
        // appears on shivam's screen.
        submit(enterVoucher(home, R.id.crdOutForJobWork, day(9), 0, "", "1 3"));
        submit(enterVoucher(home, R.id.crdOutForJobWork, day(2), 0, "", "0 10 2", "2 4"));
        submit(enterVoucher(home, R.id.crdOutForJobWork, day(1), 1, "", "1 5"));
        submit(enterVoucher(home, R.id.crdInFromJobWork, null, 0, "", "0 2.5"));

        Home party = login("shivam", "party123", false);
        click(party, R.id.crdAllTransaction);
        Activity transactions = next(party);
        ListView list = transactions.findViewById(R.id.listView);
        String lines = "2|" + shown(2) + "|Out For JobWork|Brass Tap Body 15mm|MACHINING|2|10|20|0|\n"
                + "2|" + shown(2) + "|Out For JobWork|Chrome Tap Handle|MACHINING|0|4|22|0|\n";
        String in = "4|" + shown(0) + "|In From JobWork|Brass Tap Body 15mm|MACHINING|0|-2.5|20|50|\n";
        // The opening range lists day(2) and today but not day(9), and the In From JobWork line
        // shows its 2.5 kg as -2.5.
        assertEquals(lines + in, rows(list));
        // The totals read Stock Qty, Amount and Carat: 10 + 4 − 2.5 = 11.5, amount 2.5 × 20 = 50,
        // and carat 2.
        assertEquals("11.5 50 2", transactionTotals(transactions));

        click(transactions, R.id.txtStartDate);
        pickDate(day(10));
        click(transactions, R.id.txtEndDate);
        pickDate(day(1));
        // Picking the dates reloads without any Find Now: day(9) joins at the top and today's
        // return drops out.
        lines = "1|" + shown(9) + "|Out For JobWork|Brass Elbow 20mm|MACHINING|0|3|18|0|\n" + lines;
        assertEquals(lines, rows(list));
        // The stock is 3 + 10 + 4 = 17, with amount 0 because the Out For JobWork lines carry 0.
        assertEquals("17 0 2", transactionTotals(transactions));

        // Total sits under Voucher, with the carat, stock and amount sums under their own columns.
        assertEquals("TID,Vch_date,Voucher,ProductName,Process,Carat,Stock Qty,Rate,Amount,\n" + lines.replace('|', ',')
                + ",,Total,,,2,17,,0,\n", exportCsv(transactions));
    }

    @Test
    public void weightsOfAMillionWithCentsNamesWithCommasAndACommaLocaleKeepTotalsAndCsvRight() throws IOException {
        Home home = loginAdmin();
        click(home, R.id.crdAddProduct);
        Activity items = next(home);
        click(items, R.id.fabAdd);
        Activity add = next(items);
        ((EditText) add.findViewById(R.id.edProductName)).setText("Tap, \"Big\"");
        for (int id : new int[]{R.id.edMACHINING, R.id.edBUFFING, R.id.edCROM, R.id.edBUFFCROM, R.id.edPurRate}) {
            ((EditText) add.findViewById(id)).setText("1");
        }
        click(add, R.id.layAdd);
        // Product row 3 is the product just added, and 1000000.5 + 0.37 must sum to exactly
        // 1000000.87.
        submit(enterVoucher(home, R.id.crdOutForJobWork, null, 0, "", "3 1000000.5", "0 0.37"));

        // The default locale is process-wide, so it is put back in finally for the tests that
        // follow.
        Locale old = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            click(home, R.id.crdAllReports);
            Activity report = next(home);
            click(report, R.id.chkSort);
            // The screen shows the voucher's summed 1000000.87 in the device's own format.
            assertTrue(rows(report.findViewById(R.id.listView)).contains("|1000000,87|"));
            click(report, R.id.chkSort);
            // The totals keep a dot and no grouping under the German locale, unlike the sorted row
            // above.
            assertEquals("0 1000000.87 0 0", totals(report));
            String line = "1," + shown(0) + ",Rajkot Main Godown,Out For JobWork,Shivam Machining Works,";
            // The CSV wraps the name in quotes, doubles its inner quotes and writes numbers with a
            // dot; the new product's MACHINING rate is 1 and the tap body's is 20.
            assertEquals(CSV_HEADER + line + "\"Tap, \"\"Big\"\"\",MACHINING,0,0,1000000.5,1,0,\n"
                    + line + "Brass Tap Body 15mm,MACHINING,0,0,0.37,20,0,\n"
                    + ",,,,,,Total,0,0,1000000.87,,0,\n", exportCsv(report));

            Home party = login("shivam", "party123", false);
            click(party, R.id.crdAllTransaction);
            Activity transactions = next(party);
            assertEquals("1000000.87 0 0", transactionTotals(transactions));
            line = "1," + shown(0) + ",Out For JobWork,";
            assertEquals("TID,Vch_date,Voucher,ProductName,Process,Carat,Stock Qty,Rate,Amount,\n"
                    + line + "\"Tap, \"\"Big\"\"\",MACHINING,0,1000000.5,1,0,\n"
                    + line + "Brass Tap Body 15mm,MACHINING,0,0.37,20,0,\n"
                    + ",,Total,,,0,1000000.87,,0,\n", exportCsv(transactions));
        } finally {
            Locale.setDefault(old);
        }
    }

    @Test
    public void aFailedExportOrLoadIsToldToTheUser() throws IOException {
        Home home = login("staff", "staff123", true);
        submit(enterVoucher(home, R.id.crdOutForJobWork, null, 0, "", "0 2"));
        click(home, R.id.crdAllReports);
        Activity report = next(home);
        click(report, R.id.layFindNow);
        Home party = login("shivam", "party123", false);
        click(party, R.id.crdAllTransaction);
        Activity transactions = next(party);

        // A file where the export folder should be.
        File folder = new File(URLString.RootPrintPath);
        // The real folder is moved aside and a plain file is put at its path, so writing the
        // export fails.
        File moved = new File(folder.getPath() + ".moved");
        // The parent must exist for createNewFile to succeed; when no folder exists yet, this
        // rename and the one in finally do nothing.
        folder.getParentFile().mkdirs();
        folder.renameTo(moved);
        assertTrue(folder.createNewFile());
        try {
            for (Activity screen : new Activity[]{report, transactions}) {
                // Resetting here makes the assert read this screen's toast rather than the
                // previous one.
                ShadowToast.reset();
                click(screen, R.id.imgRight);
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // The export runs off the main looper, so the test polls until the latest dialog
                // closes before reading the toast.
                waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
                idle();
                assertEquals("!Oops something went wrong, please try again.", ShadowToast.getTextOfLatestToast());
            }
        } finally {
            folder.delete();
            moved.renameTo(folder);
        }

        // With the service stopped, loading fails on both screens.
        service.stop();
        ShadowToast.reset();
        click(report, R.id.layFindNow);
        assertEquals("!Oops something went wrong, please try again.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // On All Transactions a picked start date reloads at once, so the failure toast shows
        // without any Find Now.
        click(transactions, R.id.txtStartDate);
        pickDate(day(2));
        assertEquals("!Oops something went wrong, please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFilterRowTappedWhileItsSearchRunsIsTheShownOneAndKeyNamesMatchNothing() {
        Home home = login("staff", "staff123", true);
        click(home, R.id.crdAllReports);
        Activity report = next(home);
        click(report, R.id.layParty);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.listViewD);

        // Holding queues any AsyncTask the typing starts, so row 0 is tapped while the list still
        // shows every party.
        hold();
        ((EditText) dialog.findViewById(R.id.edDSearch)).setText("krishna");
        clickRow(list, 0);
        release();
        // The ticked entry is the first of the full party list, the row shown when tapped, and not
        // the first match of the search.
        assertEquals("1", ((All_Report) report).partyArray.get(0).get(DynamicListDialog.key_isSelected));
        assertEquals("Krishna Buffing Works|\n", rows(list));

        ((EditText) dialog.findViewById(R.id.edDSearch)).setText("account");
        idle();
        // A term that appears in no party's shown text leaves the list empty.
        assertEquals("", rows(list));
        dialog.findViewById(R.id.crdDCancel).performClick();
        idle();
        // The tick made during the held search survives the later search and the dialog's close.
        assertEquals("1 Party Selected", text(report, R.id.txtParty));
    }

    private static String day(int daysAgo) {
        // This returns yyyy-MM-dd, the form that pickDate and enterVoucher take.
        return LocalDate.now().minusDays(daysAgo).toString();
    }

    private static String shown(int daysAgo) {
        // This returns dd-MM-yyyy, the form the report rows show.
        return LocalDate.now().minusDays(daysAgo).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
    }

    /** In, Out, Carat and (when shown) Amount totals of All Reports. */
    private static String totals(Activity report) {
        // Amount is hidden in the sorted view, so it is added only when shown.
        String amount = report.findViewById(R.id.txtTotalAmount).isShown() ? " " + text(report, R.id.txtTotalAmount) : "";
        return text(report, R.id.txtTotalInKG) + " " + text(report, R.id.txtTotalOutKG) + " " + text(report, R.id.txtTotalCarat) + amount;
    }

    private static String transactionTotals(Activity transactions) {
        return text(transactions, R.id.txtTotalStockQty) + " " + text(transactions, R.id.txtTotalAmount) + " " + text(transactions, R.id.txtTotalCarat);
    }

    /** Opens the filter's dialog, searches for what, taps (ticks or unticks) the first row found and closes it. */
    private static void tap(Activity report, int filter, String what) {
        click(report, filter);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edDSearch)).setText(what);
        // This lets the search filter the list before the first row is tapped.
        idle();
        clickRow(dialog.findViewById(R.id.listViewD), 0);
        dialog.findViewById(R.id.crdDCancel).performClick();
        idle();
    }

    /** Taps Find Now; returns each row's voucher ID and the given column. */
    private static String column(Activity report, int column) {
        click(report, R.id.layFindNow);
        StringBuilder sb = new StringBuilder();
        // Cell 0 is the TID; find() asks for cell 5, the product, and processes() for cell 6, the
        // process. An empty report gives one empty cell and cell[column] throws.
        for (String row : rows(report.findViewById(R.id.listView)).split("\n")) {
            String[] cell = row.split("\\|");
            sb.append(cell[0]).append(' ').append(cell[column]).append('\n');
        }
        return sb.toString();
    }

    private static String find(Activity report) {
        return column(report, 5);
    }

    private static String processes(Activity report) {
        return column(report, 6);
    }

    /** Exports the screen's CSV through its icon; returns the file the snackbar names. */
    private static String exportCsv(Activity activity) throws IOException {
        click(activity, R.id.imgRight);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // texts() joins the screen's TextViews with '|', so the file name ends at the next '|'.
        Pattern saved = Pattern.compile("Saved To: /PrineLio/Print/([^|]+)\\|");
        // The export completes off the main looper, so the test waits until the saved-to message
        // appears.
        waitFor(() -> saved.matcher(texts(activity.getWindow().getDecorView())).find());
        Matcher name = saved.matcher(texts(activity.getWindow().getDecorView()));
        name.find();
        return new String(Files.readAllBytes(Paths.get(URLString.RootPrintPath, name.group(1))), StandardCharsets.UTF_8);
    }

    @Test
    public void aReportDestroyedWhileItLoadsLeavesNoDialog() {
        Home[] homes = {loginAdmin(), login("shivam", "party123", false)};
        int[] cards = {R.id.crdAllReports, R.id.crdAllTransaction};
        for (int i = 0; i < cards.length; i++) {
            // Holding keeps each screen's first load under way while it is destroyed; release then
            // runs the held work after the destroy.
            hold();
            click(homes[i], cards[i]);
            // Any dialog still showing after the destroy fails the test.
            assertFalse(destroyLeavesDialog(next(homes[i])));
            release();
        }
    }
}
