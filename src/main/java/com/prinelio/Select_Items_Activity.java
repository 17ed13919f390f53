/*
 * Lets the user type a weight for products in one party's stock list, using an on-screen numeric
 * keypad. onCreate reads the account id from the intent and starts SearchAsync, which loads the
 * stock from the server into TempData.Item_Array and then filters it by the search text into
 * Data_Array for the adapter. Tapping a row copies it into the static selectedMap and runs
 * ProductSelectAsync, which finds the product's entry in TempData.Selected_Item_Array and then
 * shows the keypad. Each key edits the weight in both lists and reruns TotalAsync. Search and
 * total tasks each run one at a time, with one pending rerun flag apiece.
 */
package com.prinelio;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.utils.GetDataFromSVC;
import com.utils.GetJsonData;
import com.utils.MyAsync;
import com.utils.MySession;
import com.utils.OB;
import com.utils.SetStatusBar;
import com.utils.ToastMsg;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Select_Items_Activity extends AppCompatActivity {

    /**
     * The rows now shown, after filtering; SearchAsync replaces it with a new list each run, so
     * the adapter is rebuilt each time too.
     */
    ArrayList<HashMap<String, String>> Data_Array = new ArrayList<>();
    Select_Item_List_Adapter selectItemListAdapter;

    /**
     * A copy of the tapped row, which the adapter reads to pick the highlighted card.
     */
    public static HashMap<String, String> selectedMap = new HashMap<>();
    // 1000000 means no row is selected
    public static int selectedPoss = 1000000;

    public static final String key_MACHINING = "MACHINING";
    public static final String key_Weight = "Weight";
    public static final String key_ProductId = "ProductId";
    public static final String key_ProductName = "ProductName";
    public static final String key_Stock = "Stock";
    public static final String key_Crom = "Crom";
    public static final String key_BuffCrom = "BuffCrom";
    public static final String key_BuffCharge = "BuffCharge";

    /**
     * The selected product's entry in TempData.Selected_Item_Array and its index there. An empty
     * map means the product has no entry yet, so the next key press appends one.
     */
    HashMap<String, String> selectedMap2 = new HashMap<>();
    int selectedPoss2 = 1000000;
    /**
     * sTypeQty is the weight text being typed for the selected row, seeded from that row's Weight
     * when it is tapped.
     */
    String strSearch = "", sTypeQty = "", AID = "", ANAME = "";

    LinearLayout lay0, lay1, lay2, lay3, lay4, lay5, lay6, lay7, lay8, lay9, layDot, layClear, layDone, layKeyboard;
    EditText edSearch;
    ListView listView;
    TextView txtTotalQTYTitle;
    DecimalFormat decimalFormat = new DecimalFormat("##.##");
    /**
     * isSearching marks a running search and isPending records that another was asked for
     * meanwhile, so a burst of typing collapses into one follow-up search; the Total pair works
     * the same way for TotalAsync.
     */
    boolean isPending = false, isSearching = false, isPendingTotal = false, isSearchingTotal = false;
    /**
     * Stays true until a server load succeeds; while true, each search queries the server again.
     */
    boolean isFirst = true;
    TotalAsync totalAsync;
    SearchAsync searchAsync;
    ProductSelectAsync productSelectAsync;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_items_activity);

        SetStatusBar.set(Select_Items_Activity.this, R.color.colorPrimaryDark);

        ImageView imgLeft = findViewById(R.id.imgLeft);
        ImageView imgRight = findViewById(R.id.imgRight);
        TextView txtTitle = findViewById(R.id.txtTitle);

        txtTitle.setText("Party Stock");

        imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myFinish();
            }
        });
        imgRight.setVisibility(View.GONE);

        listView = findViewById(R.id.listView);

        edSearch = findViewById(R.id.edSearch);


        layKeyboard = findViewById(R.id.layKeyboard);
        layKeyboard.setVisibility(View.GONE);
        lay1 = findViewById(R.id.lay1);
        lay2 = findViewById(R.id.lay2);
        lay3 = findViewById(R.id.lay3);
        lay4 = findViewById(R.id.lay4);
        lay5 = findViewById(R.id.lay5);
        lay6 = findViewById(R.id.lay6);
        lay7 = findViewById(R.id.lay7);
        lay8 = findViewById(R.id.lay8);
        lay9 = findViewById(R.id.lay9);
        lay0 = findViewById(R.id.lay0);

        layDot = findViewById(R.id.layDot);
        layClear = findViewById(R.id.layClear);
        layDone = findViewById(R.id.layDone);

        txtTotalQTYTitle = findViewById(R.id.txtTotalQTYTitle);

        // Static fields outlive an activity instance, so the selection index is reset before the
        // optional "P" extra can set it.
        selectedPoss = 1000000;


        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            AID = bundle.getString("AID");
            ANAME = bundle.getString("ANAME");

            try {
                // The extra may hold any type; concatenation makes it text, a missing extra
                // becomes "null" and is skipped, and non-numeric text is caught. "3" gives index
                // 3.
                String P = ("" + bundle.get("P"));
                if (!P.equals("") && !P.equals("null")) {
                    selectedPoss = Integer.parseInt(P);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        layDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myFinish();
            }
        });

        // Placeholder tasks, never started, so onDestroy and the call methods can test isCancelled
        // without null checks.
        totalAsync = new Select_Items_Activity.TotalAsync();
        productSelectAsync = new Select_Items_Activity.ProductSelectAsync();

        lay0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callKeyboard("0");
            }
        });

        lay1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callKeyboard("1");
            }
        });

        lay2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callKeyboard("2");
            }
        });

        lay3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callKeyboard("3");
            }
        });

        lay4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callKeyboard("4");
            }
        });

        lay5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callKeyboard("5");
            }
        });

        lay6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callKeyboard("6");
            }
        });

        lay7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callKeyboard("7");
            }
        });

        lay8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callKeyboard("8");
            }
        });

        lay9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callKeyboard("9");
            }
        });

        layDot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callKeyboard(".");
            }
        });

        layClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The empty string is the clear key; callKeyboard treats it as one backspace.
                callKeyboard("");
            }
        });


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes Data_Array, the filtered list, not TempData.Item_Array.
                selectedPoss = position;

                // A new map is filled with the row's entries; callKeyboard later writes this map
                // back into Data_Array at selectedPoss.
                selectedMap = new HashMap<>();
                for (String key : Data_Array.get(position).keySet()) {
                    selectedMap.put(key, Data_Array.get(position).get(key));
                }

                // Typing continues from the row's current weight: a row showing "12" plus key "5"
                // gives "125".
                sTypeQty = selectedMap.get(key_Weight);

                selectItemListAdapter.notifyDataSetChanged();

                // The keypad is hidden until the lookup below has found any stored entry: its
                // onPostExecute shows it again, so no key is typed for an unknown entry.
                layKeyboard.setVisibility(View.GONE);

                callProductSelectAsync();

                // Closes the system soft keyboard, which edSearch may have opened, since weights
                // are typed on layKeyboard.
                hideKeyboardFrom(view);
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
                // The new filtered list may hold different rows at the old position, so the
                // selection is dropped and keys are ignored until a row is tapped again.
                selectedPoss = 1000000;
                callSearch();
            }
        });


        edSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hides the weight keypad while the search field is focused.
                if (hasFocus) {
                    layKeyboard.setVisibility(View.GONE);
                }
            }
        });


        searchAsync = new Select_Items_Activity.SearchAsync();

        callSearch();
    }


    public void hideKeyboardFrom(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Applies one keypad press to sTypeQty, stores the result in the selected row and in its
     * Selected_Item_Array entry, then recounts the total.
     */
    public void callKeyboard(String sVal) {
        // Keys do nothing while no row is selected.
        if (selectedPoss != 1000000) {

            if (sVal.equals("")) {
                // Backspace: "12.5" becomes "12."; a single character or empty text becomes "".
                if (sTypeQty.length() > 1) {
                    sTypeQty = sTypeQty.substring(0, sTypeQty.length() - 1);
                } else {
                    sTypeQty = "";
                }
            } else {
                // A key is added only while the text is under 12 characters, and a dot only if
                // none is present yet: "35" plus "." gives "35.", while "3.5" plus "." stays
                // "3.5".
                if (sTypeQty.length() < 12 && ((!sVal.equals(".")) || (sVal.equals(".") && !sTypeQty.contains(".")))) {
                    sTypeQty = (sTypeQty + sVal);
                }
            }

            selectedMap.put(key_Weight, sTypeQty);
            // Writing the map back into Data_Array lets the adapter show the new weight and
            // TotalAsync sum it.
            Data_Array.set(selectedPoss, selectedMap);
            selectItemListAdapter.notifyDataSetChanged();

            // An empty selectedMap2 means ProductSelectAsync found no stored entry, so a copy is
            // appended and its index kept. Otherwise the entry at selectedPoss2 is replaced by
            // selectedMap itself, so both fields name one map from then on.
            if (selectedMap2.size() == 0) {

                for (String key : selectedMap.keySet()) {
                    selectedMap2.put(key, selectedMap.get(key));
                }
                TempData.Selected_Item_Array.add(selectedMap2);
                selectedPoss2 = TempData.Selected_Item_Array.size() - 1;
            } else {

                selectedMap2 = selectedMap;

                for (String key : selectedMap2.keySet()) {
                    selectedMap2.put(key, selectedMap.get(key));
                }

                TempData.Selected_Item_Array.set(selectedPoss2, selectedMap2);

            }

            callTotalAsync();
        }
    }


    /**
     * The result intent carries no data; entries typed here are left in
     * TempData.Selected_Item_Array. The zero transition removes the closing animation.
     */
    public void myFinish() {
        setResult(RESULT_OK, new Intent());
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        myFinish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so no task updates this
        // activity's views after it is destroyed.
        if (!searchAsync.isCancelled()) {
            searchAsync.cancel(true);
        }
        if (!productSelectAsync.isCancelled()) {
            productSelectAsync.cancel(true);
        }

        if (!totalAsync.isCancelled()) {
            totalAsync.cancel(true);
        }
    }

    public void callSearch() {
        // While a search runs, further calls only set isPending; its onPostExecute then starts one
        // more search, which reads the latest text. Typing "a" then "b" quickly runs two searches:
        // "a", then "ab".
        if (!isSearching) {
            isSearching = true;
            isPending = false;

            if (!searchAsync.isCancelled()) {
                searchAsync.cancel(true);
            }

            MyAsync.callAsync(searchAsync = new Select_Items_Activity.SearchAsync());
        } else {
            isPending = true;
        }
    }

    public void callTotalAsync() {
        if (!isSearchingTotal) {
            isSearchingTotal = true;
            isPendingTotal = false;

            if (!totalAsync.isCancelled()) {
                totalAsync.cancel(true);
            }

            MyAsync.callAsync(totalAsync = new Select_Items_Activity.TotalAsync());
        } else {
            isPendingTotal = true;
        }
    }


    /**
     * Lookups are not queued: each tap cancels any earlier lookup and starts a new one.
     */
    public void callProductSelectAsync() {
        if (!productSelectAsync.isCancelled()) {
            productSelectAsync.cancel(true);
        }

        MyAsync.callAsync(productSelectAsync = new Select_Items_Activity.ProductSelectAsync());
    }

    private class ProductSelectAsync extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;
        String Result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Reset on the UI thread before the scan, so a product with no stored entry leaves
            // selectedMap2 empty and the first key press appends one.
            selectedMap2 = new HashMap<>();
            selectedPoss2 = 1000000;
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (int i = 0; i < TempData.Selected_Item_Array.size(); i++) {

                HashMap<String, String> map = TempData.Selected_Item_Array.get(i);

                // On a match, selectedMap2 becomes the very map stored in the list, so changes
                // made through it change the stored entry.
                if (map.get(key_ProductId).equals(selectedMap.get(key_ProductId))) {
                    selectedPoss2 = i;
                    selectedMap2 = map;
                    break;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The keypad appears only once the lookup is done, so selectedMap2 and selectedPoss2
            // are set before any key is handled.
            layKeyboard.setVisibility(View.VISIBLE);
        }

    }

    private class TotalAsync extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;

        /**
         * Each run uses a new task, so the sum starts from 0 every time.
         */
        float mTotalQty = 0;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Only Data_Array is summed, so the total covers the rows that pass the current
            // search.
            for (int i = 0; i < Data_Array.size(); i++) {

                float fQty = 0;

                String sQty = Data_Array.get(i).get(key_Weight);
                try {
                    // Untyped rows hold "", which throws and adds 0: weights "2.5", "" and "1"
                    // total 3.5, shown as "Weight: 3.5".
                    fQty = Float.parseFloat(sQty);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                mTotalQty = mTotalQty + fQty;

            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            txtTotalQTYTitle.setText("Weight: " + decimalFormat.format(mTotalQty));

            // The busy flag is released first so a pending request can start the next run at once.
            isSearchingTotal = false;
            if (isPendingTotal) {
                isPendingTotal = false;
                callTotalAsync();
            }
        }

    }

    private class SearchAsync extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;
        boolean isFailed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The search text is read on the UI thread, before the background step uses it.
            strSearch = edSearch.getText().toString().toLowerCase();

            // A new list rather than a cleared one, so the adapter still bound keeps its rows
            // until onPostExecute sets a new adapter.
            Data_Array = new ArrayList<>();

            selectedMap = new HashMap<>();
            selectedMap2 = new HashMap<>();

            layKeyboard.setVisibility(View.GONE);

        }

        @Override
        protected Void doInBackground(Void... params) {

            // The server is queried only until a load succeeds. Later searches filter
            // TempData.Item_Array in memory.
            if (isFirst) {
                try {
                    List para = new ArrayList<>();
                    para.add(OB.SetData("UID", MySession.getLogin(getApplicationContext(), "UID")));
                    para.add(OB.SetData("AccountId", AID));

                    Log.e("PartyStock Para", "-" + para.toString());

                    // A null result becomes "null" through the concatenation; only an empty result
                    // marks the load failed here, while a parse error fails through the catch
                    // below.
                    String ItemData = "" + GetDataFromSVC.GetData("ED", para.toString(), "storeA_GetPartyStock");

                    Log.e("PartyStock Result", "-" + ItemData);
                    isFailed = ItemData.equals("");

                    // The parsed rows replace Item_Array, and each gets an empty Weight so that
                    // every row has the key.
                    TempData.Item_Array = GetJsonData.getData(ItemData, "ECOUNT");

                    for (int i = 0; i < TempData.Item_Array.size(); i++) {
                        HashMap<String, String> map = TempData.Item_Array.get(i);
                        map.put(key_Weight, "");
                        TempData.Item_Array.set(i, map);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    isFailed = true;
                    TempData.Item_Array = new ArrayList<>();
                }
            }

            // Both the search text and each row's text are lowercased and stripped of all
            // whitespace, so "Ab c" matches a value "abc".
            strSearch = strSearch.toLowerCase();
            strSearch = strSearch.replaceAll("\\s+", "");
            strSearch = strSearch.replaceAll("[\n\r]", "");
            strSearch = strSearch.replaceAll(" ", "");
            strSearch = strSearch.replaceAll("\r", "");


            for (int i = 0; i < TempData.Item_Array.size(); i++) {

                HashMap<String, String> map = TempData.Item_Array.get(i);
                // Weight is blanked before the stored entry is checked, so only products found in
                // Selected_Item_Array show a weight.
                map.put(key_Weight, "");

                // Matching runs on the row's values only, so a key name such as "productid" does
                // not match every row.
                String sMap = map.values().toString().toLowerCase();

                sMap = sMap.replaceAll("\\s+", "");
                sMap = sMap.replaceAll("[\n\r]", "");
                sMap = sMap.replaceAll(" ", "");
                sMap = sMap.replaceAll("\r", "");

                // An empty search keeps every row.
                if (sMap.contains(strSearch) || strSearch.equals("")) {

                    for (int j = 0; j < TempData.Selected_Item_Array.size(); j++) {

                        HashMap<String, String> map2 = TempData.Selected_Item_Array.get(j);

                        if (map.get(key_ProductId).equals(map2.get(key_ProductId))) {
                            // The weight comes from the first stored entry with the same product
                            // id.
                            map.put(key_Weight, map2.get(key_Weight));
                            break;
                        }
                    }

                    // The rows added are the same map objects held in Item_Array, not copies.
                    Data_Array.add(map);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // A new adapter is needed because Data_Array is now a different list from the one the
            // old adapter holds.
            selectItemListAdapter = new Select_Item_List_Adapter(Select_Items_Activity.this, Data_Array);
            selectItemListAdapter.notifyDataSetChanged();
            listView.setAdapter(selectItemListAdapter);

            // The total is recounted after each server load attempt; later searches recount only
            // after a key press.
            if (isFirst) {
                callTotalAsync();
            }
            // A failed first load is told to the user and fetched again by the next search.
            if (isFailed) {
                ToastMsg.mToastMsg(getApplicationContext(), "!Oops something went wrong, please try again.", Toast.LENGTH_LONG);
            }
            isFirst = isFailed;


            // The busy flag is released before any pending search starts, so that search runs
            // instead of setting isPending again.
            isSearching = false;
            if (isPending) {
                isPending = false;
                callSearch();
            }
        }

    }
}
