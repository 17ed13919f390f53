/*
 * Shows a searchable list of job work parties taken from a cached server reply, and either returns
 * the tapped party to the caller or opens its stock screen. Each edit runs callSearch, which
 * filters the cached "jobparty" session string on a background task. The first finished search
 * starts DataAsync, which refreshes that cache from the server. The isSearching and isPending
 * flags keep one search running at a time and fold edits made meanwhile into a single rerun.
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

import com.utils.GetDataFromSVC;
import com.utils.GetJsonData;
import com.utils.MySession;
import com.utils.OB;
import com.utils.SetStatusBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Job_Work_Party_Activity extends AppCompatActivity {

    EditText edSearch;
    ListView listView;
    /**
     * Rows currently bound to the list adapter; each finished search replaces it, and the click
     * handler indexes it by the tapped position.
     */
    ArrayList<HashMap<String, String>> dataArray = new ArrayList<>();

    /**
     * Keys of each parsed row, reused as the extra names of the result intent returned to the
     * caller.
     */
    public static final String key_AccountId = "AccountId";
    public static final String key_AccountName = "AccountName";
    public static final String key_Mobile = "Mobile";
    public static final String key_AccGroupName = "AccGroupName";

    DataAsync dataAsync;
    SearchAsync searchAsync;

    /**
     * True when the launching intent carries IS = "1"; a tap then opens the party's stock screen
     * instead of returning the party.
     */
    boolean isView = false;

    /**
     * isPending records that the text changed while a search was running; isSearching is true from
     * callSearch until that search's onPostExecute; isFirst lets only the first finished search
     * start the server fetch.
     */
    boolean isPending = false;
    boolean isSearching = false;
    boolean isFirst = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.job_work_party_activity);
        SetStatusBar.set(this, R.color.colorPrimaryDark);

        ImageView imgLeft = findViewById(R.id.imgLeft);
        ImageView imgRight = findViewById(R.id.imgRight);


        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText("Job Work Party");

        imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        edSearch = findViewById(R.id.edSearch);
        listView = findViewById(R.id.listView);

        // Initial tasks that are never executed give onDestroy, callData and callSearch a non-null
        // task to check and cancel before the first real run.
        dataAsync = new DataAsync();
        searchAsync = new SearchAsync();


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // In view mode the party's id and name go to Party_Stock_Activity with IS = "1";
                // otherwise the four keyed values go back as the activity result and this screen
                // closes.
                if(isView){
                    Intent intent = new Intent(Job_Work_Party_Activity.this,Party_Stock_Activity.class);
                    Bundle bundle=new Bundle();
                    bundle.putString("IS","1");
                    bundle.putString("AID",dataArray.get(position).get(key_AccountId));
                    bundle.putString("ANAME",dataArray.get(position).get(key_AccountName));
                    intent.putExtras(bundle);
                    startActivity(intent);

                }else {
                    Intent intent = new Intent();
                    intent.putExtra(key_AccountId, dataArray.get(position).get(key_AccountId));
                    intent.putExtra(key_AccountName, dataArray.get(position).get(key_AccountName));
                    intent.putExtra(key_Mobile, dataArray.get(position).get(key_Mobile));
                    intent.putExtra(key_AccGroupName, dataArray.get(position).get(key_AccGroupName));
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }



            }
        });

        try{

            Bundle bundle=getIntent().getExtras();
            if(bundle!=null){

                String IS="";

                try{

                    // When the extra is missing, getString gives null and the concatenation yields
                    // the text "null", which is not "1", so view mode stays off.
                    IS+=""+bundle.getString("IS");

                }catch (Exception e){ e.printStackTrace(); }


                if(IS.equals("1")){
                    isView=true;
                }

            }

        }catch (Exception e){ e.printStackTrace(); }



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

        // This first search works on the cached data, so rows can appear before the server
        // replies, and its completion starts the fetch.
        callSearch();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both tasks are cancelled so neither posts results to a destroyed activity. The fetch's
        // dialog is dismissed here, as its onPostExecute will not run.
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
     * An AsyncTask instance can execute only once, so each fetch builds a new DataAsync after
     * cancelling the previous one; cancelling a task that has already finished has no effect.
     */
    public void callData(){
        if(!dataAsync.isCancelled()){
            dataAsync.cancel(true);
        }

        dataAsync = new DataAsync();
        dataAsync.execute();
    }

    /**
     * With no search running, a new SearchAsync starts and the pending flag is cleared; otherwise
     * only isPending is set. For example, three keystrokes during one search cause a single rerun
     * that reads the latest text, not three.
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
            // The query is read and lowercased once here on the UI thread, so doInBackground never
            // touches the view.
            sSearch = edSearch.getText().toString().toLowerCase();
        }

        @Override
        protected Void doInBackground(Void... voids) {



            // Rows come from the session cache, not the network, so filtering stays local; only
            // DataAsync writes that cache.
            ArrayList<HashMap<String, String>> data =  GetJsonData.getData(MySession.get(getApplicationContext(),"jobparty"),"ECOUNT");

            for (int i=0 ; i < data.size() ; i++){

                HashMap<String, String> hashMap = data.get(i);

                // Matching runs on the values only, so a query that is part of a key name does
                // not match every row.
                String text = hashMap.values().toString().toLowerCase();

                // Case is ignored on both sides: the query "98" keeps a row whose mobile value
                // contains 98, and an empty query keeps every row.
                if(text.contains(sSearch) || sSearch.equals("")){

                    rows.add(hashMap);

                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {


            dataArray = rows;
            Supplier_List_Adapter adapter = new Supplier_List_Adapter(Job_Work_Party_Activity.this, dataArray);
            adapter.notifyDataSetChanged();
            listView.setAdapter(adapter);

            // isFirst is cleared before callData, so later searches, including the one DataAsync
            // triggers, do not fetch again.
            if(isFirst){
                isFirst=false;
                callData();
            }

            // isSearching is cleared before the pending check, so the callSearch below starts a
            // new task instead of only setting isPending again.
            isSearching=false;

            if(isPending){
                isPending=false;
                callSearch();
            }

        }
    }

    private class DataAsync extends AsyncTask<Void, Void, Void> {

        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            // Relaxes the UI thread's StrictMode policy to permit everything, including disk and
            // network access.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            // The blocking dialog appears only when no rows are shown; with rows on screen the
            // fetch runs without it.
            if(dataArray.size() == 0) {
                pd = new ProgressDialog(Job_Work_Party_Activity.this);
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
                jsonValues.add(OB.SetData("Type", "jobparty"));

                Log.e("jobparty Para", "-" + jsonValues.toString());
                String result = "" + GetDataFromSVC.GetData("ED", jsonValues.toString(),"storeA_MyQuery");
                Log.e("jobparty Result", "-" + result);
                // An empty reply (a failure) keeps the cached list.
                if(!result.equals("")){
                    MySession.set(getApplicationContext(),result,"jobparty");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Only when the list was empty does the fetch dismiss its dialog and rerun the search
            // over the newly stored reply. With rows already shown, the new cache is read by the
            // next search the user triggers.
            if(dataArray.size() == 0) {

                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }

                callSearch();
            }

        }
    }

}
