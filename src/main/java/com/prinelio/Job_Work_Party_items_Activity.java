/*
 * Shows a searchable list of job work items from a cached server reply, and returns the tapped
 * item's id, name and four further values to the caller. Searches start in onStart and on each
 * edit, and filter the cached "jobitem" session string on a background task. isSearching and
 * isPending serialize them, so edits made during a search fold into one rerun. A search that
 * finishes while isFirst is set starts DataAsync, which refreshes the cache and reruns the search
 * when the server data changed or nothing was shown.
 */
package com.prinelio;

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

public class Job_Work_Party_items_Activity extends AppCompatActivity {

    EditText edSearch;
    ListView listView;
    FloatingActionButton fabAdd;
    /**
     * Rows bound to the adapter; each search replaces it, and the click handler indexes it by
     * position.
     */
    ArrayList<HashMap<String, String>> dataArray = new ArrayList<>();

    /**
     * Row keys of the parsed data, reused as the extra names of the result intent.
     */
    public static final String key_ProductId = "ProductId";
    public static final String key_ProductName = "ProductName";
    public static final String key_MACHINING = "MACHINING";
    public static final String key_BuffCharge = "BuffCharge";
    public static final String key_Crom = "Crom";
    public static final String key_BuffCrom = "BuffCrom";


    DataAsync dataAsync;
    SearchAsync searchAsync;

