/*
 * Fetches the logged-in user's godown stock sheet from the service once and keeps the raw response
 * text in Result. The search box then filters that text locally, without fetching again. callData
 * runs DataAsync, whose onPostExecute starts the first callSearch, and each later text change
 * calls callSearch again. isSearching and isPending allow one SearchAsync at a time, plus at most
 * one follow-up run that reads the newest text. Tapping a row stores its map in the static
 * selectedMap and opens the details screen, which reads that map.
 */
package com.prinelio;

import android.app.ProgressDialog;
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
import com.utils.MyIntent;
import com.utils.MySession;
import com.utils.OB;
import com.utils.SetStatusBar;
import com.utils.ToastMsg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Godown_Stock_Activity extends AppCompatActivity {
    EditText edSearch;
    ListView listView;
    DataAsync dataAsync;
    /**
     * The rows now shown. Each finished search replaces the whole list, and taps index into it by
     * position, so it always matches the list the current adapter holds.
     */
    ArrayList< HashMap<String, String> > dataArray = new ArrayList<>();
    SearchAsync searchAsync;
    /**
     * Set from the "KEY" extra; the "" prefix turns a missing value into the string "null".
     */
    String sKey="";
    /**
     * isSearching is true while a SearchAsync runs; isPending records that the text changed during
     * that run, so one more search is owed.
     */
    boolean isPending = false, isSearching = false;

    public static final String
            key_ProductId     = "ProductId",
            key_ProductName   = "ProductName",
            key_Stock         = "Stock";

    /**
     * Static so the details screen can read the tapped row; it holds the same map object as the
     * list row, not a copy made here.
     */
    public static HashMap<String,String> selectedMap = new HashMap<>();

    /**
     * Written by DataAsync on its background thread and read by each SearchAsync run.
     */
    String Result;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.godown_stock_activity);
        SetStatusBar.set(this,R.color.colorPrimaryDark);
        ImageView imgLeft = findViewById(R.id.imgLeft);
        ImageView imgRight = findViewById(R.id.imgRight);
        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText("Godown Stock");

        imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        edSearch = findViewById(R.id.edSearch);
        listView = findViewById(R.id.listView);

        dataAsync = new DataAsync();
        searchAsync = new SearchAsync();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            sKey=""+extras.getString("KEY");
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes dataArray, the same list the adapter set in
                // SearchAsync.onPostExecute was built with.
                selectedMap = dataArray.get(position);
                MyIntent.Goto(Godown_Stock_Activity.this,Godown_Stock_Details_Activity.class);
            }
        });

        edSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                callSearch();
            }
        });

        // The list first appears only after this fetch finishes and starts a search.
        callData();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // A cancelled AsyncTask skips onPostExecute, so neither task touches the views or restarts
        // a search after the screen is gone.
        if (!dataAsync.isCancelled()) { dataAsync.cancel(true);  }
        if (!searchAsync.isCancelled()) { searchAsync.cancel(true);  }
        // The cancelled fetch never reaches onPostExecute, so its dialog is closed here.
        if(dataAsync.pd!=null && dataAsync.pd.isShowing()) { dataAsync.pd.dismiss(); }
    }

    public void callData()
    {
        // Only the newest fetch can reach onPostExecute and start a search from its Result.
        if (!dataAsync.isCancelled()) { dataAsync.cancel(true);  }
        dataAsync = new DataAsync();
        dataAsync.execute();
    }

    public void callSearch()
    {
        // Example: typing "b" starts a run; "o" arrives while it runs and only sets isPending;
        // when the first run ends it starts one more run that reads "bo". Any number of keystrokes
        // during one run fold into that single follow-up.
        if (!isSearching) {
            isSearching = true;
            isPending = false;
            if (!searchAsync.isCancelled()) { searchAsync.cancel(true);  }
            searchAsync = new SearchAsync();
            searchAsync.execute();
        }else{
            isPending = true;
        }
    }

    private class DataAsync extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;
        protected void onPreExecute() {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            pd = new ProgressDialog(Godown_Stock_Activity.this);
            pd.setMessage("Please Wait...");
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();

            super.onPreExecute();
        }

        protected Void doInBackground(Void... unused) {
            try {
                List para = new ArrayList<>();
                para.add(OB.SetData("UID", MySession.getLogin(getApplicationContext(), "UID")));

                Log.e("sStockSheet Para", "-"+para.toString());
                // The response is kept as text; it is turned into rows by SearchAsync on each
                // search.
                Result = ""+ GetDataFromSVC.GetData("ED",para.toString(),"storeA_StockSheet");
                Log.e("sStockSheet Result", "-"+Result);
            } catch (Exception e) {
                e.printStackTrace();
                Result = "";
            }
            return null;
        }

        protected void onPostExecute(Void unused) {
            if(pd!=null){ if (pd.isShowing()) { pd.dismiss(); } }
            // The service never answers "" on success.
            if(Result.equals("")) { ToastMsg.mToastMsg(getApplicationContext(), "!Oops something went wrong, please try again.", Toast.LENGTH_LONG); }
            // Builds the list from the new Result, filtered by whatever is already in the search
            // box.
            callSearch();
        }
    }
    private class SearchAsync extends AsyncTask<Void, Void, Void> {
        String sSearch="";
        // A fresh list each run, so the adapter and taps keep the shown list until this run ends.
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

        @Override
        protected void onPreExecute() {
            // Read on the main thread before the work starts and lowercased, so the match ignores
            // case.
            sSearch = edSearch.getText().toString().toLowerCase();
            super.onPreExecute();
        }

        protected Void doInBackground(Void... unused) {
            ArrayList<HashMap<String, String>> data;
            // Result is parsed again on every run, so each search filters the latest fetched data.
            data = GetJsonData.getData(Result, "ECOUNT");
            for (int i = 0; i < data.size(); i++) {
                HashMap<String, String> map = data.get(i);
                // Matches against the map's values, e.g. "[Bolt, 5]", so a term found in any
                // value keeps the row. Empty text keeps every row.
                if(map.values().toString().toLowerCase().contains(sSearch)||sSearch.equals("")){
                    rows.add(map);
                }
            }
            return null;
        }
        protected void onPostExecute(Void unused) {
            // The new rows are swapped in on the main thread, together with a new adapter that
            // holds them.
            dataArray = rows;
            Godown_Stock_Items_List_Adapter adapter = new Godown_Stock_Items_List_Adapter(Godown_Stock_Activity.this, dataArray);
            adapter.notifyDataSetChanged();
            listView.setAdapter(adapter);
            isSearching = false;

            // Runs the search owed for text typed during this run; isPending is cleared first, and
            // callSearch sets it again if needed.
            if(isPending) { isPending = false; callSearch(); }
        }
    }

}
