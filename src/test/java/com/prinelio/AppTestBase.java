package com.prinelio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StockService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the service stand-in on a free port with the seed data, points the app's service setting
 * at it, and runs each AsyncTask's background work at once so that idling the main looper finishes
 * a screen's work.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.MediaScanner.class)
public abstract class AppTestBase {
    protected StockService service;

    @Before
    public void startService() throws Exception {
        service = StockService.start(0, Paths.get("stubs", "seed.txt"));
        System.setProperty("service.url", service.url());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TempData.Activity_Array.clear();
        TempData.Selected_Item_Array.clear();
        TempData.Item_Array.clear();
        held.clear();
    }

    @After
    public void stopService() {
        service.stop();
        System.clearProperty("service.url");
    }

    /** Signs in through the Login screen and opens the Home it starts. */
    protected static Home login(String user, String password, boolean staff) {
        Login login = start(Login.class);
        ((EditText) login.findViewById(R.id.edUsername)).setText(user);
        ((EditText) login.findViewById(R.id.edPassword)).setText(password);
        click(login, staff ? R.id.layStaff : R.id.layParty);
        click(login, R.id.crdLogin);
        return (Home) next(login);
    }

    protected static Home loginAdmin() {
        return login("admin", "admin123", true);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until condition holds (work on the screens' own threads), for up to 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            SystemClock.sleep(20);
            idle();
        }
    }

    /** AsyncTasks started between hold() and release() wait here, so a test can act while one is under way. */
    private static final List<Runnable> held = new ArrayList<>();

    protected static void hold() {
        ShadowPausedAsyncTask.overrideExecutor(held::add);
    }

    /** Runs the background work of the tasks held so far, then their completions; tasks they start stay held. */
    protected static void runHeld() {
        List<Runnable> work = new ArrayList<>(held);
        held.clear();
        work.forEach(Runnable::run);
        idle();
    }

    /** Stops holding, and runs every held task to its end. */
    protected static void release() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        runHeld();
    }

    /** Destroys the activity as Android does on rotation or leaving; true if a dialog still shows. */
    protected static boolean destroyLeavesDialog(Activity activity) {
        new Instrumentation().callActivityOnDestroy(activity);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    /** Android's media scanner as the host gives it: each scanned file is reported back to the caller. */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                if (callback != null) {
                    callback.onScanCompleted(path, Uri.fromFile(new File(path)));
                }
            }
        }
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    protected static <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent());
    }

    /** Opens the activity that the given one started last, as Android would. */
    protected static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        try {
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Brings an activity back to the front after the screen it started has finished, as Android does. */
    protected static void comeBack(Activity activity) {
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnRestart(activity);
        instrumentation.callActivityOnStart(activity);
        instrumentation.callActivityOnResume(activity);
        idle();
    }

    /** Hands the finished activity's result to the one that started it for a result. */
    protected static void returnResult(Activity caller, Activity finished) {
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Types term into the screen's search box, as a user would, and lets the search run. */
    protected static void search(Activity activity, String term) {
        ((EditText) activity.findViewById(R.id.edSearch)).setText(term);
        idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of a list's rows, each row's TextViews joined with '|'. */
    protected static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            sb.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
        }
        return sb.toString();
    }

    protected static String texts(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + "|" : "";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /**
     * Opens a voucher screen from Home's card and fills it as a user would: the date ("yyyy-MM-dd",
     * null for today) from the date picker, the party (row of its picker; -1 for none), the notes,
     * and the lines, each "productRow weight" or "productRow weight carats" (product from the item
     * picker, carats from the dialog's spinner). Returns the screen, not yet submitted.
     */
    protected static Activity enterVoucher(Home home, int card, String date, int partyRow, String notes, String... lines) {
        click(home, card);
        Activity voucher = next(home);
        if (date != null) {
            click(voucher, R.id.layDate);
            pickDate(date);
        }
        if (partyRow >= 0) {
            click(voucher, R.id.laySupplier);
            Activity picker = next(voucher);
            clickRow(picker.findViewById(R.id.listView), partyRow);
            returnResult(voucher, picker);
        }
        ((EditText) voucher.findViewById(R.id.edNotes)).setText(notes);
        for (String line : lines) {
            String[] part = line.split(" ");
            click(voucher, R.id.layAddItems);
            Dialog item = ShadowDialog.getLatestDialog();
            Activity picker = next(voucher);
            clickRow(picker.findViewById(R.id.listView), Integer.parseInt(part[0]));
            returnResult(voucher, picker);
            if (part.length > 2) {
                ((Spinner) item.findViewById(R.id.spnCarat)).setSelection(Integer.parseInt(part[2]));
                idle();
            }
            ((EditText) item.findViewById(R.id.edWeight)).setText(part[1]);
            item.findViewById(R.id.layAdd).performClick();
            idle();
        }
        return voucher;
    }

    /** Taps Submit and answers YES to the confirmation. */
    protected static void submit(Activity voucher) {
        click(voucher, R.id.laySubmit);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Sets the date picker of the latest dialog to date ("yyyy-MM-dd") and taps Ok. */
    protected static void pickDate(String date) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String[] ymd = date.split("-");
        ((DatePicker) shadowOf(dialog).getView()).updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the voucher screen's list icon; returns the List_Activity it opens. */
    protected static List_Activity openList(Activity voucher) {
        click(voucher, R.id.imgRight);
        return (List_Activity) next(voucher);
    }

    /** Taps the edit icon of the list's row; returns the voucher screen that reopens the voucher. */
    protected static Activity reopen(Activity voucher, List_Activity list, int row) {
        ListView listView = list.findViewById(R.id.listView);
        listView.getAdapter().getView(row, null, listView).findViewById(R.id.imgEdit).performClick();
        returnResult(voucher, list);
        return next(voucher);
    }

    /** Taps the delete icon of the list's only voucher (it must show), confirms, and checks the list is then empty. */
    protected static void deleteOnlyVoucher(ListView rows) {
        View delete = rows.getAdapter().getView(0, null, rows).findViewById(R.id.imgDelete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", rows(rows));
    }
}
