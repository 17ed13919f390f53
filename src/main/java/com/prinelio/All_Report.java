/*
 * Builds a date-range report screen that fetches rows from a remote service, totals their carat,
 * in-kg, out-kg and amount values, lists them, and can export them to a CSV file. At start it
 * loads the party, item and voucher choice lists and a fixed process list. SelectAsync then turns
 * the entries flagged as selected in those lists into comma-joined ID strings and summary labels.
 * DataAsync sends the dates, those IDs and the sort flag, replaces dataArray and the running
 * totals, and rebuilds the list adapter. The sort flag drops the location, product, rate and
 * amount columns from both the list and the CSV. Each background load is a new AsyncTask that
 * cancels the one before it.
 */
package com.prinelio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.utils.ConvertDate;
import com.utils.GetDataFromSVC;
import com.utils.GetJsonData;
import com.utils.MySession;
import com.utils.OB;
import com.utils.ToastMsg;
import com.utils.URLString;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class All_Report extends AppCompatActivity {

    /**
     * Rows of the last report load. DataAsync replaces this list rather than clearing it. The
     * adapter, the CSV writer and the export button's empty check all read whatever list is
     * current.
     */
    ArrayList<HashMap<String, String>> dataArray = new ArrayList<>();

    /**
     * Choice lists for the four filter dialogs. SelectAsync reads each map's selection flag to
     * build the request IDs. The voucher, party and item lists come from OtherDataAsync, and the
     * process list is built locally.
     */
    ArrayList<HashMap<String, String>> voucherArray = new ArrayList<>();
    ArrayList<HashMap<String, String>> partyArray = new ArrayList<>();
    ArrayList<HashMap<String, String>> itemArray = new ArrayList<>();
    ArrayList<HashMap<String, String>> processArray = new ArrayList<>();

    /**
     * Used for every displayed and exported number: at most two decimals, no fixed width, and a
     * '.' decimal point in every locale, so a CSV cell never gains a comma. For example, 12.0 shows
     * as "12".
     */
    DecimalFormat decimalFormat = new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US));

    ListView listView;
    Date dStartDate, dEndDate;
    TextView txtVoucher;
    TextView txtParty;
    TextView txtItem;
    TextView txtProcess;

    CheckBox chkSort;

    LinearLayout layVoucher, layParty, layItem, layProcess ,layStartDate,layEndDate,layFindNow;

    /**
     * Filter values sent with each report request. "0" is the value when nothing is chosen, which
     * the labels show as "All ...". Otherwise the value is a comma-joined ID list. Only
     * SelectAsync.onPostExecute writes these fields.
     */
    String mSelectedAccountID = "0";
    String mSelectedItemsID = "0";
    String mSelectedProcessID = "0";
    String mSelectedVoucherID = "0";

    /**
     * Mirrors chkSort. It decides which columns the list and the CSV show, and whether DataAsync
     * sums Amount.
     */
    boolean isSort = false;
    TextView txtTotalInKG, txtTotalOutKG, txtTotalCarat, txtTotalAmount;

    /**
     * These fields are replaced on every load because an AsyncTask instance can execute only once.
     * They are also read by onDestroy to cancel any running load.
     */
    DataAsync dataAsync;
    SelectAsync selectAsync;
    OtherDataAsync otherDataAsync;

    View vTotalAmount;

    View vProductName, vLocation, vRate,vAmount;

    View vProductNameTotal, vLocationTotal, vRateTotal;

    TextView txtProductName, txtLocation, txtRate,txtAmount;

    TextView txtProductNameTotal, txtLocationTotal, txtRateTotal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.all_report);

        ImageView imgLeft, imgRight;

        imgLeft = findViewById(R.id.imgLeft);
        imgRight = findViewById(R.id.imgRight);

        TextView txtTitle;

        txtTitle = findViewById(R.id.txtTitle);

        imgLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The right-hand header icon becomes the CSV export button.
        imgRight.setImageResource(R.drawable.excell_icon);

        imgRight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // Export uses the rows of the last completed load. With no rows loaded, it shows a
                // toast instead of the confirm dialog.
                if (dataArray.size() != 0) {
                    try {

                        AlertDialog.Builder builder = new AlertDialog.Builder(All_Report.this);

                        builder.setMessage("Are you sure do you want to generate excel?");

                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.dismiss();

                                try {
                                    // A failure to create or write the file inside the worker
                                    // thread is reported there. This catch only covers the checked
                                    // exception the method declares.
                                    exportDataInCSV();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.dismiss();
                            }
                        });
                        builder.create().show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    ToastMsg.mToastMsg(getApplicationContext(), "No data available", Toast.LENGTH_LONG);
                }

            }
        });

        listView = findViewById(R.id.listView);

        txtStockTotal = findViewById(R.id.txtStockTotal);

        txtOpening = findViewById(R.id.txtOpening);

        txtStartDate = findViewById(R.id.txtStartDate);
        txtEndDate = findViewById(R.id.txtEndDate);

        txtParty = findViewById(R.id.txtParty);
        txtItem = findViewById(R.id.txtItem);
        txtProcess = findViewById(R.id.txtProcess);
        txtVoucher = findViewById(R.id.txtVoucher);

        layParty = findViewById(R.id.layParty);
        layItem = findViewById(R.id.layItem);
        layProcess = findViewById(R.id.layProcess);
        layVoucher = findViewById(R.id.layVoucher);
        layStartDate = findViewById(R.id.layStartDate);
        layEndDate = findViewById(R.id.layEndDate);

        layFindNow = findViewById(R.id.layFindNow);

        txtTotalInKG = findViewById(R.id.txtTotalInKG);
        txtTotalOutKG = findViewById(R.id.txtTotalOutKG);
        txtTotalAmount = findViewById(R.id.txtTotalAmount);

        vTotalAmount = findViewById(R.id.vTotalAmount);

        txtTotalCarat = findViewById(R.id.txtTotalCarat);

        chkSort = findViewById(R.id.chkSort);

        vLocation = findViewById(R.id.vLocation);
        vProductName = findViewById(R.id.vProductName);
        vRate = findViewById(R.id.vRate);
        vAmount = findViewById(R.id.vAmount);

        txtLocation = findViewById(R.id.txtLocation);
        txtProductName = findViewById(R.id.txtProductName);
        txtRate = findViewById(R.id.txtRate);
        txtAmount = findViewById(R.id.txtAmount);

        vLocationTotal = findViewById(R.id.vLocationTotal);
        vProductNameTotal = findViewById(R.id.vProductNameTotal);
        vRateTotal = findViewById(R.id.vRateTotal);

        txtLocationTotal = findViewById(R.id.txtLocationTotal);
        txtProductNameTotal = findViewById(R.id.txtProductNameTotal);
        txtRateTotal = findViewById(R.id.txtRateTotal);

        // Idle task objects are created up front so that onDestroy and the call... methods can
        // call isCancelled() and cancel() without null checks.
        selectAsync = new SelectAsync();
        dataAsync = new DataAsync();
        otherDataAsync = new OtherDataAsync();

        // The screen title is the "Name" value stored in the login session.
        txtTitle.setText(MySession.getLogin(getApplicationContext(),"Name"));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            }
        });

        // Choosing a date only stores it. The report reloads when Find Now is pressed or the sort
        // box changes.
        layStartDate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                myDatePicker(txtStartDate,true);
            }
        });

        layEndDate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                myDatePicker(txtEndDate,false);
            }
        });

        layFindNow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                callData();
            }
        });

        layParty.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // The dialog gets partyArray itself and shows each entry's "AccountName". onSelect
                // ignores the map it receives and recounts every list, so the counts come from the
                // flags stored in the list maps.
                new DynamicListDialog(All_Report.this, "Party", partyArray, "AccountName", "", new DynamicListDialog.onSelectListener() {
                    @Override
                    public void onSelect(HashMap<String, String> selectedHash) {

                        callSelectAsync();

                    }

                    // No recount runs on cancel, so the labels and IDs keep their previous values.
                    @Override
                    public void onCancel() {


                    }
                }).show();

            }
        });

        layItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same pattern as the party filter, showing each item's "ProductName".
                new DynamicListDialog(All_Report.this, "Items", itemArray, "ProductName", "", new DynamicListDialog.onSelectListener() {
                    @Override
                    public void onSelect(HashMap<String, String> selectedHash) {

                        callSelectAsync();

                    }

                    @Override
                    public void onCancel() {

                    }
                }).show();

            }
        });

        layProcess.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // The process list shows "ProcessName". SelectAsync also sends that name, not the
                // ID, to the service.
                new DynamicListDialog(All_Report.this, "Process", processArray, "ProcessName", "", new DynamicListDialog.onSelectListener() {
                    @Override
                    public void onSelect(HashMap<String, String> selectedHash) {

                        callSelectAsync();

                    }

                    @Override
                    public void onCancel() {


                    }
                }).show();

            }
        });

        layVoucher.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // Voucher entries show their "Voucher" text, and their selected Vch_id values
                // become the voucher filter.
                new DynamicListDialog(All_Report.this, "Voucher", voucherArray, "Voucher", "", new DynamicListDialog.onSelectListener() {
                    @Override
                    public void onSelect(HashMap<String, String> selectedHash) {

                        callSelectAsync();

                    }

                    @Override
                    public void onCancel() {

                    }
                }).show();

            }
        });

        // Unlike filter and date changes, toggling sort reloads the report immediately.
        chkSort.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                isSort = b;
                callData();
            }
        });

        // Each bound is kept in three forms: a Date for comparisons, day-month-year text for
        // display, and year-month-day text for the request. All three must change together.
        dStartDate = ConvertDate.lastWeek();
        txtStartDate.setText(ConvertDate.getDateToDMY(dStartDate));
        sStartDate = ConvertDate.getDateToYMD(dStartDate);

        dEndDate = new Date();
        txtEndDate.setText(ConvertDate.getDateToDMY(dEndDate));
        sEndDate = ConvertDate.getDateToYMD(dEndDate);

        // No report is requested here. SelectAsync over lists that are still empty gives "All ..."
        // labels and "0" IDs, and rows load on Find Now or a sort toggle.
        callOtherData();

        callSelectAsync();

    }

    /**
     * Writes the picked date into txt and the matching start or end fields. isStartDate selects
     * which bound is checked against the other.
     */
    public void myDatePicker(TextView txt, final boolean isStartDate) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(All_Report.this);
        DatePicker datePicker = new DatePicker(this);
        builder.setTitle("Set Date");
        builder.setView(datePicker);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                int year = datePicker.getYear();
                int month = datePicker.getMonth();
                int day = datePicker.getDayOfMonth();

                // DatePicker months count from 0, hence the +1. For example, January 5 becomes
                // "5-1-" followed by the year.
                Date dSelected = ConvertDate.getDateFromDMY(day + "-" + (month + 1) + "-" + year);

                // A start later than the end is refused unless both fall on the same calendar day.
                // The day check compares the year-month-day strings, so a start on the end's own
                // day passes even if its time is later.
                if (isStartDate) {
                    if (dSelected.getTime() > dEndDate.getTime() ) {
                        if (ConvertDate.getDateToYMD(dSelected).equals(sEndDate)){

                        }else {

                            if (!sEndDate.equals("")){
                                ToastMsg.mToastMsg(getApplicationContext(), "Please select start date less than end Date", Toast.LENGTH_LONG);
                                return;
                            }

                        }
                        
                    }

                    // The date is accepted only after the check above passes. The stored string,
                    // the shown text and the Date object are then updated together.
                    sStartDate = ConvertDate.getDateToYMD(dSelected);
                    txt.setText(ConvertDate.getDateToDMY(dSelected));
                    dStartDate = dSelected;
                } else {
                    // Mirror of the start check: an end before the start is refused unless both
                    // share the same year-month-day string.
                    if (dSelected.getTime() < dStartDate.getTime()) {
                        if (ConvertDate.getDateToYMD(dSelected).equals(sStartDate)){

                        }else {
                            if (!sStartDate.equals("")){
                                ToastMsg.mToastMsg(getApplicationContext(), "Please select end date greater than start Date", Toast.LENGTH_LONG);
                                return;
                            }
                        }

                    }

                    sEndDate = ConvertDate.getDateToYMD(dSelected);
                    txt.setText(ConvertDate.getDateToDMY(dSelected));
                    dEndDate = dSelected;
                }


            }
        });
        builder.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // cancel(true) also interrupts a task's background work. SelectAsync shows no dialog, so
        // only the other two need dismissing below.
        if (!dataAsync.isCancelled()) {
            dataAsync.cancel(true);
        }

        if (!otherDataAsync.isCancelled()) {
            otherDataAsync.cancel(true);
        }

        if (!selectAsync.isCancelled()) {
            selectAsync.cancel(true);
        }

        // The cancelled loads never reach onPostExecute, so their dialogs are closed here.
        if (dataAsync.pd != null && dataAsync.pd.isShowing()) {
            dataAsync.pd.dismiss();
        }
        if (otherDataAsync.pd != null && otherDataAsync.pd.isShowing()) {
            otherDataAsync.pd.dismiss();
        }
    }

    /**
     * Cancelling first means a superseded load can no longer reach onPostExecute and overwrite the
     * list with older rows. Same pattern for the two methods below.
     */
    public void callData() {
        if (!dataAsync.isCancelled()) {
            dataAsync.cancel(true);
        }
        dataAsync = new DataAsync();
        dataAsync.execute();
    }

    public void callSelectAsync() {
        if (!selectAsync.isCancelled()) {
            selectAsync.cancel(true);
        }
        selectAsync = new SelectAsync();
        selectAsync.execute();
    }

    public void callOtherData() {
        if (!otherDataAsync.isCancelled()) {
            otherDataAsync.cancel(true);
        }
        otherDataAsync = new OtherDataAsync();
        otherDataAsync.execute();
    }

    /**
     * Full path of the latest export. The writer thread and the media-scan callback both read it.
     */
    String filename = "";

    /**
     * Writes the currently loaded rows and totals to a new CSV under URLString.RootPrintPath. The
     * file is named from the current date-time, so each export creates a new file. The folder and
     * its missing parents are created.
     */
    public void exportDataInCSV() throws IOException {
        filename = "";
        File folder = new File(URLString.RootPrintPath);

        if (!folder.exists()) {
            folder.mkdirs();
        }

        // The name comes from the current date-time, and the path becomes RootPrintPath + "/" +
        // that name with ".csv".
        String sFileName = ConvertDate.getCurrendDateTimeName() + ".csv";

        filename = folder.toString() + "/" + sFileName;

        // An indeterminate, non-cancellable progress dialog. The worker thread below dismisses it
        // after writing ends.
        final ProgressDialog progressDialog = ProgressDialog.show(All_Report.this, "Excel Generating", "Please Wait...", true);

        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            }
        };


        // File writing runs off the UI thread behind the progress dialog. The dialog is dismissed
        // and the writer closed whether writing succeeds or throws; a failure is told to the user.
        new Thread() {

            public void run() {
                FileWriter fw = null;
                try {
                    fw = new FileWriter(filename);

                    // header row
                    fw.append("TID");
                    fw.append(',');
                    fw.append("Vch_date");
                    fw.append(',');
                    // Sort mode omits the LocationName, ProductName, Rate and Amount columns, the
                    // same ones the list hides. The header text for some columns comes straight
                    // from the key constants.
                    if (!isSort) {
                        fw.append(key_LocationName);
                        fw.append(',');
                    }
                    fw.append("Voucher");
                    fw.append(',');
                    fw.append(key_AccountName);
                    fw.append(',');
                    if (!isSort) {
                        fw.append(key_ProductName);
                        fw.append(',');
                    }
                    fw.append("Process");
                    fw.append(',');
                    fw.append("Carat");
                    fw.append(',');
                    fw.append("InKg");
                    fw.append(',');
                    fw.append("OutKg");
                    fw.append(',');
                    if (!isSort) {

                        fw.append("Rate");
                        fw.append(',');
                        fw.append("Amount");
                        fw.append(',');
                    }
                    fw.append('\n');

                    // Every cell, including the last, is followed by a comma, so each row ends
                    // with ",\n". The total row keeps the same cell count.
                    for (int i = 0; i < dataArray.size(); i++) {
                        HashMap<String, String> dataHash = dataArray.get(i);


                        // add data in csv
                        fw.append(getS("" + dataHash.get("T_id")));
                        fw.append(',');
                        // The date passes through getS first and then ConvertDate.yyTOdd2.
                        fw.append(ConvertDate.yyTOdd2(getS("" + dataHash.get("Vch_date"))));
                        fw.append(',');
                        if (!isSort) {
                            fw.append(getS("" + dataHash.get(key_LocationName)));
                            fw.append(',');
                        }
                        fw.append(getS("" + dataHash.get("Voucher")));
                        fw.append(',');
                        fw.append(getS("" + dataHash.get(key_AccountName)));
                        fw.append(',');
                        if (!isSort) {
                            fw.append(getS("" + dataHash.get(key_ProductName)));
                            fw.append(',');
                        }
                        fw.append(getS("" + dataHash.get("Process")));
                        fw.append(',');
                        // Numeric cells go through getF, so they are never quoted, and unparsable
                        // values are written as "0".
                        fw.append(getF(dataHash.get("Carat")));
                        fw.append(',');
                        fw.append(getF(dataHash.get(key_InKg)));
                        fw.append(',');
                        fw.append(getF(dataHash.get(key_OutKg)));
                        fw.append(',');
                        if (!isSort) {
                            fw.append(getF(dataHash.get(key_Rate)));
                            fw.append(',');
                            fw.append(getF(dataHash.get(key_Amount)));
                            fw.append(',');
                        }

                        fw.append('\n');
                    }

                    // Blank cells put "Total" under the Process column. That is 6 blanks in full
                    // mode and 4 in sort mode, matching the omitted Location and Product columns.
                    fw.append("");
                    fw.append(',');
                    fw.append("");
                    fw.append(',');
                    if (!isSort) {
                        fw.append("");
                        fw.append(',');
                    }
                    fw.append("");
                    fw.append(',');
                    fw.append("");
                    fw.append(',');
                    if (!isSort) {
                        fw.append("");
                        fw.append(',');
                    }
                    fw.append("Total");
                    fw.append(',');
                    // Totals are the fields summed by the last DataAsync run, not recomputed from
                    // the rows. For example, a carat total of 3.756 is written as "3.76".
                    fw.append(decimalFormat.format(fCarat));
                    fw.append(',');
                    fw.append(decimalFormat.format(fInKG));
                    fw.append(',');
                    fw.append(decimalFormat.format(fOutKG));
                    fw.append(',');
                    // Rate has no total, so its cell stays blank before the Amount total.
                    if (!isSort) {
                        fw.append("");
                        fw.append(',');
                        fw.append(decimalFormat.format(fAmount));
                        fw.append(',');
                    }
                    fw.append('\n');

                    fw.close();

                    final String s = "Saved To: /PrineLio/Print/" + sFileName;

                    // Scanning the file yields a content Uri. The Open action is offered only when
                    // the scanned path equals this export's filename, and uriFile is stored just
                    // before it.
                    MediaScannerConnection.scanFile(All_Report.this, new String[]{filename}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String s1, Uri uri) {

                            Log.e("ExternalStorage", "Scanned " + s1 + ":");
                            Log.e("strDownloadedFile", "--" + filename);
                            Log.e("ExternalStorage", "-> uri=" + uri);

                            if (s1.equals(filename)) {
                                uriFile = uri;
                                Snackbar snackbar = Snackbar.make(listView, s, Snackbar.LENGTH_LONG);
                                snackbar.setAction("Open", new OpenFileListener());
                                snackbar.show();

                            }

                        }
                    });

                } catch (Exception e) {
                    // This catch runs on the worker thread, so the toast is posted to the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastMsg.mToastMsg(getApplicationContext(), "!Oops something went wrong, please try again.", Toast.LENGTH_LONG);
                        }
                    });
                } finally {
                    try {
                        if (fw != null) fw.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Reached after both the success and the failure paths, so the progress dialog
                // always closes.
                handler.sendEmptyMessage(0);
                progressDialog.dismiss();
            }
        }.start();

    }

    /**
     * Maps the literal text "null" (in any case) to an empty string, quotes text holding a comma,
     * quote or line break as a CSV field (inner quotes doubled), and returns everything else
     * unchanged.
     */
    public String getS(String s) {
        // For example, the text 5" pipe becomes "5"" pipe" with the outer quotes added. An empty
        // string passes through unchanged.
        if (s.toLowerCase().equals("null")) {
            return "";
        } else if (s.contains(",") || s.contains("\"") || s.contains("\n")) {
            return "\"" + s.replace("\"", "\"\"") + "\"";
        } else {
            return s;
        }
    }

    /**
     * Parses a number and formats it with "##.##": at most two decimals, trailing zeros dropped,
     * no grouping. For example, "3.456" gives "3.46", "2.50" gives "2.5", and "abc" or a missing
     * value is logged and written as "0".
     */
    public String getF(String s) {
        double f = 0;

        try {
            f = Double.parseDouble("" + s);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return decimalFormat.format(f);
    }

    /**
     * Set by the scan callback of the latest export before its Open action appears, so the action
     * opens that file.
     */
    Uri uriFile;

    /**
     * Snackbar action shown after a successful export. It opens the file through showFile.
     */
    public class OpenFileListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            showFile();
        }

    }

    private void showFile() {

        // On API 24 and later, a StrictMode method is invoked by reflection. A failure is only
        // logged, and the view intent is still attempted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {

            // Asks any app that handles text/csv to show uriFile, granting it read access. If no
            // app resolves, startActivity throws and the catch shows a toast.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uriFile, "text/csv");
            startActivity(intent);
        } catch (Exception e) {
            ToastMsg.mToastMsg(getApplicationContext(), "No app found for view CSV file", Toast.LENGTH_LONG);
            e.printStackTrace();
        }

    }

    /**
     * Year-month-day strings sent as StartDate and EndDate. onCreate fills both, and myDatePicker
     * replaces them.
     */
    String sStartDate = "";
    String sEndDate = "";
    /**
     * Running totals. DataAsync resets them in onPreExecute and sums them in the background, and
     * the list footer and the CSV total row both read them.
     */
    double fInKG = 0, fOutKG = 0, fAmount = 0, fCarat = 0;
    TextView txtStockTotal, txtOpening;
    TextView txtStartDate, txtEndDate;


    /**
     * Loads one report: it resets state and shows a dialog on the UI thread, calls the service in
     * the background, then shows rows, totals and the matching columns.
     */
    private class DataAsync extends AsyncTask<Void, Void, Void> {

        ProgressDialog pd;
        String Result = "";
        String sIsSortReport = "";

        @Override
        protected void onPreExecute() {

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            pd = new ProgressDialog(All_Report.this);
            pd.setMessage("Please Wait...");
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
            super.onPreExecute();

            // Fresh rows and zero totals are set before the request. If the call throws before
            // dataArray is reassigned, the list shows empty with zero totals instead of the
            // previous report.
            dataArray = new ArrayList<>();

            fInKG = 0;
            fOutKG = 0;
            fAmount = 0;
            fCarat = 0;

            // Reading the checkbox here keeps a Find Now load in line with the box, even if isSort
            // was changed elsewhere.
            isSort = chkSort.isChecked();

            if (isSort){
                sIsSortReport = "1";
            }else {
                sIsSortReport = "0";
            }


        }

        @Override
        protected Void doInBackground(Void... urls) {

            try {
                // Each filter is "0" or a comma-joined list from SelectAsync. For example,
                // AccountId may be "5,9" and Process "'MACHINING','CROM'".
                List nameValuePairs = new ArrayList<>();
                //SP data
                nameValuePairs.add(OB.SetData("StartDate", sStartDate));
                nameValuePairs.add(OB.SetData("EndDate", sEndDate));
                nameValuePairs.add(OB.SetData("AccountId", mSelectedAccountID));
                nameValuePairs.add(OB.SetData("ProductId", mSelectedItemsID));
                nameValuePairs.add(OB.SetData("Process", mSelectedProcessID));
                nameValuePairs.add(OB.SetData("Vch_id", mSelectedVoucherID));
                nameValuePairs.add(OB.SetData("IsSortReport", sIsSortReport));

                Log.e("AllReport Para", "-" + nameValuePairs.toString());
                Result = "" + GetDataFromSVC.GetData("ED", nameValuePairs.toString(), "storeA_GetAllReports");
                Log.e("AllReport Result", "-" + Result);

                // Rows are read from the "ECOUNT" part of the reply. The loop below sums them
                // before control returns to the UI thread.
                dataArray = GetJsonData.getData(Result, "ECOUNT");

                for (int i = 0; i < dataArray.size(); i++) {
                    HashMap<String, String> hashTData = dataArray.get(i);

                    // Each value is parsed on its own, so a bad InKg does not lose that row's
                    // OutKg or Carat. A value that fails to parse, or is missing, adds 0 to its total.
                    double fInKg = 0, fOutKg = 0, fAmt = 0, fCara = 0;

                    try {
                        fInKg = Double.parseDouble("" + hashTData.get(key_InKg));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    try {
                        fOutKg = Double.parseDouble("" + hashTData.get(key_OutKg));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // In sort mode Amount is not summed, so fAmount stays 0, and its total cell is
                    // hidden then.
                    if (!isSort) {
                        try {
                            fAmt = Double.parseDouble("" + hashTData.get(key_Amount));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        fCara = Double.parseDouble("" + hashTData.get(key_Carat));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    // For example, rows with InKg "2.5" and "1.25" give fInKG 3.75, and a third
                    // row with "abc" adds 0.
                    fInKG = fInKG + fInKg;
                    fOutKG = fOutKG + fOutKg;
                    fAmount = fAmount + fAmt;
                    fCarat = fCarat + fCara;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Close progress dialog
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            // The service never answers "" on success: an empty reply is a failed request.
            if (Result.equals(""))
                ToastMsg.mToastMsg(getApplicationContext(), "!Oops something went wrong, please try again.", Toast.LENGTH_LONG);

            // A new adapter is built per load with the current isSort, so the row layout follows
            // the same mode as the header.
            All_Report_Adapter dynamicAdapter = new All_Report_Adapter(All_Report.this, dataArray, isSort);
            dynamicAdapter.notifyDataSetChanged();
            listView.setAdapter(dynamicAdapter);

            txtTotalInKG.setText(decimalFormat.format(fInKG));
            txtTotalOutKG.setText(decimalFormat.format(fOutKG));
            txtTotalAmount.setText(decimalFormat.format(fAmount));
            txtTotalCarat.setText(decimalFormat.format(fCarat));

            // Hides or shows the location, product, rate and amount header cells, their dividers
            // and the matching footer total cells. This keeps the header, footer and CSV layout in
            // one mode.
            if (isSort){

                txtLocation.setVisibility(View.GONE);
                vLocation.setVisibility(View.GONE);
                txtProductName.setVisibility(View.GONE);
                vProductName.setVisibility(View.GONE);
                txtRate.setVisibility(View.GONE);
                vRate.setVisibility(View.GONE);
                txtAmount.setVisibility(View.GONE);
                vAmount.setVisibility(View.GONE);
                vTotalAmount.setVisibility(View.GONE);
                txtTotalAmount.setVisibility(View.GONE);
                vLocationTotal.setVisibility(View.GONE);
                vProductNameTotal.setVisibility(View.GONE);
                vRateTotal.setVisibility(View.GONE);
                txtLocationTotal.setVisibility(View.GONE);
                txtProductNameTotal.setVisibility(View.GONE);
                txtRateTotal.setVisibility(View.GONE);

            }else {
                txtLocation.setVisibility(View.VISIBLE);
                vLocation.setVisibility(View.VISIBLE);
                txtProductName.setVisibility(View.VISIBLE);
                vProductName.setVisibility(View.VISIBLE);
                txtRate.setVisibility(View.VISIBLE);
                vRate.setVisibility(View.VISIBLE);
                txtAmount.setVisibility(View.VISIBLE);
                vAmount.setVisibility(View.VISIBLE);
                vTotalAmount.setVisibility(View.VISIBLE);
                txtTotalAmount.setVisibility(View.VISIBLE);
                vLocationTotal.setVisibility(View.VISIBLE);
                vProductNameTotal.setVisibility(View.VISIBLE);
                vRateTotal.setVisibility(View.VISIBLE);
                txtLocationTotal.setVisibility(View.VISIBLE);
                txtProductNameTotal.setVisibility(View.VISIBLE);
                txtRateTotal.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fills the filter choice lists behind a progress dialog. Each service request is in its own
     * try, so one failing leaves the other lists intact.
     */
    private class OtherDataAsync extends AsyncTask<Void, Void, Void> {

        ProgressDialog pd;

        @Override
        protected void onPreExecute() {

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            pd = new ProgressDialog(All_Report.this);
            pd.setMessage("Please Wait...");
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... urls) {

            try {
                List nameValuePairs = new ArrayList<>();
                //SP data
                nameValuePairs.add(OB.SetData("UID", MySession.getLogin(getApplicationContext(), "UID")));
                nameValuePairs.add(OB.SetData("Type", "voucher"));

                Log.e("voucher Para", "-" + nameValuePairs.toString());
                String Result = "" + GetDataFromSVC.GetData("ED", nameValuePairs.toString(), "storeA_MyQuery");
                Log.e("voucher Result", "-" + Result);

                // The list is replaced wholesale, so any selection flags on the old maps are gone.
                voucherArray = GetJsonData.getData(Result, "ECOUNT");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                List nameValuePairs = new ArrayList<>();
                //SP data
                nameValuePairs.add(OB.SetData("UID", MySession.getLogin(getApplicationContext(), "UID")));
                nameValuePairs.add(OB.SetData("Type", "allaccount"));

                Log.e("allitemparty Para", "-" + nameValuePairs.toString());
                String Result = "" + GetDataFromSVC.GetData("ED", nameValuePairs.toString(), "storeA_MyQuery");
                Log.e("allitemparty Result", "-" + Result);
                partyArray = GetJsonData.getData(Result, "ECOUNT");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                List nameValuePairs = new ArrayList<>();
                //SP data
                nameValuePairs.add(OB.SetData("UID", MySession.getLogin(getApplicationContext(), "UID")));
                nameValuePairs.add(OB.SetData("Type", "allitem"));

                Log.e("allitem Para", "-" + nameValuePairs.toString());
                String Result = "" + GetDataFromSVC.GetData("ED", nameValuePairs.toString(), "storeA_MyQuery");
                Log.e("allitem Result", "-" + Result);
                itemArray = GetJsonData.getData(Result, "ECOUNT");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The four process entries are fixed, with the ID equal to the name. They are appended
            // to processArray rather than replacing it.
            try {
                HashMap<String, String> map = new HashMap<>();
                map.put(key_P_ProcessName, "MACHINING");
                map.put(key_P_ProcessID, "MACHINING");
                processArray.add(map);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                HashMap<String, String> map = new HashMap<>();
                map.put(key_P_ProcessName, "Buffing");
                map.put(key_P_ProcessID, "Buffing");
                processArray.add(map);
            } catch (Exception e) {
                e.printStackTrace();
            }


            try {
                HashMap<String, String> map = new HashMap<>();
                map.put(key_P_ProcessName, "CROM");
                map.put(key_P_ProcessID, "CROM");
                processArray.add(map);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                HashMap<String, String> map = new HashMap<>();
                map.put(key_P_ProcessName, "BUFFCROM");
                map.put(key_P_ProcessID, "BUFFCROM");
                processArray.add(map);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Close progress dialog
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
        }
    }

    /**
     * Turns the selection flags in the four choice lists into counts and ID strings off the UI
     * thread. It then applies labels and filter fields in onPostExecute without reloading the
     * report.
     */
    private class SelectAsync extends AsyncTask<Void, Void, Void> {

        /**
         * Counters and ID strings start empty on each new instance, which is why callSelectAsync
         * always creates one.
         */
        int selectedAccount = 0, selectedItems = 0, selectedProcess = 0, selectedVoucher = 0;
        String selectedAccountID = "", selectedItemsID = "", selectedProcessID = "", selectedVoucherID = "";

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... urls) {

            // Only a flag equal to "1" counts. A missing flag becomes "null" and is skipped. For
            // example, selected AccountIds 5 and 9 give count 2 and "5,9".
            for (int i = 0; i < partyArray.size(); i++) {

                HashMap<String, String> map = partyArray.get(i);

                String isSelected = "";

                try {
                    isSelected = "" + map.get(DynamicListDialog.key_isSelected);
                } catch (Exception e) {

                }

                if (isSelected.equals("1")) {

                    selectedAccount = selectedAccount + 1;
                    if (selectedAccount == 1) {
                        selectedAccountID = map.get(key_A_AccountId);
                    } else {
                        selectedAccountID = selectedAccountID + "," + map.get(key_A_AccountId);
                    }

                }

            }

            // Same pattern, joining ProductId values.
            for (int i = 0; i < itemArray.size(); i++) {

                HashMap<String, String> map = itemArray.get(i);

                String isSelected = "";

                try {
                    isSelected = "" + map.get(DynamicListDialog.key_isSelected);
                } catch (Exception e) {

                }


                if (isSelected.equals("1")) {

                    selectedItems = selectedItems + 1;
                    if (selectedItems == 1) {
                        selectedItemsID = map.get(key_I_ProductId);
                    } else {
                        selectedItemsID = selectedItemsID + "," + map.get(key_I_ProductId);
                    }
                }

            }

            for (int i = 0; i < processArray.size(); i++) {

                HashMap<String, String> map = processArray.get(i);

                String isSelected = "";

                try {
                    isSelected = "" + map.get(DynamicListDialog.key_isSelected);
                } catch (Exception e) {

                }


                // Process filters use the quoted name, not the ID. For example, MACHINING and CROM
                // selected give "'MACHINING','CROM'".
                if (isSelected.equals("1")) {

                    selectedProcess = selectedProcess + 1;
                    if (selectedProcess == 1) {
                        selectedProcessID = "'" + map.get(key_P_ProcessName) + "'";
                    } else {
                        selectedProcessID = selectedProcessID + ",'" + map.get(key_P_ProcessName) + "'";
                    }
                }

            }

            // Same pattern, joining each selected voucher's Vch_id.
            for (int i = 0; i < voucherArray.size(); i++) {

                HashMap<String, String> map = voucherArray.get(i);

                String isSelected = "";

                try {
                    isSelected = "" + map.get(DynamicListDialog.key_isSelected);
                } catch (Exception e) {

                }

                if (isSelected.equals("1")) {

                    selectedVoucher = selectedVoucher + 1;
                    if (selectedVoucher == 1) {
                        selectedVoucherID = map.get(key_V_Vch_id);
                    } else {
                        selectedVoucherID = selectedVoucherID + "," + map.get(key_V_Vch_id);
                    }
                }


            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Labels show "All ..." for zero selected, otherwise the count. For example, 2
            // selected parties give "2 Party Selected".
            if (selectedAccount == 0) {
                txtParty.setText("All Party");
            } else {
                txtParty.setText(selectedAccount + " Party Selected");
            }

            if (selectedItems == 0) {
                txtItem.setText("All Items");
            } else {
                txtItem.setText(selectedItems + " Items Selected");
            }

            if (selectedProcess == 0) {
                txtProcess.setText("All Process");
            } else {
                txtProcess.setText(selectedProcess + " Process Selected");
            }

            if (selectedVoucher == 0) {
                txtVoucher.setText("All Voucher");
            } else {
                txtVoucher.setText(selectedVoucher + " Voucher Selected");
            }

            mSelectedAccountID = selectedAccountID;
            mSelectedItemsID = selectedItemsID;
            mSelectedProcessID = selectedProcessID;
            mSelectedVoucherID = selectedVoucherID;

            // An empty ID string means nothing was selected and is sent as "0", matching the "All
            // ..." label.
            if (mSelectedAccountID.equals("")) {
                mSelectedAccountID = "0";
            }

            if (mSelectedItemsID.equals("")) {
                mSelectedItemsID = "0";
            }

            if (mSelectedProcessID.equals("")) {
                mSelectedProcessID = "0";
            }

            if (mSelectedVoucherID.equals("")) {
                mSelectedVoucherID = "0";
            }

        }
    }
    
    /**
     * Field names of the service's report and list rows. Several also serve as CSV header text.
     * Some names share a value, such as key_Voucher and key_V_Voucher ("Voucher"), so either reads
     * the same map entry.
     */
    public static final String 
    key_T_id = "T_id",
    key_Vch_date = "Vch_date",
    key_LocationName = "LocationName",
    key_Voucher = "Voucher",
    key_AccountName = "AccountName",
    key_ProductName = "ProductName",
    key_Process = "Process",
    key_Carat = "Carat",
    key_InKg = "InKg",
    key_OutKg = "OutKg",
    key_Rate = "Rate",
    key_Amount = "Amount",
    key_V_Vch_id = "Vch_id",
    key_V_Voucher = "Voucher",
    key_A_AccountId = "AccountId",
    key_I_ProductId = "ProductId",
    key_A_AccountName = "AccountName",
    key_P_ProcessID = "ProcessID",
    key_P_ProcessName = "ProcessName",
    key_I_ProductName = "ProductName";

}
