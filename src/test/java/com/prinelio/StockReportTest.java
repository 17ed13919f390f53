/*
 * Drives the stock reports against a locally started stock service. Each test logs in, enters
 * vouchers with enterVoucher() and submit(), then opens a report from Home and compares its rows,
 * totals and CSV export with the quantities those vouchers imply. Dates are written as days before
 * today: day() feeds the voucher and range pickers, and shown() gives the dd-MM-yyyy text the
 * screens and files carry. export() and exportFails() both tap the export icon and confirm the
 * dialog. export() reads the saved file back, while exportFails() blocks the export folder to
 * provoke the failure toast. Further tests cover search, taps during a pending search, screens
 * destroyed mid-load and a stopped service.
 */
package com.prinelio;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.utils.URLString;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StockService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stock reports: godown stock, a party's stock and its dated details, all parties' stock, and their CSV exports. */
public class StockReportTest extends AppTestBase {

    @Test
    public void godownStockFollowsTheVouchersAndItsDetailsExportToCsv() throws Exception {
        Home home = login("staff", "staff123", true);
        // Godown stock traced: the tap body gets 12.5 in, 5 out to job work and 2 back, giving
        // 9.5; the elbow keeps its 8.
        submit(enterVoucher(home, R.id.crdInFromSupplier, day(10), 0, "", "0 12.5", "1 8"));
        submit(enterVoucher(home, R.id.crdOutForJobWork, day(9), 0, "", "0 5"));
        submit(enterVoucher(home, R.id.crdInFromJobWork, day(3), 0, "", "0 2"));

        click(home, R.id.crdReport2);
        Activity godown = next(home);
        ListView products = godown.findViewById(R.id.listView);
        // Products with no movements, here the chrome handle, are left out of the godown list.
        assertEquals("Brass Tap Body 15mm|Stock: 9.5|\nBrass Elbow 20mm|Stock: 8|\n", rows(products));
        ((EditText) godown.findViewById(R.id.edSearch)).setText("TAP");
        // The search ignores case: TAP matches Tap.
        idle();
        assertEquals("Brass Tap Body 15mm|Stock: 9.5|\n", rows(products));

        clickRow(products, 0);
        Activity details = next(godown);
        assertEquals("Brass Tap Body 15mm", text(details, R.id.txtTitle));
        // Outgoing vouchers show as negative quantities; the lines appear oldest first, which here
        // is also the order they were entered.
        assertEquals("Bharat Brass Castings|In From Supplier | " + shown(10) + "|12.5|\n"
                + "Shivam Machining Works|Out For JobWork | " + shown(9) + "|-5|\n"
                + "Shivam Machining Works|In From JobWork | " + shown(3) + "|2|\n", rows(details.findViewById(R.id.listView)));
        // The total label pads the value after the colon with spaces.
        assertEquals("Stock:   9.5", text(details, R.id.txtStockTotal));
        // The CSV puts the date before the voucher and ends with a Total Stock row whose other
        // columns are empty.
        assertEquals("AccountName,Vch_date,Voucher,Stock,\n"
                + "Bharat Brass Castings," + shown(10) + ",In From Supplier,12.5,\n"
                + "Shivam Machining Works," + shown(9) + ",Out For JobWork,-5,\n"
                + "Shivam Machining Works," + shown(3) + ",In From JobWork,2,\n"
                + "Total Stock,,,9.5,\n", export(details));
    }

