/*
 * Records goods returned from a job-work party and sends them to a remote service as one voucher,
 * or loads a saved voucher for viewing when launched with ISEDIT "1". The user picks a date, an
 * account through Job_Work_Party_Activity and a process, then adds items through ItemDialog, which
 * opens Party_Stock_Activity for the product. onActivityResult writes the picked account or
 * product back into shared activity fields, and it writes into the dialog's rate and product
 * views. Each item is a string map in itemsArray, and callCalculate rebuilds the list and the
 * totals after each change. SubmitAsync joins the item values with '#' and posts them, and
 * getError reads the service's reply.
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

public class InFromJobwork extends AppCompatActivity {

    TextInputEditText edDate,edSupplier,edNotes;
    TextInputLayout tilSupplier;
    RelativeLayout layDate,laySupplier;
    LinearLayout layAddItems;
    ExpandableHeightListView listViewItem;
    TextView txtRateTT,txtQtyTT,txtAmountTT;
    LinearLayout laySubmit;
    /**
     * Assigned in ItemDialog.onCreate, and read in onActivityResult to fill in the product rate,
     * so a product result needs a dialog to have been created first.
     */
    AppCompatEditText edRate;

    /**
     * Held in year-month-day form for the service, while edDate shows the same day in
     * day-month-year form.
     */
    String sDate="";
    /**
     * Request codes that onActivityResult uses to tell the account picker result from the product
     * picker result.
     */
    int requestCodeJobParty=3,requestCodeJobPartyItem=4;

    /**
     * sItem* hold the product most recently returned by the picker and are cleared each time an
     * ItemDialog is created; sSupplier* hold the chosen account.
     */
    String sSupplierID="",sSupplierName="",sSupplierMobile="",sSupplierGroupName="",sItemID="",sItemName="",sItemRate="";
    /**
     * Formats with at most two decimals, US symbols and no grouping, so the strings stored in the
     * item maps parse back with Float.parseFloat; for example 12.5f gives "12.5" and 3.0f gives
     * "3".
     */
    DecimalFormat decimalFormat=new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * One map per item, keyed by the key_* constants; list order is the order the values are
     * joined in when submitting.
     */
    ArrayList<HashMap<String, String>> itemsArray=new ArrayList<>();
    /**
     * sVch_id is sent as Vch_id to both the list screen and the save call.
     */
    String sNotes="",sVch_id="32";

    Spinner spnProcess;
    /**
     * The position of each entry matters, because spinner positions 0 to 3 are chosen by index in
     * onActivityResult.
     */
    ArrayList<String> process_Array = new ArrayList<>();
    String sProcess = "";
    TextView txtProductName;
    RelativeLayout layProcess;
    /**
     * Process names shown in the spinner and sent as Process; CROMING and BUFF+CROM turn on carat
     * deduction.
     */
    public static final String process_MACHINING = "MACHINING",process_BUFFING = "BUFFING", process_CROMING="CROMING",process_BUFFCROM = "BUFF+CROM";
    public static final String key_ItemID="ItemID",key_ItemName="ItemName",key_ItemRate="ItemRate",key_ItemWeight="ItemWeight",key_ItemNetWeight="ItemNetWeight";
    public static final String key_ItemCaratWeight="ItemCaratWeight",key_ItemCarat="ItemCarat",key_ItemTotal = "ItemTotal";
    /**
     * Created in onCreate so that onDestroy and callSubmit can call isCancelled without a null
     * check.
     */
    SubmitAsync submitAsync;
    /**
     * Voucher keys from the launching intent; they are used only when ISEDIT is "1".
     */
    String sEditTID="",sEditVCHID="";
    String sLocation = "";

    /**
     * Request code for the voucher list; its result reopens this screen in edit mode.
     */
    int requestForList = 797;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super .onCreate(savedInstanceState);
        setContentView(R.layout.in_from_job);
        SetStatusBar.set(this, R.color.colorPrimaryDark);

        ImageView imgLeft = findViewById(R.id.imgLeft);
        ImageView imgRight =  findViewById(R.id.imgRight);
        TextView txtTitle = findViewById(R.id.txtTitle);

        // Concatenating with "" turns a missing login value into the text "null", which is why the
        // next check compares against it.
        sLocation = "" + MySession.getLogin(getApplicationContext(),"Location");
        if (!sLocation.equals("") &&
                !sLocation.toLowerCase().equals("null")) {
            txtTitle.setText("In From JobWork,  Location: "+sLocation);
        } else {
            txtTitle.setText("In From JobWork");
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
                // Opens the voucher list for this voucher type; the result is handled under
                // requestForList.
                startActivityForResult(new Intent(InFromJobwork.this, List_Activity.class).putExtra("V",sVch_id), requestForList);
            }
        });

        edDate = findViewById(R.id.edDate);
        edSupplier = findViewById(R.id.edSupplier);
        tilSupplier = findViewById(R.id.tilSupplier);
        layDate = findViewById(R.id.layDate);
        laySupplier = findViewById(R.id.laySupplier);
        layAddItems=findViewById(R.id.layAddItems);
        listViewItem=findViewById(R.id.listViewItem);
        txtRateTT=findViewById(R.id.txtRateTT);
        txtQtyTT=findViewById(R.id.txtQtyTT);
        txtAmountTT=findViewById(R.id.txtAmountTT);
        laySubmit=findViewById(R.id.laySubmit);
        edNotes=findViewById(R.id.edNotes);
        spnProcess=findViewById(R.id.spnProcess);
        layProcess=findViewById(R.id.layProcess);
        listViewItem.setExpanded(true);
        txtRateTT.setVisibility(View.GONE);
        submitAsync=new SubmitAsync();

        layDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myDatePicker(edDate);
            }
        });
        laySupplier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The account can only be changed while no items are listed, because each item's
                // rate came from a product looked up for that account.
                if (itemsArray.size() == 0) {
                    Intent intent = new Intent(InFromJobwork.this, Job_Work_Party_Activity.class);
                    startActivityForResult(intent, requestCodeJobParty);
                }
            }
        });
        layAddItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An account is required first, because the product picker is passed sSupplierID
                // as AID.
                if(sSupplierID.equals("")){
                    ToastMsg.mSnakMsg(laySubmit,"Please select account",2);
                }else {
                    Dialog dialog = new ItemDialog(InFromJobwork.this);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setCancelable(true);
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    dialog.show();
                }
            }
        });
        laySubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sNotes=edNotes.getText().toString();
                // The process is read from the spinner again at submit time, so SubmitAsync sends
                // whatever is selected at the moment of confirming.
                sProcess=process_Array.get(spnProcess.getSelectedItemPosition());

                if(sSupplierID.equals("")){
                    ToastMsg.mSnakMsg(laySubmit,"Please select account",2);
                }else if (itemsArray.size()==0){
                    ToastMsg.mSnakMsg(laySubmit,"Please select add items",2);
                } else {
                    new AlertDialog.Builder(InFromJobwork.this)
                            .setMessage("Are you sure you want to submit?")
                            .setCancelable(false)
                            .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // The submit runs only after the user confirms with YES; NO
                                    // just closes the prompt.
                                    callSubmit();
                                }
                            })
                            .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        });

        // The order of these adds sets the spinner indices that onActivityResult selects by number
        // (MACHINING 0 through BUFF+CROM 3).
        process_Array = new ArrayList<>();
        process_Array.add(process_MACHINING);
        process_Array.add(process_BUFFING);
        process_Array.add(process_CROMING);
        process_Array.add(process_BUFFCROM);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, R.layout.spinner_text, process_Array);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnProcess.setAdapter(dataAdapter);

        // The date defaults to today, stored in both formats the same way myDatePicker stores a
        // picked date.
        Date nowDate=new Date();
        sDate= ConvertDate.getDateToYMD(nowDate);
        edDate.setText(ConvertDate.getDateToDMY(nowDate));

        listViewItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                // The dialog gets the same map instance that itemsArray holds, along with its
                // position, so edits update that entry.
                HashMap<String, String> map=itemsArray.get(position);
                Dialog dialog=new EditDialog(InFromJobwork.this,map,position);
                dialog.show();
            }
        });

        Intent intent = getIntent();
        if (intent != null) {
            sEditTID = intent.getStringExtra("TID");
            sEditVCHID = intent.getStringExtra("VCHID");
            String sISEDIT = "" + intent.getStringExtra("ISEDIT");
            Log.e("sEditTID", "-" + sEditTID);
            Log.e("sEditVCHID", "-" + sEditVCHID);
            Log.e("sISEDIT", "-" + sISEDIT);
            // Any ISEDIT value other than "1", including a missing one (which becomes "null"),
            // leaves the screen in new-voucher mode.
            if (sISEDIT.equals("1")) {
                isEdit = true;
                EditDataAsync editDataAsync = new EditDataAsync(); editDataAsync.execute();
            }
        }
    }
    boolean isEdit = false;

    /**
     * Loads a saved voucher's rows, fills the header from the first row and rebuilds itemsArray
     * from all rows; it only runs in edit mode.
     */
    private class EditDataAsync extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;
        ArrayList<HashMap<String, String>> editArray = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            StrictMode.ThreadPolicy tp = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(tp);

            pd = new ProgressDialog(InFromJobwork.this);
            pd.setMessage("Please Wait...");
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... void_data) {
            try {
                List<OB> parms = new ArrayList<OB>();
                parms.add(OB.SetData("T_Id", sEditTID));
                parms.add(OB.SetData("Vch_id", sEditVCHID));
                Log.e("Edit Para", "-" + parms.toString());

                // Posts T_Id and Vch_id to storeA_ExecuteRow and takes the rows from the reply's
                // ECOUNT key through GetJsonData; any exception leaves editArray empty.
                String sResult = "" + GetDataFromSVC.GetData("ED", parms.toString(), "storeA_ExecuteRow");
                Log.e("Edit Result", "-" + sResult);
                editArray = GetJsonData.getData(sResult, "ECOUNT");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (pd != null) {
                if (pd.isShowing()) {
                    pd.dismiss();
                }
            }

            // A saved voucher has at least one line, so none means the load failed.
            if (editArray.size() == 0) {
                ToastMsg.mToastMsg(getApplicationContext(), "!Oops something went wrong, please try again.", Toast.LENGTH_LONG);
            }
            // In edit mode the submit button is hidden, so a loaded voucher can be viewed and its
            // rows tapped, but not saved again from this screen.
            if (isEdit) {
                laySubmit.setVisibility(View.GONE);
            }

            for (int i = 0; i < editArray.size(); i++) {
                HashMap<String, String> map = editArray.get(i);

                // The date, account, notes, location and process come from the first row only; the
                // later rows add only items.
                if (i == 0) {
                    sDate = map.get("Vch_date");
                    sSupplierID = map.get("AccountId");
                    sSupplierName = map.get("AccountName");
                    edSupplier.setText(sSupplierName);
                    edDate.setText(ConvertDate.yyTOdd2(sDate));
                    edNotes.setText(map.get("Narration"));
                    sLocation = map.get("LocationName");
                    sProcess = map.get("Tr_type");
                    // Selects the spinner entry whose text equals Tr_type; if no entry matches,
                    // the selection is left unchanged.
                    for (int i1 = 0; i1 < process_Array.size(); i1++) {
                        if (sProcess.equals(process_Array.get(i1))) {
                            spnProcess.setSelection(i1, true);
                        }
                    }
                }

                boolean isCarat = false;

                // The carat deduction applies only to the CROMING and BUFF+CROM processes, which
                // matches ItemDialog, where only MACHINING hides the carat field.
                if (sProcess.equals(process_CROMING) || sProcess.equals(process_BUFFCROM)) {
                    isCarat = true;
                }

                float fWeight = 0.0f, fNetWeight = 0.0f, fRate = 0.0f, fTotal = 0.0f, fCarat = 0.0f, fCaratWeight = 0.0f;

                try {
                    // Each parse that fails leaves its value at 0.
                    fNetWeight = Float.parseFloat(map.get("Quantity"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                try {
                    fRate = Float.parseFloat(map.get("Rate"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                try {
                    fCarat = Float.parseFloat(map.get("CaratQty"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    fCaratWeight = Float.parseFloat(MySession.getSetup(getApplicationContext(), "CaratWeight"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // The saved Quantity is treated as gross weight, and the net weight is that minus
                // carats times the CaratWeight setup value. For example, Quantity 10, CaratQty 2
                // and CaratWeight 1.5 give a weight of 10 and a net weight of 7; with Rate 4 the
                // total is 28.
                if (isCarat) {
                    fWeight = fNetWeight;
                    float fCaratTT = fCarat * fCaratWeight;
                    fNetWeight = fNetWeight - fCaratTT;
                }

                // The total is rate times net weight, the same rule ItemDialog.callAmount uses.
                fTotal = fRate * fNetWeight;

                HashMap<String, String> map1 = new HashMap<>();
                map1.put(key_ItemID, map.get("Item_id"));
                map1.put(key_ItemName, map.get("ProductName"));
                map1.put(key_ItemRate, decimalFormat.format(fRate));

                map1.put(key_ItemCarat, decimalFormat.format(fCarat));
                map1.put(key_ItemCaratWeight, decimalFormat.format(fCaratWeight));
                map1.put(key_ItemWeight, decimalFormat.format(fWeight));
                map1.put(key_ItemNetWeight, decimalFormat.format(fNetWeight));

                map1.put(key_ItemTotal, decimalFormat.format(fTotal));
                itemsArray.add(map1);
            }
            // Refreshes the list and totals once all rows are added, and it locks the process
            // spinner if any rows loaded.
            callCalculate();
        }
    }


    /**
     * Shows a DatePicker in an alert. On Ok it builds a "d-m-yyyy" string, adding 1 to the
     * zero-based month, converts it to a Date, and then stores year-month-day in the field and
     * day-month-year in the given text view.
     */
    public void myDatePicker(final TextInputEditText txt) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final DatePicker datePicker = new DatePicker(this);
        builder.setTitle("Set Date");
        builder.setView(datePicker);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int yy=datePicker.getYear();
                int mm=datePicker.getMonth();
                int dd=datePicker.getDayOfMonth();
                String sDate =dd+"-"+(mm+1)+"-"+yy;
                Date date=ConvertDate.getDateFromDMY(sDate);
                // The local sDate hides the field, so the field is reached through
                // InFromJobwork.this.
                InFromJobwork.this.sDate= ConvertDate.getDateToYMD(date);
                txt.setText(ConvertDate.getDateToDMY(date));
            }
        });
        builder.show();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling also covers a task that was never executed, since submitAsync is created in
        // onCreate.
        if(!submitAsync.isCancelled()){submitAsync.cancel(true);}
        // The cancelled submit skips onPostExecute, so its progress dialog is dismissed here.
        if(submitAsync.pd!=null && submitAsync.pd.isShowing()){submitAsync.pd.dismiss();}
    }

    /**
     * Collects one item: it launches the product picker as soon as it is created, and it
     * recomputes net weight and amount whenever the weight, rate or carat count changes. On Add it
     * appends the last computed values to itemsArray.
     */
    public class ItemDialog extends Dialog {
        public Context c;
        RelativeLayout layProductName, layCarat;
        AppCompatEditText edWeight;
        LinearLayout layCancel, layAdd;
        TextView txtDTitle, txtAmountD;
        TextInputLayout edLayRate;
        Spinner spnCarat;
        /**
         * The weight text captured on Add, used only to check that it is not empty.
         */
        String sQty = "";

        ArrayList<String> carat_Array = new ArrayList<>();

        /**
         * True for every process except MACHINING, decided once when the dialog is created from
         * the spinner's current selection.
         */
        boolean isCarat = false;
        /**
         * The last values computed by callAmount; they are fields, so a parse that fails keeps the
         * previous value instead of resetting it.
         */
        float fCarat = 0.0f;
        float fWeight = 0.0f;
        float fCaratWeight = 0.0f;
        float fNetWeight = 0.0f;
        float fRate = 0.0f;
        float fTotal = 0.0f;

        public ItemDialog(Activity a) {
            super(a, R.style.MYDIALOG);
            this.c = a ;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super .onCreate(savedInstanceState);
            setContentView(R.layout.add_injobwork_item_dialog);
            SetStatusBar.set(this, R.color.colorPrimaryDark);
            layProductName = findViewById(R.id.layProductName);
            layCancel = findViewById(R.id.layCancel);
            layAdd = findViewById(R.id.layAdd);
            edLayRate = findViewById(R.id.edLayRate);
            txtDTitle=findViewById(R.id.txtDTitle);
            txtAmountD=findViewById(R.id.txtAmountD);
            // txtProductName is an activity field, so onActivityResult writes the picked product
            // name into the most recently created dialog.
            txtProductName=findViewById(R.id.txtProductName);
            edWeight=findViewById(R.id.edWeight);
            edRate=findViewById(R.id.edRate);
            layCarat=findViewById(R.id.layCarat);
            spnCarat = findViewById(R.id.spnCarat);
            // Hidden until callAmount first runs and fills it.
            txtAmountD.setVisibility(View.GONE);
            layCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            carat_Array = new ArrayList<>();
            // The carat count is picked from 0 to 15.
            for (int i = 0; i < 16; i++) {
                carat_Array.add(""+i);
            }

            ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<>(InFromJobwork.this, R.layout.spinner_text, carat_Array);
            dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnCarat.setAdapter(dataAdapter1);

            if(process_Array.get(spnProcess.getSelectedItemPosition()).equals(process_MACHINING)){
                layCarat.setVisibility(View.GONE);
                isCarat=false;
            }else{
                layCarat.setVisibility(View.VISIBLE);
                isCarat=true;
            }

            // Clears any earlier product so that Add refuses to proceed until the picker returns a
            // new one.
            sItemID = "";sItemName = "";sItemRate = "";


            // Every edit to the weight recomputes the amount, so the values stored on Add match
            // what the user last saw.
            edWeight.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    callAmount();
                }
            });

            // Setting the rate from the picker result also passes through this watcher, so the
            // amount updates without user input.
            edRate.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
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
                    Intent intent = new Intent(InFromJobwork.this, Party_Stock_Activity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("AID", sSupplierID);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, requestCodeJobPartyItem);
                }
            });

            layAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sQty = edWeight.getText().toString();
                    // Add requires a product from the picker and a non-empty weight; the weight is
                    // not range-checked.
                    if(sItemID.equals("")){
                        ToastMsg.mToastMsg(getApplicationContext(),"Please Select Product", Toast.LENGTH_LONG);
                    }else if(sQty.equals("")){
                        edWeight.setError("Please Enter Weight");
                        edWeight.requestFocus();
                    }else{
                        // The values come from the fields set by callAmount, not from the text
                        // boxes, so they are what callAmount last parsed.
                        HashMap<String, String> map=new HashMap<>();
                        map.put(key_ItemID,sItemID);
                        map.put(key_ItemName,sItemName);
                        map.put(key_ItemRate,decimalFormat.format(fRate));
                        map.put(key_ItemTotal,decimalFormat.format(fTotal));
                        map.put(key_ItemCarat,decimalFormat.format(fCarat));
                        map.put(key_ItemCaratWeight,decimalFormat.format(fCaratWeight));
                        map.put(key_ItemWeight,decimalFormat.format(fWeight));
                        map.put(key_ItemNetWeight,decimalFormat.format(fNetWeight));
                        itemsArray.add(map);
                        dismiss();

                        // The list and totals are refreshed after the new item is appended.
                        callCalculate();
                    }
                }
            });
            // Open the product picker right away when the dialog is created
            Intent intent = new Intent(InFromJobwork.this, Party_Stock_Activity.class);
            Bundle bundle = new Bundle();
            bundle.putString("AID", sSupplierID);
            intent.putExtras(bundle);
            startActivityForResult(intent, requestCodeJobPartyItem);
        }

        /**
         * Parses the carat count, rate, weight and the CaratWeight setup value, then derives the
         * net weight and total and shows both. In carat mode, weight 10 with 2 carats and
         * CaratWeight 1.5 gives a net weight of 10 - 3 = 7, and rate 4 gives 28. In MACHINING mode
         * the net weight equals the entered weight and fWeight is zeroed, so a MACHINING item
         * stores ItemWeight as 0.
         */
        public void callAmount() {
            try{
                fCarat = Float.parseFloat(carat_Array.get(spnCarat.getSelectedItemPosition()));
            }catch(NumberFormatException e1){
                e1.printStackTrace();
            }
            try{
                fRate = Float.parseFloat(edRate.getText().toString());
            }catch(NumberFormatException e1){
                e1.printStackTrace();
            }
            try{
                fWeight = Float.parseFloat(edWeight.getText().toString());
            }catch(NumberFormatException e1){
                e1.printStackTrace();
            }
            try{
                fCaratWeight = Float.parseFloat(MySession.getSetup(getApplicationContext(),"CaratWeight"));
            }catch(NumberFormatException e1){
                e1.printStackTrace();
            }

            if(isCarat){
                float fCaratTT = (fCarat * fCaratWeight);
                fNetWeight = (fWeight - fCaratTT);
            }else{
                fNetWeight = fWeight;
                fWeight = 0.0f;
            }

            fTotal = (fRate * fNetWeight);

            txtAmountD.setVisibility(View.VISIBLE);
            String sAmount = ("Net Weight: " + decimalFormat.format(fNetWeight) + "\nAmount: " + decimalFormat.format(fTotal));
            txtAmountD.setText(sAmount);
        }
    }

    /**
     * Changes only the net weight of an existing item and recomputes its total as the stored rate
     * times the new weight; the carat count and gross weight stay as they were.
     */
    public class EditDialog extends Dialog {
        public Context c;
        LinearLayout layCancel, layAdd;
        TextView txtDTitle;
        AppCompatEditText edWeight;
        String sWeight = "";
        HashMap<String, String> editMap = new HashMap<>();
        int editPoss = 0;

        public EditDialog(Activity a, HashMap<String, String> map, int poss) {
            super(a, R.style.MYDIALOG);
            // Window settings are applied in the constructor, before show creates the dialog
            // content.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setCanceledOnTouchOutside(true);
            setCancelable(true);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            this.c = a;
            editMap = map;
            editPoss = poss;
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

            // Pre-fills the stored net weight, which is the value the user edits.
            edWeight.setText(editMap.get(key_ItemNetWeight));

            layAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sWeight = edWeight.getText().toString();
                    if(sWeight.equals("")){
                        edWeight.setError("Please Enter Weight");
                        edWeight.requestFocus();
                    }else{
                        float fWeight=0.0f,fRate=0.0f;
                        try{
                            fWeight = Float.parseFloat(sWeight);
                        }catch(NumberFormatException e1){e1.printStackTrace();}
                        try{
                            fRate = Float.parseFloat(editMap.get(key_ItemRate));
                        }catch(NumberFormatException e1){
                            e1.printStackTrace();
                        }
                        // For example, a stored rate of 4 and a new weight of 7.5 give a total of
                        // 30.
                        float fTotal = (fRate * fWeight);

                        // editMap is the same object as the itemsArray entry, so these puts
                        // already change the list; the set below puts it back at the same
                        // position.
                        editMap.put(key_ItemNetWeight,decimalFormat.format(fWeight));
                        editMap.put(key_ItemTotal,decimalFormat.format(fTotal));

                        itemsArray.set(editPoss,editMap);
                        dismiss();
                        callCalculate();
                    }
                }
            });
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An account result stores the account and uses its group name to preselect the process.
        if(resultCode==RESULT_OK && requestCode == requestCodeJobParty){
            sSupplierID = data.getStringExtra("AccountId");
            sSupplierName = data.getStringExtra("AccountName");
            sSupplierMobile = data.getStringExtra("Mobile");
            sSupplierGroupName=data.getStringExtra("AccGroupName");

            // Both the process name and a shorter group name map to each spinner index; any other
            // group name leaves the current process unchanged.
            if(sSupplierGroupName.equals(process_MACHINING) || sSupplierGroupName.equals("MACHINE WORK")){
                spnProcess.setSelection(0,true);
            }else if(sSupplierGroupName.equals(process_BUFFING) || sSupplierGroupName.equals("BUFF")){
                spnProcess.setSelection(1,true);
            }else if(sSupplierGroupName.equals(process_CROMING) || sSupplierGroupName.equals("CROM")){
                spnProcess.setSelection(2,true);
            }else if(sSupplierGroupName.equals(process_BUFFCROM) || sSupplierGroupName.equals("BUFFCROM")){
                spnProcess.setSelection(3,true);
            }

            edSupplier.setText(sSupplierName);
        }else if(resultCode==RESULT_OK && requestCode == requestForList){
            Intent intent = new Intent(this, InFromJobwork.class);
            intent.putExtra("TID", data.getStringExtra("TID"));
            intent.putExtra("VCHID", data.getStringExtra("VCHID"));
            intent.putExtra("ISEDIT", "1");
            startActivity(intent);
            finish();
        }else if(resultCode==RESULT_OK && requestCode == requestCodeJobPartyItem){
            sItemID = data.getStringExtra("ProductId");
            sItemName = data.getStringExtra("ProductName");
            sProcess=process_Array.get(spnProcess.getSelectedItemPosition());
            if(sProcess.equals(process_MACHINING)){
                sItemRate=""+data.getStringExtra(process_MACHINING);
            }else if(sProcess.equals(process_BUFFING)){
                sItemRate=""+data.getStringExtra("BuffCharge");
            }else if(sProcess.equals(process_CROMING)){
                sItemRate=""+data.getStringExtra("Crom");
            }else if(sProcess.equals(process_BUFFCROM)){
                sItemRate=""+data.getStringExtra("BuffCrom");
            }
            // Prefixing "" turns a missing extra into the text "null", which is treated as no
            // rate.
            if(sItemRate.toLowerCase().equals("null")){
                sItemRate="";
            }

            float fItem=0.0f;
            try{
                fItem = Float.parseFloat(sItemRate);
            }catch(NumberFormatException e1){e1.printStackTrace();}
            // A rate of zero or one that cannot be parsed clears the rate box, so the user must
            // type a rate.
            if (fItem > 0.0f) {
                edRate.setText(decimalFormat.format(fItem));
            }else{
                edRate.setText("");
            }

            txtProductName.setText(sItemName);
        }
    }

    /**
     * The process spinner is locked while any item exists, since each item's rate and carat
     * handling depend on the process. A new adapter is set on each call, and the totals sum
     * ItemNetWeight and ItemTotal, with unparseable values counting as 0.
     */
    public void callCalculate(){
        if(itemsArray.size()==0){
            spnProcess.setEnabled(true);
        }else{
            spnProcess.setEnabled(false);
        }
        In_From_Job_View_Item_List_Adapter adapter=new In_From_Job_View_Item_List_Adapter(InFromJobwork.this,itemsArray);
        adapter.notifyDataSetChanged();
        listViewItem.setAdapter(adapter);

        float fTQty=0.0f,fTAmount=0.0f;
        for(int i=0;i<itemsArray.size();i++){
            HashMap<String, String> map=itemsArray.get(i);
            float fQty=0.0f,fAmount=0.0f;
            try{
                fQty = Float.parseFloat(map.get(key_ItemNetWeight));
            }catch(NumberFormatException e1){e1.printStackTrace();}
            try{
                fAmount = Float.parseFloat(map.get(key_ItemTotal));
            }catch(NumberFormatException e1){e1.printStackTrace();}
            fTAmount += fAmount;
            fTQty += fQty;
        }
        txtQtyTT.setText(decimalFormat.format(fTQty));
        txtAmountTT.setText(decimalFormat.format(fTAmount));
    }

    /**
     * Removes the item at the given position, then refreshes the list, the totals and the spinner
     * lock.
     */
    public void deleteItem(int poss) {
        itemsArray.remove(poss);
        callCalculate();
    }
    /**
     * Any earlier submit task is cancelled before a new one starts, and the new task replaces the
     * reference that onDestroy uses.
     */
    public void callSubmit(){
        if(!submitAsync.isCancelled()){submitAsync.cancel(true);}
        submitAsync=new SubmitAsync();
        submitAsync.execute();
    }
    /**
     * Packs itemsArray into '#'-joined fields, posts them to storeA_SaveGoodsInOut, and on a
     * positive result code shows a toast and closes the screen.
     */
    private class SubmitAsync extends AsyncTask<Void,Void,Void> {
        String Result = "";
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            StrictMode.ThreadPolicy tp=new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(tp);

            pd=new ProgressDialog(InFromJobwork.this);
            pd.setMessage("Please Wait...");
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {

                // Item values are sent as '#'-separated lists
                String sRate = "",sItemID = "",sAmount = "",sCaratQty = "",sQty = "",sQty2 = "";
                float fQty = 0.0f,fAmount = 0.0f;
                // Each item adds one value to every joined field, so the n-th position in each
                // field refers to the same item; for example, two items with rates 4 and 5.5 give
                // Rate "4#5.5".
                for (int i = 0; i < itemsArray.size(); i++) {
                    HashMap<String, String> map = itemsArray.get(i);

                    float rate = 0.0f, total = 0.0f, carat = 0.0f, weight = 0.0f;
                    try {
                        rate = Float.parseFloat(map.get(key_ItemRate));
                    } catch (NumberFormatException e1) {
                        e1.printStackTrace();
                    }

                    try {
                        total = Float.parseFloat(map.get(key_ItemTotal));
                    } catch (NumberFormatException e1) {
                        e1.printStackTrace();
                    }

                    try {
                        carat = Float.parseFloat(map.get(key_ItemCarat));
                    } catch (NumberFormatException e1) {
                        e1.printStackTrace();
                    }

                    try {
                        weight = Float.parseFloat(map.get(key_ItemWeight));
                    } catch (NumberFormatException e1) {
                        e1.printStackTrace();
                    }

                    float qty2 = 0.0f;
                    try {
                        qty2 = Float.parseFloat(map.get(key_ItemNetWeight));
                    } catch (NumberFormatException e1) {
                        e1.printStackTrace();
                    }

                    // The first item starts each field without a separator, and each later item is
                    // added after a '#'.
                    if(i==0){
                        sRate = decimalFormat.format(rate);
                        sAmount = decimalFormat.format(total);

                        sItemID = map.get(key_ItemID);
                        sCaratQty = decimalFormat.format(carat);
                        sQty = decimalFormat.format(weight);
                        sQty2 = decimalFormat.format(qty2);
                    }else{
                        sRate = sRate + "#" + decimalFormat.format(rate);
                        sAmount = sAmount + "#" + decimalFormat.format(total);

                        sItemID = sItemID + "#" + map.get(key_ItemID);
                        sCaratQty = sCaratQty + "#" + decimalFormat.format(carat);
                        sQty = sQty + "#" + decimalFormat.format(weight);
                        sQty2 = sQty2 + "#" + decimalFormat.format(qty2);
                    }
                    // The totals are recomputed here from the maps, not taken from the totals
                    // shown on screen.
                    fAmount += total;
                    fQty += qty2;
                }

                List<OB> parms = new ArrayList<OB>();
                // T_Id is added only in edit mode, so the save call can tell an update from a new
                // voucher.
                if (isEdit) {
                    parms.add(OB.SetData("T_Id", sEditTID));
                }
                parms.add(OB.SetData("UID",MySession.getLogin(getApplicationContext(),"UID")));
                parms.add(OB.SetData("Vch_id",sVch_id));
                parms.add(OB.SetData("Vch_date",sDate));
                parms.add(OB.SetData("AccountId",sSupplierID));
                parms.add(OB.SetData("Process",sProcess));
                parms.add(OB.SetData("ProductId",sItemID));
                parms.add(OB.SetData("Rate",sRate));
                parms.add(OB.SetData("Amount",sAmount));
                parms.add(OB.SetData("CaratQty",sCaratQty));
                // Qty2 carries the gross weight (0 for MACHINING items) and Quantity carries the
                // net weight.
                parms.add(OB.SetData("Qty2",sQty));
                parms.add(OB.SetData("Quantity",sQty2));
                parms.add(OB.SetData("Narration",sNotes));
                parms.add(OB.SetData("Location",MySession.getLogin(getApplicationContext(),"Location")));
                parms.add(OB.SetData("TotalQuantity",decimalFormat.format(fQty)));
                parms.add(OB.SetData("TotalAmount",decimalFormat.format(fAmount)));
                Log.e("Submit Para","-"+parms.toString());

                // Any exception leaves Result empty, which onPostExecute reports as a generic
                // error.
                Result =""+GetDataFromSVC.GetData("ED",parms.toString(),"storeA_SaveGoodsInOut");
                Log.e("Submit Result","-"+Result);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if(pd!=null){ if(pd.isShowing()){ pd.dismiss(); } }

            // The Result value from the reply counts as success only if it parses to an integer
            // above 0; any other text is shown to the user as the error message.
            String sError = "" + getError(Result);
            int iResult = 0;
            try{
                iResult = Integer.parseInt(sError);
            }catch(NumberFormatException e1){e1.printStackTrace();}

            if (iResult > 0) {
                ToastMsg.mToastMsg(getApplicationContext(), "Successfully saved.", Toast.LENGTH_LONG);
                finish();
            }else{
                // An empty or "null" result gets a generic message instead of showing nothing.
                if(sError.equals("") || sError.toLowerCase().equals("null")) {
                    ToastMsg.mSnakMsg(laySubmit, "!Oops something went wrong, please try again.", 2);
                }else{
                    ToastMsg.mSnakMsg(laySubmit, sError, 2);
                }
            }
        }
    }
    /**
     * Reads the Result field of the first object in the ECOUNT array. It returns "" when the reply
     * is not valid JSON, lacks ECOUNT, has an empty array, or holds the text "null".
     */
    public String getError(String sResult) {
        String sError = "";
        try {
            JSONObject jsonObject = new JSONObject(sResult);
            JSONArray jsonArray = jsonObject.getJSONArray("ECOUNT");
            if (jsonArray.length() > 0) {
                JSONObject jsonObjectTT = jsonArray.getJSONObject(0);
                sError = "" + jsonObjectTT.get("Result");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(sError.toLowerCase().equals("null")) sError="";

        return sError;
    }


}
