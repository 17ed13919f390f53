/*
 * Shows the product list for the session's UID, fetched from the remote service on first start,
 * and lets the user filter it by typing. DataAsync sends the request while a progress dialog is
 * up, keeps the raw reply in Result, and then starts SearchAsync. SearchAsync reparses Result,
 * keeps the rows whose values contain the lowercase query, and installs a new
 * Party_Stock_Items_List_Adapter over them. The isSearching and isPending flags let only one
 * search pass run at a time and queue at most one rerun. A tapped row either opens
 * All_Party_Stock_Report_Activity for that product, when the KEY extra is "1", or is handed back
 * to the caller with setResult before the screen closes.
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.utils.GetDataFromSVC;
import com.utils.GetJsonData;
import com.utils.MyIntent;
import com.utils.MySession;
import com.utils.OB;
import com.utils.SetStatusBar;
import com.utils.ToastMsg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class All_Party_Stock_Activity2 extends AppCompatActivity {

    EditText edSearch;
    ListView listView;
    FloatingActionButton fabAdd;
    /**
     * Rows currently on screen. Each search pass replaces this list rather than editing it, so a
     * tap's position indexes the same list the adapter displays.
     */
    ArrayList<HashMap<String, String>> dataArray = new ArrayList<>();

    /**
     * Mode taken from the KEY extra. "1" opens the stock report on tap. Anything else makes this
     * screen a picker that returns the product: "" when there are no extras, or "null" when extras
     * exist but lack KEY.
     */
    String sKey = "";
    /**
     * True until the first onStart loads data. The add button sets it again before opening
     * Add_Product, so the list reloads when this screen comes back.
     */
    boolean isFirst = true;
    /**
     * isSearching marks a running pass, and isPending records that the text changed meanwhile.
     * Together they let exactly one more pass run after the current one.
     */
    boolean isPending = false;
    boolean isSearching = false;

    SearchAsync searchAsync;
    DataAsync dataAsync;
    /**
     * Raw reply of the last load. DataAsync writes it and every search pass reparses it. It holds
     * "" until a load returns.
     */
    String Result = "";

    /**
     * Row map keys read on tap. In picker mode they also serve as the extra names of the returned
     * result.
     */
    public static final String key_ProductId = "ProductId";
    public static final String key_ProductName = "ProductName";
    public static final String key_Rate = "Rate";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.all_party_stock_activity2);
        SetStatusBar.set(All_Party_Stock_Activity2.this, R.color.colorPrimaryDark);

        ImageView imgLeft = findViewById(R.id.imgLeft);
        ImageView imgRight = findViewById(R.id.imgRight);
        TextView txtTitle = findViewById(R.id.txtTitle);

        txtTitle.setText("All Items");

        imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        edSearch = findViewById(R.id.edSearch);
        listView = findViewById(R.id.listView);
        fabAdd = findViewById(R.id.fabAdd);
        fabAdd.hide();
        // Unstarted tasks are created up front so onDestroy, callData and callSearch can call
        // isCancelled and cancel on them without null checks.
        dataAsync = new DataAsync();
        searchAsync = new SearchAsync();

        Bundle mBundle = getIntent().getExtras();
        if (mBundle != null) {
            sKey = "" + mBundle.getString("KEY");
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (sKey.equals("1")) {
                    Intent intent = new Intent(All_Party_Stock_Activity2.this, All_Party_Stock_Report_Activity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putString("PID", dataArray.get(position).get(key_ProductId));
                    mBundle.putString("PNAME", dataArray.get(position).get(key_ProductName));
                    intent.putExtras(mBundle);
                    startActivity(intent);
                } else {
                    // Picker mode: the id, name and rate of the tapped row go back to the caller
                    // as RESULT_OK extras.
                    Intent intent = new Intent();
                    intent.putExtra(key_ProductId, dataArray.get(position).get(key_ProductId));
                    intent.putExtra(key_ProductName, dataArray.get(position).get(key_ProductName));
                    intent.putExtra(key_Rate, dataArray.get(position).get(key_Rate));
                    setResult(RESULT_OK, intent);
                    finish();
                }

            }
        });

        edSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit starts or queues a search. Typing "ab" quickly runs a pass for "a"
                // and queues one more, and that rerun reads "ab".
                callSearch();
            }
        });

        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isFirst = true;
                MyIntent.Goto(All_Party_Stock_Activity2.this, Add_Product.class);
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        // Guarded so that returning from another screen does not fetch again. Only the first start
        // after onCreate, or a start after the add button was tapped, loads.
        if (isFirst) {
            isFirst = false;
            callData();
        }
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
        // A running load is interrupted and its reply dropped, because a cancelled AsyncTask calls
        // onCancelled instead of onPostExecute.
        if (!dataAsync.isCancelled()) {
            dataAsync.cancel(true);
        }
        dataAsync = new DataAsync();
        dataAsync.execute();
    }

    public void callSearch() {
        // A new pass starts only when none is running. Otherwise the request is remembered and
        // served later by onPostExecute.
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
        // A fresh list per pass, so the adapter and taps keep the shown list until this pass ends.
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The query is read on the UI thread before the background step, so the whole pass
            // filters against one fixed snapshot of the text.
            sSearch = edSearch.getText().toString().toLowerCase();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The full reply is parsed again on each pass, so filtering always starts from every
            // row rather than from the previous result.
            ArrayList<HashMap<String, String>> hmArray = GetJsonData.getData(Result, "ECOUNT");
            for (int i = 0; i < hmArray.size(); i++) {
                // values().toString() yields text like "[v1, v2]". The brackets and ", "
                // separators are therefore searchable too, and one query can span two adjacent
                // values.
                HashMap<String, String> tempHashMap = hmArray.get(i);
                // Matches against the map's values, not its key names. An empty query keeps every
                // row.
                if (tempHashMap.values().toString().toLowerCase().contains(sSearch) || sSearch.equals("")) {
                    rows.add(tempHashMap);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The list and the adapter are swapped together, which keeps tap positions in step
            // with what is displayed.
            dataArray = rows;
            Party_Stock_Items_List_Adapter tempAdapter = new Party_Stock_Items_List_Adapter(All_Party_Stock_Activity2.this, dataArray, true);
            tempAdapter.notifyDataSetChanged();
            listView.setAdapter(tempAdapter);

            // Cleared before the rerun check so that callSearch can start the queued pass.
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

            // Applies a permit-all thread policy to the calling thread, the main thread, where
            // onPreExecute runs.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            pd = new ProgressDialog(All_Party_Stock_Activity2.this);
            pd.setMessage("Please Wait...");
            // The user cannot dismiss the dialog. It closes only in onPostExecute or in onDestroy.
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                List<OB> lstData = new ArrayList<>();
                // Request parameters are the session UID and Type "allitemparty", sent as the
                // list's string form.
                lstData.add(OB.SetData("UID", MySession.getLogin(All_Party_Stock_Activity2.this.getApplicationContext(), "UID")));
                lstData.add(OB.SetData("Type", "allitemparty"));
                Log.e("supplieritem Para", "-" + lstData.toString());
                // Prefixing "" turns a null reply into the text "null". Only a thrown exception
                // leaves Result empty.
                Result = "" + GetDataFromSVC.GetData("ED", lstData.toString(), "storeA_MyQuery");
                Log.e("supplieritem Result", "-" + Result);
            } catch (Exception e) {
                // On failure Result is emptied, so onPostExecute tells the user and shows no rows.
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

            // The list is then rebuilt from whatever Result now holds, with any query that was
            // typed while loading applied.
            callSearch();
        }
    }

}