    @Test
    public void jobWorkPartyStockAndItsDetailsBetweenTwoDatesExportToCsv() throws Exception {
        Home home = login("staff", "staff123", true);
        // Sends 10 of product row 0 and 4 of row 1 out to party row 0.
        submit(enterVoucher(home, R.id.crdOutForJobWork, day(10), 0, "", "0 10", "1 4"));
        submit(enterVoucher(home, R.id.crdOutForJobWork, day(8), 1, "", "0 1"));   // Krishna's, not Shivam's
        submit(enterVoucher(home, R.id.crdInFromJobWork, day(5), 0, "", "0 3"));
        submit(enterVoucher(home, R.id.crdOutForJobWork, day(2), 0, "", "0 4"));

        click(home, R.id.crdReport1);
        Activity parties = next(home);
        clickRow(parties.findViewById(R.id.listView), 0);
        Activity stock = next(parties);
        // Party row 0's tap body: 10 out, 3 back and 4 out again gives 11; the other party's 1 is
        // not counted here.
        assertEquals("Brass Tap Body 15mm|Stock: 11|\nBrass Elbow 20mm|Stock: 4|\n", rows(stock.findViewById(R.id.listView)));
        // The total adds both products, 11 + 4.
        assertEquals("Total Stock: 15", text(stock, R.id.txtTotal));

        clickRow(stock.findViewById(R.id.listView), 0);
        Activity details = next(stock);
        assertEquals("Shivam Machining Works|Brass Tap Body 15mm", text(details, R.id.txtTitle) + "|" + text(details, R.id.txtTitle2));
        // The last week: what went out ten days ago is the opening.
        assertEquals(shown(7) + "|" + shown(0), text(details, R.id.txtStartDate) + "|" + text(details, R.id.txtEndDate));
        // Seen from the party, the signs flip: goods coming back are -3 and goods sent out are +4.
        assertEquals("In From JobWork|" + shown(5) + "|-3|\nOut For JobWork|" + shown(2) + "|4|\n", rows(details.findViewById(R.id.listView)));
        // Closing is the opening plus the lines: 10 - 3 + 4 = 11.
        assertEquals("Opening: 10|Closing: 11", text(details, R.id.txtOpening) + "|" + text(details, R.id.txtStockTotal));
        // The export puts Opening and Closing rows around the lines and names the product on each
        // line.
        assertEquals("ProductName,Vch_date,Voucher,Quantity,\nOpening,,,10,\n"
                + "Brass Tap Body 15mm," + shown(5) + ",In From JobWork,-3,\n"
                + "Brass Tap Body 15mm," + shown(2) + ",Out For JobWork,4,\nClosing,,,11,\n", export(details));

        // A range from 12 to 4 days ago holds the first and third vouchers; the one 2 days ago
        // falls after it.
        setRange(details, 12, 4);
        assertEquals("Out For JobWork|" + shown(10) + "|10|\nIn From JobWork|" + shown(5) + "|-3|\n", rows(details.findViewById(R.id.listView)));
        // Nothing comes before the range, so the opening is 0 and the closing is 10 - 3 = 7.
        assertEquals("Opening: 0|Closing: 7", text(details, R.id.txtOpening) + "|" + text(details, R.id.txtStockTotal));
    }

    @Test
    public void aPartySeesItsOwnStockAndItsDetails() {
        Home home = login("staff", "staff123", true);
        // Out to party row 0: 6.5 of product row 1 and 2 of row 2.
        submit(enterVoucher(home, R.id.crdOutForJobWork, day(9), 0, "", "1 6.5", "2 2"));
        submit(enterVoucher(home, R.id.crdOutForJobWork, day(1), 1, "", "1 3"));     // Krishna's
        submit(enterVoucher(home, R.id.crdInFromJobWork, day(1), 0, "", "0 1.25"));  // party row 0: Brass Elbow

        home = login("shivam", "party123", false);
        click(home, R.id.crdStockReportParty);
        Activity stock = next(home);
        // The party sees only its own stock: elbow 6.5 - 1.25 = 5.25 and chrome 2, with none of
        // the other party's 3.
        assertEquals("Brass Elbow 20mm|Stock: 5.25|\nChrome Tap Handle|Stock: 2|\n", rows(stock.findViewById(R.id.listView)));
        // 5.25 + 2 = 7.25.
        assertEquals("Total Stock: 7.25", text(stock, R.id.txtTotal));

        clickRow(stock.findViewById(R.id.listView), 0);
        Activity details = next(stock);
        assertEquals("Shivam Machining Works|Brass Elbow 20mm", text(details, R.id.txtTitle) + "|" + text(details, R.id.txtTitle2));
        // Within the default range only the return a day ago is a line; the voucher nine days ago
        // becomes the 6.5 opening.
        assertEquals("In From JobWork|" + shown(1) + "|-1.25|\n", rows(details.findViewById(R.id.listView)));
        assertEquals("Opening: 6.5|Closing: 5.25", text(details, R.id.txtOpening) + "|" + text(details, R.id.txtStockTotal));
    }