    /**
     * isPending marks an edit made during a running search, isSearching spans callSearch to
     * onPostExecute, and isFirst makes the next finished search start a server fetch.
     */
    boolean isPending = false;
    boolean isSearching = false;
    boolean isFirst = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.job_work_party_item_activity);
        SetStatusBar.set(this, R.color.colorPrimaryDark);

        ImageView imgLeft = findViewById(R.id.imgLeft);
        ImageView imgRight = findViewById(R.id.imgRight);


        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText("Job Work Party Items");

        imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        edSearch = findViewById(R.id.edSearch);
        listView = findViewById(R.id.listView);
        fabAdd = findViewById(R.id.fabAdd);

        // Initial tasks that are never executed give onDestroy, callData and callSearch a non-null
        // task to check and cancel.
        dataAsync = new DataAsync();
        searchAsync = new SearchAsync();


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Returns the six keyed values of the tapped row as the activity result and closes
                // the screen.
                Intent intent = new Intent();
                intent.putExtra(key_ProductId,dataArray.get(position).get(key_ProductId));
                intent.putExtra(key_ProductName,dataArray.get(position).get(key_ProductName));
                intent.putExtra(key_MACHINING,dataArray.get(position).get(key_MACHINING));
                intent.putExtra(key_BuffCharge,dataArray.get(position).get(key_BuffCharge));
                intent.putExtra(key_Crom,dataArray.get(position).get(key_Crom));
                intent.putExtra(key_BuffCrom,dataArray.get(position).get(key_BuffCrom));
                setResult(Activity.RESULT_OK, intent);
                finish();



            }
        });

        edSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                callSearch();
            }
        });

        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting isFirst makes the search that onStart runs on return from Add_Product
                // start a fresh server fetch, so a newly added product can be listed.
                isFirst=true;
                MyIntent.Goto(Job_Work_Party_items_Activity.this, Add_Product.class);
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        callSearch();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The cancelled fetch never reaches its onPostExecute, so its dialog is dismissed here.
        if(dataAsync.pd != null && dataAsync.pd.isShowing()){
            dataAsync.pd.dismiss();
        }

        if(!dataAsync.isCancelled()){
            dataAsync.cancel(true);
        }

        if(!searchAsync.isCancelled()){
            searchAsync.cancel(true);
        }

    }

    /**
     * An AsyncTask instance executes only once, so each fetch builds a new DataAsync after
     * cancelling the previous one.
     */
    public void callData(){
        if(!dataAsync.isCancelled()){
            dataAsync.cancel(true);
        }

        dataAsync = new DataAsync();
        dataAsync.execute();
    }

    /**
     * Starts a search when none runs; otherwise only isPending is set, so any number of edits
     * during one search produce a single rerun with the latest text.
     */
    public void callSearch(){

        if(!isSearching){

            isSearching=true;
            isPending=false;

            if(!searchAsync.isCancelled()){
                searchAsync.cancel(true);
            }

            searchAsync = new SearchAsync();
            searchAsync.execute();

        }else{
            isPending=true;
        }
    }

    private class SearchAsync extends AsyncTask<Void, Void, Void> {

        String sSearch = "";
        ArrayList<HashMap<String, String>> rows;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The search fills its own list, and onPostExecute hands it to dataArray with the
            // adapter, so the adapter from the previous search keeps its own rows until then.
            rows = new ArrayList<>();
            // Reading the query here on the UI thread keeps doInBackground from touching the view.
            sSearch = edSearch.getText().toString().toLowerCase();
        }

        @Override
        protected Void doInBackground(Void... voids) {



            // Rows come from the session cache, not the network; DataAsync is what updates that
            // cache.
            ArrayList<HashMap<String, String>> data =  GetJsonData.getData(MySession.get(getApplicationContext(),"jobitem"),"ECOUNT");

            for (int i=0 ; i < data.size() ; i++){

                HashMap<String, String> hashMap = data.get(i);

                // Matching runs on the values only, not the key names.
                String text = hashMap.values().toString().toLowerCase();

                // The query "buff" keeps a row with any value containing "Buff" in any case, and
                // an empty query keeps every row.
                if(text.contains(sSearch) || sSearch.equals("")){

                    rows.add(hashMap);

                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {


            dataArray = rows;
            Godown_Stock_Items_List_Adapter adapter = new Godown_Stock_Items_List_Adapter(Job_Work_Party_items_Activity.this, dataArray);
            adapter.notifyDataSetChanged();
            listView.setAdapter(adapter);

            // isFirst is cleared before callData, so the search that DataAsync may trigger does
            // not fetch again.
            if(isFirst){
                isFirst=false;
                callData();
            }

            // Cleared before the pending check, so the callSearch below starts a task rather than
            // setting isPending again.
            isSearching=false;

            if(isPending){
                isPending=false;
                callSearch();
            }
        }
    }

    private class DataAsync extends AsyncTask<Void, Void, Void> {

        ProgressDialog pd;
        /**
         * Captured when the task is built, which callData does right after a search set dataArray,
         * so it starts as the list that search showed.
         */
        ArrayList<HashMap<String, String>> rows = dataArray;

        @Override
        protected void onPreExecute() {
            // Relaxes the UI thread's StrictMode policy to permit everything, including disk and
            // network access.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            // The dialog is created only while no rows are shown, and because rows is then that
            // same empty list, onPostExecute is sure to dismiss it.
            if(dataArray.size() == 0) {
                pd = new ProgressDialog(Job_Work_Party_items_Activity.this);
                pd.setMessage("Please Wait...");
                pd.setCancelable(false);
                pd.setCanceledOnTouchOutside(false);
                pd.show();
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {

                List<Object> jsonValues = new ArrayList<Object>();
                jsonValues.add(OB.SetData("UID", MySession.getLogin(getApplicationContext(),"UID")));
                jsonValues.add(OB.SetData("Type", "jobitem"));

                Log.e("jobitem Para", "-" + jsonValues.toString());
                String result = "" + GetDataFromSVC.GetData("ED", jsonValues.toString(),"storeA_MyQuery");
                Log.e("jobitem Result", "-" + result);
                // When the server data differs from the cache, the task's own list is emptied so
                // that onPostExecute sees size 0 and rebuilds the shown one from the new data.
                // Identical data leaves the shown rows as they are.
                if(!MySession.get(getApplicationContext(),"jobitem").equals(result)){
                    // Example: with cache "A", the reply "B" empties rows and the search reruns on
                    // "B"; an empty reply against cache "A" also empties rows, and that rerun
                    // reads the unchanged "A".
                    rows = new ArrayList<>();
                }
                // An empty reply (a failure) keeps the cached list.
                if(!result.equals("")){
                    MySession.set(getApplicationContext(),result,"jobitem");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Size 0 means either the list was emptied above or nothing was shown to begin with;
            // both dismiss any dialog and rerun the search over the stored reply.
            if(rows.size() == 0) {

                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }

                callSearch();
            }

        }
    }

}
