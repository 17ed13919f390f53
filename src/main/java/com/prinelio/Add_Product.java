/*
 * Builds a form that adds a product or, when started with extra "IS" equal to "1", edits the
 * product held in selectedMap, then saves it to the remote service. onCreate wires the views and
 * starts DataAsync, which fills the group spinner at once from the group list cached in the
 * session, refreshes that cache from the service, then rebuilds the spinner and in edit mode fills
 * the fields. Tapping the add button reads the fields, maps blank or "null" values to "0" through
 * get0, and starts AddAsync, which posts them and finishes the activity once the reply contains
 * "success". The supplier account comes back from Supplier_Activity through onActivityResult.
 */
package com.prinelio;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import com.utils.GetDataFromSVC;
import com.utils.GetJsonData;
import com.utils.MySession;
import com.utils.OB;
import com.utils.SetStatusBar;
import com.utils.ToastMsg;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Add_Product extends AppCompatActivity {

    DataAsync dataAsync;
    AddAsync addAsync;

    AppCompatEditText edProductName, edMACHINING, edBUFFING, edCROM, edBUFFCROM, edPurRate, edProductAccount;
    LinearLayout layAdd, layOption;
    Spinner spnGroup;
    View vProductAccount;
    /**
     * Shared across instances; in edit mode the product's ProductId, ProductName, MACHINING,
     * Buffing, CROM, BUFFCROM, Rate, GroupId, PurchAccountId and AccountName are read from it.
     */
    public static HashMap<String, String> selectedMap = new HashMap<>();

    public static final String key_FromSupplier = "FromSupplier";

    /**
     * Parallel to group_Name_Array: a spinner position indexes both, so the name shown and the
     * GroupId sent belong to the same map.
     */
    ArrayList<HashMap<String, String>> groupArray = new ArrayList<>();
    ArrayList<String> group_Name_Array = new ArrayList<>();
    public static final String key_GroupId = "GroupId";
    public static final String key_GroupName = "GroupName";

    int requestCodeSupplier = 1;


    String sSupplierID = "", sSupplierName = "", sSupplierMobile = "";
    String sGroupID = "";
    String sProductName = "", sMACHINING = "", sBUFFING = "", sCROM = "", sBUFFCROM = "", sPurRate = "";

    boolean isEdit = false;

    /**
     * Locale.US keeps '.' as the decimal separator on every device, matching what Float.parseFloat
     * accepts; "##.##" drops trailing zeros, so 12.5000 shows as "12.5".
     */
    DecimalFormat decimalFormat = new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_product);
        SetStatusBar.set(Add_Product.this, R.color.colorPrimaryDark);

        ImageView imgLeft = findViewById(R.id.imgLeft);
        ImageView imgRight = findViewById(R.id.imgRight);
        TextView txtTitle = findViewById(R.id.txtTitle);

        txtTitle.setText("Add Product");

        imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        edProductName = findViewById(R.id.edProductName);
        edPurRate = findViewById(R.id.edPurRate);
        edProductAccount = findViewById(R.id.edProductAccount);
        edMACHINING = findViewById(R.id.edMACHINING);
        edBUFFING = findViewById(R.id.edBUFFING);
        edCROM = findViewById(R.id.edCROM);
        edBUFFCROM = findViewById(R.id.edBUFFCROM);
        vProductAccount = findViewById(R.id.vProductAccount);
        layAdd = findViewById(R.id.layAdd);
        layOption = findViewById(R.id.layOption);
        spnGroup = findViewById(R.id.spnGroup);

        addAsync = new AddAsync();
        dataAsync = new Add_Product.DataAsync();

        String sFrom = "";
        try {
            // Prefixing "" turns a missing extra into the text "null", so only an explicit "1"
            // selects edit mode.
            sFrom = "" + getIntent().getStringExtra("IS");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (sFrom.equals("1")) {
            isEdit = true;
            txtTitle.setText("Edit Product");
        } else {
            txtTitle.setText("Add Product");
        }

        vProductAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Add_Product.this, Supplier_Activity.class), requestCodeSupplier);
            }
        });

        spnGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                // The option layout shows when the selected group's FromSupplier value is "true"
                // in any case, or "1"; any other value hides it.
                if (groupArray.get(spnGroup.getSelectedItemPosition()).get(key_FromSupplier).toLowerCase().equals("true") || groupArray.get(spnGroup.getSelectedItemPosition()).get(key_FromSupplier).equals("1")) {
                    layOption.setVisibility(View.VISIBLE);
                } else {
                    layOption.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        layAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sProductName = edProductName.getText().toString();
                sMACHINING = edMACHINING.getText().toString();
                sBUFFING = edBUFFING.getText().toString();
                sCROM = edCROM.getText().toString();
                sBUFFCROM = edBUFFCROM.getText().toString();
                sPurRate = edPurRate.getText().toString();
                // No group shows when none is cached and their fetch failed.
                if (spnGroup.getSelectedItemPosition() < 0) {
                    ToastMsg.mToastMsg(getApplicationContext(), "!Oops something went wrong, please try again.", Toast.LENGTH_LONG);
                    return;
                }
                // The GroupId is taken from groupArray at the spinner position, which holds only
                // because setGroup builds both lists in one loop.
                sGroupID = groupArray.get(spnGroup.getSelectedItemPosition()).get(key_GroupId);

                if (sProductName.equals("")) {
                    edProductName.setError("Please enter product name.");
                    edProductName.requestFocus();
                    return;
                }

                // Blank optional numbers go to the service as "0", for example an empty BUFFING
                // field is sent as "0".
                sMACHINING = get0(sMACHINING);
                sBUFFING = get0(sBUFFING);
                sCROM = get0(sCROM);
                sBUFFCROM = get0(sBUFFCROM);
                sPurRate = get0(sPurRate);

                sSupplierID = get0(sSupplierID);

                callAdd();
            }
        });

        callData();
    }


    /**
     * Maps "" and "null" in any letter case to "0" and returns every other value unchanged, for
     * example "NULL" gives "0" and "7.5" stays "7.5".
     */
    public String get0(String sValue) {
        if (sValue.equals("") || sValue.toLowerCase().equals("null")) {
            return "0";
        } else {
            return sValue;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each task is cancelled so a running request does not deliver its result to a destroyed
        // activity.
        if (!addAsync.isCancelled()) {
            addAsync.cancel(true);
        }
        if (!dataAsync.isCancelled()) {
            dataAsync.cancel(true);
        }
        // The cancelled save skips onPostExecute, so its progress dialog is dismissed here.
        if (addAsync.pd != null && addAsync.pd.isShowing()) {
            addAsync.pd.dismiss();
        }
    }

    /**
     * An AsyncTask runs only once, so every call cancels the previous task, which has no effect if
     * it already finished, and starts a fresh one.
     */
    public void callData() {
        if (!dataAsync.isCancelled()) {
            dataAsync.cancel(true);
        }
        dataAsync = new Add_Product.DataAsync();
        dataAsync.execute();
    }

    /**
     * Text that does not parse counts as 0, and 0 gives an empty string so the field shows its
     * hint rather than "0"; for example "0.00" gives "" and "3.10" gives "3.1".
     */
    public String getFormat(String sValue) {
        float fl = 0;
        try {
            fl = Float.parseFloat(sValue);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        String s = "";
        if (fl == 0) {
            s = "";
        } else {
            s = decimalFormat.format(fl);
        }
        return s;
    }

    /**
     * Rebuilds both group lists from the session copy, not from a network reply, so it works
     * offline on whatever was last stored; an empty or missing cache leaves the spinner empty.
     */
    public void setGroup() {
        group_Name_Array = new ArrayList<>();
        groupArray = new ArrayList<>();

        String sGroupType = MySession.get(getApplicationContext(), "Group");
        groupArray = GetJsonData.getData(sGroupType, "ECOUNT");

        // Prefixing "" makes a missing GroupId the text "null", which matches no group, so mSelect
        // keeps its previous value, initially 0.
        String sGroupIdTemp = "";
        if (isEdit) {
            try {
                sGroupIdTemp += selectedMap.get(key_GroupId);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < groupArray.size(); i++) {
            HashMap<String, String> mapBundle = groupArray.get(i);
            group_Name_Array.add(mapBundle.get(key_GroupName));

            // When several groups share the GroupId, the last one wins.
            if (isEdit && sGroupIdTemp.equals(mapBundle.get(key_GroupId))) {
                mSelect = i;
            }
        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_text, group_Name_Array);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnGroup.setAdapter(spinnerArrayAdapter);


        if (isEdit && group_Name_Array.size() > 0) {
            // The saved group is selected one second later on the UI thread, using mSelect as it
            // stands then; the call only runs when the list is not empty, so the index is in
            // range.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            spnGroup.setSelection(mSelect);
                        }
                    });
                }
            }, 1000);
        }
    }


    /**
     * Index of the edited product's group; written by setGroup and read by the delayed selection.
     */
    int mSelect = 0;

    /**
     * Same cancel-and-recreate pattern as callData, so a second tap replaces the pending save.
     */
    public void callAdd() {
        if (!addAsync.isCancelled()) {
            addAsync.cancel(true);
        }
        addAsync = new AddAsync();
        addAsync.execute();
    }

    private class AddAsync extends AsyncTask<Void, Void, Void> {

        ProgressDialog pd;
        String Result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Lifts StrictMode limits on the calling thread, the UI thread here, so disk or
            // network work there is not flagged.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            pd = new ProgressDialog(Add_Product.this);
            pd.setMessage("Please Wait...");
            // The dialog blocks input until onPostExecute or onDestroy dismisses it, so the form
            // cannot be submitted twice while saving.
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {


                List<Object> params = new ArrayList<Object>();

                params.add(OB.SetData("UID", MySession.getLogin(getApplicationContext(), "UID")));


                // A ProductId of "0" asks for a new product; in edit mode the existing id is sent
                // instead, so the service updates that product.
                if (isEdit) {
                    params.add(OB.SetData("ProductId", selectedMap.get("ProductId")));
                } else {
                    params.add(OB.SetData("ProductId", "0"));
                }
                params.add(OB.SetData("ProductName", sProductName));
                params.add(OB.SetData("GroupId", sGroupID));
                params.add(OB.SetData("MACHINING", sMACHINING));
                params.add(OB.SetData("BUFFING", sBUFFING));
                params.add(OB.SetData("CROM", sCROM));
                params.add(OB.SetData("BUFFCROM", sBUFFCROM));
                params.add(OB.SetData("Pur_rate", sPurRate));
                params.add(OB.SetData("PurchAccountId", sSupplierID));
                Log.e("Add  Para", "-" + params.toString());

                // Prefixing "" turns a null reply into "null"; a thrown exception leaves Result as
                // "", and neither contains "success".
                Result = "" + GetDataFromSVC.GetData("ED", params.toString(), "storeA_SaveProduct");

                Log.e("Add Result", "-" + Result);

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
            // The match ignores case and only needs "success" somewhere in the reply; on any other
            // reply the dialog closes and the form stays open with no message.
            if (Result.toLowerCase().contains("success")) {
                ToastMsg.mToastMsg(getApplicationContext(), "Successfully added", Toast.LENGTH_LONG);
                finish();
                // Passing 0 for both animations closes the screen without a transition.
                overridePendingTransition(0, 0);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker must return OK with AccountId, AccountName and Mobile extras; only the name
        // is shown, while the id is sent later as PurchAccountId.
        if (resultCode == RESULT_OK && requestCode == requestCodeSupplier) {
            sSupplierID = data.getStringExtra("AccountId");
            sSupplierName = data.getStringExtra("AccountName");
            sSupplierMobile = data.getStringExtra("Mobile");

            edProductAccount.setText(sSupplierName);
        }
    }

    private class DataAsync extends AsyncTask<Void, Void, Void> {

        ProgressDialog pd;
        String Result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            // Filling the spinner from the cache before the request starts means groups are shown
            // even while the fetch runs or if it fails.
            setGroup();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {

                List<Object> params = new ArrayList<Object>();
                params.add(OB.SetData("UID", MySession.getLogin(getApplicationContext(), "UID")));
                params.add(OB.SetData("Type", "productgroup"));
                Log.e("group  Para", "-" + params.toString());

                Result = "" + GetDataFromSVC.GetData("ED", params.toString(), "storeA_MyQuery");

                Log.e("group Result", "-" + Result);
                // This must happen before onPostExecute, because setGroup reads the group list
                // from the session, not from Result. A failed fetch ("") keeps the stored list.
                if (!Result.equals("")) MySession.set(getApplicationContext(), Result, "Group");

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs again after the cache update so that newly fetched groups replace the earlier
            // list.
            setGroup();


            if (isEdit) {
                edProductName.setText(selectedMap.get("ProductName"));
                // Stored amounts go through getFormat, so a zero amount shows as an empty field
                // instead of "0".
                edMACHINING.setText(getFormat(selectedMap.get("MACHINING")));
                edBUFFING.setText(getFormat(selectedMap.get("Buffing")));
                edBUFFCROM.setText(getFormat(selectedMap.get("BUFFCROM")));
                edCROM.setText(getFormat(selectedMap.get("CROM")));
                edPurRate.setText(getFormat(selectedMap.get("Rate")));

                // Restores the supplier id so an unchanged edit sends the same PurchAccountId
                // back.
                sSupplierID = selectedMap.get("PurchAccountId");
                sSupplierName = selectedMap.get("AccountName");
                edProductAccount.setText(sSupplierName);

            }
        }
    }
}
