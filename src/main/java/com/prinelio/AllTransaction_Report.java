/*
 * Shows the transactions of the account stored in MySession under UID between a start and an end
 * date, with totals of carat, stock quantity and amount, and can write them to a CSV file.
 * onCreate sets the range to ConvertDate.lastWeek() through now and calls callData. callData
 * replaces any earlier DataAsync with a new one, and every picker change that passes the range
 * check calls it again. DataAsync fetches and parses rows on a worker thread, sums the three
 * totals into fields that the export also reads, then fills the list and the total views on the UI
 * thread. The export writes those rows and totals on its own thread and asks the media scanner to
 * index the file. A Snackbar action then opens the scanned Uri in a CSV viewer.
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
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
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

/**
 * The load task, the views and the export thread all work on the fields below rather than on
 * values passed between them.
 */
public class AllTransaction_Report extends AppCompatActivity {
    ListView listView;
    DataAsync dataAsync;
    /**
     * Each load replaces this list instead of clearing it. onPreExecute assigns an empty list and
     * doInBackground assigns the parsed reply, so the adapter and the export read whichever list
     * was assigned last.
     */
    ArrayList<HashMap<String, String>> dataArray = new ArrayList<>();
    /**
     * Map keys of each parsed row. The same names are used for summing the totals and for writing
     * the CSV columns.
     */
    public static final String key_T_id = "T_id";
    public static final String key_Vch_date = "Vch_date";
    public static final String key_Voucher = "Voucher";
    public static final String key_ProductName = "ProductName";
    public static final String key_Process = "Process";
    public static final String key_Carat = "Carat";

    public static final String key_StockQty = "StockQty";
    public static final String key_Rate = "Rate";
    public static final String key_Amount = "Amount";
    public static final String key_Quantity = "Quantity";


    TextView txtStockTotal;
    TextView txtOpening;
    TextView txtStartDate;
    TextView txtEndDate;
    TextView txtTotalStockQty, txtTotalAmount, txtTotalCarat;
    /**
     * Shared by the on-screen totals, getF and the CSV totals row, so numbers on screen and in the
     * file are rounded alike. The pattern has no grouping separator, so its output never holds a
     * comma and needs no CSV quoting.
     */
    DecimalFormat decimalFormat = new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * The YMD strings are what the service receives, and the Date copies are what the pickers
     * compare against. Each pair is changed together in onCreate and in the picker's Ok handler,
     * so both describe the same day.
     */
    String sStartDate = "";
    String sEndDate = "";
    Date dStartDate;
    Date dEndDate;


