/*
 * Records a rejected-goods voucher for a job-work account. The user picks a date, an account and a
 * process, adds items, edits each item's weight and rate, and submits the lines to the
 * storeA_SaveGoodsInOut service. Item choices live in the static TempData.Selected_Item_Array,
 * which onCreate replaces with an empty list; CalculateAsync turns it into itemsArray, one row per
 * entry in the same order, taking the rate stored under the selected process's key unless
 * priceArray holds an edited rate for that item. ItemDialog writes edits into both lists and
 * reruns CalculateAsync, while SubmitAsync joins itemsArray's values into '#'-separated lists.
 * Started with ISEDIT "1", the screen loads a saved voucher through EditDataAsync and hides the
 * submit button.
 */
package com.prinelio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

/**
 * Screen state is kept in plain fields that the background tasks and the dialog read and write
 * directly, so the order in which tasks finish decides what the list shows.
 */
public class RejectedGoods extends AppCompatActivity {

    /**
     * Footer totals; txtQtyTT shows the summed net weight and txtAmountTT the summed amount, and
     * the rate total is hidden in onCreate.
     */
    TextView txtRateTT,txtQtyTT,txtAmountTT;
    TextInputEditText edDate,edSupplier,edNotes;
    TextInputLayout tilSupplier;
    /**
     * Voucher date in the year-month-day form sent to the service, while edDate shows the
     * day-month-year form of the same date.
     */
    String sDate="";
    /**
     * Request codes that onActivityResult uses to tell the account picker (3) from the item picker
     * (4).
     */
    int requestCodeJobParty=3,requestCodeJobPartyItem=4;
    /**
     * Chosen account; an empty sSupplierID blocks both adding items and submitting.
     */
    String sSupplierID="",sSupplierName = "",sSupplierMobile="",sSupplierGroupName="";
    RelativeLayout layDate,laySupplier;
    LinearLayout layAddItems,laySubmit;

    ExpandableHeightListView listViewItem;
    SubmitAsync submitAsync;
    CalculateAsync calculateAsync;

    /**
     * Scratch values that CalculateAsync overwrites for each selected item while it builds a row.
     */
    String sItemID="",sItemName="",sItemRate="";
    /**
     * Formats with at most two fraction digits and drops trailing zeros, so 7.0 becomes "7" and
     * 7.5 stays "7.5"; the US symbols keep the decimal separator a dot on every device locale,
     * which the '#'-joined submit values depend on.
     */
    DecimalFormat decimalFormat=new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * Rows shown in the list and sent on submit; CalculateAsync replaces the whole list, and
     * deleteItem removes entries by the same index it removes from TempData.Selected_Item_Array.
     */
    ArrayList<HashMap<String,String>> itemsArray=new ArrayList<>();
    /**
     * Rates edited in ItemDialog, one map per item matched on ItemID; CalculateAsync prefers these
     * over the rate held in TempData.Selected_Item_Array.
     */
    ArrayList<HashMap<String,String>> priceArray=new ArrayList<>();
    /**
     * sVch_id is sent as Vch_id on save and passed as extra "V" to the list screen.
     */
    String sNotes="",sVch_id="99";

    /**
     * Keys of each itemsArray row, shared with RejectedGoods_View_Item_List_Adapter through these
     * public constants.
     */
    public static final String key_ItemID="ItemID",key_ItemName="ItemName",key_ItemRate="ItemRate",key_ItemTotal="ItemTotal";
    public static final String key_ItemCarat="ItemCarat",key_ItemCaratWeight="ItemCaratWeight",key_ItemWeight = "ItemWeight",key_ItemNetWeight="ItemNetWeight";

    /**
     * Process names; they match process_Array's entries and the Tr_type values EditDataAsync
     * compares against, and each one selects the rate key read from an item map.
     */
    public static final String process_MACHINING="MACHINING",process_BUFFING="BUFFING",process_CROMING="CROMING",process_BUFFCROM="BUFF+CROM";
    Spinner spnProcess;
    String sProcess="";
    RelativeLayout layProcess;
    /**
     * Spinner entries; their order fixes the indices 0 to 3 that onActivityResult selects for each
     * account group.
     */
    ArrayList<String> process_Array=new ArrayList<>();

