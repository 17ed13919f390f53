package com.prinelio;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import static org.junit.Assert.assertEquals;

public class ListActivityTest extends AppTestBase {

    private static String shown(LocalDate day) {
        return day.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
    }

    @Test
    public void listShowsTheVouchersOfItsTypeAndTheSearchNarrowsThem() {
        Home home = login("staff", "staff123", true);
        LocalDate day = LocalDate.now().minusDays(1);
        submit(enterVoucher(home, R.id.crdOutForJobWork, day.toString(), 0, "To Shivam", "0 7"));
        submit(enterVoucher(home, R.id.crdOutForJobWork, null, 1, "", "1 2", "2 1.25"));
        submit(enterVoucher(home, R.id.crdInFromSupplier, null, 0, "Not an out", "0 9"));

        click(home, R.id.crdOutForJobWork);
        List_Activity list = openList(next(home));
        ListView rows = list.findViewById(R.id.listView);
        assertEquals("1)  Shivam Machining Works|Kiran Patel  |  " + shown(day) + "|To Shivam|7|\n"
                + "2)  Krishna Buffing Works|Kiran Patel  |  " + shown(LocalDate.now()) + "|3.25|\n", rows(rows));

        ((EditText) list.findViewById(R.id.edSearch)).setText("krishna");
        idle();
        assertEquals("2)  Krishna Buffing Works|Kiran Patel  |  " + shown(LocalDate.now()) + "|3.25|\n", rows(rows));
    }

    @Test
    public void vouchersOnEitherEndOfTheChosenRangeAreListed() {
        Home home = login("staff", "staff123", true);
        LocalDate start = LocalDate.now().minusDays(30), end = LocalDate.now().minusDays(20);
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
        assertEquals(View.GONE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.imgDelete).getVisibility());

        for (int card : new int[]{R.id.crdInFromSupplier, R.id.crdOutForJobWork}) {
            home = loginAdmin();
            click(home, card);
            Activity voucher = next(home);
            deleteOnlyVoucher(openList(voucher).findViewById(R.id.listView));
            assertEquals("", rows(openList(voucher).findViewById(R.id.listView)));
        }
    }
}