    @Test
    public void allPartyReportGivesEachPartysStockOfAProductAndItsDetails() {
        Home home = login("staff", "staff123", true);
        submit(enterVoucher(home, R.id.crdOutForJobWork, day(3), 0, "", "0 10"));
        // Party row 1 gets 4 of the tap body and 2 of the elbow.
        submit(enterVoucher(home, R.id.crdOutForJobWork, day(2), 1, "", "0 4", "1 2"));
        submit(enterVoucher(home, R.id.crdInFromJobWork, day(1), 0, "", "0 3"));

        click(home, R.id.crdAllPartyReport);
        Activity products = next(home);
        // All parties together per product: tap body 10 + 4 - 3 = 11, elbow 2, and chrome still
        // listed at 0.
        assertEquals("Brass Tap Body 15mm|Stock: 11|\nBrass Elbow 20mm|Stock: 2|\nChrome Tap Handle|Stock: 0|\n",
                rows(products.findViewById(R.id.listView)));

        clickRow(products.findViewById(R.id.listView), 0);
        Activity parties = next(products);
        assertEquals("Brass Tap Body 15mm", text(parties, R.id.txtTitle));
        // Each party that moved the product is a row with its own balance: 10 - 3 = 7 and 4.
        assertEquals("Shivam Machining Works|7|\nKrishna Buffing Works|4|\n", rows(parties.findViewById(R.id.listView)));

        clickRow(parties.findViewById(R.id.listView), 1);
        Activity details = next(parties);
        assertEquals("Krishna Buffing Works|Brass Tap Body 15mm", text(details, R.id.txtTitle) + "|" + text(details, R.id.txtTitle2));
        assertEquals("Out For JobWork|" + shown(2) + "|4|\n", rows(details.findViewById(R.id.listView)));
        // This party had nothing before its one voucher, so its opening is 0.
        assertEquals("Opening: 0|Closing: 4", text(details, R.id.txtOpening) + "|" + text(details, R.id.txtStockTotal));
    }

