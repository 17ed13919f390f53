/*
 * Shows a searchable list of job-work parties, loaded first from the reply cached in the session
 * under "alljobparty" and then refreshed from the service. onCreate starts callSearch at once, and
 * that first search's onPostExecute starts callData (DataAsync), which stores a non-empty reply
 * back into the session. isSearching and isPending let only one SearchAsync run at a time, with at
 * most one more queued. The "IS" extra picks what a tapped row does: "1" or "2" opens
 * Party_Stock_Activity for that party, and anything else returns the party's fields to the caller
 * as the result.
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

public class All_Job_Work_Party_Activity extends AppCompatActivity {

    /**
     * These names are both the keys read from each row map and the extra names in the result
     * intent, so a caller reads the result with these constants.
     */
    public static final String key_Mobile = "Mobile";
    public static final String key_AccGroupName = "AccGroupName";
    public static final String key_AccountId = "AccountId";
    public static final String key_AccountName = "AccountName";

    ListView listView;

    DataAsync dataAsync;
    SearchAsync searchAsync;
    EditText edSearch;
    ArrayList<HashMap<String, String>> dataArray = new ArrayList<>();
    /**
     * isView is set when the "IS" extra is "1" and isReport when it is "2". Both lead to the same
     * branch in the click handler.
     */
    boolean isView=false;
    boolean isReport=false;

    /**
     * isFirst makes sure the network fetch starts only once, right after the first search of
     * cached data.
     */
    boolean isPending = false, isSearching = false, isFirst = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String strData = "";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.job_work_party_activity);
        SetStatusBar.set(this, R.color.colorPrimaryDark);

        ImageView imgLeft = findViewById(R.id.imgLeft);
        ImageView imgRight = findViewById(R.id.imgRight);
        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText("All Job Work Party");

        imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        edSearch = findViewById(R.id.edSearch);
        listView = findViewById(R.id.listView);

        // Both tasks exist before any run, so onDestroy, callData and callSearch can call
        // isCancelled without null checks. An AsyncTask can run only once, so each run gets a new
        // instance.
        dataAsync = new All_Job_Work_Party_Activity.DataAsync();
        searchAsync = new All_Job_Work_Party_Activity.SearchAsync();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The report and view branches build the same intent and always pass "IS" as "1",
                // whichever mode this screen is in.
                if (isReport) {
                    Intent intent = new Intent(All_Job_Work_Party_Activity.this, Party_Stock_Activity.class);
                    Bundle bundle=new Bundle();
                    bundle.putString("IS","1");
                    bundle.putString("AID", dataArray.get(i).get(key_AccountId));
                    bundle.putString("ANAME", dataArray.get(i).get(key_AccountName));
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if(isView){
                    Intent intent = new Intent(All_Job_Work_Party_Activity.this, Party_Stock_Activity.class);
                    Bundle bundle=new Bundle();
                    bundle.putString("IS","1");
                    bundle.putString("AID", dataArray.get(i).get(key_AccountId));
                    bundle.putString("ANAME", dataArray.get(i).get(key_AccountName));
                    intent.putExtras(bundle);
                    startActivity(intent);

                }else{
                    // In picker mode the four fields go back to the caller. A key missing from the
                    // row map becomes a null extra.
                    Intent intent = new Intent();
                    intent.putExtra(key_AccountId, dataArray.get(i).get(key_AccountId));
                    intent.putExtra(key_AccountName, dataArray.get(i).get(key_AccountName));
                    intent.putExtra(key_Mobile, dataArray.get(i).get(key_Mobile));
                    intent.putExtra(key_AccGroupName, dataArray.get(i).get(key_AccGroupName));
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        try {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                try {
                    // Appending "" turns a missing extra into the text "null". It matches neither
                    // "1" nor "2", so the screen stays in picker mode.
                    strData = bundle.getString("IS") + "";
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (strData.equals("1")) {
                    isView=true;
                }else if (strData.equals("2")) {
                    isReport=true;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        edSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                callSearch();
            }
        });

        // This first search reads the cached session data. Because isFirst is still true, its
        // completion starts the network fetch.
        callSearch();

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cancelled fetch never reaches its onPostExecute, so its dialog is dismissed here.
        if (dataAsync.pd != null && dataAsync.pd.isShowing()) {
            dataAsync.pd.dismiss();
        }
        // cancel(true) also interrupts the background thread if the task is still running.
        if (!dataAsync.isCancelled()) {
            dataAsync.cancel(true);
        }
        if (!searchAsync.isCancelled()) {
            searchAsync.cancel(true);
        }
    }

    public void callData() {
        // Any earlier fetch is cancelled before a new task takes its place.
        if (!dataAsync.isCancelled()) {
            dataAsync.cancel(true);
        }
        dataAsync = new All_Job_Work_Party_Activity.DataAsync();
        dataAsync.execute();
    }

    // While a search runs, a new request is only remembered and re-run when it finishes
    public void callSearch() {
        // Example: the user types "a" and then "b" quickly. "a" starts a search, and "b" only sets
        // isPending. When the first search ends, onPostExecute calls callSearch again, which reads
        // the current text "ab".
        if (!isSearching) {
            isSearching = true;
            isPending = false;
            if (!searchAsync.isCancelled()) {
                searchAsync.cancel(true);
            }
            searchAsync = new All_Job_Work_Party_Activity.SearchAsync();
            searchAsync.execute();
        } else {
            isPending = true;
        }
    }

    private class SearchAsync extends AsyncTask<Void, Void, Void> {
        String sSearch = "";
        ArrayList<HashMap<String, String>> rows;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A fresh list is built on each run and handed to dataArray with its adapter, so the
            // click handler reads the rows shown.
            rows = new ArrayList<>();
            // The term is read on the UI thread, because doInBackground must not touch views. It
            // is lowercased to match the lowercased row values.
            sSearch = edSearch.getText().toString().toLowerCase();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // This parses the JSON that DataAsync last stored in the session, so before any fetch
            // succeeds it works on whatever an earlier visit left there.
            ArrayList<HashMap<String, String>> data = GetJsonData.getData(MySession.get(getApplicationContext(), "alljobparty"), "ECOUNT");
            for (int i = 0; i < data.size(); i++) {
                // Example: for values "Ram" and "Traders", values().toString() gives something
                // like "[Ram, Traders]", so the term "m, t" also matches, across two values.
                HashMap<String, String> map = data.get(i);
                // The match is against the values' text only, so a column name does not match. An
                // empty term keeps every row.
                if (map.values().toString().toLowerCase().contains(sSearch) || sSearch.equals("")) {
                    rows.add(map);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The shown rows and dataArray are swapped together on the UI thread, so a tap never
            // indexes a list the adapter isn't showing.
            dataArray = rows;
            Supplier_List_Adapter adapter = new Supplier_List_Adapter(All_Job_Work_Party_Activity.this, dataArray);
            adapter.notifyDataSetChanged();
            listView.setAdapter(adapter);
            // Only the first completed search triggers a fetch. Later searches, such as those from
            // typing, only filter the cache.
            if (isFirst) {
                isFirst = false;
                callData();
            }
            // isSearching is cleared before the pending check, so the callSearch below starts a
            // new run instead of just setting isPending again.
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
            // onPreExecute runs on the UI thread, so this permit-all policy applies to that thread
            // from now on.
            StrictMode.ThreadPolicy policy =
                    new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            // The blocking dialog appears only when no cached rows are on screen, the case where
            // the fetch is the only source of data.
            if (dataArray.size() == 0) {
                pd = new ProgressDialog(All_Job_Work_Party_Activity.this);
                pd.setMessage("Please Wait...");
                pd.setCancelable(false);
                pd.setCanceledOnTouchOutside(false);
                pd.show();
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                List para = new ArrayList<>();
                // The request carries the logged-in user's UID and the query type "allparty". The
                // list's toString() is the payload sent to the service.
                para.add(OB.SetData("UID", MySession.getLogin(getApplicationContext(), "UID")));

                para.add(OB.SetData("Type", "allparty"));

                Log.e("jobparty Para", "-" + para.toString());

                String result = GetDataFromSVC.GetData("ED", para.toString(), "storeA_MyQuery") + "";

                Log.e("jobparty Result", "-" + result);

                // Every later search reads this session value. An empty reply (a failure) keeps
                // the stored one.
                if (!result.equals("")) {
                    MySession.set(getApplicationContext(), result, "alljobparty");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Only an empty list is refreshed from the new cache. If cached rows were already
            // shown, the fetched data appears with the next search, for example on typing.
            if (dataArray.size() == 0) {
                if (pd != null) {
                    if (pd.isShowing()) {
                        pd.dismiss();
                    }
                }
                callSearch();
            }

        }

    }

}
