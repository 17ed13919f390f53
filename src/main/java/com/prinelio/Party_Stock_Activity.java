/*
 * Shows one party's stock list for the account passed in as AID. DataAsync fetches the list once
 * and keeps the raw reply in Result, and SearchAsync rebuilds the visible rows and the total stock
 * from that text each time the search box changes. DataAsync's onPostExecute starts the first
 * search, so the list fills only after the fetch ends, and later searches reuse the same Result
 * without fetching again. With IS set to "1" the screen is read-only and a row tap opens a details
 * screen; otherwise a tap returns the chosen product's fields to the caller and closes.
 */
package com.prinelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.utils.GetDataFromSVC;
import com.utils.GetJsonData;
import com.utils.MyIntent;
import com.utils.MySession;
import com.utils.OB;
import com.utils.SetStatusBar;
import com.utils.ToastMsg;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("ALL")
public class Party_Stock_Activity extends AppCompatActivity {
    /**
     * Keys of each row map parsed from the reply; they are also the extra names of the result
     * Intent and are read by the list adapter.
     */
    public static final String key_ProductId = "ProductId";
    public static final String key_ProductName = "ProductName";
    public static final String key_Stock = "Stock";
    public static final String key_MACHINING = "MACHINING";
    public static final String key_BuffCharge = "BuffCharge";
    public static final String key_Crom = "Crom";
    public static final String key_BuffCrom = "BuffCrom";

    EditText edSearch;
    ListView listView;
    FloatingActionButton fabAdd;
    TextView txtTotal;
    /**
     * Rows currently shown, indexed by the row click listener; SearchAsync replaces the whole list
     * when it finishes.
     */
    ArrayList<HashMap<String, String>> dataArray = new ArrayList<>();
    DataAsync dataAsync;
    SearchAsync searchAsync;