    @Test
    public void aRangeBeforeAnyVoucherHasNoLinesNothingToExportAndZeroBalances() {
        Home home = login("staff", "staff123", true);
        submit(enterVoucher(home, R.id.crdOutForJobWork, day(3), 0, "", "0 10"));
        click(home, R.id.crdReport1);
        Activity parties = next(home);
        clickRow(parties.findViewById(R.id.listView), 0);
        Activity stock = next(parties);
        clickRow(stock.findViewById(R.id.listView), 0);
        Activity details = next(stock);

        // The range from 30 to 20 days ago ends before the only voucher, three days ago.
        setRange(details, 30, 20);
        assertEquals("", rows(details.findViewById(R.id.listView)));
        // Both balances are 0 because the voucher falls after the range.
        assertEquals("Opening: 0|Closing: 0", text(details, R.id.txtOpening) + "|" + text(details, R.id.txtStockTotal));
        click(details, R.id.imgRight);
        // Exporting with no lines is answered with this toast.
        assertEquals("No data available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aProductNoPartyHoldsShowsNoStockAndNoParty() {
        Home home = login("staff", "staff123", true);
        submit(enterVoucher(home, R.id.crdInFromSupplier, day(3), 0, "", "2 5"));   // in the godown only
        submit(enterVoucher(home, R.id.crdOutForJobWork, day(2), 0, "", "1 2"));
        submit(enterVoucher(home, R.id.crdInFromJobWork, day(1), 0, "", "0 2"));     // all of it back

        click(home, R.id.crdAllPartyReport);
        Activity products = next(home);
        // Only stock held by parties counts here, so the chrome handle received into the godown
        // also shows 0.
        assertEquals("Brass Tap Body 15mm|Stock: 0|\nBrass Elbow 20mm|Stock: 0|\nChrome Tap Handle|Stock: 0|\n",
                rows(products.findViewById(R.id.listView)));
        clickRow(products.findViewById(R.id.listView), 2);
        Activity parties = next(products);
        assertEquals("Chrome Tap Handle", text(parties, R.id.txtTitle));
        // A product that no party ever received lists no party at all.
        assertEquals("", rows(parties.findViewById(R.id.listView)));

        clickRow(products.findViewById(R.id.listView), 1);
        parties = next(products);
        assertEquals("Brass Elbow 20mm", text(parties, R.id.txtTitle));
        // A party that received the elbow and returned all of it is still listed, at 0.
        assertEquals("Shivam Machining Works|0|\n", rows(parties.findViewById(R.id.listView)));
    }

    @Test
    public void theSearchesMatchValuesOnlyAndATapDuringASearchPicksTheShownRow() {
        Home home = login("staff", "staff123", true);
        submit(enterVoucher(home, R.id.crdInFromSupplier, day(3), 0, "", "0 12.5", "1 8"));
        submit(enterVoucher(home, R.id.crdOutForJobWork, day(2), 0, "", "0 5", "1 2"));

        Activity items = start(All_Party_Stock_Activity.class);     // the item picker
        searchThenTapFirstRow(items);
        // The tapped row's product is returned under ProductName.
        assertEquals("Brass Tap Body 15mm", shadowOf(items).getResultIntent().getStringExtra("ProductName"));

        click(home, R.id.crdAllPartyReport);
        Activity products = next(home);
        // The same check runs on the product list and then on the parties of the product it
        // opened.
        Activity parties = next(searchThenTapFirstRow(products));
        assertEquals("Brass Tap Body 15mm", text(parties, R.id.txtTitle));
        assertEquals("Shivam Machining Works", text(next(searchThenTapFirstRow(parties)), R.id.txtTitle));

        click(home, R.id.crdReport2);
        assertEquals("Brass Tap Body 15mm", text(next(searchThenTapFirstRow(next(home))), R.id.txtTitle));

        click(home, R.id.crdReport1);
        Activity jobParties = next(home);
        clickRow(jobParties.findViewById(R.id.listView), 0);
        // Here the product name is the second title, below the party name.
        assertEquals("Brass Tap Body 15mm", text(next(searchThenTapFirstRow(next(jobParties))), R.id.txtTitle2));
    }

    @Test
    public void aScreenDestroyedWhileItLoadsLeavesNoDialog() {
        for (Class<? extends Activity> screen : Arrays.asList(All_Party_Stock_Activity.class, All_Party_Stock_Activity2.class,
                All_Party_Stock_Report_Activity.class, Godown_Stock_Activity.class, Party_Stock_Activity.class,
                Godown_Stock_Details_Activity.class, Party_Stock_Report_Details_Activity.class)) {
            // Each screen starts between hold() and release(); destroyLeavesDialog(start(screen))
            // must be false, and on failure the assertion message is the screen's class name.
            hold();
            assertFalse(screen.getSimpleName(), destroyLeavesDialog(start(screen)));
            release();
        }
    }

    @Test
    public void aFailedLoadTellsTheUserAndShowsNoRowsOfAnEarlierRange() {
        Home home = login("staff", "staff123", true);
        submit(enterVoucher(home, R.id.crdOutForJobWork, day(3), 0, "", "0 10"));
        click(home, R.id.crdReport1);
        Activity parties = next(home);
        clickRow(parties.findViewById(R.id.listView), 0);
        Activity stock = next(parties);
        clickRow(stock.findViewById(R.id.listView), 0);
        Activity details = next(stock);
        assertEquals("Out For JobWork|" + shown(3) + "|10|\n", rows(details.findViewById(R.id.listView)));

        // With the service stopped, every later load fails.
        service.stop();
        setRange(details, 5, 2);
        assertEquals(OOPS, ShadowToast.getTextOfLatestToast());
        // Rows from the earlier range are cleared after the failed load instead of being kept.
        assertEquals("", rows(details.findViewById(R.id.listView)));
        for (Class<? extends Activity> screen : Arrays.asList(All_Party_Stock_Activity.class, All_Party_Stock_Activity2.class,
                All_Party_Stock_Report_Activity.class, Godown_Stock_Activity.class, Party_Stock_Activity.class,
                Godown_Stock_Details_Activity.class)) {
            // Counting toasts before and after proves that starting the screen shows exactly one
            // new toast, not merely that the latest text matches.
            int toasts = ShadowToast.shownToastCount();
            start(screen);
            assertEquals(screen.getSimpleName(), toasts + 1, ShadowToast.shownToastCount());
            assertEquals(OOPS, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void theCsvExportsQuoteNamesWriteAPointInAnyLocaleAndTellAFailure() throws Exception {
        // The shared service is replaced by one seeded from a copy of the seed file in which a
        // product and a supplier are renamed to contain a comma and quotes.
        service.stop();
        Path seed = Files.createTempFile("seed", ".txt");
        Files.write(seed, new String(Files.readAllBytes(Paths.get("stubs", "seed.txt")), StandardCharsets.UTF_8)
                .replace("Brass Tap Body 15mm", "Brass Tap Body, 15mm \"A\"").replace("Bharat Brass Castings", "Bharat Brass, Rajkot")
                .getBytes(StandardCharsets.UTF_8));
        service = StockService.start(0, seed);
        // The new service's URL reaches the app through the service.url property.
        System.setProperty("service.url", service.url());
        Home home = login("staff", "staff123", true);
        submit(enterVoucher(home, R.id.crdInFromSupplier, day(10), 0, "", "0 12.5"));
        submit(enterVoucher(home, R.id.crdOutForJobWork, day(3), 0, "", "0 2.25"));

        Locale locale = Locale.getDefault();
        // German number formats use a decimal comma, so the expected 12.5 and -2.25 show that the
        // export writes a point regardless of locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            click(home, R.id.crdReport2);
            Activity godown = next(home);
            clickRow(godown.findViewById(R.id.listView), 0);
            Activity details = next(godown);
            // A name containing a comma is wrapped in double quotes.
            assertEquals("AccountName,Vch_date,Voucher,Stock,\n"
                    + "\"Bharat Brass, Rajkot\"," + shown(10) + ",In From Supplier,12.5,\n"
                    + "Shivam Machining Works," + shown(3) + ",Out For JobWork,-2.25,\n"
                    + "Total Stock,,,10.25,\n", export(details));
            exportFails(details);

            click(home, R.id.crdReport1);
            Activity parties = next(home);
            clickRow(parties.findViewById(R.id.listView), 0);
            Activity stock = next(parties);
            clickRow(stock.findViewById(R.id.listView), 0);
            details = next(stock);
            // Quotes inside the name are doubled and the whole field is quoted.
            assertEquals("ProductName,Vch_date,Voucher,Quantity,\nOpening,,,0,\n"
                    + "\"Brass Tap Body, 15mm \"\"A\"\"\"," + shown(3) + ",Out For JobWork,2.25,\nClosing,,,2.25,\n", export(details));
            exportFails(details);
        } finally {
            // Restored even when an assertion fails, so later tests keep the original locale.
            Locale.setDefault(locale);
        }
    }

    // ------------------------------------------------------------------ helpers

    private static final String OOPS = "!Oops something went wrong, please try again.";

    /**
     * On a search screen: a key name matches no row; then, while the search for other text waits,
     * taps the first row shown. Returns the screen.
     */
    private static Activity searchThenTapFirstRow(Activity screen) {
        ListView list = screen.findViewById(R.id.listView);
        EditText search = screen.findViewById(R.id.edSearch);
        // The unfiltered rows are kept so the test can check that clearing the search restores
        // them.
        String shown = rows(list);
        // The text name matches no row, because the search looks at the rows' values and not at
        // their field names.
        search.setText("name");
        idle();
        assertEquals(screen.getClass().getSimpleName(), "", rows(list));
        search.setText("");
        idle();
        assertEquals(shown, rows(list));
        // hold() keeps the search for zz waiting, so the tap hits row 0 of the list still shown;
        // release() in finally lets later steps run even if the tap throws.
        hold();
        search.setText("zz");
        try {
            clickRow(list, 0);
        } finally {
            release();
        }
        return screen;
    }

    /** Puts a file where the export folder goes, exports, checks the user is told, and puts the folder back. */
    private static void exportFails(Activity screen) throws Exception {
        // The real export folder is renamed aside and a plain file is created at its path, so
        // writing into that folder fails.
        File folder = new File(URLString.RootPrintPath), kept = new File(folder + ".kept");
        assertTrue(folder.renameTo(kept) && folder.createNewFile());
        try {
            click(screen, R.id.imgRight);
            // Confirms the export through the dialog's positive button.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The failure toast can arrive after the click returns, so the test waits until it
            // shows.
            waitFor(() -> OOPS.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Deletes the blocking file and renames the folder back; the assertion fails the test
            // if either step fails.
            assertTrue(folder.delete() && kept.renameTo(folder));
        }
    }

    /** The date daysAgo days before today, as yyyy-MM-dd for the voucher's date picker. */
    private static String day(int daysAgo) {
        return LocalDate.now().minusDays(daysAgo).toString();
    }

    /** The date daysAgo days before today, as the screens and the CSV files show it. */
    private static String shown(int daysAgo) {
        return LocalDate.now().minusDays(daysAgo).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
    }

    /** Picks the details' start date, then its end date, through their date pickers. */
    private static void setRange(Activity details, int startDaysAgo, int endDaysAgo) {
        // The start date is set before the end date, and the final check confirms both labels show
        // the picked days.
        click(details, R.id.txtStartDate);
        pickDate(day(startDaysAgo));
        click(details, R.id.txtEndDate);
        pickDate(day(endDaysAgo));
        assertEquals(shown(startDaysAgo) + "|" + shown(endDaysAgo), text(details, R.id.txtStartDate) + "|" + text(details, R.id.txtEndDate));
    }

    /** Taps the export icon and Yes; checks the snackbar names the file saved; returns that CSV file's text. */
    private static String export(Activity screen) throws Exception {
        // After the click and the confirmation, the test waits until the window's texts contain
        // Saved To.
        click(screen, R.id.imgRight);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> texts(screen.getWindow().getDecorView()).contains("Saved To: "));
        String shown = texts(screen.getWindow().getDecorView());
        // The file name must be an 8-digit date, an underscore, a 6-digit time and .csv, followed
        // by an Open action at the end of the shown texts.
        Matcher saved = Pattern.compile("\\|Saved To: /PrineLio/Print/(\\d{8}_\\d{6}\\.csv)\\|Open\\|$").matcher(shown);
        assertTrue(shown, saved.find());
        // The file is read from the export folder under the name captured from the snackbar.
        return new String(Files.readAllBytes(Paths.get(URLString.RootPrintPath, saved.group(1))), StandardCharsets.UTF_8);
    }
}
