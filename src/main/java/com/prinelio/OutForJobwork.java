/*
 * Lets the user build and submit an out-for-jobwork voucher. The user picks a date, a job-work
 * party and a process, adds items with weights, and the voucher is sent to the service through
 * GetDataFromSVC. Items live in itemsArray as string maps keyed by the key_ constants. ItemDialog
 * adds to it, EditDialog changes an entry's net weight and deleteItem removes one, and each change
 * goes through callCalculate, which rebuilds the list and the total. Picker activities answer
 * through onActivityResult, which fills the supplier fields or the product and rate views that
 * ItemDialog.onCreate assigns. When started with ISEDIT "1", EditDataAsync loads a saved voucher
 * into the same fields; otherwise SubmitAsync joins the items into '#'-separated lists and saves
 * them.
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
import android.widget.CheckBox;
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

public class OutForJobwork extends AppCompatActivity {
    TextInputEditText edDate,edSupplier,edNotes;
    TextInputLayout tilSupplier;
    RelativeLayout layDate,laySupplier,layProcess;
    /**
     * sDate holds the form ConvertDate.getDateToYMD gives, which is what is submitted and what
     * EditDataAsync reads back, while edDate shows the getDateToDMY form. sLocation comes from the
     * login session, or from the loaded voucher in edit mode, and is sent as the Location
     * parameter.
     */
    String sDate = "",sLocation="";
    LinearLayout layAddItems,laySubmit;
    ExpandableHeightListView listViewItem;
    TextView txtNetWeightTT;
    /**
     * These request codes tell onActivityResult which picker answered: 3 for the job-work party
     * list, 4 for the product list opened from ItemDialog.
     */
    int requestCodeJobParty=3,requestCodeJobPartyItem=4;

    /**
     * The supplier fields are set by the party picker or by EditDataAsync. The item fields hold
     * the product chosen inside the open ItemDialog until Add copies them into a map, and
     * ItemDialog clears them each time it opens.
     */
    String sSupplierID="",sSupplierName="",sSupplierMobile="",sSupplierGroupName="",sItemID="",sItemName="",sItemPrice="";
    /**
     * The order in which these four are added to process_Array fixes the spinner indices 0 to 3
     * that onActivityResult and EditDataAsync select.
     */
    public static final String process_MACHINING = "MACHINING";
    public static final String process_BUFFING = "BUFFING";
    public static final String process_CROMING = "CROMING";
    public static final String process_BUFFCROM = "BUFF+CROM";

    CheckBox chkAllAddINStock;
    DataAsync dataAsync;
    SubmitAsync submitAsync;
    Spinner spnProcess;
    AppCompatEditText edRate;
    TextView txtProductName;

    /**
     * Formats with at most two fraction digits and no trailing zeros. 3.14159 becomes "3.14" and
     * 5.0 becomes "5". The separator is always a dot, whatever the locale.
     */
    DecimalFormat decimalFormat = new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US));
    public static final String key_ItemID = "ItemID";
    public static final String key_ItemName = "ItemName";
    public static final String key_ItemPrice = "ItemPrice";
    public static final String key_ItemNetWeight = "ItemNetWeight";
    public static final String key_ItemWeight = "ItemWeight";
    public static final String key_ItemCarat = "ItemCarat";
    public static final String key_ItemCaratWeight = "ItemCaratWeight";

    /**
     * Each entry is one voucher line, with every value a string under the key_ constants. Numbers
     * are stored already formatted by decimalFormat and are parsed back to floats for the total
     * and for submission.
     */
    ArrayList<HashMap<String, String>> itemsArray = new ArrayList<>();

    /**
     * sVch_id is sent as the "V" extra to List_Activity and as Vch_id on submit, so the list and
     * the save work on the same voucher kind. sProcess is taken from the spinner at submit time.
     */
    String sNotes = "", sVch_id = "15",sProcess="";

    ArrayList<String> process_Array = new ArrayList<String>();
    /**
     * Set to "1" when the checkbox is ticked at submit, else "0", and sent as AlsoInAdd.
     */
    String isAllAddINStock = "0";
    /**
     * Both are read from the launch intent; sEditTID is also sent as T_Id when isEdit is true.
     */
    String sEditTID = "",sEditVCHID = "";


    int requestForList = 797;
    /**
     * Set true only when the launch intent carried ISEDIT "1".
     */
    boolean isEdit=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.out_for_job);
        SetStatusBar.set(this, R.color.colorPrimaryDark);

        // Get Object
        ImageView imgLeft = findViewById(R.id.imgLeft);
        ImageView imgRight = findViewById(R.id.imgRight);

        TextView txtTitle = findViewById(R.id.txtTitle);
        // The "" prefix turns a null session value into "null", which the check below treats like
        // an empty location.
        sLocation = "" + MySession.getLogin(getApplicationContext(), "Location");
        if (sLocation.equals("")||sLocation.toLowerCase().equals("null")){
            txtTitle.setText("Out For JobWork");
        }else {
            txtTitle.setText("Out For JobWork,  Location: "+sLocation);
        }

        imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        imgRight.setImageResource(R.drawable.list_icon);
        imgRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OutForJobwork.this, List_Activity.class);
                intent.putExtra("V", sVch_id);
                // The list screen's choice comes back to onActivityResult under requestForList,
                // which reopens this screen in edit mode.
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
        txtNetWeightTT = findViewById(R.id.txtNetWeightTT);

        laySubmit = findViewById(R.id.laySubmit);
        edNotes = findViewById(R.id.edNotes);
        spnProcess = findViewById(R.id.spnProcess);
        layProcess = findViewById(R.id.layProcess);

        chkAllAddINStock = findViewById(R.id.chkAllAddINStock);

        listViewItem.setExpanded(true);

        dataAsync = new DataAsync();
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
                // Once any item exists the party is fixed, since the items were priced under the
                // process that this party's group selected.
                if (itemsArray.size()==0){
                    Intent intent = new Intent(OutForJobwork.this, Job_Work_Party_Activity.class);
                    startActivityForResult(intent, requestCodeJobParty);
                }
            }
        });

        layAddItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An item needs a party first, because the product picker's price is read
                // according to the process the party's group selected.
                if (sSupplierID.equals("")) {
                    ToastMsg.mSnakMsg(laySubmit, "Please select account", 2);
                } else {
                    // Creating this dialog also opens the product picker at once, from the
                    // dialog's onCreate.
                    ItemDialog cdd = new ItemDialog(OutForJobwork.this);
                    cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    cdd.setCanceledOnTouchOutside(true);
                    cdd.setCancelable(true);
                    cdd.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    cdd.show();
                }
            }
        });

        laySubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (chkAllAddINStock.isChecked()) {
                    isAllAddINStock = "1";
                } else {
                    isAllAddINStock = "0";
                }

                sNotes=edNotes.getText().toString();
                // While items exist, callCalculate keeps the spinner disabled, so the process read
                // here is the one the items were priced under.
                sProcess=process_Array.get(spnProcess.getSelectedItemPosition());
                if (sSupplierID.equals("")){
                    ToastMsg.mSnakMsg(laySubmit, "Please select account", 2);
                }else if (itemsArray.size()==0){
                    ToastMsg.mSnakMsg(laySubmit, "Please select add items", 2);
                }else {
                    // Only YES goes on to callSubmit; NO just closes the confirmation.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(OutForJobwork.this).setMessage("Are you sure you want to submit?").setCancelable(false).setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            callSubmit();
                        }
                    }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            }
        });



        // process_Array is filled here, after the listeners above, but those listeners read it
        // only when clicked, by which time it is filled.
        process_Array = new ArrayList<String>();
        process_Array.add(process_MACHINING);
        process_Array.add(process_BUFFING);
        process_Array.add(process_CROMING);
        process_Array.add(process_BUFFCROM);
        ArrayAdapter<String> spnAdapter = new ArrayAdapter<String>(OutForJobwork.this, R.layout.spinner_text, process_Array);
        spnAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnProcess.setAdapter(spnAdapter);

        // Today's date is the default in both forms; the picker or EditDataAsync overwrite it.
        Date date = new Date();
        sDate = ConvertDate.getDateToYMD(date);
        edDate.setText(ConvertDate.getDateToDMY(date));

        Intent intent = getIntent();
        if (intent != null) {
            sEditTID = intent.getStringExtra("TID");
            sEditVCHID = intent.getStringExtra("VCHID");
            // The "" prefix turns a missing extra into "null", so only an explicit "1" starts edit
            // mode.
            String sISEDIT = "" + intent.getStringExtra("ISEDIT");
            Log.e("sEditTID", "-" + sEditTID);
            Log.e("sEditVCHID", "-" + sEditVCHID);
            Log.e("sISEDIT", "-" + sISEDIT);

            if (sISEDIT.equals("1")) {
                isEdit=true;
                // The loaded voucher fills the same fields and itemsArray that a new entry uses.
                new EditDataAsync().execute();
            }
        }

        // Tapping a line opens EditDialog on that map and its index, and the dialog writes the
        // changed map back at the same index.
        listViewItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View arg1, int i, long l) {
                HashMap<String, String> map = itemsArray.get(i);

                EditDialog cdd = new EditDialog(OutForJobwork.this, map, i);
                cdd.show();
            }
        });
    }


    /**
     * Shows a DatePicker in an alert. OK writes both date forms: sDate for submission and the
     * given field for display.
     */
    public void myDatePicker(TextInputEditText txt) {
        AlertDialog.Builder builder = new AlertDialog.Builder(OutForJobwork.this);
        final DatePicker datePicker = new DatePicker(OutForJobwork.this);
        builder.setTitle("Set Date");
        builder.setView(datePicker);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                int year = datePicker.getYear();
                int month = datePicker.getMonth();
                int day = datePicker.getDayOfMonth();
                // DatePicker months are zero-based, so day 5 with month index 2 gives "5-3-"
                // followed by the year.
                String sdate = day + "-" + (month + 1) + "-" + year;
                Date date = ConvertDate.getDateFromDMY(sdate);
                sDate = ConvertDate.getDateToYMD(date);
                txt.setText(ConvertDate.getDateToDMY(date));

            }
        });
        builder.show();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // submitAsync always holds a task, made in onCreate or callSubmit, so no null check is
        // needed here.
        if (!submitAsync.isCancelled()) {
            submitAsync.cancel(true);
        }
        // The cancelled submit skips onPostExecute, so its progress dialog is dismissed here.
        if (submitAsync.pd != null && submitAsync.pd.isShowing()) {
            submitAsync.pd.dismiss();
        }
    }


    /**
     * An AsyncTask can run only once, so each submit needs a new instance. The old one is
     * cancelled first so its onPostExecute will not run.
     */
    public void callSubmit() {
        if (!submitAsync.isCancelled()) {
            submitAsync.cancel(true);
        }
        submitAsync = new SubmitAsync();
        submitAsync.execute();
    }

    /**
     * Returns the Result value of the first object in the response's ECOUNT array, as a string;
     * {"ECOUNT":[{"Result":42}]} gives "42". A response that is not such JSON, or an empty array,
     * gives "". So does a JSON null Result, which the "" prefix turns into "null".
     */
    public String getError(String response) {
        String ERROR_MESSAGE = "";
        try {
            JSONArray jsonArray = new JSONObject(response).getJSONArray("ECOUNT");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject job = jsonArray.getJSONObject(i);
                ERROR_MESSAGE = "" + job.get("Result");
                break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ERROR_MESSAGE.toLowerCase().equals("null") )
            ERROR_MESSAGE = "";
        return ERROR_MESSAGE;

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Party picker: stores the account and moves the process spinner to match the party's
        // group, accepting either the process name or a short alias. For example, group "BUFF"
        // selects index 1, BUFFING. A group that matches none leaves the spinner as it was.
        if (resultCode == RESULT_OK && requestCode == requestCodeJobParty) {
            sSupplierID = data.getStringExtra("AccountId");
            sSupplierName = data.getStringExtra("AccountName");
            sSupplierMobile = data.getStringExtra("Mobile");
            sSupplierGroupName = data.getStringExtra("AccGroupName");
            if (sSupplierGroupName.equals(process_MACHINING) || sSupplierGroupName.equals("MACHINE WORK")) {
                spnProcess.setSelection(0, true);
            } else if (sSupplierGroupName.equals(process_BUFFING) || sSupplierGroupName.equals("BUFF")) {
                spnProcess.setSelection(1, true);
            } else if (sSupplierGroupName.equals(process_CROMING) || sSupplierGroupName.equals("CROM")) {
                spnProcess.setSelection(2, true);
            } else if (sSupplierGroupName.equals(process_BUFFCROM) || sSupplierGroupName.equals("BUFFCROM")) {
                spnProcess.setSelection(3, true);
            }
            edSupplier.setText(sSupplierName);
        } else if (resultCode == RESULT_OK && requestCode == requestForList) {
            Intent inte = new Intent(this, OutForJobwork.class);
            inte.putExtra("TID", data.getStringExtra("TID"));
            inte.putExtra("VCHID", data.getStringExtra("VCHID"));
            inte.putExtra("ISEDIT", "1");
            startActivity(inte);
            finish();
        } else if (resultCode == RESULT_OK && requestCode == requestCodeJobPartyItem) {
            sItemID = data.getStringExtra("ProductId");
            sItemName = data.getStringExtra("ProductName");
            txtProductName.setText(sItemName);
            sProcess=process_Array.get(spnProcess.getSelectedItemPosition());
            if (sProcess.equals(process_MACHINING)) {
                sItemPrice = "" + data.getStringExtra(process_MACHINING);
            } else if (sProcess.equals(process_BUFFING)) {
                sItemPrice = "" + data.getStringExtra("BuffCharge");
            } else if (sProcess.equals(process_CROMING)) {
                sItemPrice = "" + data.getStringExtra("Crom");
            } else if (sProcess.equals(process_BUFFCROM)) {
                sItemPrice = "" + data.getStringExtra("BuffCrom");
            }

            // A missing extra became "null" through the "" prefix above and is cleared here.
            if (sItemPrice.toLowerCase().equals("null")){
                sItemPrice="";
            }
            float fItemPrice=0;
            try {
                fItemPrice = Float.parseFloat(sItemPrice);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // A price that is empty, cannot be parsed or is not above zero leaves the rate box
            // empty; "150.000" is shown as "150".
            if (fItemPrice>0){
                edRate.setText(decimalFormat.format(fItemPrice));
            }else {
                edRate.setText("");
            }
        }
    }


    /**
     * Dialog for one new line. The user picks a product, enters the gross weight and, for carat
     * processes, a carat count; Add turns the current values into a map in itemsArray. It shares
     * sItemID, sItemName, sItemPrice, edRate and txtProductName with the activity, and
     * onActivityResult fills the dialog through them.
     */
    public class ItemDialog extends Dialog {
        public Context c;
        RelativeLayout layProductName,layCarat;
        LinearLayout layCancel, layAdd;
        TextView txtDTitle,txtAmountD;
        AppCompatEditText edWeight;
        String sQty = "";
        Spinner spnCarat;
        ArrayList<String> carat_Array = new ArrayList<String>();
        /**
         * True for CROMING and BUFF+CROM, decided from the activity's spinner when the dialog is
         * created; the carat spinner then shows and the net weight subtracts the carats.
         */
        boolean isCarat = false;

        /**
         * Updated by callAmount from the latest input; a value that fails to parse keeps its
         * previous value.
         */
        float fCarat = 0,fWeight=0,fCaratWeight=0,fNetWeight=0;

        public ItemDialog(Activity a) {
            super(a, R.style.MYDIALOG);
            this.c = a;
        }


        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.add_outjobwork_item_dialog);
            SetStatusBar.set(ItemDialog.this, R.color.colorPrimaryDark);


            RelativeLayout layMain = findViewById(R.id.layMain);
            layProductName = findViewById(R.id.layProductName);
            layCancel = findViewById(R.id.layCancel);
            layAdd = findViewById(R.id.layAdd);

            edRate = findViewById(R.id.edRate);
            txtDTitle = findViewById(R.id.txtDTitle);
            txtAmountD = findViewById(R.id.txtAmountD);
            txtProductName = findViewById(R.id.txtProductName);
            edWeight = findViewById(R.id.edWeight);
            layCarat = findViewById(R.id.layCarat);
            spnCarat = findViewById(R.id.spnCarat);

            // Hidden until callAmount shows a net weight for a carat process.
            txtAmountD.setVisibility(View.GONE);

            layCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            carat_Array = new ArrayList<String>();
            // The carat choices are the whole numbers 0 to 15.
            for (int i = 0; i < 16; i++) {
                carat_Array.add(i + "");
            }
            ArrayAdapter<String> subAdapter = new ArrayAdapter<String>(OutForJobwork.this, R.layout.spinner_text, carat_Array);
            subAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnCarat.setAdapter(subAdapter);

            if (process_Array.get(spnProcess.getSelectedItemPosition()).equals(process_CROMING) || process_Array.get(spnProcess.getSelectedItemPosition()).equals(process_BUFFCROM)) {
                layCarat.setVisibility(View.VISIBLE);
                isCarat = true;
            } else {
                layCarat.setVisibility(View.GONE);
                isCarat = false;
            }
            // Cleared so that Add refuses to go on until the product picker returns a product for
            // this dialog.
            sItemID = "";
            sItemName = "";
            sItemPrice = "";

            edWeight.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence s, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The net weight is recomputed on every change to the weight text, and again
                    // on every carat selection below.
                    callAmount();
                }
            });

            spnCarat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    callAmount();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });


            layProductName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(OutForJobwork.this, Job_Work_Party_items_Activity.class);
                    startActivityForResult(intent, requestCodeJobPartyItem);
                }
            });

            layAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sQty = edWeight.getText().toString();
                    // Add checks only that the weight text is non-empty; if that text does not
                    // parse, the map takes the last values callAmount kept.
                    if (!sItemID.equals("")) {
                        if (!sQty.equals("")) {
                            HashMap<String, String> map = new HashMap<>();
                            map.put(key_ItemID, sItemID);
                            map.put(key_ItemName, sItemName);
                            // The price is stored as the picker sent it, while the weights go
                            // through decimalFormat; for example, 9.0 becomes "9".
                            map.put(key_ItemPrice, sItemPrice);
                            map.put(key_ItemCarat, decimalFormat.format(fCarat));
                            map.put(key_ItemCaratWeight, decimalFormat.format(fCaratWeight));
                            map.put(key_ItemWeight, decimalFormat.format(fWeight));
                            map.put(key_ItemNetWeight, decimalFormat.format(fNetWeight));

                            itemsArray.add(map);
                            dismiss();
                            // callCalculate runs after the list grows, refreshing the list, the
                            // total and the spinner lock.
                            callCalculate();
                        } else {
                            edWeight.setError("Please Enter Weight");
                            edWeight.requestFocus();
                        }
                    } else {
                        ToastMsg.mToastMsg(getApplicationContext(), "Please Select Product", Toast.LENGTH_LONG);
                    }
                }
            });



            // The product picker opens as soon as the dialog is created, and its result arrives in
            // onActivityResult under requestCodeJobPartyItem.
            Intent intent = new Intent(OutForJobwork.this, Job_Work_Party_items_Activity.class);
            startActivityForResult(intent, requestCodeJobPartyItem);

        }

        /**
         * Reads the carat count, the entered weight and the CaratWeight setup value, then sets
         * fNetWeight. For a carat process, net = weight - carats × CaratWeight: weight 10, 4
         * carats and CaratWeight 0.25 give 10 - 1 = 9, shown as "Net Weight: 9". Otherwise the net
         * is the entered weight and fWeight is set to 0, so the line's gross weight is stored as
         * 0.
         */
        public void callAmount() {
            try {
                fCarat = Float.parseFloat(carat_Array.get(spnCarat.getSelectedItemPosition()));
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

            if (isCarat){
                txtAmountD.setVisibility(View.VISIBLE);
                fNetWeight =fWeight-(fCarat*fCaratWeight);
                txtAmountD.setText("Net Weight: "+decimalFormat.format(fNetWeight));
            }else {
                fNetWeight =fWeight;
                fWeight =0;
                txtAmountD.setVisibility(View.GONE);

            }
        }
    }

    /**
     * Dialog that changes only the net weight of an existing line; the map's other values stay as
     * they are. The constructor sets the window options because the caller shows the dialog right
     * after creating it.
     */
    public class EditDialog extends Dialog {
        public Context c;
        LinearLayout  layCancel, layAdd;
        AppCompatEditText edWeight;
        String sWeight = "";
        TextView txtDTitle;

        HashMap<String, String> editMap = new HashMap<>();
        int editPoss = 0;

        public EditDialog(Activity a, HashMap<String, String> map, int i) {
            super(a, R.style.MYDIALOG);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setCanceledOnTouchOutside(true);
            setCancelable(true);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            this.c = a;
            // editMap is the same map object that itemsArray holds at editPoss, as passed by the
            // list's click listener.
            this.editMap = map;
            this.editPoss = i;
            Log.e("editMap", "-" + map.toString());
        }


        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.edit_item_dialog);
            SetStatusBar.set(EditDialog.this, R.color.colorPrimaryDark);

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
            // The box starts with the line's current net weight.
            edWeight.setText(editMap.get(key_ItemNetWeight));

            layAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    sWeight = edWeight.getText().toString();
                    if (!sWeight.equals("")) {
                        // A weight that fails to parse, such as a lone ".", counts as 0.
                        float fWeight = 0;
                        try {
                            fWeight = Float.parseFloat(sWeight);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        // For example, "12.50" is stored as "12.5". key_ItemWeight and
                        // key_ItemCarat keep their values and are submitted as they were.
                        editMap.put(key_ItemNetWeight, decimalFormat.format(fWeight));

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
     * Rebuilds the list from itemsArray and writes the sum of the net weights to txtNetWeightTT;
     * "2.5" and "3" give "5.5", and a weight that fails to parse counts as 0. The process spinner
     * is locked while any item exists, so every line keeps the process it was priced under, and
     * emptying the list unlocks it.
     */
    public void callCalculate() {
        if (itemsArray.size()==0){
            spnProcess.setEnabled(true);
        }else {
            spnProcess.setEnabled(false);
        }

        // A new adapter is made on each call instead of updating the old one.
        JobWork_Item_View_List_Adapter itemListAdapter = new JobWork_Item_View_List_Adapter(OutForJobwork.this, itemsArray);
        itemListAdapter.notifyDataSetChanged();
        listViewItem.setAdapter(itemListAdapter);

        float fTTNW=0;
        for (int i = 0; i < itemsArray.size(); i++) {
            HashMap< String, String > map=itemsArray.get(i);

            float fItemNetWeight = 0;
            try {
                fItemNetWeight = Float.parseFloat(map.get(key_ItemNetWeight));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            fTTNW=fTTNW+fItemNetWeight;
        }
        txtNetWeightTT.setText(decimalFormat.format(fTTNW));
    }


    /**
     * Removes the line at that index and recomputes; the index must be within itemsArray.
     */
    public void deleteItem(int i) {
        itemsArray.remove(i);
        callCalculate();
    }

        /**
         * Saves the voucher. It shows a blocking progress dialog, builds the parameters and calls
         * the service in the background, and closes the screen when Result is a positive number.
         */
        private class SubmitAsync extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;
        String Result = "";
        float fTotalQty=0;

        @Override
        protected void onPreExecute() {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            pd = new ProgressDialog(OutForJobwork.this);
            pd.setMessage("Please Wait...");
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                // Values of all items are sent as '#'-separated lists
                String sAmount="", sRate="",sCaratQty="",sItem_id="",sQty="",sTotalQty="";

                // The lists follow itemsArray's order, so the nth element of each belongs to the
                // same line. Two lines with rates 120 and 95.5 give Rate "120#95.5" and Amount
                // "0#0". A number that fails to parse is sent as 0.
                for (int i = 0; i < itemsArray.size(); i++) {
                    float fItemPrice=0;
                    HashMap<String, String> map= itemsArray.get(i);

                    try {
                        fItemPrice=Float.parseFloat(map.get(key_ItemPrice));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    float fItemCarat=0;
                    try {
                        fItemCarat=Float.parseFloat(map.get(key_ItemCarat));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    float fItemWeight=0;
                    try {
                        fItemWeight=Float.parseFloat(map.get(key_ItemWeight));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    float fItemNetWeight=0;
                    try {
                        fItemNetWeight=Float.parseFloat(map.get(key_ItemNetWeight));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    if (i == 0) {
                        sAmount = "0";
                        sRate = decimalFormat.format(fItemPrice);
                        sCaratQty = decimalFormat.format(fItemCarat);
                        sItem_id = map.get(key_ItemID);
                        sQty =decimalFormat.format(fItemWeight);
                        sTotalQty = decimalFormat.format(fItemNetWeight);
                    } else {
                        sAmount =  sAmount + "#0";
                        sRate =  sRate+ "#" + decimalFormat.format(fItemPrice);
                        sCaratQty = sCaratQty + "#" + decimalFormat.format(fItemCarat);
                        sItem_id =  sItem_id + "#" + map.get(key_ItemID);
                        sQty =  sQty + "#" + decimalFormat.format(fItemWeight);
                        sTotalQty = sTotalQty + "#" + decimalFormat.format(fItemNetWeight);
                    }
                    // TotalQuantity is the sum of the net weights, the same figure callCalculate
                    // shows.
                    fTotalQty=fTotalQty+fItemNetWeight;
                }


                List nameValuePairsList = new ArrayList<>();
                // The transaction id is sent only in edit mode.
                if (isEdit) {
                    nameValuePairsList.add(OB.SetData("T_Id", sEditTID));
                }
                nameValuePairsList.add(OB.SetData("UID", MySession.getLogin(getApplicationContext(), "UID")));
                nameValuePairsList.add(OB.SetData("Vch_id", sVch_id));
                nameValuePairsList.add(OB.SetData("Vch_date", sDate));
                nameValuePairsList.add(OB.SetData("AccountId", sSupplierID));

                nameValuePairsList.add(OB.SetData("Process", sProcess));
                nameValuePairsList.add(OB.SetData("ProductId", sItem_id));
                nameValuePairsList.add(OB.SetData("Rate", sRate));
                nameValuePairsList.add(OB.SetData("Amount", sAmount));
                nameValuePairsList.add(OB.SetData("CaratQty", sCaratQty));
                nameValuePairsList.add(OB.SetData("Qty2", sQty));
                nameValuePairsList.add(OB.SetData("Quantity", sTotalQty));
                nameValuePairsList.add(OB.SetData("AlsoInAdd", isAllAddINStock));
                nameValuePairsList.add(OB.SetData("Narration", sNotes));
                nameValuePairsList.add(OB.SetData("Location", sLocation));
                nameValuePairsList.add(OB.SetData("TotalQuantity",decimalFormat.format(fTotalQty)));
                nameValuePairsList.add(OB.SetData("TotalAmount","0"));
                Log.e("Submit Para", "-" + nameValuePairsList.toString());
                // The parameter list's toString() is sent as the request text. Any exception
                // leaves Result as "", which onPostExecute reports as a general error.
                String URL_TYPE = "ED";

                Result = "" + GetDataFromSVC.GetData(URL_TYPE, nameValuePairsList.toString(), "storeA_SaveGoodsInOut");

                Log.e("Submit Result", "-" + Result);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }

            // A Result above 0, such as "57", counts as saved. Anything else, such as "0" or text,
            // is shown as a message, or as a general one when it is empty.
            String eMessage = "" +getError(Result);
            int iResult = 0;
            try {
                iResult = Integer.parseInt(eMessage);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (iResult > 0) {
                ToastMsg.mToastMsg(getApplicationContext(), "Successfully saved.", Toast.LENGTH_LONG);
                finish();

            } else {
                if (eMessage.equals("")||eMessage.toLowerCase().equals("null")) {
                    ToastMsg.mSnakMsg(laySubmit, "!Oops something went wrong, please try again.", 2);
                } else {
                    ToastMsg.mSnakMsg(laySubmit, eMessage, 2);
                }
            }
        }
    }

    private class DataAsync extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;
        boolean isShow=false;
        @Override
        protected void onPreExecute() {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            if (MySession.get(getApplicationContext(), "jobitem").equals(""))
                isShow=true;

            if (isShow) {
                pd = new ProgressDialog(OutForJobwork.this);
                pd.setMessage("Please Wait...");
                pd.setCancelable(false);
                pd.setCanceledOnTouchOutside(false);
                pd.show();
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            List nameValuePairsList = new ArrayList<>();
            String Result = "";
            try {
                nameValuePairsList.add(OB.SetData("UID", MySession.getLogin(getApplicationContext(), "UID")));
                nameValuePairsList.add(OB.SetData("Type", "supplier"));
                Log.e("supplier Para", "-" + nameValuePairsList.toString());
                String URL_TYPE = "ED";
                // Each of the four lists is fetched and stored on its own, so a failure in one
                // still lets the later ones run. A failed fetch ("") keeps the list stored before.
                Result = "" + GetDataFromSVC.GetData(URL_TYPE, nameValuePairsList.toString(), "storeA_MyQuery");
                Log.e("supplier Result", "-" + Result);
                if (!Result.equals("")) MySession.set(getApplicationContext(), Result, "supplier");
            } catch (Exception e) {
                e.printStackTrace();
            }


            try {
                nameValuePairsList = new ArrayList<>();
                nameValuePairsList.add(OB.SetData("UID", MySession.getLogin(getApplicationContext(), "UID")));
                nameValuePairsList.add(OB.SetData("Type", "supplieritem"));
                Log.e("supplieritem Para", "-" + nameValuePairsList.toString());
                String URL_TYPE = "ED";
                Result = "" + GetDataFromSVC.GetData(URL_TYPE, nameValuePairsList.toString(), "storeA_MyQuery");
                Log.e("supplieritem Result", "-" + Result);
                if (!Result.equals("")) MySession.set(getApplicationContext(), Result, "supplieritem");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                nameValuePairsList = new ArrayList<>();
                nameValuePairsList.add(OB.SetData("UID", MySession.getLogin(getApplicationContext(), "UID")));
                nameValuePairsList.add(OB.SetData("Type", "jobparty"));
                Log.e("jobparty Para", "-" + nameValuePairsList.toString());
                String URL_TYPE = "ED";
                Result = "" + GetDataFromSVC.GetData(URL_TYPE, nameValuePairsList.toString(), "storeA_MyQuery");
                Log.e("jobparty Result", "-" + Result);
                if (!Result.equals("")) MySession.set(getApplicationContext(), Result, "jobparty");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                nameValuePairsList = new ArrayList<>();
                nameValuePairsList.add(OB.SetData("UID", MySession.getLogin(getApplicationContext(), "UID")));
                nameValuePairsList.add(OB.SetData("Type", "jobitem"));
                Log.e("jobitem Para", "-" + nameValuePairsList.toString());
                String URL_TYPE = "ED";
                Result = "" + GetDataFromSVC.GetData(URL_TYPE, nameValuePairsList.toString(), "storeA_MyQuery");
                Log.e("jobitem Result", "-" + Result);
                if (!Result.equals("")) MySession.set(getApplicationContext(), Result, "jobitem");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isShow) {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
            }

        }
    }

    /**
     * Loads a saved voucher by T_Id and Vch_id, then rebuilds the header fields and itemsArray
     * from the rows of the ECOUNT array.
     */
    private class EditDataAsync extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;
        ArrayList<HashMap<String, String>> editArray = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            pd = new ProgressDialog(OutForJobwork.this);
            pd.setMessage("Please Wait...");
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                List nameValuePairsList = new ArrayList<>();
                nameValuePairsList.add(OB.SetData("T_Id", sEditTID));
                nameValuePairsList.add(OB.SetData("Vch_id", sEditVCHID));
                Log.e("Edit Para", "-" + nameValuePairsList.toString());
                String URL_TYPE = "ED";
                String Result = "" + GetDataFromSVC.GetData(URL_TYPE, nameValuePairsList.toString(), "storeA_ExecuteRow");
                Log.e("Edit Result", "-" + Result);
                // If the call or the parse throws, editArray stays empty.
                editArray = GetJsonData.getData(Result, "ECOUNT");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }

            // A saved voucher has at least one line, so none means the load failed.
            if (editArray.size() == 0) {
                ToastMsg.mToastMsg(getApplicationContext(), "!Oops something went wrong, please try again.", Toast.LENGTH_LONG);
            }
            // The submit button is hidden for a loaded voucher.
            if (isEdit) {
                laySubmit.setVisibility(View.GONE);
            }

            for (int i = 0; i < editArray.size(); i++) {
                HashMap<String, String> emap = editArray.get(i);
                // The header values come from the first row only, and every row gives one item.
                if (i == 0) {
                    sDate = emap.get("Vch_date");
                    sSupplierID = emap.get("AccountId");
                    sSupplierName = emap.get("AccountName");
                    edSupplier.setText(sSupplierName);
                    edDate.setText(ConvertDate.yyTOdd2(sDate));
                    edNotes.setText(emap.get("Narration"));
                    sLocation = emap.get("LocationName");
                    // Tr_type is matched against process_Array to set the spinner. If nothing
                    // matches, the spinner is left as it was, but sProcess keeps the loaded text.
                    sProcess= emap.get("Tr_type");
                    for (int j = 0; j < process_Array.size(); j++) {
                        if (sProcess.equals(process_Array.get(j))) {
                            spnProcess.setSelection(j, true);
                        }
                    }

                }

                boolean isCarat = false;
                if (sProcess.equals(process_CROMING) || sProcess.equals(process_BUFFCROM)) {
                    isCarat = true;
                }

                // fWeight stays 0 for non-carat processes, the same value ItemDialog stores for
                // them.
                float fWeight = 0;
                float fQty = 0;
                try {
                    fQty = Float.parseFloat(emap.get("Quantity"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                float fRate = 0;
                try {
                    fRate = Float.parseFloat(emap.get("Rate"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                float fCaratQty = 0;
                try {
                    fCaratQty = Float.parseFloat(emap.get("CaratQty"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                float fCaratWeight = 0;
                try {
                    fCaratWeight = Float.parseFloat(MySession.getSetup(getApplicationContext(), "CaratWeight"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // Stored quantity is the gross weight; net weight subtracts the carats
                if (isCarat) {
                    // Quantity 100, CaratQty 4 and CaratWeight 0.5 give a weight of 100 and a net
                    // of 98.
                    fWeight = fQty;
                    fQty = fQty - (fCaratQty * fCaratWeight);
                }



                HashMap<String, String> map = new HashMap<>();
                map.put(key_ItemID, emap.get("Item_id"));
                map.put(key_ItemName, emap.get("ProductName"));
                map.put(key_ItemPrice, decimalFormat.format(fRate));
                map.put(key_ItemCarat, decimalFormat.format(fCaratQty));
                map.put(key_ItemCaratWeight, decimalFormat.format(fCaratWeight));
                map.put(key_ItemWeight, decimalFormat.format(fWeight));
                map.put(key_ItemNetWeight, decimalFormat.format(fQty));
                itemsArray.add(map);
            }

            // Refreshes the list and the total, and locks the spinner now that items exist.
            callCalculate();

        }
    }
}
