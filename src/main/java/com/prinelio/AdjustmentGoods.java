/*
 * Records an adjustment-goods voucher. The user picks a date and an account, and the process is
 * set from the account's group; items are added with weight and rate, and the whole voucher is
 * posted to a remote service as one record. Account and product choices come back from picker
 * activities through onActivityResult, which fills the fields that ItemDialog and the submit path
 * later read. Items are string maps in itemsArray, and each add, edit or delete ends in
 * callCalculate, which rebuilds the list and totals and locks the process spinner while items
 * exist. SubmitAsync joins the items into "#"-separated fields and sends them, while EditDataAsync
 * loads a saved voucher into the same list when the activity starts with ISEDIT "1". Under CROMING
 * and BUFF+CROM, a carat weight is subtracted from each item's weight before pricing.
 */
package com.prinelio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.utils.ConvertDate;
import com.utils.ExpandableHeightListView;
import com.utils.GetDataFromSVC;
import com.utils.GetJsonData;
import com.utils.MySession;
import com.utils.OB;
import com.utils.SetStatusBar;
import com.utils.ToastMsg;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdjustmentGoods extends AppCompatActivity {

    LinearLayout layAddItems, laySubmit;
    ExpandableHeightListView listViewItem;
    RelativeLayout layDate, laySupplier, layProcess;
    TextInputEditText edDate, edSupplier, edNotes;
    TextInputLayout tilSupplier;
    Spinner spnProcess;
    /**
     * Holds the voucher date in the form from ConvertDate.getDateToYMD, which is what gets
     * submitted; edDate shows the day-first form, and onCreate, myDatePicker and EditDataAsync set
     * both together.
     */
    String sDate = "";

    /**
     * Activity-level field, assigned only when an ItemDialog is created, so that onActivityResult
     * can write the picked product's rate into the open dialog; it is null until the first dialog
     * opens.
     */
    AppCompatEditText edRate;

    /**
     * Request codes let onActivityResult tell the account picker (3) apart from the product picker
     * (4); requestForList below does the same for the voucher list.
     */
    int requestCodeJobParty = 3;
    int requestCodeJobPartyItem = 4;

    /**
     * Filled from the account picker's result; an empty sSupplierID means no account has been
     * chosen, and the submit button refuses to continue in that case.
     */
    String sSupplierID = "", sSupplierName = "", sSupplierMobile = "", sSupplierGroupName = "";
    /**
     * The product most recently returned by the product picker; ItemDialog clears these when it
     * opens, so a new item needs a fresh pick.
     */
    String sItemID = "", sItemName = "", sItemRate = "";
    /**
     * txtProductName, like edRate, is taken from the open ItemDialog's layout so that the picker
     * result can show the chosen name there.
     */
    TextView txtProductName, txtRateTT, txtQtyTT, txtAmountTT;
    /**
     * "##.##" with US symbols gives at most two fraction digits, a dot separator and no grouping
     * on any device locale, e.g. 2.5f gives "2.5" and 3.0f gives "3"; item values are stored
     * already formatted, so later totals add these rounded values.
     */
    DecimalFormat decimalFormat = new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US));


    /**
     * One map per item line, keyed by the key_ constants below; the dialogs, the list adapter,
     * callCalculate and SubmitAsync all read or change this same list.
     */
    ArrayList<HashMap<String, String>> itemsArray = new ArrayList<>();

    /**
     * Item map keys; apart from the ID and name, each value is a number formatted by decimalFormat
     * and parsed back with Float.parseFloat wherever totals are built.
     */
    public static final String key_ItemID = "ItemID";
    public static final String key_ItemName = "ItemName";
    public static final String key_ItemRate = "ItemRate";
    public static final String key_ItemTotal = "ItemTotal";
    public static final String key_ItemCarat = "ItemCarat";
    public static final String key_ItemCaratWeight = "ItemCaratWeight";
    public static final String key_ItemWeight = "ItemWeight";
    public static final String key_ItemNetWeight = "ItemNetWeight";

    SubmitAsync submitAsync;
    /**
     * sVch_id is sent as Vch_id on submit and passed to List_Activity as extra "V"; sNotes is
     * copied from edNotes when submit is pressed.
     */
    String sNotes = "", sVch_id = "98";
    String sProcess = "";
    /**
     * Order matters: onActivityResult selects spinner positions 0 to 3 by fixed index, and
     * EditDataAsync matches by position in this list.
     */
    ArrayList<String> process_Array = new ArrayList<>();

    public static final String process_MACHINING = "MACHINING";
    public static final String process_BUFFING = "BUFFING";
    public static final String process_CROMING = "CROMING";
    public static final String process_BUFFCROM = "BUFF+CROM";

    /**
     * sEditTID and sEditVCHID come from the launching intent and name the voucher to load; isEdit
     * turns true only when ISEDIT is exactly "1".
     */
    String sEditTID = "", sEditVCHID = "", sLocation = "";
    /**
     * Request code for the voucher list opened from the right-hand toolbar icon.
     */
    int requestForList = 797;
    boolean isEdit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adjestment_goods);

        SetStatusBar.set(this, R.color.colorPrimaryDark);
        ImageView imgLeft = findViewById(R.id.imgLeft);
        ImageView imgRight = findViewById(R.id.imgRight);
        TextView txtTitle = findViewById(R.id.txtTitle);
        // The "" + prefix turns a null session value into the text "null", which is why the check
        // below tests for it as well as for empty.
        String sLo=""+MySession.getLogin(getApplicationContext(), "Location");

        if(sLo.equals("")||sLo.toLowerCase().equals("null")){
            txtTitle.setText("Adjustment Goods");
        }else{
            txtTitle.setText("Adjustment Goods,  Location: "+sLo);
        }

        imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        imgRight.setImageResource(R.drawable.list_icon);
        // A voucher chosen in the list comes back under requestForList and reopens this screen in
        // edit mode.
        imgRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AdjustmentGoods.this, List_Activity.class);
                intent.putExtra("V", sVch_id);
                startActivityForResult(intent, requestForList);
            }
        });
        edDate = findViewById(R.id.edDate);

        edSupplier = findViewById(R.id.edSupplier);
        tilSupplier = findViewById(R.id.tilSupplier);
        layDate = findViewById(R.id.layDate);
        laySupplier = findViewById(R.id.laySupplier);
        layAddItems = findViewById(R.id.layAddItems);


        listViewItem = findViewById(R.id.listViewItem);
        txtRateTT = findViewById(R.id.txtRateTT);
        txtQtyTT = findViewById(R.id.txtQtyTT);
        txtAmountTT = findViewById(R.id.txtAmountTT);
        laySubmit = findViewById(R.id.laySubmit);
        edNotes = findViewById(R.id.edNotes);
        spnProcess = findViewById(R.id.spnProcess);
        layProcess = findViewById(R.id.layProcess);

        listViewItem.setExpanded(true);
        // The process row is hidden, but the spinner still holds the selection that sets carat
        // mode in ItemDialog and is sent as Process.
        layProcess.setVisibility(View.GONE);

        // The rate total is hidden; callCalculate only fills the quantity and amount totals.
        txtRateTT.setVisibility(View.GONE);


        // Created up front so onDestroy and callSubmit can always call isCancelled and cancel on
        // it without a null check, even if the user never submits.
        submitAsync = new SubmitAsync();
        layDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myDatePicker(edDate);
            }
        });
        laySupplier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AdjustmentGoods.this, All_Job_Work_Party_Activity.class);
                startActivityForResult(intent, requestCodeJobParty);
            }
        });
        layAddItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ItemDialog opens the product picker as soon as it is created, so tapping add
                // goes straight to product selection.
                ItemDialog itemDialog = new ItemDialog(AdjustmentGoods.this);
                itemDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                itemDialog.setCanceledOnTouchOutside(true);
                itemDialog.setCancelable(true);
                itemDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                itemDialog.show();
            }
        });
        laySubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sNotes = edNotes.getText().toString();
                // The process is read from the spinner at click time, so it reflects any selection
                // made from the account's group.
                sProcess = process_Array.get(spnProcess.getSelectedItemPosition());

                // Checks run in order: an account first, then at least one item; only when both
                // pass is the confirmation dialog shown.
                if (sSupplierID.equals("")) {
                    ToastMsg.mSnakMsg(laySubmit, "Please select account", 2);
                } else if (itemsArray.size() == 0) {
                    ToastMsg.mSnakMsg(laySubmit, "Please select add items", 2);
                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(AdjustmentGoods.this);
                    builder.setMessage("Are you sure you want to submit?");
                    builder.setCancelable(false);
                    builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // The dialog is dismissed before callSubmit so the progress
                                    // dialog of the new task shows alone.
                                    callSubmit();
                                }
                            });
                    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                }
            }
        });
        // process_Array is rebuilt here, after the listeners are set; they read the field only
        // when clicked, so they see this list.
        process_Array = new ArrayList<>();
        process_Array.add(process_MACHINING);
        process_Array.add(process_BUFFING);
        process_Array.add(process_CROMING);
        process_Array.add(process_BUFFCROM);

        ArrayAdapter<String> process_Adapter = new ArrayAdapter<String>(this, R.layout.spinner_text, process_Array);
        process_Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnProcess.setAdapter(process_Adapter);


        // A new voucher defaults to today; EditDataAsync later overwrites both forms of the date
        // when editing.
        Date date = new Date();
        sDate = ConvertDate.getDateToYMD(date);
        edDate.setText(ConvertDate.getDateToDMY(date));

        Intent intent1 = getIntent();
        if (intent1 != null) {
            sEditTID = intent1.getStringExtra("TID");
            sEditVCHID = intent1.getStringExtra("VCHID");
            // Prefixing "" turns a missing extra into "null", so only an explicit "1" enters edit
            // mode.
            String sISEDIT = "" + intent1.getStringExtra("ISEDIT");

            Log.e("sEditTID", "-" + sEditTID);
            Log.e("sEditVCHID", "-" + sEditVCHID);
            Log.e("sISEDIT", "-" + sISEDIT);
            if (sISEDIT.equals("1")) {
                isEdit = true;
                new EditDataAsync().execute();
            }
        }

       // Tapping a line opens EditDialog on the very map stored in itemsArray at that position.
       listViewItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           @Override
           public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

               HashMap<String,String> map=itemsArray.get(position);
               EditDialog editDialog = new EditDialog(AdjustmentGoods.this, map,position);
               editDialog.show();

           }
       });

    }

    /**
     * Dialog that builds one item: it receives the product through the activity's
     * onActivityResult, recomputes net weight and amount on every input change, and appends a map
     * to itemsArray on add.
     */
    public class ItemDialog extends Dialog {
        public Context c;
        RelativeLayout layCarat, layProductName;
        LinearLayout layCancel, layAdd;
        TextInputLayout edLayRate;
        AppCompatEditText edWeight;
        TextView txtDTitle, txtAmountD;
        String sQty = "";
        Spinner spnCarat;
        ArrayList<String> carat_Array = new ArrayList<>();
        boolean isCarat = false;
        /**
         * Last parsed values; a field that fails to parse keeps its previous value here, since the
         * catch blocks in callAmount do not reset it.
         */
        float fCarat = 0, fWeight = 0, fCaratWeight = 0, fNetWeight = 0, fRate = 0,fTotal=0;

        public ItemDialog(Activity activity) {
            super(activity, R.style.MYDIALOG);
            c = activity;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.add_adjestment_item_dialog);

            SetStatusBar.set(this, R.color.colorPrimaryDark);

            layProductName = findViewById(R.id.layProductName);
            layCancel = findViewById(R.id.layCancel);
            layAdd = findViewById(R.id.layAdd);
            edLayRate = findViewById(R.id.edLayRate);
            txtDTitle = findViewById(R.id.txtDTitle);
            txtAmountD = findViewById(R.id.txtAmountD);
            txtProductName = findViewById(R.id.txtProductName);
            edWeight = findViewById(R.id.edWeight);
            // Assigned to the activity's fields rather than local ones so that a product pick
            // arriving in onActivityResult can fill this dialog.
            edRate = findViewById(R.id.edRate);

            layCarat = findViewById(R.id.layCarat);
            spnCarat = findViewById(R.id.spnCarat);

            // Stays hidden until callAmount first runs and shows it.
            txtAmountD.setVisibility(View.GONE);

            layCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
            carat_Array = new ArrayList<>();
            // Carat choices are the strings "0" to "15", so a spinner position equals its carat
            // count.
            for (int i = 0; i < 16; i++) {
                carat_Array.add("" + i);
            }

            ArrayAdapter<String> carat_Adapter = new ArrayAdapter<String>(AdjustmentGoods.this, R.layout.spinner_text, carat_Array);
            carat_Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnCarat.setAdapter(carat_Adapter);

            // Carat mode is fixed when the dialog opens, from the process selected at that moment;
            // only CROMING and BUFF+CROM show the carat row and deduct carat weight.
            if (process_Array.get(spnProcess.getSelectedItemPosition()).equals(process_CROMING)||process_Array.get(spnProcess.getSelectedItemPosition()).equals(process_BUFFCROM)) {
                layCarat.setVisibility(View.VISIBLE);
                isCarat = true;
            } else {
                layCarat.setVisibility(View.GONE);
                isCarat = false;
            }

            // Clearing the pick means the add button rejects the item until the picker returns a
            // product for this dialog.
            sItemID = "";
            sItemName = "";
            sItemRate = "";
            // Weight, rate and carat changes each call callAmount, so the preview and the float
            // fields stay current with every edit.
            edWeight.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    callAmount();
                }
            });
            edRate.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    callAmount();
                }
            });
            // Setting the adapter also makes the spinner select position 0 and fire this listener,
            // so callAmount usually runs once after the dialog appears.
            spnCarat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    callAmount();
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            layProductName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(AdjustmentGoods.this, All_Party_Stock_Activity.class);
                    // Reopens the product picker to change the product; the result replaces
                    // sItemID and the rate field.
                    startActivityForResult(intent, requestCodeJobPartyItem);
                }
            });
            layAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sQty = edWeight.getText().toString();

                    // Only the product and a non-empty weight are required; a blank rate is
                    // accepted and fRate keeps its last parsed value, 0 if none.
                    if (sItemID.equals("")) {
                        ToastMsg.mToastMsg(getApplicationContext(), "Please Select Product", Toast.LENGTH_LONG);
                    } else if (sQty.equals("")) {
                        edWeight.setError("Please Enter Weight");
                        edWeight.requestFocus();
                    } else {
                        // The map stores the values from the last callAmount run, not values
                        // parsed again from the fields, each rounded by decimalFormat.
                        HashMap<String, String> map = new HashMap<>();
                        map.put(key_ItemID, sItemID);
                        map.put(key_ItemName, sItemName);
                        map.put(key_ItemRate, decimalFormat.format(fRate));
                        map.put(key_ItemTotal, decimalFormat.format(fTotal));
                        map.put(key_ItemCarat, decimalFormat.format(fCarat));
                        map.put(key_ItemCaratWeight, decimalFormat.format(fCaratWeight));
                        map.put(key_ItemWeight, decimalFormat.format(fWeight));
                        map.put(key_ItemNetWeight, decimalFormat.format(fNetWeight));

                        itemsArray.add(map);
                        dismiss();
                        // callCalculate runs after the add so the list, totals and process lock
                        // include the new line.
                        callCalculate();
                    }

                }
            });
            // Opens the product picker as soon as the dialog is built, before the user touches
            // anything.
            Intent intent = new Intent(AdjustmentGoods.this, All_Party_Stock_Activity.class);
            startActivityForResult(intent, requestCodeJobPartyItem);

        }
        /**
         * Parses carat, rate, weight and the CaratWeight setup value in separate try blocks so one
         * bad field does not stop the others. In carat mode, carat 2, CaratWeight 0.5, weight 10
         * and rate 3 give a deduction of 1, net weight 9 and amount 27; outside it, weight 10 and
         * rate 3 give net weight 10, amount 30, and fWeight is set to 0, so gross weight is stored
         * only for carat processes.
         */
        public void callAmount() {

            try {
                fCarat = Float.parseFloat(carat_Array.get(spnCarat.getSelectedItemPosition()));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                fRate = Float.parseFloat(edRate.getText().toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                fWeight = Float.parseFloat(edWeight.getText().toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                fCaratWeight = Float.parseFloat(MySession.getSetup(getApplicationContext(), "CaratWeight"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            if (isCarat) {
                float fCaratW = fCarat * fCaratWeight;
                fNetWeight = fWeight - fCaratW;
            } else {
                fNetWeight = fWeight;
                fWeight = 0;
            }

            fTotal = fRate * fNetWeight;

            txtAmountD.setVisibility(View.VISIBLE);
            txtAmountD.setText("Net Weight: " + decimalFormat.format(fNetWeight) + "\nAmount: " + decimalFormat.format(fTotal));

        }
    }

    /**
     * Shows a DatePicker in an alert and, on Ok, writes the chosen day into sDate and the given
     * field; DatePicker months start at 0, hence month + 1 when building the day-month-year text.
     */
    public void myDatePicker(final TextInputEditText txt) {
        final DatePicker datePicker;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        datePicker = new DatePicker(this);
        builder.setTitle("Set Date");
        builder.setView(datePicker);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int year = datePicker.getYear();
                int month = datePicker.getMonth();
                int day = datePicker.getDayOfMonth();

                // The date is built as text and parsed back through ConvertDate so both stored
                // forms come from the same Date value.
                Date nowDate = ConvertDate.getDateFromDMY(day + "-" + (month + 1) + "-" + year);
                sDate = ConvertDate.getDateToYMD(nowDate);

                txt.setText(ConvertDate.getDateToDMY(nowDate));
            }
        });

        builder.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling keeps onPostExecute, which shows messages and can call finish, from running
        // after the activity is gone.
        if (!submitAsync.isCancelled())
            submitAsync.cancel(true);

        // The cancelled submit skips onPostExecute, so its progress dialog is dismissed here.
        if (submitAsync.pd != null && submitAsync.pd.isShowing())
            submitAsync.pd.dismiss();
    }

    /**
     * An AsyncTask instance can execute only once, so each submit creates a new task; the previous
     * one is cancelled first, which for the never-started task from onCreate only marks it
     * cancelled.
     */
    public void callSubmit() {
        if (!submitAsync.isCancelled()) {
            submitAsync.cancel(true);
        }
        submitAsync = new SubmitAsync();
        submitAsync.execute();
    }

    /**
     * Posts the voucher: onPreExecute shows a blocking progress dialog, doInBackground builds the
     * parameters and calls the service, and onPostExecute reads the returned count to report
     * success or an error.
     */
    private class SubmitAsync extends AsyncTask<Void, Void, Void> {

        ProgressDialog pd;
        String Result = "";

        @Override
        protected void onPreExecute() {

            // onPreExecute runs on the UI thread, so this sets the StrictMode policy of the main
            // thread to permit all operations.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            pd = new ProgressDialog(AdjustmentGoods.this);
            pd.setMessage("Please Wait...");
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // The string accumulators become the "#"-joined fields; the float totals add each
            // item's net weight and amount.
            String sItems = "", sRates = "", sAmounts = "",sCaratQtys = "",sQty2s = "",sQtys = "";
            float fGrandQty = 0, fGrandAmount = 0,fRate=0,fAmount=0,fCarat=0,fWeight=0,fQty2=0;
            try {

                // Item values are sent as "#"-separated lists, one entry per item
                for (int i = 0; i < itemsArray.size(); i++) {
                    HashMap<String, String> map = itemsArray.get(i);

                    // Each map key feeds one field: key_ItemRate feeds Rate,
                    // key_ItemTotal feeds Amount, key_ItemCarat feeds CaratQty, key_ItemWeight
                    // (the weight before carat deduction, 0 outside carat processes) feeds Qty2,
                    // and key_ItemNetWeight feeds Quantity.
                    try {
                        fRate = Float.parseFloat(map.get(key_ItemRate));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        fRate = 0;
                    }
                    try {
                        fAmount = Float.parseFloat(map.get(key_ItemTotal));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        fAmount = 0;
                    }
                    try {
                        fCarat = Float.parseFloat(map.get(key_ItemCarat));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        fCarat = 0;
                    }
                    try {
                        fWeight = Float.parseFloat(map.get(key_ItemWeight));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        fWeight = 0;
                    }
                    try {
                        fQty2 = Float.parseFloat(map.get(key_ItemNetWeight));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        fQty2 = 0;
                    }

                    // The first item starts each list with no separator, later items add "#"
                    // first, so items with IDs 7 and 9 give ProductId "7#9", with every other
                    // field in the same order.
                    if (i == 0) {
                        sItems = map.get(key_ItemID);
                        sRates = decimalFormat.format(fRate);
                        sAmounts = decimalFormat.format(fAmount);
                        sCaratQtys = decimalFormat.format(fCarat);
                        sQty2s = decimalFormat.format(fWeight);
                        sQtys = decimalFormat.format(fQty2);
                    } else {
                        sItems += "#" + map.get(key_ItemID);
                        sRates += "#" + decimalFormat.format(fRate);
                        sAmounts += "#" + decimalFormat.format(fAmount);
                        sCaratQtys += "#" + decimalFormat.format(fCarat);
                        sQty2s += "#" + decimalFormat.format(fWeight);
                        sQtys += "#" + decimalFormat.format(fQty2);
                    }

                    // Grand totals are summed from values already rounded to two decimals per
                    // item, matching what callCalculate shows on screen.
                    fGrandQty += fQty2;
                    fGrandAmount += fAmount;

                }

                List para = new ArrayList<>();
                // T_Id is added only in edit mode so the service can tell an update from a new
                // record.
                if(isEdit){
                    para.add(OB.SetData("T_Id", sEditTID));
                }
                para.add(OB.SetData("UID", MySession.getLogin(getApplicationContext(), "UID")));
                para.add(OB.SetData("Vch_id", sVch_id));
                para.add(OB.SetData("Vch_date", sDate));
                para.add(OB.SetData("AccountId", sSupplierID));
                para.add(OB.SetData("Process", sProcess));
                para.add(OB.SetData("ProductId", sItems));
                para.add(OB.SetData("Rate", sRates));
                para.add(OB.SetData("Amount", sAmounts));
                para.add(OB.SetData("CaratQty", sCaratQtys));
                para.add(OB.SetData("Qty2", sQty2s));
                para.add(OB.SetData("Quantity", sQtys));
                para.add(OB.SetData("Narration", sNotes));
                para.add(OB.SetData("Location", MySession.getLogin(getApplicationContext(), "Location")));
                para.add(OB.SetData("TotalQuantity", decimalFormat.format(fGrandQty)));
                para.add(OB.SetData("TotalAmount", decimalFormat.format(fGrandAmount)));

                Log.e("Submit Para", "-" + para.toString());

                // Result stays "" if anything above throws, which onPostExecute reports as the
                // generic error message.
                Result = "" + GetDataFromSVC.GetData("ED", para.toString(), "storeA_SaveGoodsInOut");
                Log.e("Submit Result", "-" + Result);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            // iRecord stays 0 when the result is not an integer, so any text answer falls through
            // to the message branches below.
            int iRecord = 0;

            String sErr = "" + getError(Result);
            try {
                iRecord = Integer.parseInt(sErr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // A positive count means saved and closes the screen; an empty or "null" result shows
            // the generic message; any other text, including "0", is shown to the user as given.
            if (iRecord > 0) {
                ToastMsg.mToastMsg(getApplicationContext(), "Successfully saved.", Toast.LENGTH_LONG);
                finish();
            } else if (sErr.equals("") || sErr.toLowerCase().equals("null")) {
                ToastMsg.mSnakMsg(laySubmit, "!Oops something went wrong, please try again.", 2);
            } else {
                ToastMsg.mSnakMsg(laySubmit, sErr, 2);
            }
        }
    }

    /**
     * Reads the "Result" field of the first object in the response's "ECOUNT" array; bad JSON, a
     * missing array or an empty array all give "", and a literal "null" is turned into "" too.
     */
    public String getError(String sResult) {
        String sResult1 = "";

        try {
            JSONObject jsonObj = new JSONObject(sResult);

            JSONArray jsonArray = jsonObj.getJSONArray("ECOUNT");

            if (jsonArray.length() > 0) {
                JSONObject c = jsonArray.getJSONObject(0);
                sResult1 = "" + c.get("Result");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (sResult1.toLowerCase().equals("null")) {
            sResult1 = "";
        }

        return sResult1;
    }

    /**
     * Handles the three pickers by request code; data is read only under RESULT_OK, which each
     * branch checks first.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == requestCodeJobParty) {

            // These extras replace the previous account fully, so choosing again overwrites ID,
            // name, mobile and group.
            sSupplierID = data.getStringExtra("AccountId");
            sSupplierName = data.getStringExtra("AccountName");
            sSupplierMobile = data.getStringExtra("Mobile");
            sSupplierGroupName = data.getStringExtra("AccGroupName");

            // Maps the account group, under either spelling, to its position in process_Array. Any
            // other group leaves the current selection unchanged, and so does any group while items
            // exist, since their carat mode was set under the current process.
            if (itemsArray.size() == 0) {
                if (sSupplierGroupName.equals(process_MACHINING)||sSupplierGroupName.equals("MACHINE WORK")) {
                    spnProcess.setSelection(0, true);
                } else if (sSupplierGroupName.equals(process_BUFFING)||sSupplierGroupName.equals("BUFF")) {
                    spnProcess.setSelection(1, true);
                } else if (sSupplierGroupName.equals(process_CROMING)||sSupplierGroupName.equals("CROM")) {
                    spnProcess.setSelection(2, true);
                } else if (sSupplierGroupName.equals(process_BUFFCROM)||sSupplierGroupName.equals("BUFFCROM")) {
                    spnProcess.setSelection(3, true);
                }
            }
            // The account name is shown whether or not its group changed the process.
            edSupplier.setText(sSupplierName);

        } else if (resultCode == RESULT_OK && requestCode == requestForList) {
            // Restarts this activity in edit mode for the chosen voucher and finishes the current
            // one, leaving a single copy on the back stack.
            Intent intent = new Intent(AdjustmentGoods.this, AdjustmentGoods.class);
            intent.putExtra("TID", data.getStringExtra("TID"));
            intent.putExtra("VCHID", data.getStringExtra("VCHID"));
            intent.putExtra("ISEDIT", "1");
            startActivity(intent);
            finish();
        } else if (resultCode == RESULT_OK && requestCode == requestCodeJobPartyItem) {

            // The product pick goes to the open ItemDialog, whose add button reads sItemID and
            // sItemName.
            sItemID = data.getStringExtra("ProductId");
            sItemName = data.getStringExtra("ProductName");
            // Prefixing "" turns a missing rate into "null", which is reset to "" here so it
            // parses as no rate.
            sItemRate = "" + data.getStringExtra("Rate");
            if (sItemRate.toLowerCase().equals("null")) {
                sItemRate = "";
            }
            float fRate = 0;
            try {
                fRate = Float.parseFloat(sItemRate);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // Only a positive rate is prefilled; zero, negative or unreadable rates clear the
            // field so the user types one. Each setText fires the rate watcher, so the dialog's
            // amount updates at once.
            if (fRate > 0) {
                edRate.setText("" + decimalFormat.format(fRate));
            } else {
                edRate.setText("");
            }

            txtProductName.setText(sItemName);
        }

    }

    /**
     * Rebuilds the list adapter from itemsArray and sums net weight and amount for the totals row;
     * the process spinner is disabled while any item exists so every line keeps the carat mode it
     * was priced under.
     */
    public void callCalculate() {
        if (itemsArray.size() == 0) {
            spnProcess.setEnabled(true);
        } else {
            spnProcess.setEnabled(false);
        }
        float fItemTotal = 0;
        Adjustement_View_Item_List_Adapter customadapter = new Adjustement_View_Item_List_Adapter(AdjustmentGoods.this, itemsArray);
        customadapter.notifyDataSetChanged();
        listViewItem.setAdapter(customadapter);

        float fItemNetWeight = 0, fTotalQty = 0, fTotalAmount = 0;
        for (int i = 0; i < itemsArray.size(); i++) {
            HashMap<String, String> map = itemsArray.get(i);

            try {
                // A line whose stored value does not parse counts as 0 rather than stopping the
                // total.
                fItemNetWeight = Float.parseFloat(map.get(key_ItemNetWeight));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                fItemNetWeight = 0;
            }
            try {
                fItemTotal = Float.parseFloat(map.get(key_ItemTotal));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                fItemTotal = 0;
            }

            fTotalAmount += fItemTotal;
            fTotalQty += fItemNetWeight;
        }

        txtQtyTT.setText("" + decimalFormat.format(fTotalQty));
        txtAmountTT.setText("" + decimalFormat.format(fTotalAmount));
    }

    /**
     * Removes the line at poss, which must be a valid index, and refreshes the list, totals and
     * process lock; removing the last line enables the spinner again.
     */
    public void deleteItem(int poss) {
        itemsArray.remove(poss);
        callCalculate();
    }
    /**
     * Lets the user change only a line's net weight; the amount is recomputed as stored rate times
     * the new weight, while carat, carat weight and gross weight keep their values.
     */
    public class EditDialog extends Dialog {
        public Context c;
        LinearLayout layCancel, layAdd;
        AppCompatEditText edWeight;
        TextView txtDTitle;
        String sWeight = "";

        HashMap<String, String> editMap = new HashMap<>();
        int editPoss = 0;

        public EditDialog(Activity activity, HashMap<String, String> map, int editPoss) {
            super(activity, R.style.MYDIALOG);
            // Window settings are applied in the constructor, so they hold before show() creates
            // the dialog's views.
            this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            this.setCanceledOnTouchOutside(true);
            this.setCancelable(true);
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            this.c = activity;
            editMap = map;
            this.editPoss = editPoss;
            Log.e("editMap", "-" + editMap.toString());
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.edit_item_dialog);

            SetStatusBar.set(this, R.color.colorPrimaryDark);
            edWeight = findViewById(R.id.edWeight);
            layCancel = findViewById(R.id.layCancel);
            layAdd = findViewById(R.id.layAdd);
            txtDTitle = findViewById(R.id.txtDTitle);

            layCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            // Prefilled with the net weight, the same value that is priced and totalled.
            edWeight.setText(editMap.get(key_ItemNetWeight));

            layAdd.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    sWeight = edWeight.getText().toString();
                    // An empty weight is rejected; text that fails to parse counts as 0, giving a
                    // zero weight and amount.
                    if (!sWeight.equals("")) {

                        float fAmount = 0;
                        float fItemWeight = 0;
                        try {
                            fItemWeight = Float.parseFloat(sWeight);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        float fItemRate = 0;
                        try {
                            fItemRate = Float.parseFloat(editMap.get(key_ItemRate));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        // For a stored rate of 3 and a new weight of 8, the amount becomes 24.
                        fAmount = fItemRate * fItemWeight;



                        // editMap is the same map object that itemsArray holds, so the new values
                        // reach the list even before set is called.
                        editMap.put(key_ItemNetWeight, decimalFormat.format(fItemWeight));
                        editMap.put(key_ItemTotal, decimalFormat.format(fAmount));

                        // itemsArray.set receives the same map; callCalculate then rebuilds the
                        // adapter so the list shows the change.
                        itemsArray.set(editPoss, editMap);

                        dismiss();
                        callCalculate();
                    } else {
                        edWeight.setError("Please Enter Weight");
                        edWeight.requestFocus();
                    }


                }
            });
        }
    }
    /**
     * Loads a saved voucher by T_Id and Vch_id, fills the header fields from the first returned
     * row and turns each row into an item map in itemsArray.
     */
    private class EditDataAsync extends AsyncTask<Void, Void, Void> {

        ProgressDialog pd;
        /**
         * Stays empty if the service call or parsing throws, which onPostExecute reports as an
         * error.
         */
        ArrayList<HashMap<String, String>> editArray = new ArrayList<>();

        @Override
        protected void onPreExecute() {

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            pd = new ProgressDialog(AdjustmentGoods.this);
            pd.setMessage("Please Wait...");
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                List para = new ArrayList<>();
                para.add(OB.SetData("T_Id", sEditTID));
                para.add(OB.SetData("Vch_id", sEditVCHID));

                Log.e("Edit Para", "-" + para.toString());

                String sResult = "" + GetDataFromSVC.GetData("ED", para.toString(), "storeA_ExecuteRow");

                Log.e("Edit Result", "-" + sResult);
                editArray = GetJsonData.getData(sResult, "ECOUNT");

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            // A saved voucher has at least one line, so none means the load failed.
            if (editArray.size() == 0) {
                ToastMsg.mToastMsg(getApplicationContext(), "!Oops something went wrong, please try again.", Toast.LENGTH_LONG);
            }
            // While editing, the submit button is hidden, so a loaded voucher can be viewed and
            // its lines changed on screen but not sent from here.
            if (isEdit) {
                laySubmit.setVisibility(View.GONE);
            }

            for (int i = 0; i < editArray.size(); i++) {
                HashMap<String, String> map = editArray.get(i);

                boolean isCarat = false;
                // Date, account, notes, location and process are read from the first row only; the
                // other rows add items.
                if (i == 0) {
                    sDate = map.get("Vch_date");

                    sSupplierID = map.get("AccountId");
                    sSupplierName = map.get("AccountName");

                    edSupplier.setText(sSupplierName);
                    edDate.setText(ConvertDate.yyTOdd2(sDate));
                    edNotes.setText(map.get("Narration"));
                    sLocation = map.get("LocationName");

                    // Tr_type holds the process name; a value not in process_Array leaves the
                    // spinner on its current choice.
                    sProcess = map.get("Tr_type");

                    for (int j = 0; j < process_Array.size(); j++) {
                        if (sProcess.equals(process_Array.get(j))) {
                            spnProcess.setSelection(j, true);
                        }
                    }
                }

                // Carat mode for every row follows the process from the first row, the same rule
                // ItemDialog applies.
                if (sProcess.equals(process_CROMING)||sProcess.equals(process_BUFFCROM)) {
                    isCarat = true;
                }
                float fItemCarat = 0, fItemWeight = 0, fItemRate = 0, fItemCaratWeight = 0, fNetWeight = 0;
                try {
                    // Quantity is parsed as the starting weight; in carat mode carat × the
                    // CaratWeight setup value is subtracted from it, otherwise it becomes the net
                    // weight as is.
                    fItemWeight = Float.parseFloat(map.get("Quantity"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    fItemRate = Float.parseFloat(map.get("Rate"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    fItemCarat = Float.parseFloat(map.get("CaratQty"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    // CaratWeight comes from the current setup, not from the saved row.
                    fItemCaratWeight = Float.parseFloat(MySession.getSetup(getApplicationContext(), "CaratWeight"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                if (isCarat) {
                    float fItemCaratWeight1 = fItemCarat * fItemCaratWeight;

                    fNetWeight = fItemWeight - fItemCaratWeight1;
                } else {
                    fNetWeight = fItemWeight;
                    fItemWeight = 0;
                }

                // Amount is rebuilt as rate × net weight rather than read from the row.
                float fAmount = fItemRate * fNetWeight;

                // The map uses the same keys and formatting as ItemDialog so the adapter,
                // EditDialog and SubmitAsync treat loaded and new lines alike.
                HashMap<String, String> map1 = new HashMap<>();
                map1.put(key_ItemID, map.get("Item_id"));
                map1.put(key_ItemName, map.get("ProductName"));
                map1.put(key_ItemRate, decimalFormat.format(fItemRate));
                map1.put(key_ItemCarat, decimalFormat.format(fItemCarat));
                map1.put(key_ItemCaratWeight, decimalFormat.format(fItemCaratWeight));
                map1.put(key_ItemWeight, decimalFormat.format(fItemWeight));
                map1.put(key_ItemNetWeight, decimalFormat.format(fNetWeight));
                map1.put(key_ItemTotal, decimalFormat.format(fAmount));

                itemsArray.add(map1);


            }

            // Run once after all rows are added, to show the list and totals and lock the process
            // spinner when at least one line loaded.
            callCalculate();

        }
    }

}
