/*
 * Shows a searchable list of supplier items and returns the picked row's ProductId, ProductName
 * and Rate as a RESULT_OK result. Rows come from a JSON text cached in MySession under
 * "supplieritem", and SearchAsync filters that cache by the search box text. When isFirst is set,
 * a finished search starts DataAsync to refresh the cache from the service. Searching runs in
 * onStart, so every return to this screen filters the cache again, and the add button sets isFirst
 * so that coming back from Add_Product also refetches. DataAsync compares the reply with the old
 * cache and forces a re-search when they differ.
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

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.utils.GetDataFromSVC;
import com.utils.GetJsonData;
import com.utils.MyIntent;
import com.utils.MySession;
import com.utils.OB;
import com.utils.SetStatusBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Supplier_items_Activity extends AppCompatActivity {

    public static final String key_ProductId = "ProductId";
    public static final String key_ProductName = "ProductName";
    public static final String key_Rate = "Rate";

    ListView listView;
    EditText edSearch;
    FloatingActionButton fabAdd;

    /**
     * Rows now listed, in adapter order; each finished search replaces it with a new list, and
     * DataAsync keeps whichever list is current when the task is constructed.
     */
    ArrayList<HashMap<String, String>> dataArray = new ArrayList<>();

    /**
     * isSearching spans a search from its start to its onPostExecute, isPending records edits made
     * meanwhile, and isFirst makes the next finished search start a fetch; the add button sets
     * isFirst again.
     */
    boolean isPending = false;
    boolean isSearching = false;
    boolean isFirst = true;
    SearchAsync searchAsync;
    DataAsync dataAsync;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.supplier_item_activity);
        SetStatusBar.set(Supplier_items_Activity.this, R.color.colorPrimaryDark);

        ImageView imgLeft = findViewById(R.id.imgLeft);
        ImageView imgRight = findViewById(R.id.imgRight);
        TextView txtTitle = findViewById(R.id.txtTitle);

        txtTitle.setText("Supplier Items");

        imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        edSearch = findViewById(R.id.edSearch);
        listView = findViewById(R.id.listView);
        fabAdd = findViewById(R.id.fabAdd);

        // These two are created but never executed; they give onDestroy, callData and callSearch a
        // non-null task to test and cancel before the first real one starts.
        dataAsync = new DataAsync();
        searchAsync = new SearchAsync();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Intent result = new Intent();

                // dataArray backs the current adapter, so the clicked position matches its row; a
                // key missing from the row puts null under that extra.
                result.putExtra(key_ProductId, dataArray.get(position).get(key_ProductId));
                result.putExtra(key_ProductName, dataArray.get(position).get(key_ProductName));
                result.putExtra(key_Rate, dataArray.get(position).get(key_Rate));

                setResult(RESULT_OK, result);
                finish();
            }
        });

        edSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit runs callSearch; edits made while a search is running are folded into
                // one follow-up search.
                callSearch();
            }
        });


        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before leaving so that the search onStart runs on return starts a new fetch,
                // which refreshes the cache after the add screen.
                isFirst = true;
                MyIntent.Goto(Supplier_items_Activity.this,Add_Product.class);
            }
        });


    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on the first start and on every return from another activity, so the list is
        // filtered again each time it becomes visible.
        callSearch();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A cancelled task gets no onPostExecute call, so no search or dialog work reaches a
        // destroyed activity, and the fetch's dialog is dismissed here.
        if (dataAsync.pd != null && dataAsync.pd.isShowing()) {
            dataAsync.pd.dismiss();
        }
        if (!dataAsync.isCancelled()) {
            dataAsync.cancel(true);
        }
        if (!searchAsync.isCancelled()) {
            searchAsync.cancel(true);
        }
    }

    public void callData() {
        if (!dataAsync.isCancelled()) {
            dataAsync.cancel(true);
        }
        dataAsync = new DataAsync();
        dataAsync.execute();
    }

    /**
     * Example: if the user clears the box while a search runs, isPending is set; the finishing
     * search calls back here and the new search, with an empty term, lists every cached row.
     */
    public void callSearch() {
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
        ArrayList<HashMap<String, String>> rows;

        protected void onPreExecute() {
            super.onPreExecute();

            // Each search builds its own list. The adapter on screen and dataArray keep the
            // previous one until onPostExecute swaps it in.
            rows = new ArrayList<>();
            // Read on the main thread before the background step; lower-cased so the match below
            // ignores case.
            sSearch = edSearch.getText().toString().toLowerCase();
        }

        protected Void doInBackground(Void... unused) {
            // The cache is parsed again on each search, so a fetch that has rewritten it shows up
            // without another network call.
            ArrayList<HashMap<String, String>> data = GetJsonData.getData(MySession.get(getApplicationContext(), "supplieritem"), "ECOUNT");

            for (int i = 0; i < data.size(); i++) {
                HashMap<String, String> hashMap = data.get(i);

                // Matches against the values' text, key names excluded. An empty term keeps every
                // row.
                if (hashMap.values().toString().toLowerCase().contains(sSearch) || sSearch.equals("")) {
                    rows.add(hashMap);
                }
            }

            return null;
        }

        protected void onPostExecute(Void unused) {
            dataArray = rows;
            Godown_Stock_Items_List_Adapter list_adapter = new Godown_Stock_Items_List_Adapter(Supplier_items_Activity.this, dataArray);
            list_adapter.notifyDataSetChanged();
            listView.setAdapter(list_adapter);

            // Only a search that finds isFirst set starts a fetch: the first one after creation,
            // or the first after the add button.
            if (isFirst) {
                isFirst = false;
                callData();
            }

            // Cleared before the pending check so that the callSearch below starts a search
            // instead of setting isPending again.
            isSearching = false;
            if (isPending) {
                isPending = false;
                callSearch();
            }
        }
    }

    private class DataAsync extends AsyncTask<Void, Void, Void> {

        ProgressDialog pd;
        /**
         * Set when callData builds the task, after the search's onPostExecute has set dataArray,
         * so it points at the list on screen. Example: with 5 rows shown and a reply equal to the
         * cache, rows keeps 5 entries and onPostExecute does nothing; with a changed reply, rows
         * becomes empty and onPostExecute searches again.
         */
        ArrayList<HashMap<String, String>> rows = dataArray;

        protected void onPreExecute() {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            // The blocking dialog appears only when nothing is listed; with rows on screen the
            // fetch runs without it.
            if (dataArray.size() == 0) {
                pd = new ProgressDialog(Supplier_items_Activity.this);
                pd.setMessage("Please Wait...");
                pd.setCancelable(false);
                pd.setCanceledOnTouchOutside(false);
                pd.show();
            }

            super.onPreExecute();
        }

        protected Void doInBackground(Void... unused) {
            try {
                List<OB> param = new ArrayList<>();
                // The request carries the logged-in UID and the type "supplieritem", sent as the
                // list's toString text.
                param.add(OB.SetData("UID", MySession.getLogin(getApplicationContext(), "UID")));
                param.add(OB.SetData("Type", "supplieritem"));
                Log.e("supplieritem Para",("-"+param.toString()));

                // The "" prefix keeps Result non-null for the comparison and the empty check
                // below.
                String Result = ""+GetDataFromSVC.GetData("ED", param.toString(), "storeA_MyQuery");

                Log.e("supplieritem Result",("-"+Result));

                // Clear the task's list when the cached data has changed so the dialog flow
                // refreshes the shown one
                if (!MySession.get(getApplicationContext(), "supplieritem").equals(Result)) {
                    rows=new ArrayList<HashMap<String, String>>();
                }

                // Stored under the same key that SearchAsync reads. On any exception or an empty
                // reply (a failure) the previous cache stays.
                if (!Result.equals("")) {
                    MySession.set(getApplicationContext(), Result, "supplieritem");
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void unused) {
            // Tests the task's own list rather than dataArray, so an empty screen or a changed
            // reply re-searches against the cache just stored; an empty reply also differs from a
            // non-empty cache and re-searches the old one.
            if (rows.size() == 0) {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
                callSearch();
            }
        }
    }

}
