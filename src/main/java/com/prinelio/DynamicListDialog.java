/*
 * Shows a cancelable dialog that lists rows from a list of string maps, filters them through a
 * search box and lets taps toggle each row's selected flag. Each change to the search text calls
 * callSearchDialog, which starts a SearchDialogAsync when none is running or else marks one as
 * pending. The task collects matching rows off the main thread, installs them with a fresh
 * DynamicList_Adapter and then runs any pending search. A tap flips key_isSelected on its map and
 * writes the map back into dataArrayList at the key_Position index. The cancel card reports an
 * empty map through onSelect and dismisses the dialog.
 */
package com.prinelio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.utils.GetResources;

import java.util.ArrayList;
import java.util.HashMap;

public class DynamicListDialog extends Dialog {

    private onSelectListener onSelectListener;
    /**
     * Holds the caller's list itself. Its maps are shared with searchDataArrayList, so toggling a
     * shown row also changes the caller's map.
     */
    ArrayList<HashMap<String, String>> dataArrayList = new ArrayList<>();
    /**
     * Holds the rows currently shown. It is replaced wholesale after each search and indexed by
     * list taps.
     */
    ArrayList<HashMap<String, String>> searchDataArrayList = new ArrayList<>();
    public Activity mActivity;
    String sTitle, key1, key2;

    SearchDialogAsync searchDialogAsync;
    /**
     * Both flags are touched only on the main thread (the text watcher, onCreate and
     * onPostExecute), so they need no locking. isSearchingDialog is true while a task is in
     * flight, and isPendingDialog records that the text changed in the meantime.
     */
    boolean isPendingDialog = false;
    boolean isSearchingDialog = false;
    /**
     * Names the map keys each row is expected to carry. Under isSelected, "1" means selected and
     * any other value means not selected; Position holds the row's index in dataArrayList.
     */
    public static String key_isSelected = "isSelected", key_Position = "Position";

    TextView txtDTitle;
    CardView crdDCancel;
    EditText edDSearch;
    ListView listViewD;
    DynamicList_Adapter list_adapter;

    public DynamicListDialog(Activity activity, String sTitle, ArrayList<HashMap<String, String>> dataArrayList, String key1, String key2 ,  onSelectListener onSelect) {
        super(activity, R.style.MYDIALOG);
        // A transparent window background leaves only the layout's own drawing visible, and the
        // soft keyboard starts hidden.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        this.mActivity = activity;
        this.sTitle = sTitle;
        this.dataArrayList = dataArrayList;
        this.key1 = key1;
        this.key2 = key2;
        this.onSelectListener = onSelect;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dynamic_list_dialog);
        {
            txtDTitle = findViewById(R.id.txtDTitle);
            crdDCancel = findViewById(R.id.crdDCancel);
            edDSearch = findViewById(R.id.edDSearch);
            listViewD = findViewById(R.id.listViewD);

            txtDTitle.setText(sTitle);
        }

        // Creates a task without running it so that callSearchDialog always has a task to check;
        // the first real search starts at the end of onCreate.
        searchDialogAsync = new SearchDialogAsync();

        edDSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                callSearchDialog();
            }
        });

        listViewD.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Here position indexes the filtered list, which is the list backing the current
                // adapter.
                HashMap<String, String> hashMap = searchDataArrayList.get(position);
                String sSelected = "" + hashMap.get(key_isSelected);
                String sPosition = "" + hashMap.get(key_Position);
                if (sSelected.equals("1"))
                    hashMap.put(key_isSelected, "0");
                else
                    hashMap.put(key_isSelected, "1");

                // The put has already changed the shared map, so these set calls store the same
                // object. Position must be a valid index into dataArrayList; a missing or
                // non-numeric value is skipped by the catch.
                searchDataArrayList.set(position, hashMap);
                try {
                    int iPOS=Integer.parseInt(sPosition);
                    dataArrayList.set(iPOS, hashMap);
                } catch ( NumberFormatException e) {
                    e.printStackTrace();
                }

                list_adapter.notifyDataSetChanged();
            }
        });

        crdDCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty map signals that nothing was chosen. Only this card reports back, so
                // closing by back or by an outside touch skips onSelect.
                HashMap<String, String> hashMap = new HashMap<>();
                onSelectListener.onSelect(hashMap);
                dismiss();
            }
        });


        // Runs the first search with empty text, which lists every row.
        callSearchDialog();
    }


    // Runs a search now, or marks one as pending if a search is already running
    public void callSearchDialog() {
        // Coalesces bursts of typing. If "a", "b" and "c" are typed while the search for "a" runs,
        // the two later calls only set the pending flag, and onPostExecute then runs one search
        // that reads "abc".
        if (!isSearchingDialog) {
            isSearchingDialog = true;
            isPendingDialog = false;
            if (!searchDialogAsync.isCancelled())
                searchDialogAsync.cancel(true);
            searchDialogAsync = new SearchDialogAsync();
            searchDialogAsync.execute();
        } else
            isPendingDialog = true;
    }

    private class SearchDialogAsync extends AsyncTask<Void, Void, Void> {
        String sSearch = "";
        // Filled in the background and shown only in onPostExecute, so until then taps index the
        // shown list.
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reads the text here on the main thread when the task starts, so a pending rerun
            // always uses the latest text.
            sSearch = edDSearch.getText().toString().toLowerCase();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Reads dataArrayList off the main thread, and rows keeps the caller's map objects in
            // their original order. The values are joined as "[v1, v2]" text, so a search such as
            // "a, b" can match across two values.
            for (int y = 0; y < dataArrayList.size(); y++) {
                HashMap<String, String> hashMap = dataArrayList.get(y);

                // Matches against the text of all the map's values, not only key1 and key2. Empty
                // text matches every row.
                if (hashMap.values().toString().toLowerCase().contains(sSearch) || sSearch.equals(""))
                    rows.add(hashMap);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Builds a new adapter over the new list on each search, so the click listener and the
            // adapter always index the same rows.
            searchDataArrayList = rows;
            list_adapter = new DynamicList_Adapter(mActivity, searchDataArrayList);
            list_adapter.notifyDataSetChanged();
            listViewD.setAdapter(list_adapter);

            // Cleared before the pending check so that the rerun goes through callSearchDialog's
            // start branch instead of marking itself pending again.
            isSearchingDialog = false;
            if (isPendingDialog) {
                isPendingDialog = false;
                callSearchDialog();
            }
        }
    }

    /**
     * Shows up to two text lines per row, from the values under key1 and key2, and highlights rows
     * whose isSelected value is "1".
     */
    public class DynamicList_Adapter extends BaseAdapter {
        private Activity activity;
        private ArrayList<HashMap<String, String>> data;
        private LayoutInflater inflater = null;

        public DynamicList_Adapter(Activity activity, ArrayList<HashMap<String, String>> aArrayList) {
            this.activity = activity;
            data = aArrayList;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class MyHolderView {
            LinearLayout layMain;
            TextView txt1 , txt2 ;

            MyHolderView(View convertView) {
                layMain = convertView.findViewById(R.id.layMain);
                txt1 = convertView.findViewById(R.id.txt1);
                txt2 = convertView.findViewById(R.id.txt2);

            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyHolderView holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.dynamic_list_adapter, null);
                holder = new MyHolderView(convertView);
                convertView.setTag(holder);
            } else
                holder = (MyHolderView) convertView.getTag();

            HashMap<String, String> hashMap = data.get(position);

            String sSelected="";
            try {
                sSelected =
                        "" + hashMap.get(key_isSelected);
            } catch ( Exception  e) {
                e.printStackTrace();
            }

            String s1="";
            // An empty key skips its line. A null key throws on equals, is caught, and also leaves
            // the line hidden.
            try {
                if(!key1.equals(""))
                s1="" +  hashMap.get(key1);
            } catch (Exception  e) {
                e.printStackTrace();
            }
            String s2="";
            try {
                if(!key2.equals(""))
                    s2="" +  hashMap.get(key2);
            } catch (Exception  e) {
                e.printStackTrace();
            }

           // Text that is empty, or the word "null" from a missing key, hides its TextView instead
           // of showing blank space or null.
           if(!s1.equals("") && !s1.toLowerCase().equals("null")) {
               holder.txt1.setText( s1);
               holder.txt1.setVisibility(View.VISIBLE);
           }else {
               holder.txt1.setVisibility(View.GONE);
           }
            if(!s2.equals("") && !s2.toLowerCase().equals("null")) {
                holder.txt2.setText( s2);
                holder.txt2.setVisibility(View.VISIBLE);
            }else {
                holder.txt2.setVisibility(View.GONE);
            }


            // Both branches set a color, so a recycled row never keeps another row's highlight.
            if (sSelected.equals("1"))
                holder.layMain.setBackgroundColor(GetResources.getColor(activity, R.color.colorAccent_Trans));
            else
                holder.layMain.setBackgroundColor(GetResources.getColor(activity, R.color.clr_White));

            return convertView;
        }

    }


    public interface onSelectListener {
        void onSelect(HashMap<String, String> selectValue);

        void onCancel();
    }
}