    /**
     * Transaction and voucher ids of a saved voucher, set only from the launching intent in edit
     * mode.
     */
    String sEditTID="",sEditVCHID="",sLocation="";
    /**
     * Request code for the voucher list screen.
     */
    int requestForList=797;
    /**
     * True when the launching intent carries ISEDIT "1"; it adds T_Id to the save request and
     * hides the submit button once the voucher loads.
     */
    boolean isEdit=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rejectedgoods);

        SetStatusBar.set(RejectedGoods.this,R.color.colorPrimaryDark);

        ImageView imgLeft=findViewById(R.id.imgLeft);
        ImageView imgRight=findViewById(R.id.imgRight);
        TextView txtTitle=findViewById(R.id.txtTitle);

        // Starts each screen with empty shared item lists, so selections from an earlier voucher
        // never show up here.
        TempData.Selected_Item_Array=new ArrayList<>();
        TempData.Item_Array=new ArrayList<>();

        // Prefixing "" turns a missing session value into the text "null", which the check below
        // treats the same as an empty location.
        String sLocation=""+MySession.getLogin(getApplicationContext(),"Location");

        if(sLocation.equals("") || sLocation.toLowerCase().equals("null"))
            txtTitle.setText("Rejected Goods");
        else
            txtTitle.setText("Rejected Goods, "+" Location: "+sLocation);

        imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        imgRight.setImageResource(R.drawable.list_icon);
        // Opens the saved-voucher list; a voucher picked there comes back through onActivityResult
        // under requestForList.
        imgRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RejectedGoods.this, List_Activity.class);
                intent.putExtra("V",sVch_id);
                startActivityForResult(intent,requestForList);
            }
        });

        edDate=findViewById(R.id.edDate);
        edSupplier=findViewById(R.id.edSupplier);
        tilSupplier=findViewById(R.id.tilSupplier);

        layDate=findViewById(R.id.layDate);
        laySupplier=findViewById(R.id.laySupplier);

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

        // Unstarted task instances let onDestroy, callSubmit and callCalculateAsync test and
        // cancel them before any real run exists.
        submitAsync=new SubmitAsync();
        calculateAsync=new CalculateAsync();

        layDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDatePicker(edDate);
            }
        });

        // the account can only be changed while no items are added
        laySupplier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(itemsArray.size()==0) {
                    Intent intent = new Intent(RejectedGoods.this, Job_Work_Party_Activity.class);
                    startActivityForResult(intent, requestCodeJobParty);
                }
            }
        });


        // Tapping a row opens ItemDialog on that row's own map, so changes the dialog makes to it
        // land in itemsArray.
        listViewItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> selectedMap = itemsArray.get(position);

                ItemDialog itemDialog = new ItemDialog(RejectedGoods.this, selectedMap);
                itemDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                itemDialog.setCanceledOnTouchOutside(true);
                itemDialog.setCancelable(true);
                itemDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                itemDialog.show();
            }});



        // The item picker receives the account id as "AID"; its RESULT_OK only triggers a
        // recalculation here, since the rows are rebuilt from TempData.Selected_Item_Array.
        layAddItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sSupplierID.equals("")) {
                    ToastMsg.mSnakMsg(laySubmit, "Please select account",2);
                }else {
                    Intent intent = new Intent(RejectedGoods.this, Select_Items_Activity.class);

                    Bundle bundle = new Bundle();
                    bundle.putString("AID", sSupplierID);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, requestCodeJobPartyItem);
                }
            }
        });



        laySubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Notes and process are read when the button is pressed, so SubmitAsync sends what
                // is on screen at that moment.
                sNotes =""+edNotes.getText().toString();
                sProcess=""+process_Array.get(spnProcess.getSelectedItemPosition());

                if (sSupplierID.equals("")) {
                    ToastMsg.mSnakMsg(laySubmit, "Please select account",2);
                }else if(itemsArray.size()==0) {
                    ToastMsg.mSnakMsg(laySubmit, "Please select add items",2);
                }else {


                    // Submission runs only after the user confirms, and the dialog cannot be
                    // dismissed without choosing YES or NO.
                    AlertDialog.Builder builder = new AlertDialog.Builder(RejectedGoods.this)
                            .setMessage("Are you sure you want to submit?").setCancelable(false)
                            .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();

                                    callSubmit();
                                }
                            })
                            .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                }
            }});


        // Order must stay MACHINING, BUFFING, CROMING, BUFF+CROM, because onActivityResult selects
        // the spinner by index.
        process_Array=new ArrayList<>();
        process_Array.add("MACHINING");
        process_Array.add("BUFFING");
        process_Array.add("CROMING");
        process_Array.add("BUFF+CROM");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_text,process_Array);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnProcess.setAdapter(dataAdapter);

        // Defaults the voucher to today, kept in both forms: sDate for the service and edDate for
        // display.
        Date date = new Date();
        sDate = ConvertDate.getDateToYMD(date);
        edDate.setText(ConvertDate.getDateToDMY(date));


        // getStringExtra returns null for a missing extra, and ""+null gives "null", so a plain
        // launch never equals "1" and stays in new-voucher mode.
        Intent intent=getIntent();
        if(intent!=null){
            sEditTID=intent.getStringExtra("TID");
            sEditVCHID=intent.getStringExtra("VCHID");
            String sISEDIT=""+intent.getStringExtra("ISEDIT");

            Log.e("sEditTID","-"+sEditTID);
            Log.e("sEditVCHID","-"+sEditVCHID);
            Log.e("sISEDIT","-"+sISEDIT);

            if(sISEDIT.equals("1")) {
                isEdit=true;
                new EditDataAsync().execute();
            }
        }
    }

    /**
     * Shows a DatePicker in an alert and, on Ok, writes the chosen date to sDate and to the given
     * field. The picker's month index starts at 0, so index 2 becomes 3 in the "day-month-year"
     * string parsed by ConvertDate.getDateFromDMY.
     */
    public void myDatePicker(TextInputEditText tv){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final DatePicker datePicker = new DatePicker(this);
        builder.setTitle("Set Date");
        builder.setView(datePicker);
        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int mYear = datePicker.getYear();
                        int mMonth = datePicker.getMonth();
                        int mDay = datePicker.getDayOfMonth();

                        Date dateS = ConvertDate.getDateFromDMY((mDay)+"-"+(mMonth+1)+"-"+mYear);
                        sDate = ConvertDate.getDateToYMD(dateS);
                        tv.setText(ConvertDate.getDateToDMY(dateS));
                    }
                });
        builder.show();
    }


    @Override
    public void onDestroy(){
        super.onDestroy();

        if(!submitAsync.isCancelled())
            submitAsync.cancel(true);

        if(!calculateAsync.isCancelled())
            calculateAsync.cancel(true);

        // The cancelled submit skips onPostExecute, so its progress dialog is dismissed here.
        if(submitAsync.pd!=null && submitAsync.pd.isShowing())
            submitAsync.pd.dismiss();
    }

    /**
     * An AsyncTask instance can execute only once, so each submit cancels the previous task and
     * starts a new instance.
     */
    public void callSubmit(){
        if(!submitAsync.isCancelled())
            submitAsync.cancel(true);

        submitAsync=new SubmitAsync();
        submitAsync.execute();
    }

    /**
     * Cancelling the previous pass keeps an older result from replacing the rows of a newer one,
     * since a cancelled AsyncTask skips onPostExecute.
     */
    public void callCalculateAsync(){
        if(!calculateAsync.isCancelled())
            calculateAsync.cancel(true);

        calculateAsync=new CalculateAsync();
        calculateAsync.execute();
    }

    /**
     * Dialog that edits one item's weight and rate. It shows a live amount while the user types,
     * and on Add it stores the values through ChangeAsync and triggers a recalculation.
     */
    public class ItemDialog extends Dialog
    {
        public Context context;
        TextView txtDTitle,txtAmountD;
        AppCompatEditText edRate,edWeight;
        LinearLayout layCancel,layAdd;
        String sRate="",sWeight="";

        /**
         * Holds the itemsArray row passed in, not a copy, so ChangeAsync may add that very map to
         * priceArray.
         */
        HashMap<String, String> selectedMapPro=new HashMap<String, String>();
        float fWeight=0,fRate=0,fTotal=0;

        public ItemDialog(Activity context, HashMap<String,String> selectedMapPro)
        {
            super(context,R.style.MYDIALOG);
            this.context=context;
            this.selectedMapPro=selectedMapPro;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.rejected_goods_rate_dialog);

            SetStatusBar.set(ItemDialog.this,R.color.colorPrimaryDark);

            layCancel=findViewById(R.id.layCancel);
            layAdd=findViewById(R.id.layAdd);
            txtDTitle=findViewById(R.id.txtDTitle);
            txtAmountD=findViewById(R.id.txtAmountD);
            edWeight=findViewById(R.id.edWeight);
            edRate=findViewById(R.id.edRate);

            // The amount stays hidden until callAmount first runs; the setText calls at the end of
            // onCreate fire the watchers, so it normally shows as soon as the dialog opens.
            txtAmountD.setVisibility(View.GONE);

            layCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    ItemDialog.this.dismiss();
                }
            });

            // Both watchers recompute the amount after every edit, so it follows each keystroke.
            edWeight.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1,int i2) {


                }

                @Override
                public void afterTextChanged(Editable editable) {
                    callAmount();
                }
            });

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

            // Only emptiness is checked here; text that fails to parse is handled later by the
            // submit and calculation steps.
            layAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {

                    sWeight=edWeight.getText().toString();
                    sRate=edRate.getText().toString();


                    if(sWeight.equals("")) {
                        edWeight.setError("Please Enter Weight");
                        edWeight.requestFocus();
                    }else if(sRate.equals("")) {
                        edRate.setError("Please Enter Rate");
                        edRate.requestFocus();
                    }else{
                        new ChangeAsync().execute();
                    }
                }
            });

            // The dialog opens with the row's current rate and net weight, the weight the
            // calculation derives from the item's Weight.
            sRate =selectedMapPro.get(key_ItemRate);
            sWeight=selectedMapPro.get(key_ItemNetWeight);

            edRate.setText(sRate);
            edWeight.setText(sWeight);
            txtDTitle.setText(selectedMapPro.get(key_ItemName));
        }

        /**
         * Multiplies rate by weight for the preview, e.g. rate 2.5 and weight 3 give "Amount:
         * 7.5". A field that fails to parse, such as an empty one, keeps its last parsed value
         * instead of becoming 0.
         */
        public void callAmount(){

            try {
                fRate=Float.parseFloat(""+edRate.getText().toString());
            } catch (NumberFormatException e) {e.printStackTrace();}
            try {
                fWeight=Float.parseFloat(""+edWeight.getText().toString());
            } catch (NumberFormatException e) {e.printStackTrace();}

            fTotal=fRate*fWeight;

            txtAmountD.setVisibility(View.VISIBLE);
            txtAmountD.setText("Amount: "+decimalFormat.format(fTotal));
        }

        /**
         * Saves the dialog's values in the background, then closes the dialog and rebuilds the
         * rows on the UI thread.
         */
        private class ChangeAsync extends AsyncTask<Void, Void, Void> {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params)
            {
                HashMap<String, String> map;

                boolean isExist=false;

                // Finds the selected item whose ProductId matches the row's ItemID, sets its
                // Weight, and writes the rate under the key of the process chosen at the last
                // calculation or submit, which is the key CalculateAsync reads next time.
                for (int i=0;i<TempData.Selected_Item_Array.size();i++){
                    map=TempData.Selected_Item_Array.get(i);

                    if(selectedMapPro.get("ItemID").equals(map.get("ProductId"))) {

                        map.put("Weight",sWeight);

                        if(sProcess.equals(process_MACHINING))
                            map.put("MACHINING",sRate);
                        else if(sProcess.equals(process_BUFFING))
                            map.put("BuffCharge",sRate);
                        else if(sProcess.equals(process_CROMING))
                            map.put("Crom",sRate);
                        else if(sProcess.equals(process_BUFFCROM))
                            map.put("BuffCrom",sRate);

                        TempData.Selected_Item_Array.set(i,map);
                        break;
                    }
                }

                // remember the edited rate so that later recalculations keep it
                for (int i=0;i<priceArray.size();i++){
                    map=priceArray.get(i);

                    if(selectedMapPro.get(key_ItemID).equals(map.get("ItemID"))) {
                        map.put(key_ItemRate,sRate);
                        priceArray.set(i,map);
                        isExist=true;
                        break;
                    }
                }

                // An item with no stored override gets one by adding the row map itself with its
                // rate updated.
                if(!isExist) {
                    selectedMapPro.put(key_ItemRate,sRate);
                    priceArray.add(selectedMapPro);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                ItemDialog.this.dismiss();
                // Rebuilds itemsArray from the updated lists, so the list and totals show the
                // edited values.
                callCalculateAsync();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked account fills the supplier fields and, when its group name matches one of the
        // process names or their short forms, moves the spinner to that process; any other group
        // leaves the spinner unchanged.
        if ((resultCode == Activity.RESULT_OK) && (requestCode==requestCodeJobParty))
        {
            sSupplierID=data.getStringExtra("AccountId");
            sSupplierName=data.getStringExtra("AccountName");
            sSupplierMobile=data.getStringExtra("Mobile");
            sSupplierGroupName=data.getStringExtra("AccGroupName");

            if(sSupplierGroupName.equals("MACHINING") || sSupplierGroupName.equals("MACHINE WORK"))
                spnProcess.setSelection(0,true);
            else if(sSupplierGroupName.equals("BUFFING") || sSupplierGroupName.equals("BUFF"))
                spnProcess.setSelection(1,true);
            else if(sSupplierGroupName.equals("CROMING") || sSupplierGroupName.equals("CROM"))
                spnProcess.setSelection(2,true);
            else if(sSupplierGroupName.equals("BUFF+CROM") || sSupplierGroupName.equals("BUFFCROM"))
                spnProcess.setSelection(3,true);

            edSupplier.setText(sSupplierName);
        }else if ((resultCode == Activity.RESULT_OK) && (requestCode==requestForList))
        {
            Intent intent=new Intent(RejectedGoods.this,RejectedGoods.class);
            intent.putExtra("TID",data.getStringExtra("TID"));
            intent.putExtra("VCHID",data.getStringExtra("VCHID"));
            intent.putExtra("ISEDIT","1");
            startActivity(intent);
            finish();
        }else if ((resultCode == Activity.RESULT_OK) && (requestCode==requestCodeJobPartyItem))
        {
            callCalculateAsync();
        }
    }

    /**
     * Saves the voucher and reports the outcome from the service's reply. pd is a field so that
     * onDestroy can dismiss it when the task is cancelled.
     */
    private class SubmitAsync extends AsyncTask<Void, Void, Void> {

        ProgressDialog pd;
        String Result="";

        @Override
        protected void onPreExecute()
        {
            // Sets a permit-all StrictMode thread policy on the UI thread before the progress
            // dialog is shown.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            pd=new ProgressDialog(RejectedGoods.this);
            pd.setMessage("Please Wait...");
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            try
            {
                HashMap<String, String> map;
                float rate = 0, qty = 0,fQuantity = 0, amount = 0, ctinweight = 0;

                float fTotal_Amtf=0,fTotalNetWf=0;

                String sRate="";
                String sAmount="";
                String sItemid="";
                String sCaratWeight="";
                String sWeight="";
                String sNetWeight="";

                // item values are sent as '#'-separated lists
                for (int i=0;i<itemsArray.size();i++){
                    map=itemsArray.get(i);


                    // Each value that fails to parse is sent as 0, so one bad field does not stop
                    // the save.
                    try {
                        rate=Float.parseFloat(map.get(key_ItemRate));
                    } catch (NumberFormatException e) {e.printStackTrace();rate=0;}

                    try {
                        amount=Float.parseFloat(map.get(key_ItemTotal));
                    } catch (NumberFormatException e) {e.printStackTrace();amount=0;}

                    try {
                        ctinweight=Float.parseFloat(map.get(key_ItemCarat));
                    } catch (NumberFormatException e) {e.printStackTrace();ctinweight=0;}

                    try {
                        qty=Float.parseFloat(map.get(key_ItemWeight));
                    } catch (NumberFormatException e) {e.printStackTrace();qty=0;}

                    try {
                        fQuantity=Float.parseFloat(map.get(key_ItemNetWeight));
                    } catch (NumberFormatException e) {e.printStackTrace();fQuantity=0;}

                    // The first item starts each list and later ones are appended after '#', e.g.
                    // two items with ids 7 and 9 at rates 10 and 12.5 give ProductId "7#9" and
                    // Rate "10#12.5", so position n in every list describes the same item.
                    if(i==0) {
                        sRate = decimalFormat.format(rate);
                        sAmount = decimalFormat.format(amount);
                        sItemid =map.get(key_ItemID);
                        sCaratWeight = decimalFormat.format(ctinweight);
                        sWeight = decimalFormat.format(qty);
                        sNetWeight = decimalFormat.format(fQuantity);
                    }else {
                        sRate += "#" + decimalFormat.format(rate);
                        sAmount += "#" + decimalFormat.format(amount);
                        sItemid += "#" + map.get(key_ItemID);
                        sCaratWeight += "#" + decimalFormat.format(ctinweight);
                        sWeight += "#" + decimalFormat.format(qty);
                        sNetWeight += "#" + decimalFormat.format(fQuantity);
                    }
                    // Header totals are the sums of the parsed net weights and amounts, formatted
                    // like the line values.
                    fTotalNetWf+=fQuantity;
                    fTotal_Amtf+=amount;
                }

                List params = new ArrayList<>();

                // T_Id is added only in edit mode, as the id of the saved transaction.
                if(isEdit)
                    params.add(OB.SetData("T_Id",sEditTID));

                params.add(OB.SetData("UID",MySession.getLogin(getApplicationContext(),"UID")));
                params.add(OB.SetData("Vch_id",sVch_id));
                params.add(OB.SetData("Vch_date",sDate));
                params.add(OB.SetData("AccountId",sSupplierID));
                params.add(OB.SetData("Process",sProcess));

                params.add(OB.SetData("ProductId",sItemid));
                params.add(OB.SetData("Rate",sRate));
                params.add(OB.SetData("Amount",sAmount));
                params.add(OB.SetData("CaratQty",sCaratWeight));
                params.add(OB.SetData("Qty2",sWeight));
                params.add(OB.SetData("Quantity",sNetWeight));
                params.add(OB.SetData("Narration",sNotes));

                params.add(OB.SetData("Location",MySession.getLogin(getApplicationContext(),"Location")));
                params.add(OB.SetData("TotalQuantity",decimalFormat.format(fTotalNetWf)));
                params.add(OB.SetData("TotalAmount",decimalFormat.format(fTotal_Amtf)));

                Log.e("Submit Para","-"+params.toString());

                // The parameter list is sent as its toString text, and ""+ turns a null reply into
                // "null", which getError then fails to parse and returns as empty.
                Result=""+ GetDataFromSVC.GetData("ED", params.toString(),"storeA_SaveGoodsInOut");

                Log.e("Submit Result","-"+Result);

            }catch (Exception e){e.printStackTrace();}
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            if(pd!=null)
                if(pd.isShowing())
                    pd.dismiss();

            // A reply whose Result parses as a positive integer counts as saved, e.g.
            // {"ECOUNT":[{"Result":"15"}]} closes the screen. Any other non-empty Result is shown
            // as the error text, and an empty one gets the generic message.
            int iTID=0;
            String sMsg=""+getError(Result);

            try {
                iTID=Integer.parseInt(sMsg);
            } catch (NumberFormatException e) {e.printStackTrace();}

            if (iTID>0){
                ToastMsg.mToastMsg(getApplicationContext(),"Successfully saved.", Toast.LENGTH_LONG);
                finish();
            } else if (!sMsg.equals("") && !sMsg.toLowerCase().equals("null") ){
                ToastMsg.mSnakMsg(laySubmit, sMsg,2);
            } else {
                ToastMsg.mSnakMsg(laySubmit,"!Oops something went wrong, please try again.",2);
            }
        }
    }

    /**
     * Reads Result from the first object of the ECOUNT array in the reply. It returns an empty
     * string when the reply is not that JSON, when the array is empty, or when Result is JSON
     * null, whose text form "null" is cleared below.
     */
    public String getError(String aStrResult) {
        String sErrorMsg = "";
        try {
            JSONObject jsonRootObject = new JSONObject(aStrResult);
            JSONArray jsonArray = jsonRootObject.getJSONArray("ECOUNT");
            if (jsonArray.length() > 0) {
                JSONObject js = jsonArray.getJSONObject(0);
                sErrorMsg=""+js.get("Result");
            }
        }catch (JSONException e){e.printStackTrace();}catch (Exception e){e.printStackTrace();}

        if(sErrorMsg.toLowerCase().equals("null"))
            sErrorMsg="";

        return sErrorMsg;
    }

    /**
     * Rebuilds the item rows and the two totals from TempData.Selected_Item_Array and priceArray.
     * Each call of callCalculateAsync makes a new instance, so rows, mmTotal and mmNetWeight start
     * empty or at zero on each pass.
     */
    private class CalculateAsync extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // The background pass fills this task's own rows, which onPostExecute makes itemsArray,
            // so a cancelled pass never adds into the list on screen. sProcess is read here on the
            // UI thread because the spinner decides which rate key is read for every row.
            sProcess=""+process_Array.get(spnProcess.getSelectedItemPosition());
        }

        ArrayList<HashMap<String, String>> rows=new ArrayList<HashMap<String, String>>();
        float mmTotal=0,mmNetWeight=0;
        /**
         * Parses rate and weight and takes the weight as the net weight, leaving gross weight 0;
         * e.g. rate "2.5" and weight "4" give net 4, weight 0 and total 10. A value that fails to
         * parse, such as an empty rate, stays 0 because the fields are reset before each call.
         */
        public void callAmount(String sRate,String sWeight){

            try {
                fRatef=Float.parseFloat(sRate);
            } catch (NumberFormatException e) {e.printStackTrace();}
            try {
                fWeightf=Float.parseFloat(sWeight);
            } catch (NumberFormatException e) {e.printStackTrace();}

            fNetWeightf=fWeightf;
            fWeightf=0;

            fTotalf=fRatef*fNetWeightf;
        }

        float fWeightf=0,fNetWeightf=0,fRatef=0,fTotalf=0;
        @Override
        protected Void doInBackground(Void... params) {

            HashMap<String, String> map;
            HashMap<String, String> map2;

            for (int i=0;i<TempData.Selected_Item_Array.size();i++){
                map=TempData.Selected_Item_Array.get(i);

                sItemID=map.get("ProductId");
                sItemName=map.get("ProductName");
                String sWeight=map.get("Weight");

                // A process outside the four names leaves sItemRate at the value of the previous
                // item.
                if(sProcess.equals(process_MACHINING)) {
                    sItemRate = "" + map.get("MACHINING");
                }else if(sProcess.equals(process_BUFFING)) {
                    sItemRate = "" + map.get("BuffCharge");
                }else if(sProcess.equals(process_CROMING)) {
                    sItemRate = "" + map.get("Crom");
                }else if(sProcess.equals(process_BUFFCROM)) {
                    sItemRate = "" + map.get("BuffCrom");
                }

                // ""+ turns a missing rate key into "null", so it is cleared here and then parses
                // as rate 0.
                if(sItemRate.toLowerCase().equals("null"))
                    sItemRate="";

                // a rate edited in the dialog overrides the item's default rate
                for (int j=0;j<priceArray.size();j++){
                    map2=priceArray.get(j);

                    if(sItemID.equals(map2.get(key_ItemID))) {
                        sItemRate=map2.get(key_ItemRate);
                        break;
                    }
                }

                // Resetting before each row keeps one item's values from carrying into the next
                // when parsing fails.
                fWeightf=0;fNetWeightf=0;fRatef=0;fTotalf=0;

                callAmount(sItemRate,sWeight);

                map2=new HashMap<String, String>();

                map2.put(key_ItemID,sItemID);
                map2.put(key_ItemName,sItemName);
                map2.put(key_ItemRate,decimalFormat.format(fRatef));
                map2.put(key_ItemTotal,decimalFormat.format(fTotalf));
                // Carat fields are always "0" on this screen but are still sent as CaratQty on
                // submit.
                map2.put(key_ItemCarat,"0");
                map2.put(key_ItemCaratWeight,"0");
                map2.put(key_ItemWeight,decimalFormat.format(fWeightf));
                map2.put(key_ItemNetWeight,decimalFormat.format(fNetWeightf));

                rows.add(map2);
            }

            // Totals are summed from the formatted row values, so they match what the list shows.
            float mfNetWeight=0,mfAmount=0;
            for (int i=0;i<rows.size();i++) {

                map=rows.get(i);

                try {
                    mfNetWeight=Float.parseFloat(map.get(key_ItemNetWeight));
                } catch (NumberFormatException e) {e.printStackTrace();mfNetWeight=0;}
                try {
                    mfAmount=Float.parseFloat(map.get(key_ItemTotal));
                } catch (NumberFormatException e) {e.printStackTrace();mfAmount=0;}

                mmTotal+=mfAmount;
                mmNetWeight+=mfNetWeight;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // The rows replace itemsArray only here on the UI thread. The process spinner is
            // locked while rows exist, because their rates were read under the current process.
            itemsArray=rows;
            if(itemsArray.size()==0)
                spnProcess.setEnabled(true);
            else
                spnProcess.setEnabled(false);

            RejectedGoods_View_Item_List_Adapter adapter =new RejectedGoods_View_Item_List_Adapter(RejectedGoods.this,itemsArray);
            adapter.notifyDataSetChanged();
            listViewItem.setAdapter(adapter);

            txtQtyTT.setText(""+decimalFormat.format(mmNetWeight));
            txtAmountTT.setText(""+decimalFormat.format(mmTotal));

        }
    }

    /**
     * Redraws the list and recomputes the footer totals from itemsArray as it stands, on the UI
     * thread and without rebuilding rows; deleteItem uses it after removing a row.
     */
    public void callCalculate(){

        if(itemsArray.size()==0)
            spnProcess.setEnabled(true);
        else
            spnProcess.setEnabled(false);

        RejectedGoods_View_Item_List_Adapter adapter =new RejectedGoods_View_Item_List_Adapter(RejectedGoods.this,itemsArray);
        adapter.notifyDataSetChanged();
        listViewItem.setAdapter(adapter);

        float mmNetWeight=0,mmTotal=0,mfNetWeight=0,mfTotal=0;
        HashMap<String, String> map;

        for (int i=0;i<itemsArray.size();i++) {

            map=itemsArray.get(i);

            try {
                mfNetWeight=Float.parseFloat(map.get(key_ItemNetWeight));
            } catch (NumberFormatException e) {e.printStackTrace();mfNetWeight=0;}
            try {
                mfTotal=Float.parseFloat(map.get(key_ItemTotal));
            } catch (NumberFormatException e) {e.printStackTrace();mfTotal=0;}

            mmNetWeight+=mfNetWeight;
            mmTotal+=mfTotal;
        }

        txtQtyTT.setText(""+decimalFormat.format(mmNetWeight));
        txtAmountTT.setText(""+decimalFormat.format(mmTotal));

    }

    /**
     * Removes the same index from itemsArray and TempData.Selected_Item_Array; this relies on
     * CalculateAsync having built the rows in the selected list's order, one per entry.
     */
    public void deleteItem(int i){
        itemsArray.remove(i);
        TempData.Selected_Item_Array.remove(i);

        callCalculate();
    }

    /**
     * Loads a saved voucher through storeA_ExecuteRow with its T_Id and Vch_id, then turns each
     * returned line back into a selected-item entry and recalculates.
     */
    private class EditDataAsync extends AsyncTask<Void, Void, Void> {

        ProgressDialog pd;

        ArrayList<HashMap<String, String>> editArray=new ArrayList<>();

        @Override
        protected void onPreExecute()
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            pd=new ProgressDialog(RejectedGoods.this);
            pd.setMessage("Please Wait...");
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                List parameters = new ArrayList<>();
                parameters.add(OB.SetData("T_Id",sEditTID));
                parameters.add(OB.SetData("Vch_id",sEditVCHID));

                Log.e("Edit Para","-"+parameters.toString());
                String sResult=""+ GetDataFromSVC.GetData("ED", parameters.toString(),"storeA_ExecuteRow");
                Log.e("Edit Result","-"+sResult);
                // On any failure editArray stays the empty list it started as, which onPostExecute
                // reports with the generic message.
                editArray= GetJsonData.getData(sResult,"ECOUNT");
            }catch (Exception e){e.printStackTrace();}
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            if(pd!=null)
                if(pd.isShowing())
                    pd.dismiss();

            HashMap<String, String> map,map2;

            // A saved voucher has at least one line, so none means the load failed.
            if(editArray.size()==0)
                ToastMsg.mToastMsg(getApplicationContext(),"!Oops something went wrong, please try again.", Toast.LENGTH_LONG);

            // saved vouchers are opened read-only
            if(isEdit)
                laySubmit.setVisibility(View.GONE);

            for (int i=0;i<editArray.size();i++) {
                map=editArray.get(i);

                // Header fields come from the first line only; the display date is
                // ConvertDate.yyTOdd2 of Vch_date, while sDate keeps the returned form for any
                // later save.
                if(i==0) {
                    sDate=map.get("Vch_date");
                    sSupplierID=map.get("AccountId");
                    sSupplierName=map.get("AccountName");
                    edSupplier.setText(sSupplierName);
                    edDate.setText(ConvertDate.yyTOdd2(sDate));
                    edNotes.setText(map.get("Narration"));
                    sLocation=map.get("LocationName");
                    sProcess=map.get("Tr_type");

                    // Selects the spinner entry equal to the saved Tr_type; with no match the
                    // spinner keeps its position.
                    for (int j=0;j<process_Array.size();j++){
                        if(sProcess.equals(process_Array.get(j)))
                            spnProcess.setSelection(j,true);
                    }
                }

                // Each rebuilt entry carries the saved rate only under its process's key and "0"
                // under the others, matching the map shape that CalculateAsync and ChangeAsync
                // read.
                String sMACHINING="0",sBuffCharge="0",sCrom="0",sBuffCrom="0";

                if(sProcess.equals(process_MACHINING))
                    sMACHINING=map.get("Rate");
                else if(sProcess.equals(process_BUFFING))
                    sBuffCharge=map.get("Rate");
                else if(sProcess.equals(process_CROMING))
                    sCrom=map.get("Rate");
                else if(sProcess.equals(process_BUFFCROM))
                    sBuffCrom=map.get("Rate");

                map2=new HashMap<String, String>();
                map2.put("ProductId",map.get("Item_id"));
                map2.put("ProductName",map.get("ProductName"));
                map2.put("Weight",map.get("Quantity"));
                map2.put("MACHINING",sMACHINING);
                map2.put("BuffCharge",sBuffCharge);
                map2.put("Crom",sCrom);
                map2.put("BuffCrom",sBuffCrom);

                TempData.Selected_Item_Array.add(map2);
            }

            // CalculateAsync re-reads the process from the spinner, so the saved rates are used
            // only when Tr_type matched one of the four spinner entries.
            callCalculateAsync();
        }
    }

}
