/*
 * Shows a searchable list of suppliers and returns the picked supplier's AccountId, AccountName
 * and Mobile to the calling activity as a RESULT_OK result. Rows come from a JSON text cached in
 * MySession under "supplier". SearchAsync parses that cache and filters it by the search box text.
 * The first finished search starts DataAsync, which fetches a fresh copy from the service and
 * overwrites the cache. The isSearching and isPending flags let only one search run at a time and
 * fold text changes made meanwhile into a single follow-up search, and when nothing is listed the
 * fetch shows a blocking dialog and searches again once it ends.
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

import com.utils.GetDataFromSVC;
import com.utils.GetJsonData;
import com.utils.MySession;
import com.utils.OB;
import com.utils.SetStatusBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Supplier_Activity extends AppCompatActivity {

    /**
     * Extra keys for the result Intent; each also names the row map entry whose value is copied
     * into that extra.
     */
    public static final String key_AccountId = "AccountId";
    public static final String key_AccountName = "AccountName";
    public static final String key_Mobile = "Mobile";

    ListView listView;
    EditText edSearch;

    /**
     * Rows now listed, in adapter order, so a clicked position indexes straight into it; each
     * finished search replaces the whole list rather than editing it.
     */
    ArrayList<HashMap<String, String>> dataArray = new ArrayList<>();

    /**
     * isSearching spans a search from its start to its onPostExecute, isPending records edits made
     * meanwhile, and isFirst lets only the first finished search start a fetch.
     */
    boolean isPending = false;
    boolean isSearching = false;
    boolean isFirst = true;
    SearchAsync searchAsync;
    DataAsync dataAsync;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.supplier_activity);
        SetStatusBar.set(Supplier_Activity.this, R.color.colorPrimaryDark);

        ImageView imgLeft = findViewById(R.id.imgLeft);
        ImageView imgRight = findViewById(R.id.imgRight);
        TextView txtTitle = findViewById(R.id.txtTitle);

        txtTitle.setText("Supplier");

        imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        edSearch = findViewById(R.id.edSearch);
        listView = findViewById(R.id.listView);

        // These two are created but never executed; they give onDestroy, callData and callSearch a
        // non-null task to test and cancel before the first real one starts.
        dataAsync = new DataAsync();
        searchAsync = new SearchAsync();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Intent result = new Intent();

                // dataArray is the list the current adapter was built from, so the clicked
                // position matches its row; a key missing from the row puts null under that extra.
                result.putExtra(key_AccountId, dataArray.get(position).get(key_AccountId));
                result.putExtra(key_AccountName, dataArray.get(position).get(key_AccountName));
                result.putExtra(key_Mobile, dataArray.get(position).get(key_Mobile));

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
                // Every edit runs callSearch; edits made while a search is running only set
                // isPending.
                callSearch();
            }
        });
        // The first search runs on whatever the cache already holds, and its completion starts the
        // network fetch through isFirst.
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

    /**
     * Cancels the current fetch before replacing and starting a new one.
     */
    public void callData() {
        if (!dataAsync.isCancelled()) {
            dataAsync.cancel(true);
        }
        dataAsync = new DataAsync();
        dataAsync.execute();
    }

    /**
     * Example: while a search for "a" runs, typing "b" then "c" only sets isPending twice; when
     * the "a" search finishes, its onPostExecute calls back here once and the new search reads
     * "abc" from the box.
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
            // previous list until onPostExecute swaps it in.
            rows = new ArrayList<>();
            // Read on the main thread before the background step; lower-cased so the match below
            // ignores case.
            sSearch = edSearch.getText().toString().toLowerCase();
        }

        protected Void doInBackground(Void... unused) {
            // The cache is parsed again on each search, so a fetch that has rewritten it shows up
            // on the next search without another network call.
            ArrayList<HashMap<String, String>> data = GetJsonData.getData(MySession.get(getApplicationContext(), "supplier"), "ECOUNT");
            for (int i = 0; i < data.size(); i++) {
                HashMap<String, String> hashMap = data.get(i);

                // Matches against the values' text, "[value, ...]", so key names do not match. An
                // empty term keeps every row.
                if (hashMap.values().toString().toLowerCase().contains(sSearch) || sSearch.equals("")) {
                    rows.add(hashMap);
                }
            }
            return null;
        }

        protected void onPostExecute(Void unused) {
            // The adapter is rebuilt on the new list and attached, so dataArray and the screen
            // stay the same list.
            dataArray = rows;
            Supplier_List_Adapter list_adapter = new Supplier_List_Adapter(Supplier_Activity.this, dataArray);
            list_adapter.notifyDataSetChanged();
            listView.setAdapter(list_adapter);

            // Only the first completed search starts the fetch, so cached rows are on screen
            // before the network call begins.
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

        protected void onPreExecute() {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            // The blocking dialog appears only when the list is empty (no cache, or no row
            // matched); with rows on screen the fetch runs without it.
            if (dataArray.size() == 0) {
                pd = new ProgressDialog(Supplier_Activity.this);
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
                // The request carries the logged-in UID and the type "supplier", sent as the
                // list's toString text.
                param.add(OB.SetData("UID", MySession.getLogin(getApplicationContext(), "UID")));
                param.add(OB.SetData("Type", "supplier"));
                Log.e("supplier Para",("-"+param.toString()));

                // The "" prefix keeps Result non-null, so the equals check below cannot throw.
                String Result = ""+GetDataFromSVC.GetData("ED", param.toString(), "storeA_MyQuery");

                Log.e("supplier Result",("-"+Result));

                // Stored under the same key that SearchAsync reads. On any exception or an empty
                // reply (a failure) the previous cache stays.
                if (!Result.equals("")) {
                    MySession.set(getApplicationContext(), Result, "supplier");
                }


            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void unused) {
            // Only an empty list triggers a re-search, which reads the cache just stored; with
            // rows already shown, the new cache is used by the next search the user starts.
            if (dataArray.size() == 0) {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
                callSearch();
            }
        }
    }
}
