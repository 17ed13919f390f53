/*
 * Lists all items from a fetch of type "allitem" and lets the user search them, then either return
 * one item to the caller or open items in Add_Product. onStart calls callData whenever isFirst is
 * set. isFirst is set at start, by the add button and by callEdit, so coming back from Add_Product
 * reloads the list. The reply is kept in the Result field, not the session. DataAsync's
 * onPostExecute then runs callSearch, which filters Result into dataArray and the adapter. An "IS"
 * extra of "0" sets isOnlyAdd, which makes taps do nothing and is passed to the adapter.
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

public class All_Party_Stock_Activity extends AppCompatActivity{

    /**
     * Rows are read with these keys, and only the first three go into the result intent.
     */
    public static final String key_ProductId = "ProductId";
    public static final String key_ProductName = "ProductName";
    public static final String key_Rate = "Rate";
    public static final String key_AccountName = "AccountName";
    public static final String key_CROM = "CROM";
    public static final String key_Buffing = "Buffing";
    public static final String key_BUFFCROM = "BUFFCROM";
    public static final String key_MACHINING = "MACHINING";
    public static final String key_GroupName = "GroupName";
    public static final String key_GroupId = "GroupId";
    public static final String key_PurchAccountId = "PurchAccountId";

    ListView listView;

    DataAsync dataAsync;
    SearchAsync searchAsync;
    EditText edSearch;
    FloatingActionButton fabAdd;
    ArrayList<HashMap<String, String>> dataArray = new ArrayList<>();
    /**
     * Result holds the raw reply of the last fetch, or "" after a failure. It is written by
     * DataAsync's background thread and read by each SearchAsync.
     */
    String AID = "",ANAME = "",Result="";
    boolean isOnlyAdd = false;

    /**
     * isFirst starts true so the first onStart fetches. It is set again before leaving for
     * Add_Product so the list reloads on return.
     */
    boolean isPending = false, isSearching = false, isFirst = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String strData = "";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.all_party_stock_activity);
        SetStatusBar.set(this, R.color.colorPrimaryDark);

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

        dataAsync = new DataAsync();
        searchAsync = new SearchAsync();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // In add-only mode a tap on a row is ignored, and only the adapter and the add
                // button act.
                if (!isOnlyAdd) {
                    Intent intent = new Intent();
                    intent.putExtra(key_ProductId, dataArray.get(i).get(key_ProductId));
                    intent.putExtra(key_ProductName, dataArray.get(i).get(key_ProductName));
                    intent.putExtra(key_Rate, dataArray.get(i).get(key_Rate));
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        try {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                try {
                    // A missing extra becomes "null" here, which is not "0", so the screen stays
                    // in pick mode.
                    strData = bundle.getString("IS") + "";
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (strData.equals("0")){
            isOnlyAdd = true;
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

        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isFirst = true;
                MyIntent.Goto(All_Party_Stock_Activity.this, Add_Product.class);
            }
        });

    }

    /**
     * i indexes dataArray, which always holds the rows on screen. The row reaches Add_Product
     * through the static selectedMap, with "IS" set to "1", and isFirst makes onStart reload the
     * list on return.
     */
    public void callEdit(int i) {
        isFirst = true;
        Add_Product.selectedMap = dataArray.get(i);
        Intent intent = new Intent(All_Party_Stock_Activity.this, Add_Product.class);
        intent.putExtra("IS", "1");
        startActivity(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart also runs when returning from another activity. The flag keeps plain returns,
        // such as from the pick flow, from fetching again.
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
        // The cancelled fetch never reaches onPostExecute, so its dialog is closed here.
        if (dataAsync.pd != null && dataAsync.pd.isShowing()) dataAsync.pd.dismiss();
        if (!searchAsync.isCancelled()) {
            searchAsync.cancel(true);
        }
    }

    /**
     * Any earlier fetch is cancelled, and an AsyncTask runs only once, so a new task is made for
     * each fetch.
     */
    public void callData() {
        if (!dataAsync.isCancelled()) {
            dataAsync.cancel(true);
        }
        dataAsync = new DataAsync();
        dataAsync.execute();
    }

    // While a search runs, a new request is only remembered and re-run when it finishes
    public void callSearch() {
        // Example: typing "a" starts a search, and typing "b" during it only sets isPending. When
        // the first search ends, it runs again with "ab".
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
        // This run's rows; they replace dataArray only when shown, so the click handler and
        // callEdit index the shown rows.
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The term is read on the UI thread before the background step and lowercased to match
            // the lowercased values.
            sSearch = edSearch.getText().toString().toLowerCase();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Fetch and search happen in order, because callSearch runs from DataAsync's
            // onPostExecute after Result is set.
            ArrayList<HashMap<String, String>> data = GetJsonData.getData(Result, "ECOUNT");
            for (int i = 0; i < data.size(); i++) {
                HashMap<String, String> map = data.get(i);
                // The match is against the map's values, not its keys. An empty term keeps
                // every row.
                if (map.values().toString().toLowerCase().contains(sSearch) || sSearch.equals("")) {
                    rows.add(map);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The swap happens on the UI thread together with the new adapter, so indexes from the
            // list match dataArray.
            dataArray = rows;
            Party_Stock_Items_List_Adapter adapter = new Party_Stock_Items_List_Adapter(All_Party_Stock_Activity.this, dataArray, isOnlyAdd);
            adapter.notifyDataSetChanged();
            listView.setAdapter(adapter);
            // The flag is cleared first so the pending callSearch really starts a run.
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
            StrictMode.ThreadPolicy policy =
                    new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);


                // Unlike the party list, this dialog is shown on every fetch, including the
                // reloads after Add_Product.
                pd = new ProgressDialog(All_Party_Stock_Activity.this);
                pd.setMessage("Please Wait...");
                pd.setCancelable(false);
                pd.setCanceledOnTouchOutside(false);
                pd.show();

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                List para = new ArrayList<>();
                para.add(OB.SetData("UID", MySession.getLogin(getApplicationContext(), "UID")));

                // The request is the logged-in UID plus the query type "allitem", and its
                // toString() is the payload.
                para.add(OB.SetData("Type", "allitem"));

                Log.e("supplieritem Para", "-" + para.toString());

                Result = GetDataFromSVC.GetData("ED", para.toString(), "storeA_MyQuery") + "";

                Log.e("supplieritem Result", "-" + Result);
            } catch (Exception e) {
                e.printStackTrace();
                // On an exception Result is emptied, so onPostExecute shows the error toast and
                // the search builds its list from "".
                Result = "";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog is closed before the toast and search whether the fetch worked or not.
            if (pd != null) {
                if (pd.isShowing()) {
                    pd.dismiss();
                }
            }
            // The service never answers "" on success.
            if (Result.equals("")) {
                ToastMsg.mToastMsg(getApplicationContext(), "!Oops something went wrong, please try again.", Toast.LENGTH_LONG);
            }
            // The search always runs again, even after a failure, so the list is rebuilt from the
            // current Result and the current search text.
            callSearch();

        }

    }

}