    String AID = "", ANAME = "";
    boolean isView = false;
    /**
     * Prints at most two decimals without trailing zeros, so 10.0 shows as "10" and 2.5 as "2.5".
     */
    DecimalFormat decimalFormat = new DecimalFormat("##.##");
    /**
     * Set true on create and by the add button, so onStart fetches on the first start and again
     * when the user comes back from adding a product.
     */
    boolean isFirst = true;
    /**
     * Together with isSearching, lets at most one search run at a time, with at most one more
     * queued behind it.
     */
    boolean isPending = false;
    boolean isSearching = false;
    /**
     * Raw service reply shared by the two tasks: DataAsync writes it and SearchAsync parses it.
     */
    String Result = "";

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.party_stock_activity);
        SetStatusBar.set(this, R.color.colorPrimaryDark);
        ImageView imgLeft = findViewById(R.id.imgLeft);
        ImageView imgRight = findViewById(R.id.imgRight);
        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText("Party Stock");
        imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        edSearch = findViewById(R.id.edSearch);
        listView = findViewById(R.id.listView);
        fabAdd = findViewById(R.id.fabAdd);
        txtTotal = findViewById(R.id.txtTotal);
        // Placeholder tasks, not executed here, so onDestroy, callData and callSearch can check
        // and cancel them without null checks.
        dataAsync = new DataAsync();
        searchAsync = new SearchAsync();
        Bundle b = getIntent().getExtras();
        if (b != null) {
            AID = b.getString("AID");
            ANAME = b.getString("ANAME");
            String isFlag = "";
            try {
                // Concatenating with "" turns a missing value into "null", so only an explicit "1"
                // turns on view mode.
                isFlag = "" + b.getString("IS");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isFlag.equals("1")) {
                isView = true;
            }
        }
        if (isView) {
            fabAdd.hide();
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
                // View mode opens the details screen for the tapped product, passing on the
                // account, the product and IS "1".
                if (isView) {
                    Intent intent = new Intent(Party_Stock_Activity.this, Party_Stock_Report_Details_Activity.class);
                    Bundle b = new Bundle();
                    b.putString("IS", "1");
                    b.putString("AID", AID);
                    b.putString("ANAME", ANAME);
                    b.putString("PID", dataArray.get(position).get(key_ProductId));
                    b.putString("PNAME", dataArray.get(position).get(key_ProductName));
                    intent.putExtras(b);
                    startActivity(intent);
                } else {
                    // Selection mode: every product field of the tapped row goes back to the
                    // caller under the same key names, then the screen closes.
                    Intent data = new Intent();
                    data.putExtra(key_ProductId, dataArray.get(position).get(key_ProductId));
                    data.putExtra(key_ProductName, dataArray.get(position).get(key_ProductName));
                    data.putExtra(key_Stock, dataArray.get(position).get(key_Stock));
                    data.putExtra(key_MACHINING, dataArray.get(position).get(key_MACHINING));
                    data.putExtra(key_BuffCharge, dataArray.get(position).get(key_BuffCharge));
                    data.putExtra(key_Crom, dataArray.get(position).get(key_Crom));
                    data.putExtra(key_BuffCrom, dataArray.get(position).get(key_BuffCrom));
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
            }
        });
        edSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit; callSearch merges bursts of typing into as few searches as
                // it can.
                callSearch();
            }
        });
        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-arms onStart so the list is fetched again when the add screen closes and this
                // one starts again.
                isFirst = true;
                MyIntent.Goto(Party_Stock_Activity.this, Add_Product.class);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Prevents a new fetch each time the user returns from the details screen or from the
        // background; only the first start or a re-armed flag fetches.
        if (isFirst) {
            isFirst = false;
            callData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt a running network call; both tasks touch the views, so
        // neither should finish after the activity is destroyed.
        if (!dataAsync.isCancelled()) {
            dataAsync.cancel(true);
        }
        // The cancelled fetch never reaches onPostExecute, so its dialog is closed here.
        if (dataAsync.pd != null && dataAsync.pd.isShowing()) dataAsync.pd.dismiss();
        // The search task holds no dialog, so cancelling it is all the cleanup it needs.
        if (!searchAsync.isCancelled()) {
            searchAsync.cancel(true);
        }
    }

    /**
     * An AsyncTask instance can run only once, so each fetch cancels the old task and starts a new
     * one.
     */
    public void callData() {
        if (!dataAsync.isCancelled()) {
            dataAsync.cancel(true);
        }
        dataAsync = new DataAsync();
        dataAsync.execute();
    }

    public void callSearch() {
        // Example: if the user types three letters while a search runs, the second and third
        // letters only set isPending; when the running search ends it starts one more search,
        // which reads the latest text in onPreExecute.
        if (!isSearching) {
            isSearching = true;
            isPending = false;
            if (!searchAsync.isCancelled()) {
                searchAsync.cancel(true);
            }
            searchAsync = new SearchAsync();
            searchAsync.execute();
        } else {
            isPending = true;
        }
    }

    private class SearchAsync extends AsyncTask<Void, Void, Void> {
        String sSearch = "";
        /**
         * Sum of the Stock values of the rows kept; for example, "10.5" and "-2" give 8.5, shown
         * as "Total Stock: 8.5".
         */
        float fStock = 0;
        // A fresh list on each pass keeps rows from the previous filter out; taps keep the shown
        // list until this pass ends.
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Read on the UI thread before the background step runs; lowercasing both sides makes
            // matching case-insensitive.
            sSearch = edSearch.getText().toString().toLowerCase();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Rows are the entries under "ECOUNT" in the reply held in Result.
            ArrayList<HashMap<String, String>> data = GetJsonData.getData(Result, "ECOUNT");
            for (int i = 0; i < data.size(); i++) {
                HashMap<String, String> map = data.get(i);
                // Matches against the row map's values, so a term can hit any field value but not
                // a key name. An empty term keeps every row.
                if (map.values().toString().toLowerCase().contains(sSearch) || sSearch.equals("")) {
                    rows.add(map);
                    // A missing or non-numeric Stock adds 0 to the total, but the row is still
                    // kept.
                    float fValue = 0;
                    try {
                        fValue = Float.parseFloat(map.get(key_Stock));
                    } catch (NumberFormatException | NullPointerException e) {
                        e.printStackTrace();
                    }
                    fStock = fStock + fValue;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Swapping in the finished list here, on the UI thread, keeps click positions in line
            // with the adapter being set. The adapter is asked for editing but shows its edit icon
            // only when hosted by All_Party_Stock_Activity, so rows here have none.
            dataArray = rows;
            Party_Stock_Items_List_Adapter adapter = new Party_Stock_Items_List_Adapter(Party_Stock_Activity.this, dataArray, true);
            adapter.notifyDataSetChanged();
            listView.setAdapter(adapter);
            txtTotal.setText("Total Stock: " + decimalFormat.format(fStock));
            // Clears the busy flag before running the queued request, so callSearch starts a new
            // task instead of queuing again.
            isSearching = false;
            if (isPending) {
                isPending = false;
                callSearch();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class DataAsync extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            // Lifts StrictMode thread checks for the UI thread, where onPreExecute runs.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            // The user cannot dismiss this dialog; it stays until onPostExecute or onDestroy
            // closes it.
            pd = new ProgressDialog(Party_Stock_Activity.this);
            pd.setMessage("Please Wait...");
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                List SendData = new ArrayList<>(); // Para
                // Request parameters are the logged-in user's UID from the session and the account
                // id; the list's toString() text is what gets passed to the service.
                SendData.add(OB.SetData("UID", MySession.getLogin(getApplicationContext(), "UID")));
                SendData.add(OB.SetData("AccountId", AID));
                Log.e("PartyStock Para", "-" + SendData.toString());
                // The "" prefix keeps Result non-null if the call returns null. On an exception,
                // Result is emptied, so onPostExecute tells the user.
                Result = "" + GetDataFromSVC.GetData("ED", SendData.toString(), "storeA_GetPartyStock");
                Log.e("PartyStock Result", "-" + Result);
            } catch (Exception e) {
                e.printStackTrace();
                Result = "";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            // The service never answers "" on success.
            if (Result.equals("")) {
                ToastMsg.mToastMsg(getApplicationContext(), "!Oops something went wrong, please try again.", Toast.LENGTH_LONG);
            }
            // Runs even after a failure, so the list and the total are rebuilt from whatever
            // Result holds.
            callSearch();
        }
    }
}
