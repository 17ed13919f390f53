/*
 * Lists the account and quantity rows the service returns for one product, and lets the user
 * filter them with a search box. onCreate reads PID and PNAME from the extras and starts
 * DataAsync, which sends the UID and PID behind a progress dialog, stores the raw reply in Result,
 * and then runs SearchAsync. SearchAsync reparses Result, keeps the rows whose values contain the
 * lowercase query, and installs a fresh All_Party_Stock_Report_List_Adapter. The isSearching and
 * isPending flags allow only one pass at a time. Tapping a row opens
 * Party_Stock_Report_Details_Activity with that row's account and the same product.
 */
package com.prinelio;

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

import com.utils.GetDataFromSVC;
import com.utils.GetJsonData;
import com.utils.MySession;
import com.utils.OB;
import com.utils.SetStatusBar;
import com.utils.ToastMsg;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class All_Party_Stock_Report_Activity extends AppCompatActivity {

    EditText edSearch;
    ListView listView;

    /**
     * Rows now displayed. Every search pass swaps in a new list, so row taps index the list the
     * adapter holds.
     */
    ArrayList<HashMap<String, String>> dataArray = new ArrayList<>();
    DecimalFormat decimalFormat = new DecimalFormat("##.##");

    DataAsync dataAsync;
    SearchAsync searchAsync;
    /**
     * Product id and name from the extras. Each becomes the text "null" when its extra is absent
     * but other extras exist, and stays "" when there are no extras.
     */
    String PID = "";
    String PNAME = "";

    /**
     * Raw service reply shared by both tasks. DataAsync writes it and each search pass reads it.
     * It stays "" until a load returns.
     */
    String Result = "";

    /**
     * While a pass runs, isPending notes further edits so that one rerun follows with the latest
     * text.
     */
    boolean isPending = false;
    boolean isSearching = false;


    /**
     * Row map keys. The list adapter also reads these to fill its views.
     */
    public static final String key_Item_id = "Item_id";
    public static final String key_Voucher = "Voucher";
    public static final String key_Vch_date = "Vch_date";
    public static final String key_Quantity = "Quantity";
    public static final String key_Closing = "Closing";

    public static final String key_AccountId = "AccountId";
    public static final String key_AccountName = "AccountName";
    public static final String key_ProductId = "ProductId";
    public static final String key_ProductName = "ProductName";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.all_party_stock_report_activity);
        SetStatusBar.set(All_Party_Stock_Report_Activity.this, R.color.colorPrimaryDark);
        ImageView imgLeft = findViewById(R.id.imgLeft);

        ImageView imgRight = findViewById(R.id.imgRight);
        TextView txtTitle = findViewById(R.id.txtTitle);

        // The title is the product's name, given as the PNAME extra.
        txtTitle.setText(getIntent().getStringExtra("PNAME"));

        imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        listView = findViewById(R.id.listView);
        edSearch = findViewById(R.id.edSearch);

        // Unstarted tasks exist from the start, so the cancel checks in onDestroy and in the call
        // methods never meet null.
        dataAsync = new DataAsync();
        searchAsync = new SearchAsync();

        Bundle mBundle = getIntent().getExtras();
        if (mBundle != null) {
            PID = "" + mBundle.getString("PID");
            PNAME = "" + mBundle.getString("PNAME");
        }

        edSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                callSearch();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(All_Party_Stock_Report_Activity.this, Party_Stock_Report_Details_Activity.class);
                Bundle mBundle = new Bundle();
                mBundle.putString("IS", "1");
                // IS "1" and the tapped row's account are sent along with the product id and name
                // passed in through this screen.
                mBundle.putString("AID", dataArray.get(position).get(key_AccountId));
                mBundle.putString("ANAME", dataArray.get(position).get(key_AccountName));
                mBundle.putString("PID", PID);
                mBundle.putString("PNAME", PNAME);
                intent.putExtras(mBundle);
                startActivity(intent);
            }
        });

        // Loads once per creation. This screen has no onStart guard, so it does not refetch when
        // resumed.
        callData();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!dataAsync.isCancelled()) {
            dataAsync.cancel(true);
        }
        // The cancelled load never reaches onPostExecute, so its dialog is closed here.
        if (dataAsync.pd != null && dataAsync.pd.isShowing()) dataAsync.pd.dismiss();
        if (!searchAsync.isCancelled()) {
            searchAsync.cancel(true);
        }
    }

    public void callData() {
        // A running load is cancelled first. Its onPostExecute then never runs, so it neither
        // dismisses the dialog nor triggers a search.
        if (!dataAsync.isCancelled()) {
            dataAsync.cancel(true);
        }
        dataAsync = new DataAsync();
        dataAsync.execute();
    }

    public void callSearch() {
        // Runs a pass only when idle. An edit that arrives mid-pass only sets isPending.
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

        String strSearch = "";
        float fTotal = 0.0f;
        // A new list per pass, so the adapter and taps keep the shown list while this pass
        // filters.
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The query is captured on the UI thread before the work begins, so a pass filters
            // against one stable string.
            strSearch = edSearch.getText().toString().toLowerCase();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                // Every pass parses the whole reply again, so narrowing or widening the query both
                // start from all rows.
                ArrayList<HashMap<String, String>> data = GetJsonData.getData(Result, "ECOUNT");

                for (int i = 0; i < data.size(); i++) {
                    // The match text is the values joined as "[v1, v2]", so brackets and ", "
                    // count as searchable characters.
                    HashMap<String, String> map = data.get(i);
                    // Matches on the map's values, not its key names. An empty query keeps every
                    // row.
                    if (map.values().toString().toLowerCase().contains(strSearch) || strSearch.equals("")) {
                        rows.add(data.get(i));
                        float fValue = 0.0f;
                        try {
                            fValue = Float.parseFloat(map.get(key_Quantity));
                        }catch (NumberFormatException | NullPointerException n){n.printStackTrace();}
                        fTotal = fTotal + fValue;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Replacing the list and the adapter in one step keeps displayed rows and tap
            // positions aligned.
            dataArray = rows;
            All_Party_Stock_Report_List_Adapter tempAdapter = new All_Party_Stock_Report_List_Adapter(All_Party_Stock_Report_Activity.this, dataArray);
            tempAdapter.notifyDataSetChanged();
            listView.setAdapter(tempAdapter);

            // Reset before the rerun check so that the queued callSearch can start.
            isSearching = false;
            if (isPending) {
                isPending = false;
                callSearch();
            }
        }
    }

    private class DataAsync extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {

            // Sets a permit-all thread policy on the main thread, which is where onPreExecute
            // runs.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            pd = new ProgressDialog(All_Party_Stock_Report_Activity.this);
            pd.setMessage("Please Wait...");
            // The dialog ignores back presses and outside touches. It closes in onPostExecute or
            // in onDestroy.
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                List<OB> lstData = new ArrayList<>();
                lstData.add(OB.SetData("UID", MySession.getLogin(All_Party_Stock_Report_Activity.this.getApplicationContext(), "UID")));
                // Sends the session UID and the product id, with the list's string form as the
                // parameter text.
                lstData.add(OB.SetData("ProductId", PID));
                Log.e("AllParty Para", "-" + lstData.toString());
                // Prefixing "" makes a null reply the text "null". Only an exception leaves Result
                // as "".
                Result = "" + GetDataFromSVC.GetData("ED", lstData.toString(), "storeA_GetAllPartyStockDetail");
                Log.e("AllParty Result", "-" + Result);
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

            // Rebuilds the list from the new Result, applying any query typed during the load.
            callSearch();
        }
    }

}
