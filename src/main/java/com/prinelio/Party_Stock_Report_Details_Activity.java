/*
 * Shows one party's stock movements for one product over a chosen date range and can export them
 * to a CSV file. The party and product ids come from the launching intent. onCreate sets a default
 * range ending now, and each accepted change in the date dialogs calls callData, which cancels any
 * running DataAsync and starts a new one. DataAsync fetches the rows and the opening and closing
 * totals off the main thread, then swaps them into dataArray and a fresh list adapter. The export
 * button writes dataArray and the two totals on a worker thread, has the file scanned, and offers
 * a Snackbar action that opens it through showFile.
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
import com.utils.SetStatusBar;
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
 * Several fields are shared between the main thread and each load's background thread:
 * doInBackground reads the range strings and writes the totals, and onPostExecute and the export
 * read those totals.
 */
public class Party_Stock_Report_Details_Activity extends AppCompatActivity {

    ListView listView;
    TextView txtStockTotal, txtOpening, txtStartDate, txtEndDate;

    /**
     * Rows currently listed and exported. Each finished load replaces it with its own list, and
     * the export button only asks for confirmation when it is not empty.
     */
    ArrayList<HashMap<String, String>> dataArray = new ArrayList<>();
    DataAsync dataAsync;

    /**
     * Formats with at most two fraction digits and no fixed width, so 3.0 becomes "3", 2.456
     * becomes "2.46" and 1234.5 stays "1234.5"; values below one print without a leading zero. The
     * point is always ".", whatever the device's locale, so the CSV's columns stay whole.
     */
    DecimalFormat decimalFormat = new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US));

    /**
     * Keys of each row map; four of them also serve as the CSV's header cells, and the list
     * adapter reads rows with the same constants.
     */
    public static final String
            key_Vch_id    = "Vch_id",
            key_ProductName = "ProductName",
            key_Voucher   = "Voucher",
            key_Vch_date  = "Vch_date",
            key_Quantity  = "Quantity", key_Closing    = "Closing";

    public static final String key_AccountId = "AccountId";
    public static final String key_Opening = "Opening";
    public static final String  key_Item_id = "Item_id";

    /**
     * AID and PID come from the intent extras and are sent to the service. sStartDate and sEndDate
     * are the range in year-month-day form for the service, while the Date copies are kept for the
     * order checks in myDatePicker.
     */
    String AID = "", ANAME = "", PID = "", PNAME = "",sStartDate = "", sEndDate = "";
    Date   dStartDate, dEndDate;
    /**
     * Totals of the last load: zeroed in onPreExecute, written from doInBackground, shown in
     * onPostExecute and written into the CSV.
     */
    float  fClosing = 0,fOpening = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.party_stock_details_activity);



        SetStatusBar.set(this, R.color.colorPrimaryDark);
        ImageView imgLeft = findViewById(R.id.imgLeft);
        ImageView imgRight = findViewById(R.id.imgRight);
        final TextView txtTitle = findViewById(R.id.txtTitle);
        final TextView txtTitle2 = findViewById(R.id.txtTitle2);
        imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        imgRight.setImageResource(R.drawable.excell_icon);

        imgRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With no rows from the last load the export is not offered, and a toast says why.
                if (dataArray.size() != 0) {

                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Party_Stock_Report_Details_Activity.this);
                        builder.setMessage("Are you sure do you want to generate excel?");
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();

                                try {
                                    exportDataInCSV();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else
                    ToastMsg.mToastMsg(getApplicationContext(),"No data available", Toast.LENGTH_LONG);
            }
        });

        listView   = findViewById(R.id.listView);
        txtStockTotal   = findViewById(R.id.txtStockTotal);
        txtOpening   = findViewById(R.id.txtOpening);
        txtStartDate   = findViewById(R.id.txtStartDate);
        txtEndDate   = findViewById(R.id.txtEndDate);

        // Created before any load, so callData and onDestroy always find an instance to cancel;
        // this first instance is never executed.
        dataAsync  = new DataAsync();

        // Without extras the ids stay empty strings, and the first load still runs with them.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            AID   = bundle.getString("AID");
            ANAME = bundle.getString("ANAME");
            PID   = bundle.getString("PID");
            PNAME = bundle.getString("PNAME");
        }

        txtTitle.setText(ANAME);
        txtTitle2.setText(PNAME);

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

        // The default range runs from ConvertDate.lastWeek() to the current moment. The shown
        // day-month-year text and the year-month-day string for the service come from the same
        // Date, and callData then loads that range.
        dStartDate = ConvertDate.lastWeek();
        txtStartDate.setText(ConvertDate.getDateToDMY(dStartDate));
        sStartDate = ConvertDate.getDateToYMD(dStartDate);

        dEndDate = new Date();
        txtEndDate.setText(ConvertDate.getDateToDMY(dEndDate));
        sEndDate = ConvertDate.getDateToYMD(dEndDate);

        callData();

    }

    /**
     * Shows a date dialog for one end of the range. A picked start is accepted when it is not
     * after dEndDate, falls on sEndDate's day, or no end string is set. A picked end is checked
     * the same way against the start. An accepted date updates the string, the label and the Date,
     * then reloads; a rejected one changes nothing and shows a toast.
     */
    public void myDatePicker(final TextView txt, final boolean isStart) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final DatePicker datePicker = new DatePicker(this);
        builder.setTitle("Set Date");

        builder.setView(datePicker);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                int year = datePicker.getYear();
                int month = datePicker.getMonth();
                int day = datePicker.getDayOfMonth();
                // DatePicker counts months from zero, so day 7 of the first month gives day 7 and
                // month 0, and builds "7-1-" followed by the year.
                String sDate = day + "-" + (month + 1) + "-" + year;
                Date d = ConvertDate.getDateFromDMY(sDate);

                if (isStart) {

                    // The same-day test accepts a start on the end's calendar day whatever time of
                    // day the two Date values hold.
                    if (d.getTime() <= dEndDate.getTime() || ConvertDate.getDateToYMD(d).equals(sEndDate) || sEndDate.equals("")) {

                        sStartDate = ConvertDate.getDateToYMD(d);
                        txt.setText(ConvertDate.getDateToDMY(d));
                        dStartDate = d;
                        callData();

                    } else
                        ToastMsg.mToastMsg(getApplicationContext(), "Please select start date less than end Date", Toast.LENGTH_LONG);

                } else {

                    // Mirror of the start check, made against the start date.
                    if (d.getTime() >= dStartDate.getTime() || ConvertDate.getDateToYMD(d).equals(sStartDate) || sStartDate.equals("")) {

                        sEndDate = ConvertDate.getDateToYMD(d);
                        txt.setText(ConvertDate.getDateToDMY(d));
                        dEndDate = d;
                        callData();

                    } else
                        ToastMsg.mToastMsg(getApplicationContext(), "Please select end date greater than start Date", Toast.LENGTH_LONG);

                }

            }
        });
        builder.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts a load still in progress, and a cancelled AsyncTask calls
        // onCancelled instead of onPostExecute.
        if (!dataAsync.isCancelled())
            dataAsync.cancel(true);
        // The cancelled load never reaches onPostExecute, so its dialog is closed here.
        if (dataAsync.pd != null && dataAsync.pd.isShowing())
            dataAsync.pd.dismiss();
    }

    /**
     * Starts a load for the current range. The previous load is cancelled first, so its
     * onPostExecute never runs and its rows cannot replace those of the newer range. execute
     * queues tasks on AsyncTask's serial executor, so the new load's background work starts after
     * the old one's ends.
     */
    public void callData() {
        if (!dataAsync.isCancelled())
            dataAsync.cancel(true);

        dataAsync = new DataAsync();
        dataAsync.execute();
    }

    /**
     * One fetch of the report. An AsyncTask can be executed only once, which is why callData
     * builds a new instance each time.
     */
    private class DataAsync extends AsyncTask<Void, Void, Void> {
        String Result = "";
        /**
         * Kept on the task so onDestroy can close it when the load is cancelled.
         */
        ProgressDialog pd;
        // This load's rows; they replace dataArray once the load ends, so a failed load shows
        // no rows of an earlier range.
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            pd = new ProgressDialog(Party_Stock_Report_Details_Activity.this);
            pd.setMessage("Please Wait...");
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
            // Zeroed before the fetch, so a range whose rows carry no parseable totals shows 0
            // rather than the previous range's figures.
            fClosing  = 0;
            fOpening  = 0;
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {

                // Request parameters: the logged-in user's UID from the session, the party and
                // product ids, and the range in year-month-day form.
                List postData = new ArrayList<>();
                postData.add(OB.SetData("UID", MySession.getLogin(getApplicationContext(), "UID")));
                postData.add(OB.SetData("AccountId", AID));
                postData.add(OB.SetData("ProductId", PID));
                postData.add(OB.SetData("StartDate", sStartDate));
                postData.add(OB.SetData("EndDate", sEndDate));

                String sPara = postData.toString();
                Log.e("sStock Det Para","-"+sPara);
                // If GetData throws, Result stays "" and onPostExecute shows the error toast. A
                // null return becomes the text "null" through the "" prefix and so counts as an
                // answer.
                Result = "" + GetDataFromSVC.GetData("ED", sPara, "storeA_GetPartyStockDetail");
                Log.e("sStock Det Result","-"+Result);
                // Each load has its own row list, so it shows only its own rows.
                rows = GetJsonData.getData(Result, "ECOUNT");

                // Each row overwrites both totals, so the values from the last row that parses are
                // the ones shown; a row whose value is missing or fails to parse keeps the previous
                // figure.
                for (int i = 0; i < rows.size(); i++) {
                    HashMap<String, String> dataMap = rows.get(i);

                    try {
                        fClosing  = Float.parseFloat(dataMap.get(key_Closing)); }
                    catch (NumberFormatException | NullPointerException e) {
                        e.printStackTrace();
                    }

                    try {
                        fOpening  = Float.parseFloat(dataMap.get(key_Opening)); }
                    catch (NumberFormatException | NullPointerException e) {
                        e.printStackTrace();
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            // The service never answers "" on success.
            if (Result.equals(""))
                ToastMsg.mToastMsg(getApplicationContext(), "!Oops something went wrong, please try again.", Toast.LENGTH_LONG);
            // The list and totals are applied even after an error, so a failed load shows an empty
            // list and zero totals.
            dataArray = rows;

            // With the locale-fixed format, a closing of 12.5 reads "Closing: 12.5" and 40.0 reads
            // "Closing: 40".
            txtStockTotal.setText("Closing: " + decimalFormat.format(fClosing));
            txtOpening.setText("Opening: " + decimalFormat.format(fOpening));

            // Each load gets a new adapter over its own list, so the list view never shows rows
            // from an earlier load.
            Party_Stock_Report_Details_Item_List_Adapter listAdapter = new Party_Stock_Report_Details_Item_List_Adapter(Party_Stock_Report_Details_Activity.this, dataArray);
            listAdapter.notifyDataSetChanged();
            listView.setAdapter(listAdapter);
        }

    }

    /**
     * Full path of the latest export. The worker thread writes to it, and the scan callback
     * compares against it to recognise its own file.
     */
    String filename = "";

    /**
     * Writes the CSV on a worker thread. The file holds a header row of four key names, an Opening
     * row with fOpening in the last column, one row per entry of dataArray, and a Closing row with
     * fClosing. Every line ends with a comma before the newline. The handler and progress dialog
     * are created here on the main thread, before the worker starts.
     */
    public void exportDataInCSV() throws IOException {

        filename = "";

        File dir = new File(URLString.RootPrintPath);

        if (!dir.exists()) {
            // mkdirs also creates the missing parent directories.
            dir.mkdirs();
        }

        // The file name is built from the current date and time by ConvertDate.
        final String sFileName = ConvertDate.getCurrendDateTimeName()+".csv";

        filename = dir.toString() + "/" + sFileName;

        final ProgressDialog progressDialog = ProgressDialog.show(this, "Excel Generating","Please Wait...", true);

        // The no-argument constructor binds to the calling thread's Looper, so handleMessage runs
        // on the main thread. Only message 1, sent on failure, shows a toast; message 0 is sent
        // after every run and changes nothing.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1)
                    ToastMsg.mToastMsg(getApplicationContext(), "!Oops something went wrong, please try again.", Toast.LENGTH_LONG);
            }
        };

        new Thread() {
            public void run() {

                // The writer is closed however the writing ends.
                try (FileWriter fw = new FileWriter(filename)) {

                    fw.append(key_ProductName);
                    fw.append(',');
                    fw.append(key_Vch_date );
                    fw.append(',');
                    fw.append(key_Voucher);
                    fw.append(',');
                    fw.append(key_Quantity);
                    fw.append(',');
                    fw.append('\n');

                    fw.append("Opening");
                    fw.append(',');
                    fw.append("");
                    fw.append(',');
                    fw.append("");
                    fw.append(',');
                    fw.append(decimalFormat.format(fOpening));
                    fw.append(',');
                    fw.append('\n');

                    // A row with product Bolt, M6, voucher V1 and quantity 2.50 becomes "Bolt, M6"
                    // in quotes, then the converted date, V1 and 2.5, each followed by a comma.
                    for (int i = 0; i < dataArray.size(); i++) {

                        HashMap<String, String> map = dataArray.get(i);

                        // The "" prefix turns a missing field into "null", which getS then blanks;
                        // getQ quotes a name that holds a comma, quote or line break.
                        fw.append(getQ(getS("" + map.get(key_ProductName))));
                        fw.append(',');
                        fw.append(ConvertDate.yyTOdd2(getS("" + map.get(key_Vch_date))));
                        fw.append(',');
                        fw.append(getQ(getS("" + map.get(key_Voucher))));
                        fw.append(',');
                        fw.append(getF("" + map.get(key_Quantity)));
                        fw.append(',');
                        fw.append('\n');
                    }

                    fw.append("Closing");
                    fw.append(',');
                    fw.append("");
                    fw.append(',');
                    fw.append("");
                    fw.append(',');
                    fw.append(decimalFormat.format(fClosing));
                    fw.append(',');
                    fw.append('\n');

                    fw.close();

                    // The path in this message is fixed text; the file itself is written under
                    // URLString.RootPrintPath.
                    final String message = "Saved To: /PrineLio/Print/" + sFileName;

                    // The media scanner indexes the new file and passes its path and URI to the
                    // callback once scanning ends.
                    MediaScannerConnection.scanFile(Party_Stock_Report_Details_Activity.this , new String[]{filename}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {

                            Log.e("ExternalStorage", "Scanned " + path + ":");
                            Log.e("strDownloadedFile", "--"+ filename);
                            Log.e("ExternalStorage", "-> uri=" + uri);

                            // A later export changes filename, so only the callback for the latest
                            // file stores its URI and offers the Open action.
                            if (path.equals(filename)) {
                                uriFile = uri;
                                Snackbar snackbar = Snackbar.make(listView, message, Snackbar.LENGTH_LONG);
                                snackbar.setAction("Open", new OpenFileListener());
                                snackbar.show();
                            }

                        }
                    });


                } catch (Exception e) {
                    // Tells the user on the main thread that no file was written.
                    handler.sendEmptyMessage(1);
                }
                handler.sendEmptyMessage(0);

                // Reached after both success and failure, so the progress dialog is dismissed
                // either way.
                progressDialog.dismiss();
            }


        }.start();

    }

    /**
     * URI of the last scanned export; set in the scan callback, opened by showFile, and null until
     * a scan has reported.
     */
    Uri uriFile;

    /**
     * Blanks the text "null" in any letter case: "NULL" gives "", while "Nullish" is kept as it
     * is.
     */
    public String getS(String s) {
        if(s.toLowerCase().equals("null"))
            s   = "";

        return s;
    }

    /**
     * Quotes a CSV cell the standard way when it holds a comma, quote or line break.
     */
    public String getQ(String x) {
        // (?s) lets the dot cross line breaks, so a newline anywhere is found. For example, a"b
        // becomes "a""b" and a plain V1 passes unchanged.
        return x.matches("(?s).*[,\"\r\n].*") ? "\"" + x.replace("\"", "\"\"") + "\"" : x;
    }

    /**
     * Formats a quantity for the CSV. Text that is not a number, such as "null", gives "0", and
     * -3.456 gives "-3.46".
     */
    public String getF(String s) {

        float f = 0;

        try {
            f  = Float.parseFloat(s); }
        catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return decimalFormat.format(f);
    }


    /**
     * Snackbar action that opens the exported file.
     */
    public class OpenFileListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            showFile();
        }

    }

    private void showFile(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            try{
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uriFile, "text/csv");
            startActivity(intent);
        } catch (Exception e) {
            ToastMsg.mToastMsg(getApplicationContext(),"No app found for view CSV file", Toast.LENGTH_LONG);
            e.printStackTrace();
        }

    }



}
