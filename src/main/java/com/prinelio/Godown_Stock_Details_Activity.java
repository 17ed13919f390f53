/*
 * Shows the movements of the product tapped on the stock list. It fetches rows for the logged-in
 * user and that product's id, sums their Stock values into fTotal, and lists the rows with the
 * total beneath. DataAsync builds the rows and the total in the background; on the main thread it
 * then swaps in dataArray, sets the label and sets a new adapter. The right header icon asks for
 * confirmation, then exportDataInCSV writes dataArray and fTotal to a CSV file on a worker thread.
 * The media scanner indexes the file, and a Snackbar action opens it through showFile using the
 * scanned uri. The export reflects the last finished fetch.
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Godown_Stock_Details_Activity extends AppCompatActivity {
    ListView listView; TextView txtStockTotal;
    /**
     * Empty until the first fetch ends, so the export icon reports "No data available" until then.
     */
    ArrayList<HashMap<String, String>> dataArray = new ArrayList<>();

    DataAsync dataAsync;

    public static final String
            key_ProductId   = "ProductId",
            key_ProductName = "ProductName",
            key_AccountName = "AccountName",
            key_Voucher     = "Voucher",
            key_Item_id     = "Item_id",
            key_Vch_date    = "Vch_date",
            key_Stock       = "Stock";

    /**
     * Set only when the scan of the file just written reports back; showFile passes it to the
     * viewer.
     */
    Uri uriFile;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.godown_stock_details_activity);
        SetStatusBar.set(this,R.color.colorPrimaryDark);
        ImageView imgLeft = findViewById(R.id.imgLeft);
        ImageView imgRight = findViewById(R.id.imgRight);
        TextView txtTitle = findViewById(R.id.txtTitle);
        // Depends on Godown_Stock_Activity.selectedMap having been set before this screen opens.
        txtTitle.setText(Godown_Stock_Activity.selectedMap.get(key_ProductName));

        imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        imgRight.setImageResource(R.drawable.excell_icon);
        imgRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dataArray.size()!=0) {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Godown_Stock_Details_Activity.this);
                        builder.setMessage("Are you sure do you want to generate excel?");
                        builder.setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        try {
                                            exportDataInCSV();
                                        }catch(IOException e){e.printStackTrace();}
                                    }
                                });
                        builder.setNegativeButton("No",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) { dialog.dismiss(); }
                                });
                        AlertDialog alertDialog = builder.create(); alertDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    ToastMsg.mToastMsg(getApplicationContext(), "No data available", Toast.LENGTH_LONG);
                }
            }
        });

        listView = findViewById(R.id.listView);
        txtStockTotal = findViewById(R.id.txtStockTotal);
        dataAsync = new DataAsync();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        // Started at once, so the total label and the list stay empty until this fetch ends.
        callData();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (!dataAsync.isCancelled()) { dataAsync.cancel(true);  }
        // The cancelled fetch never reaches onPostExecute, so its dialog is closed here.
        if(dataAsync.pd!=null && dataAsync.pd.isShowing()) { dataAsync.pd.dismiss(); }
    }

    public void callData()
    {
        // A cancelled fetch skips onPostExecute, so only the newest one swaps in its rows and
        // total.
        if (!dataAsync.isCancelled()) { dataAsync.cancel(true);  }
        dataAsync = new DataAsync();
        dataAsync.execute();
    }
    private class DataAsync extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;
        String Result="";
        // This fetch's rows; they replace dataArray on the main thread once the fetch ends.
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();

        protected void onPreExecute() {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            pd = new ProgressDialog(Godown_Stock_Details_Activity.this);
            pd.setMessage("Please Wait...");
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();

            // Reset on the main thread before each fetch, so a new fetch does not add onto the old
            // total.
            fTotal=0;
            super.onPreExecute();
        }

        protected Void doInBackground(Void... unused) {
            try {
                List para = new ArrayList<>();
                para.add(OB.SetData("UID", MySession.getLogin(getApplicationContext(), "UID")));
                // The product id comes from the row tapped on the stock list.
                para.add(OB.SetData(key_ProductId, Godown_Stock_Activity.selectedMap.get(key_ProductId)));

                Log.e("sStock Det Para", "-"+para.toString());
                Result = ""+ GetDataFromSVC.GetData("ED",para.toString(),"storeA_StockSheetDetails");
                Log.e("sStock Det Result", "-"+Result);

                // The list the adapter and the export will read; the total is summed in the
                // same pass.
                rows = GetJsonData.getData(Result, "ECOUNT");
                for (int i = 0; i < rows.size(); i++) {
                    HashMap<String, String> map = rows.get(i);

                    // A Stock value that is missing or can't be parsed adds 0 to the total.
                    float value=0;
                    try {
                        value = Float.parseFloat(map.get(key_Stock));
                    }catch (NumberFormatException | NullPointerException e){e.printStackTrace();}

                    // Example: Stock values "10", "-2.5" and "abc" give 10 + (-2.5) + 0 = 7.5.
                    fTotal+=value;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void unused) {
            if(pd!=null){ if (pd.isShowing()) { pd.dismiss(); } }
            // The service never answers "" on success.
            if(Result.equals("")) { ToastMsg.mToastMsg(getApplicationContext(), "!Oops something went wrong, please try again.", Toast.LENGTH_LONG); }
            // If the request threw before rows was set, rows is still the empty list made with
            // this task, so the list clears and the total shows 0.
            dataArray = rows;

            // Example: 7.5 shows as "Stock:   7.5", 7.0 as "Stock:   7" and 3.14159 as "Stock:
            // 3.14", because "##.##" drops trailing zeros and keeps at most two decimals.
            txtStockTotal.setText("Stock:   "+decimalFormat.format(fTotal));
            Godown_details_Item_List_Adapter adapter = new Godown_details_Item_List_Adapter(Godown_Stock_Details_Activity.this, dataArray);
            adapter.notifyDataSetChanged();
            listView.setAdapter(adapter);
        }
    }

    /**
     * Shared by the total label, the CSV rows and the CSV total, so all three round the same way,
     * always with a decimal point, which the CSV needs.
     */
    DecimalFormat decimalFormat = new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US));

    /**
     * Full path of the newest export, also compared with the scanned path in onScanCompleted.
     */
    String filename="";
    public void exportDataInCSV()throws IOException
    {
        filename = "";
        File exportDir = new File(URLString.RootPrintPath);
        // mkdirs also creates the parent folders of RootPrintPath.
        if (!exportDir.exists()) { exportDir.mkdirs(); }

        // Named from the current date and time by ConvertDate, so each export gets a time-based
        // name in the same folder.
        String sFileName= ConvertDate.getCurrendDateTimeName()+".csv";
        filename= exportDir.toString() + "/"+sFileName;
        // Indeterminate dialog shown on the main thread; the worker thread closes it at the end of
        // run.
        final ProgressDialog progressDialog = ProgressDialog.show(this, "Excel Generating", "Please Wait...",
                true);

        // Created on the main thread, so the worker's messages are handled there, where a toast
        // can be shown. A message with what set to 1 means the write failed; 0 only marks the end
        // and shows nothing.
        final Handler handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                if(msg.what==1) { ToastMsg.mToastMsg(getApplicationContext(), "!Oops something went wrong, please try again.", Toast.LENGTH_LONG); }
            }
        };

        new Thread()
        {
            public void run()
            {
                // The writer is closed however the writing ends.
                try (FileWriter fw = new FileWriter(filename))
                {

                    // Header row. Every line here ends with a comma before the newline, so each
                    // row has an empty fifth cell.
                    fw.append(key_AccountName); fw.append(','); fw.append(key_Vch_date); fw.append(',');
                    fw.append(key_Voucher); fw.append(','); fw.append(key_Stock); fw.append(',');
                    fw.append('\n');

                    for (int i=0; i<dataArray.size();i++){
                        HashMap<String, String> map = dataArray.get(i);

                        // getS turns a missing value into an empty cell; getQ quotes a name that
                        // holds a comma, quote or line break.
                        fw.append(getQ(getS(""+map.get(key_AccountName))));
                        // The date goes through ConvertDate.yyTOdd2, as the list adapter does, so
                        // the file shows it the way the screen does.
                        fw.append(','); fw.append(ConvertDate.yyTOdd2(getS(""+map.get(key_Vch_date))));
                        fw.append(','); fw.append(getQ(getS(""+map.get(key_Voucher))));
                        // getF reformats the stock with the shared format; a value that can't be
                        // parsed is written as "0".
                        fw.append(','); fw.append(getF(""+map.get(key_Stock)));
                        fw.append(','); fw.append('\n');

                    }

                    // Totals row: a label, two empty cells, and the total under the Stock column.
                    fw.append("Total Stock");
                    fw.append(','); fw.append("");
                    fw.append(','); fw.append("");
                    fw.append(','); fw.append(decimalFormat.format(fTotal));
                    fw.append(','); fw.append('\n');

                    // Closed before the scan so the scanner sees the whole file; the try block's
                    // own close has no further effect on a closed FileWriter.
                    fw.close();
                    final String savedMessage = "Saved To: /PrineLio/Print/"+sFileName;

                    String[] strDownloadedFile = new String[] { filename };
                    // uriFile is set and the Snackbar shown only when the scanned path equals
                    // filename.
                    MediaScannerConnection.scanFile(Godown_Stock_Details_Activity.this, strDownloadedFile, null,
                            new MediaScannerConnection.OnScanCompletedListener() {

                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    Log.e("ExternalStorage", "Scanned " + path + ":");
                                    Log.e("strDownloadedFile", "--"+filename);
                                    Log.e("ExternalStorage", "-> uri=" + uri);
                                    if(path.equals(filename)){
                                        uriFile = uri;

                                        Snackbar snackbar = Snackbar
                                                .make(listView, savedMessage, Snackbar.LENGTH_LONG);
                                        snackbar.setAction("Open", new OpenFileListener());
                                        snackbar.show();
                                    }
                                }
                            });
                } catch (Exception e) { handler.sendEmptyMessage(1); }
                // Reached whether writing succeeded or not, so the progress dialog always closes;
                // a failure is told to the user first.
                handler.sendEmptyMessage(0);
                progressDialog.dismiss();
            }
        }.start();
    }
    /**
     * Example: a missing value becomes "null" through ""+null, and getS turns it, or "NULL", into
     * "".
     */
    public  String getS(String x) {
        return x.toLowerCase().equals("null") ? "" : x;
    }
    /**
     * Quotes a CSV cell the standard way when it holds a comma, quote or line break.
     */
    public  String getQ(String x) {
        // Example: Smith, John becomes "Smith, John", and He said "hi" becomes "He said ""hi""".
        // (?s) lets . cross line breaks, so a break anywhere in the text is found.
        return x.matches("(?s).*[,\"\r\n].*") ? "\"" + x.replace("\"", "\"\"") + "\"" : x;
    }
    /**
     * Example: "5.50" gives "5.5"; "abc" fails to parse and gives "0".
     */
    public  String getF(String x){
        float value=0;
        try {
            value = Float.parseFloat(x);
        }catch (NumberFormatException e){e.printStackTrace();}
        return decimalFormat.format(value);
    }

    /**
     * Written on DataAsync's background thread and read on the main thread in onPostExecute, and
     * by the export thread for the totals row.
     */
    float fTotal=0;

    public class OpenFileListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showFile();
        }
    }
    private void showFile(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // uriFile is the uri reported by the scan that showed this Snackbar.
            intent.setDataAndType(uriFile, "text/csv");
            startActivity(intent);
        }catch (Exception e){
            // Reached when startActivity finds no app for a CSV uri, which throws
            // ActivityNotFoundException.
            ToastMsg.mToastMsg(getApplicationContext(),"No app found for view CSV file", Toast.LENGTH_LONG);
            e.printStackTrace();
        }
    }
}