    /**
     * Running totals: reset in onPreExecute, summed in doInBackground, then shown in onPostExecute
     * and written as the CSV totals row.
     */
    double fQty = 0, fAmount = 0, fCarat = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.all_transaction_report);

        ImageView imgLeft = findViewById(R.id.imgLeft);
        ImageView imgRight = findViewById(R.id.imgRight);
        TextView txtTitle = findViewById(R.id.txtTitle);


        imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The right header icon becomes the export button.
        imgRight.setImageResource(R.drawable.excell_icon);
        imgRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The export is offered only when the last load returned at least one row. An
                // empty result shows a toast instead of the confirmation dialog.
                if (dataArray.size() != 0) {
                    try {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(AllTransaction_Report.this);
                        alertDialog.setMessage("Are you sure do you want to generate excel?");

                        alertDialog.setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        try {
                                            // Errors from writing the file are caught inside the
                                            // export thread, not by this catch.
                                            exportDataInCSV();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                        alertDialog.setNegativeButton("No",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.create().show();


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
        txtTotalStockQty = findViewById(R.id.txtTotalStockQty);
        txtTotalAmount = findViewById(R.id.txtTotalAmount);
        txtTotalCarat = findViewById(R.id.txtTotalCarat);


        // Created but not executed, so dataAsync is never null. callData and onDestroy can call
        // isCancelled and cancel on it before any load has run.
        dataAsync = new DataAsync();
        txtTitle.setText(MySession.getLogin(getApplicationContext(), "Name"));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        txtStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDatePicker(txtStartDate, true);
            }
        });
        txtEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDatePicker(txtEndDate, false);
            }
        });
        // Each date is kept three ways: DMY text for display, YMD text for the service and a Date
        // for comparison. The first load starts at once.
        dStartDate = ConvertDate.lastWeek();
        txtStartDate.setText(ConvertDate.getDateToDMY(dStartDate));
        sStartDate = ConvertDate.getDateToYMD(dStartDate);
        dEndDate = new Date();
        txtEndDate.setText(ConvertDate.getDateToDMY(dEndDate));
        sEndDate = ConvertDate.getDateToYMD(dEndDate);
        callData();
    }


    /**
     * Shows a DatePicker in a dialog. On Ok it updates either the start or the end date and
     * reloads, unless the new date would put the start after the end.
     */
    public void myDatePicker(final TextView txt, final boolean isStartDate) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(AllTransaction_Report.this);
        final DatePicker datePicker = new DatePicker(AllTransaction_Report.this);
        alert.setTitle("Set Date");
        alert.setView(datePicker);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int year = datePicker.getYear();
                int month = datePicker.getMonth();
                int day = datePicker.getDayOfMonth();
                // DatePicker months start at 0, so the month is shifted by one before the D-M-Y
                // text is built. Day 5 with month index 2 gives "5-3-" followed by the year, with
                // no zero padding.
                String sDate = day + "-" + (month + 1) + "-" + year;
                Date selDate = ConvertDate.getDateFromDMY(sDate);
                if (isStartDate) {
                    // A start date is refused only when its time is after dEndDate, it falls on a
                    // different YMD day than sEndDate, and an end date is set. Picking the same
                    // day as the end always passes.
                    if (selDate.getTime() > dEndDate.getTime() && !ConvertDate.getDateToYMD(selDate).equals(sEndDate) && !sEndDate.equals("")) {
                        ToastMsg.mToastMsg(getApplicationContext(), "Please select start date less than end Date", Toast.LENGTH_LONG);
                    } else {
                        sStartDate = ConvertDate.getDateToYMD(selDate);
                        txt.setText(ConvertDate.getDateToDMY(selDate));
                        dStartDate = selDate;
                        callData();
                    }

                } else {
                    // Mirror of the start check: an end date before dStartDate is refused unless
                    // it falls on the same YMD day as sStartDate.
                    if (selDate.getTime() < dStartDate.getTime() && !ConvertDate.getDateToYMD(selDate).equals(sStartDate) && !sStartDate.equals("")) {
                        ToastMsg.mToastMsg(getApplicationContext(), "Please select end date greater than start Date", Toast.LENGTH_LONG);
                    } else {
                        sEndDate = ConvertDate.getDateToYMD(selDate);
                        txt.setText(ConvertDate.getDateToDMY(selDate));
                        dEndDate = selDate;
                        callData();
                    }
                }
            }
        });
        alert.show();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling with interrupt means onPostExecute is not called, so a late result does not
        // touch the views of a destroyed activity; its dialog is closed here instead.
        if (!dataAsync.isCancelled()) {
            dataAsync.cancel(true);
        }
        if (dataAsync.pd != null && dataAsync.pd.isShowing()) {
            dataAsync.pd.dismiss();
        }
    }

    /**
     * Cancels the current load, whether it is pending, running or already finished, and then
     * starts a fresh one. A cancelled task skips onPostExecute, so the views are filled only by
     * the newest task with the current date range.
     */
    public void callData() {
        if (!dataAsync.isCancelled()) {
            dataAsync.cancel(true);
        }
        dataAsync = new DataAsync();
        dataAsync.execute();
    }


    /**
     * pd and Result belong to each task. Result starts as "" and is tested by onPostExecute after
     * the background work.
     */
    private class DataAsync extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;
        String Result = "";

        @Override
        protected void onPreExecute() {
            StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(threadPolicy);
            // Back presses and outside touches cannot close the dialog. It is closed by
            // onPostExecute or, for the current task, by onDestroy.
            pd = new ProgressDialog(AllTransaction_Report.this);
            pd.setMessage("Please Wait...");
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
            super.onPreExecute();
            // Totals and rows are reset before the background work starts, so a new range never
            // adds onto the previous sums.
            fQty = 0;
            fAmount = 0;
            fCarat = 0;
            dataArray = new ArrayList<HashMap<String, String>>();

        }

        @Override
        protected Void doInBackground(Void... unused) {
            try {
                // The three parameters are collected as OB.SetData values and sent as the list's
                // toString text. The UID stored by MySession goes out as AccountId.
                List para = new ArrayList<>();
                para.add(OB.SetData("AccountId", MySession.getLogin(getApplicationContext(), "UID")));
                para.add(OB.SetData("StartDate", sStartDate));
                para.add(OB.SetData("EndDate", sEndDate));
                Log.e("AllTrans Para", "-" + para.toString());
                // Result keeps its initial "" when GetData throws, because the catch below is
                // reached before this assignment.
                Result = "" + GetDataFromSVC.GetData("ED", para.toString(), "storeA_GetPartyTranscation");
                Log.e("AllTrans Result", "-" + Result);
                // Rows are read from the "ECOUNT" entry of the reply. If parsing throws, dataArray
                // stays the empty list from onPreExecute and every total stays 0.
                dataArray = GetJsonData.getData(Result, "ECOUNT");
                // Each numeric field that is not a number, or is missing, adds 0 to its total instead
                // of dropping the row.
                for (int i = 0; i < dataArray.size(); i++) {
                    HashMap<String, String> map = dataArray.get(i);
                    double fqty = 0;
                    try {
                        fqty = Double.parseDouble("" + map.get(key_StockQty));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    double fAmt = 0;
                    try {
                        fAmt = Double.parseDouble("" + map.get(key_Amount));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    double fCrt = 0;
                    try {
                        fCrt = Double.parseDouble("" + map.get(key_Carat));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // For example, two rows with StockQty "2.5" and "abc" leave fQty at 2.5.
                    fQty = fQty + fqty;
                    fAmount = fAmount + fAmt;
                    fCarat = fCarat + fCrt;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            // The service never answers "" on success: an empty reply is a failed request.
            if (Result.equals(""))
                ToastMsg.mToastMsg(getApplicationContext(), "!Oops something went wrong, please try again.", Toast.LENGTH_LONG);
            // A new adapter over the latest dataArray replaces the previous one, so no rows from
            // an earlier range remain in the list.
            All_Transaction_Adapter adap = new All_Transaction_Adapter(AllTransaction_Report.this, dataArray);
            adap.notifyDataSetChanged();
            listView.setAdapter(adap);

            // "##.##" keeps at most two decimals and drops trailing zeros: 3.456 becomes "3.46",
            // 12.50 becomes "12.5", 7.0 becomes "7". The decimal point is '.' in every locale.
            txtTotalStockQty.setText(decimalFormat.format(fQty));
            txtTotalAmount.setText(decimalFormat.format(fAmount));
            txtTotalCarat.setText(decimalFormat.format(fCarat));

        }
    }


    String filename = "";
    Uri uriFile;


    /**
     * Builds a file name from the current date and time under URLString.RootPrintPath. It then
     * writes the file on a new thread while an indeterminate progress dialog is shown. The rows
     * and totals are read as they stand when that thread runs.
     */
    public void exportDataInCSV() throws IOException {
        filename = "";
        // mkdirs also creates the missing parent folders of RootPrintPath.
        File sdRoot = new File(URLString.RootPrintPath);
        if (!sdRoot.exists()) {
            sdRoot.mkdirs();
        }
        String sFileName = ConvertDate.getCurrendDateTimeName() + ".csv";
        // filename is a field so that the thread and the scan callback, which run later, both use
        // this export's path. It is reassigned on each export.
        filename = sdRoot.toString() + "/" + sFileName;
        final ProgressDialog progressDialog = ProgressDialog.show(AllTransaction_Report.this, "Excel Generating", "Please Wait...", true);
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

            }
        };
        // The file is written off the UI thread, and the progress dialog stays up until the end of
        // run.
        new Thread() {
            public void run() {
                String Error = "";
                FileWriter fw = null;
                try {
                    fw = new FileWriter(filename);
                    // Every header cell, the last one included, is followed by a comma, so each
                    // line ends with an empty tenth field. The rows and the totals line have the
                    // same shape.
                    fw.append("TID");
                    fw.append(',');
                    fw.append("Vch_date");
                    fw.append(',');
                    fw.append("Voucher");
                    fw.append(',');
                    fw.append("ProductName");
                    fw.append(',');
                    fw.append("Process");
                    fw.append(',');
                    fw.append("Carat");
                    fw.append(',');
                    fw.append("Stock Qty");
                    fw.append(',');
                    fw.append("Rate");
                    fw.append(',');
                    fw.append("Amount");
                    fw.append(',');

                    fw.append('\n');

                    for (int i = 0; i < dataArray.size(); i++) {
                        HashMap<String, String> map = dataArray.get(i);
                        // Text columns go through getS, which blanks "null" and quotes special
                        // characters, so a missing T_id is written as an empty cell.
                        fw.append(getS("" + map.get(key_T_id)));
                        fw.append(',');
                        // The date text is passed through getS first and then reformatted by
                        // ConvertDate.yyTOdd2.
                        fw.append(ConvertDate.yyTOdd2(getS("" + map.get(key_Vch_date))));
                        fw.append(',');
                        fw.append(getS("" + map.get(key_Voucher)));
                        fw.append(',');
                        fw.append(getS("" + map.get(key_ProductName)));
                        fw.append(',');
                        fw.append(getS("" + map.get(key_Process)));
                        fw.append(',');
                        // Numeric columns go through getF, so a missing or non-numeric Carat,
                        // StockQty, Rate or Amount is written as 0.
                        fw.append(getF(map.get(key_Carat)));
                        fw.append(',');
                        fw.append(getF(map.get(key_StockQty)));
                        fw.append(',');
                        fw.append(getF(map.get(key_Rate)));
                        fw.append(',');
                        fw.append(getF(map.get(key_Amount)));
                        fw.append(',');
                        fw.append('\n');
                    }

                    // In the totals row, "Total" sits under Voucher and the three sums sit under
                    // Carat, Stock Qty and Amount. Rate stays empty.
                    fw.append("");
                    fw.append(',');
                    fw.append("");
                    fw.append(',');
                    fw.append("Total");
                    fw.append(',');
                    fw.append("");
                    fw.append(',');
                    fw.append("");
                    fw.append(',');
                    fw.append(decimalFormat.format(fCarat));
                    fw.append(',');
                    fw.append(decimalFormat.format(fQty));
                    fw.append(',');
                    fw.append("");
                    fw.append(',');
                    fw.append(decimalFormat.format(fAmount));
                    fw.append(',');

                    fw.append('\n');

                    // Closing here flushes the text before the media scanner reads the file. The
                    // second close in finally has no effect on a writer that is already closed.
                    fw.close();
                    final String s = "Saved To: /PrineLio/Print/" + sFileName;

                    // The scanner indexes the new file and passes back its Uri. Only the callback
                    // for this export's path stores that Uri in uriFile and shows the Snackbar
                    // whose Open action uses it.
                    MediaScannerConnection.scanFile(AllTransaction_Report.this, new String[]{filename}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.e("ExternalStorage", "Scanned " + path + ":");
                            Log.e("strDownloadedFile", "--" + filename);
                            Log.e("ExternalStorage", "-> uri=" + uri);
                            if (path.equals(filename)) {
                                uriFile = uri;
                                Snackbar snackbar = Snackbar.make(listView, s, Snackbar.LENGTH_LONG);
                                snackbar.setAction("Open", new OpenFileListener());
                                snackbar.show();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any failure while writing ends here, including a folder that could not be
                    // created, because FileWriter then cannot open the path. The toast is posted
                    // to the UI thread because this code runs on the worker thread.
                    Error = e.getMessage();
                    Log.e("Error", "-" + Error);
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
                // Reached whether or not writing succeeded, so the progress dialog always closes;
                // the writer is closed either way, and a failure is told to the user.
                handler.sendEmptyMessage(0);
                progressDialog.dismiss();
            }
        }.start();
    }

    /**
     * Snackbar action: opens the file whose Uri the scan callback stored in uriFile.
     */
    public class OpenFileListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            showFile();

        }
    }


    /**
     * Treats the literal text "null", in any letter case, as empty: "NULL" becomes "" while "Null
     * value" is returned unchanged. Text holding a comma, quote or line break is quoted as a CSV
     * field, with inner quotes doubled: a,"b" becomes "a,""b""".
     */
    public String getS(String s) {
        s = s.toLowerCase().equals("null") ? "" : s;
        // Without this quoting, a comma inside a product name would shift every later column of
        // that row one place to the right.
        if (s.contains(",") || s.contains("\"") || s.contains("\n"))
            s = "\"" + s.replace("\"", "\"\"") + "\"";
        return s;
    }

    /**
     * Text that is not a number, or a missing value, is written as "0". For example, "2.345" gives
     * "2.35" and "abc" gives "0".
     */
    public String getF(String f) {
        double fd = 0;
        try {
            // Concatenating with "" turns a null into the text "null", which fails to parse, so
            // the value falls back to 0.
            fd = Double.parseDouble("" + f);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return decimalFormat.format(fd);
    }


    private void showFile() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // Allows handing a file:// Uri to the viewer app on Android 7+
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // ACTION_VIEW with the text/csv type lets any installed viewer handle the file, and the
        // read grant lets that app open the scanner's Uri. startActivity throws when no app
        // matches, and the catch turns that into a toast.
        try {
            Intent newIntent = new Intent();
            newIntent.setAction(Intent.ACTION_VIEW);
            newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            newIntent.setDataAndType(uriFile, "text/csv");
            startActivity(newIntent);
        } catch (Exception e) {
            ToastMsg.mToastMsg(getApplicationContext(), "No app found for view CSV file", Toast.LENGTH_LONG);
            e.printStackTrace();
        }
    }

}
