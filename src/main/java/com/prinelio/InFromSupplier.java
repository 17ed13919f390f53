/*
 * Records goods received from a supplier account as one voucher and sends it to the service. The
 * user sets a date, picks an account through Supplier_Activity, and adds lines through ItemDialog.
 * Each line is a map of item ID, name, rate, weight and total held in itemsArray, and
 * callCalculate redraws the list and footer totals after every add, edit or delete. SubmitAsync
 * joins the lines into '#'-separated strings, posts them, and reads the reply through getError.
 * Started with ISEDIT "1", EditDataAsync loads a saved voucher into the same fields and hides
 * submit; picker results come back through onActivityResult, keyed by request code.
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

/**
 * Most state lives in fields shared by the activity, its two dialogs and its tasks: the dialogs
 * write the item fields and itemsArray, onActivityResult fills them from picker results, and the
 * tasks read them when building requests.
 */
public class InFromSupplier extends AppCompatActivity {

    RelativeLayout laySupplier, layDate, layProcess;
    LinearLayout layAddItems, laySubmit;
    ExpandableHeightListView listViewItem;
    TextView txtRateTT, txtQtyTT, txtAmountTT;
    TextInputEditText edSupplier, edNotes, edDate;
    TextInputLayout tilSupplier;
    SubmitAsync submitAsync;
    DataAsync dataAsync;
    /**
     * Holds the date in the form ConvertDate.getDateToYMD returns, which is what goes out as
     * Vch_date, while edDate shows the day-month-year form. onCreate and myDatePicker update both
     * together; an edit load overwrites this with the server's Vch_date.
     */
    String sDate = "";
    /**
     * These codes, with requestForList below, pick the branch in onActivityResult, so each must
     * stay distinct.
     */
    int requestCodeSupplier = 1, requestCodeSupplierItems = 2;
    /**
     * Filled only from the account picker result or an edit load. An empty ID blocks submit.
     */
    String sSupplierID = "", sSupplierName = "", sSupplierMobile = "";
    /**
     * The product chosen for the line being added in ItemDialog. The dialog clears the ID and name
     * when it opens, so a product chosen for an earlier line cannot be added again by mistake.
     */
    String sItemID = "", sItemName = "", sItemRate = "";
    TextView txtProductName;
    AppCompatEditText edRate;
    Spinner spnProcess;
    /**
     * Pattern "##.##" with US symbols gives at most two decimals, no grouping, and always '.' as
     * separator whatever the device locale, so every formatted value can be parsed back with
     * Float.parseFloat. For example 3.333 becomes "3.33" and 8.0 becomes "8".
     */
    DecimalFormat decimalFormat = new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * Line list in display and submission order. Each map uses the key_ constants below, and every
     * value is a string that callCalculate and SubmitAsync parse again.
     */
    ArrayList<HashMap<String, String>> itemsArray = new ArrayList<>();
    /**
     * sVch_id is sent as Vch_id on submit and as the "V" extra to List_Activity; sProcess is read
     * from the spinner at submit time.
     */
    String sNotes = "", sVch_id = "11", sProcess = "";
    ArrayList<String> process_Array = new ArrayList<>();
    /**
     * Keys of each line map in itemsArray. Rate, weight and total hold decimal strings; ID and
     * name hold whatever the picker or the edit load supplied.
     */
    public static final String key_ItemID = "ItemID";
    public static final String key_ItemName = "ItemName";
    public static final String key_ItemRate = "ItemRate";
    public static final String key_ItemWeight = "ItemWeight";
    public static final String key_ItemTotal = "ItemTotal";
    /**
     * The TID and VCHID extras of an edit launch; null when the extras are absent.
     */
    String sEditTID = "", sEditVCHID = "", sLocation = "";
    int requestForList = 797;
    /**
     * Set only when the launch carried ISEDIT "1". It adds T_Id to the submit request and makes
     * EditDataAsync hide the submit button.
     */
    boolean isEdit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.in_from_supplier);
        SetStatusBar.set(this, R.color.colorPrimaryDark);

        ImageView imgLeft = findViewById(R.id.imgLeft), imgRight = findViewById(R.id.imgRight);
        TextView txtTitle = findViewById(R.id.txtTitle);
        sLocation = MySession.getLogin(getApplicationContext(), "Location");
        // Appending "" turns a null session value into the string "null", so the check below
        // treats a missing location and a literal "null" the same way.
        sLocation = sLocation + "";
        if (!sLocation.equals("") && !sLocation.toLowerCase().equals("null")) {
            txtTitle.setText("Supplier Account,  Location: " + sLocation);
        } else {
            txtTitle.setText("Supplier Account");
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
                // The chosen voucher comes back under requestForList, and onActivityResult then
                // reopens this screen in edit mode for it.
                Intent intent = new Intent(InFromSupplier.this, List_Activity.class);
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
        // Both tasks exist from the start so onDestroy and callSubmit can call isCancelled and
        // cancel on submitAsync without a null check.
        dataAsync = new DataAsync();
        submitAsync = new SubmitAsync();
        // The rate total stays hidden, although callCalculate still fills it.
        txtRateTT.setVisibility(View.GONE);
        layProcess.setVisibility(View.GONE);

        layDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myDatePicker(edDate);
            }
        });

        laySupplier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(InFromSupplier.this, Supplier_Activity.class);
                startActivityForResult(intent, requestCodeSupplier);
            }
        });

        layAddItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens the product picker as soon as it is created, so a product is
                // chosen before rate and weight are typed.
                ItemDialog itemDialog = new ItemDialog(InFromSupplier.this);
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
                // Notes and process are read before the checks so their latest values are used.
                // The spinner's adapter wraps process_Array itself, so the selected position
                // indexes the same list.
                sNotes = edNotes.getText().toString();
                int processPosition = spnProcess.getSelectedItemPosition();
                sProcess = process_Array.get(processPosition);
                // Checks run in order: an account must be set first, then at least one line must
                // exist; only then is the confirmation shown.
                if (sSupplierID.equals("")) {
                    ToastMsg.mSnakMsg(laySubmit, "Please select account", 2);
                } else {
                    if (itemsArray.size() == 0) {
                        ToastMsg.mSnakMsg(laySubmit, "Please select add items", 2);
                    } else {
                        // Not cancelable, so the user must answer. Only YES reaches callSubmit.
                        AlertDialog.Builder ab = new AlertDialog.Builder(InFromSupplier.this);
                        ab.setMessage("Are you sure you want to submit?").setCancelable(false)
                                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        dialog.dismiss();
                                        callSubmit();
                                    }
                                })
                                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                }
            }
        });

        // The four process options. Once itemsArray has a line, callCalculate disables the
        // spinner, so every line of a voucher shares one process.
        process_Array = new ArrayList<>();
        process_Array.add("MACHINING");
        process_Array.add("BUFFING");
        process_Array.add("CROMING");
        process_Array.add("BUFF+CROM");
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(InFromSupplier.this, R.layout.spinner_text, process_Array);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnProcess.setAdapter(dataAdapter);

        // Starts on today's date, stored in both forms so submit works without opening the picker.
        Date date = new Date();
        sDate = ConvertDate.getDateToYMD(date);
        edDate.setText(ConvertDate.getDateToDMY(date));

        Intent get = getIntent();
        if (get != null) {
            sEditTID = get.getStringExtra("TID");
            sEditVCHID = get.getStringExtra("VCHID");
            // A missing ISEDIT extra becomes "null" through the appended "", so only an explicit
            // "1" starts edit mode.
            String sISEDIT = get.getStringExtra("ISEDIT") + "";
            Log.e("sEditTID", "-" + sEditTID);
            Log.e("sEditVCHID", "-" + sEditVCHID);
            Log.e("sISEDIT", "-" + sISEDIT);
            if (sISEDIT.equals("1")) {
                isEdit = true;
                EditDataAsync editDataAsync = new EditDataAsync();
                editDataAsync.execute();
            }
        }

        listViewItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The map passed is the very object stored in itemsArray, and EditDialog changes
                // it in place.
                HashMap<String, String> map = itemsArray.get(i);
                EditDialog editDialog = new EditDialog(InFromSupplier.this, map, i);
                editDialog.show();
            }
        });
    }

    /**
     * Shows a DatePicker in an alert and, on Ok only, stores the chosen date in both forms;
     * cancelling leaves everything as it was. The picker opens on the current date, not the one
     * shown in the field.
     */
    public void myDatePicker(final TextInputEditText txt) {
        AlertDialog.Builder b = new AlertDialog.Builder(InFromSupplier.this);
        final DatePicker datePicker = new DatePicker(InFromSupplier.this);
        b.setTitle("Set Date");
        b.setView(datePicker);
        b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                int year = datePicker.getYear(), month = datePicker.getMonth(),
                        day = datePicker.getDayOfMonth();
                // DatePicker months start at zero, hence month + 1: day 5, month index 2 of year Y
                // gives "5-3-Y". The string is parsed and then re-emitted in both formats. The
                // local sDate hides the field, so the field is set through InFromSupplier.this.
                String sDate = day + "-" + (month + 1) + "-" + year;
                Date date = ConvertDate.getDateFromDMY(sDate);
                sDate = ConvertDate.getDateToYMD(date);
                InFromSupplier.this.sDate = sDate;
                txt.setText(ConvertDate.getDateToDMY(date));
            }
        });
        b.show();
    }

    /**
     * Dialog for adding one line. Rate and weight watchers keep iTotal and the amount label
     * current, and Add checks product, weight and rate in that order before appending the line and
     * refreshing the totals.
     */
    public class ItemDialog extends Dialog {
        public Context c;
        LinearLayout layCancel, layAdd;
        RelativeLayout layProductName;
        AppCompatEditText edWeight;
        TextInputLayout edLayRate;
        TextView txtDTitle, txtAmountD;
        String sQty = "", sRate = "";
        /**
         * Last rate times weight worked out by callAmount. It is stored formatted in the line, so
         * the saved total matches the amount shown.
         */
        float iTotal = 0;

        public ItemDialog(Activity a) {
            super(a, R.style.MYDIALOG);
            this.c = a;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.add_supplier_item_dialog);
            SetStatusBar.set(this, R.color.colorPrimaryDark);

            RelativeLayout layMain = findViewById(R.id.layMain);
            layProductName = findViewById(R.id.layProductName);
            layCancel = findViewById(R.id.layCancel);
            layAdd = findViewById(R.id.layAdd);
            edLayRate = findViewById(R.id.edLayRate);
            txtDTitle = findViewById(R.id.txtDTitle);
            txtAmountD = findViewById(R.id.txtAmountD);
            // txtProductName and edRate are fields of the activity, set here so onActivityResult
            // can write the picked product's name and rate into this dialog.
            txtProductName = findViewById(R.id.txtProductName);
            edWeight = findViewById(R.id.edWeight);
            edRate = findViewById(R.id.edRate);

            layCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            // sItemRate is not cleared here, but each product pick overwrites it.
            sItemID = "";
            sItemName = "";

            // Both watchers call callAmount, so the amount follows every keystroke in either
            // field, including text set by onActivityResult after a product pick.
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

            edWeight.addTextChangedListener(new TextWatcher() {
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

            // Tapping the product row opens the picker again to change the product.
            layProductName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(InFromSupplier.this, Supplier_items_Activity.class);
                    startActivityForResult(intent, requestCodeSupplierItems);
                }
            });

            layAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Rate and weight are stored exactly as typed and only the total is formatted.
                    // For example rate "12.5" and weight "4" store a total of "50". Only empty
                    // fields are rejected; text that does not parse leaves iTotal at 0.
                    sQty = edWeight.getText().toString();
                    sRate = edRate.getText().toString();
                    if (!sItemID.equals("")) {
                        if (!sQty.equals("")) {
                            if (!sRate.equals("")) {
                                HashMap<String, String> map = new HashMap<>();
                                map.put(key_ItemID, sItemID);
                                map.put(key_ItemName, sItemName);
                                map.put(key_ItemRate, sRate);
                                map.put(key_ItemWeight, sQty);
                                map.put(key_ItemTotal, decimalFormat.format(iTotal));
                                itemsArray.add(map);
                                // Dismissed before callCalculate, which builds a new list adapter
                                // that includes the added line.
                                dismiss();
                                callCalculate();
                            } else {
                                edRate.setError("Please Enter Rate");
                                edRate.requestFocus();
                            }
                        } else {
                            edWeight.setError("Please Enter Weight");
                            edWeight.requestFocus();
                        }
                    } else {
                        ToastMsg.mToastMsg(getApplicationContext(), "Please Select Product", Toast.LENGTH_LONG);
                    }
                }
            });

            // Opens the product picker right away; its result fills txtProductName and edRate
            // through onActivityResult.
            Intent intent = new Intent(InFromSupplier.this, Supplier_items_Activity.class);
            startActivityForResult(intent, requestCodeSupplierItems);
        }

        /**
         * Each value that fails to parse, including an empty field, counts as 0. For rate 12.5 and
         * weight 4 the label reads "Amount: 50"; a total of zero or less clears the label.
         */
        public void callAmount() {
            float fWeight = 0, fRate = 0;
            String sWeight = "", sRate = "";
            try {
                sRate = edRate.getText().toString();
                sWeight = edWeight.getText().toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                fRate = Float.parseFloat(sRate);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                fWeight = Float.parseFloat(sWeight);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            iTotal = fRate * fWeight;
            if (iTotal > 0) {
                txtAmountD.setText("Amount: " + decimalFormat.format(iTotal));
            } else {
                txtAmountD.setText("");
            }
        }
    }

    /**
     * Dialog that changes only the weight of an existing line. The rate is kept from the line and
     * the total is worked out again from the two.
     */
    public class EditDialog extends Dialog {
        public Context c;
        LinearLayout layCancel, layAdd;
        AppCompatEditText edWeight;
        TextView txtDTitle;
        String sWeight = "";
        HashMap<String, String> editMap = new HashMap<>();
        int editPoss = 0;

        public EditDialog(Activity a, HashMap<String, String> editMap, int i) {
            super(a, R.style.MYDIALOG);
            // Unlike ItemDialog, whose window options the caller sets, this dialog sets its own in
            // the constructor.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setCanceledOnTouchOutside(true);
            setCancelable(true);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            this.c = a;
            this.editMap = editMap;
            editPoss = i;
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

            // Prefilled with the line's current weight.
            edWeight.setText(editMap.get(key_ItemWeight));

            layAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sWeight = edWeight.getText().toString();
                    if (!sWeight.equals("")) {
                        // Weight "3" with stored rate "12.5" gives a total of "37.5". The rate is
                        // reformatted too, so a rate typed as "12.50" is saved as "12.5". Weight
                        // text that does not parse counts as 0 and yields a total of "0".
                        float f_rate = 0, f_qty = 0, f_amount = 0;
                        try {
                            f_qty = Float.parseFloat(sWeight);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        try {
                            f_rate = Float.parseFloat(editMap.get(key_ItemRate));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        f_amount = f_qty * f_rate;
                        editMap.put(key_ItemRate, decimalFormat.format(f_rate));
                        editMap.put(key_ItemWeight, decimalFormat.format(f_qty));
                        editMap.put(key_ItemTotal, decimalFormat.format(f_amount));
                        // Writes the map back at the row's position, then refreshes the list and
                        // totals.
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
     * Redraws the list and footer totals from itemsArray after any change. The process spinner is
     * enabled only while the list is empty.
     */
    public void callCalculate() {
        if (itemsArray.size() == 0) {
            spnProcess.setEnabled(true);
        } else {
            spnProcess.setEnabled(false);
        }
        // A new adapter is built on every call, so the list always shows the current contents of
        // itemsArray.
        Item_List_Adapter adapter = new Item_List_Adapter(InFromSupplier.this, itemsArray);
        adapter.notifyDataSetChanged();
        listViewItem.setAdapter(adapter);

        float fRate = 0, fWeight = 0, fTotal = 0;
        float fRateTT = 0, fQtyTT = 0, fAmountTT = 0;
        // Sums the stored line totals rather than multiplying rate by weight again. Any value that
        // fails to parse adds 0. For lines (rate 12.5, weight 4, total 50) and (10, 2, 20) the
        // footer shows quantity 6, amount 70 and a hidden rate sum of 22.5.
        for (int i = 0; i < itemsArray.size(); i++) {
            HashMap<String, String> map = itemsArray.get(i);
            try {
                fRate = Float.parseFloat(map.get(key_ItemRate));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                fRate = 0;
            }
            try {
                fWeight = Float.parseFloat(map.get(key_ItemWeight));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                fWeight = 0;
            }
            try {
                fTotal = Float.parseFloat(map.get(key_ItemTotal));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                fTotal = 0;
            }
            fRateTT = fRateTT + fRate;
            fQtyTT = fQtyTT + fWeight;
            fAmountTT = fAmountTT + fTotal;
        }
        txtAmountTT.setText(decimalFormat.format(fAmountTT));
        txtQtyTT.setText(decimalFormat.format(fQtyTT));
        txtRateTT.setText(decimalFormat.format(fRateTT));
    }

    /**
     * Removes the line at a list position, which must lie within itemsArray, then refreshes the
     * list and totals.
     */
    public void deleteItem(int position) {
        itemsArray.remove(position);
        callCalculate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // isCancelled is also false for a task that finished or never ran, so cancel is called on
        // those as well, where it does nothing.
        if (!submitAsync.isCancelled()) {
            submitAsync.cancel(true);
        }
        // The cancelled submit skips onPostExecute, so its progress dialog is dismissed here.
        if (submitAsync.pd != null && submitAsync.pd.isShowing()) {
            submitAsync.pd.dismiss();
        }
    }

    /**
     * An AsyncTask can run only once, so each submit needs a fresh task; any earlier one is
     * cancelled first.
     */
    public void callSubmit() {
        if (!submitAsync.isCancelled()) {
            submitAsync.cancel(true);
        }
        submitAsync = new SubmitAsync();
        submitAsync.execute();
    }

    /**
     * Builds the request from itemsArray and the header fields, posts it, then either closes the
     * screen on success or shows the reply as a message.
     */
    private class SubmitAsync extends AsyncTask<Void, Void, Void> {
        /**
         * Kept as a field so onDestroy can dismiss it.
         */
        ProgressDialog pd;
        /**
         * Raw service reply; stays "" if the call throws before it is set.
         */
        String Result = "";

        @Override
        protected void onPreExecute() {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            pd = new ProgressDialog(InFromSupplier.this);
            pd.setMessage("Please Wait...");
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // For lines A (12.5, 4, 50) and B (10, 2, 20) this yields items "A#B", rates
            // "12.5#10", quantities "4#2", amounts "50#20", and totals 6 and 70. The first line
            // starts each string so no leading '#' appears, and all four lists keep the same order
            // and count.
            String sItems = "", sRates = "", sQtys = "", sAmounts = "";
            try {
                float f_qty = 0, f_qtyTT = 0, f_amount = 0, f_amountTT = 0, f_rate = 0;
                for (int i = 0; i < itemsArray.size(); i++) {
                    HashMap<String, String> map = itemsArray.get(i);
                    try {
                        f_rate = Float.parseFloat(map.get(key_ItemRate));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        f_rate = 0;
                    }
                    try {
                        f_qty = Float.parseFloat(map.get(key_ItemWeight));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        f_qty = 0;
                    }
                    try {
                        f_amount = Float.parseFloat(map.get(key_ItemTotal));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        f_amount = 0;
                    }
                    if (i == 0) {
                        sItems = map.get(key_ItemID);
                        sRates = decimalFormat.format(f_rate);
                        sQtys = decimalFormat.format(f_qty);
                        sAmounts = decimalFormat.format(f_amount);
                    } else {
                        sItems = sItems + "#" + map.get(key_ItemID);
                        sRates = sRates + "#" + decimalFormat.format(f_rate);
                        sQtys = sQtys + "#" + decimalFormat.format(f_qty);
                        sAmounts = sAmounts + "#" + decimalFormat.format(f_amount);
                    }
                    f_qtyTT = f_qtyTT + f_qty;
                    f_amountTT = f_amountTT + f_amount;
                }
                List<OB> param = new ArrayList<>();
                // T_Id is sent only for an edit launch and comes from the TID extra.
                if (isEdit) {
                    param.add(OB.SetData("T_Id", sEditTID));
                }
                param.add(OB.SetData("UID", MySession.getLogin(getApplicationContext(), "UID")));
                param.add(OB.SetData("Vch_id", sVch_id));
                param.add(OB.SetData("Vch_date", sDate));
                param.add(OB.SetData("AccountId", sSupplierID));
                param.add(OB.SetData("ProductId", sItems));
                param.add(OB.SetData("Quantity", sQtys));
                param.add(OB.SetData("Rate", sRates));
                param.add(OB.SetData("Amount", sAmounts));
                param.add(OB.SetData("Narration", sNotes));
                param.add(OB.SetData("TotalQuantity", decimalFormat.format(f_qtyTT)));
                param.add(OB.SetData("TotalAmount", decimalFormat.format(f_amountTT)));
                param.add(OB.SetData("Location", MySession.getLogin(getApplicationContext(), "Location")));
                Log.e("Submit Para", "-" + param.toString());
                // The request body is the parameter list's toString(). Appending "" on the next
                // line turns a null reply into "null".
                Result = GetDataFromSVC.GetData("ED", param.toString(), "storeA_SaveGoodsInOut");
                Result = Result + "";
                Log.e("Submit Result", "-" + Result);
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
            // A reply whose first ECOUNT Result is a positive integer, such as "25", counts as
            // saved and closes the screen. Any other non-empty value, such as "0" or a message, is
            // shown as it stands; an empty one gets the generic message.
            String sResult = getError(Result);
            sResult = sResult + "";
            int iResult = 0;
            try {
                iResult = Integer.parseInt(sResult);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (iResult > 0) {
                ToastMsg.mToastMsg(getApplicationContext(), "Successfully saved.", Toast.LENGTH_LONG);
                finish();
            } else {
                if (sResult.equals("") || sResult.toLowerCase().equals("null")) {
                    ToastMsg.mSnakMsg(laySubmit, "!Oops something went wrong, please try again.", 2);
                } else {
                    ToastMsg.mSnakMsg(laySubmit, sResult, 2);
                }
            }
        }
    }

    /**
     * Returns the Result field of the first ECOUNT element of a JSON reply as text. For
     * {"ECOUNT":[{"Result":"25"}]} it gives "25". A reply that is not JSON, lacks ECOUNT, has an
     * empty array or lacks Result gives "", and so does a JSON null, which turns into "null" and
     * is then cleared.
     */
    public String getError(String Result) {
        String message = "";
        try {
            JSONObject jsonObject = new JSONObject(Result);
            JSONArray jsonArray = jsonObject.getJSONArray("ECOUNT");
            if (jsonArray.length() > 0) {
                JSONObject jso = jsonArray.getJSONObject(0);
                message = message + jso.get("Result");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        message = message + "";
        if (message.toLowerCase().equals("null")) {
            message = "";
        }
        return message;
    }

    /**
     * Fetches four lists in a fixed order (supplier, supplieritem, jobparty, jobitem) and stores
     * each reply in the session under its type name. Each query has its own try, so one failure
     * does not stop the rest.
     */
    private class DataAsync extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;
        String Result = "";
        boolean isShow = false;

        @Override
        protected void onPreExecute() {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            // The progress dialog appears only while the stored jobitem value is empty; otherwise
            // the refresh runs without blocking the screen.
            String sJobItems = MySession.get(getApplicationContext(), "jobitem");
            if (sJobItems.equals("")) {
                isShow = true;
            }
            if (isShow) {
                pd = new ProgressDialog(InFromSupplier.this);
                pd.setMessage("Please Wait...");
                pd.setCancelable(false);
                pd.setCanceledOnTouchOutside(false);
                pd.show();
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                List<OB> param = new ArrayList<>();
                param.add(OB.SetData("UID", MySession.getLogin(getApplicationContext(), "UID")));
                param.add(OB.SetData("Type", "supplier"));
                Log.e("supplier Para", "-" + param.toString());
                Result = GetDataFromSVC.GetData("ED", param.toString(), "storeA_MyQuery");
                Result = Result + "";
                Log.e("supplier Result", "-" + Result);
                // Stored only when non-empty, so a failed fetch leaves whatever the session held
                // before. Result is reused by each query and ends holding the last reply.
                if (!Result.equals("")) MySession.set(getApplicationContext(), Result, "supplier");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                List<OB> param = new ArrayList<>();
                param.add(OB.SetData("UID", MySession.getLogin(getApplicationContext(), "UID")));
                param.add(OB.SetData("Type", "supplieritem"));
                Log.e("supplieritem Para", "-" + param.toString());
                Result = GetDataFromSVC.GetData("ED", param.toString(), "storeA_MyQuery");
                Result = Result + "";
                Log.e("supplieritem Result", "-" + Result);
                if (!Result.equals("")) MySession.set(getApplicationContext(), Result, "supplieritem");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                List<OB> param = new ArrayList<>();
                param.add(OB.SetData("UID", MySession.getLogin(getApplicationContext(), "UID")));
                param.add(OB.SetData("Type", "jobparty"));
                Log.e("jobparty Para", "-" + param.toString());
                Result = GetDataFromSVC.GetData("ED", param.toString(), "storeA_MyQuery");
                Result = Result + "";
                Log.e("jobparty Result", "-" + Result);
                if (!Result.equals("")) MySession.set(getApplicationContext(), Result, "jobparty");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                List<OB> param = new ArrayList<>();
                param.add(OB.SetData("UID", MySession.getLogin(getApplicationContext(), "UID")));
                param.add(OB.SetData("Type", "jobitem"));
                Log.e("jobitem Para", "-" + param.toString());
                Result = GetDataFromSVC.GetData("ED", param.toString(), "storeA_MyQuery");
                Result = Result + "";
                Log.e("jobitem Result", "-" + Result);
                if (!Result.equals("")) MySession.set(getApplicationContext(), Result, "jobitem");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (isShow) {
                if (pd != null) {
                    if (pd.isShowing()) {
                        pd.dismiss();
                    }
                }
            }
        }
    }

    // Code for Edit
    private class EditDataAsync extends AsyncTask<Void, Void, Void> {
        /**
         * Shown for the whole load and dismissed in onPostExecute.
         */
        ProgressDialog pd;
        String Result = "";
        /**
         * Starts empty, so a failed request or parse leaves zero rows and triggers the error
         * toast.
         */
        ArrayList<HashMap<String, String>> editArray = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            pd = new ProgressDialog(InFromSupplier.this);
            pd.setMessage("Please Wait...");
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                List<OB> param = new ArrayList<>();
                param.add(OB.SetData("T_Id", sEditTID));
                param.add(OB.SetData("Vch_id", sEditVCHID));
                Log.e("Edit Para", "-" + param.toString());
                // Asks for the voucher by T_Id and Vch_id; GetJsonData then turns the ECOUNT part
                // of the reply into one map per row.
                Result = GetDataFromSVC.GetData("ED", param.toString(), "storeA_ExecuteRow");
                Result = Result + "";
                Log.e("Edit Result", "-" + Result);
                editArray = GetJsonData.getData(Result, "ECOUNT");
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
            // This task is started only when isEdit is set, so a loaded voucher always has its
            // submit button hidden, even when loading failed.
            if (isEdit) {
                laySubmit.setVisibility(View.GONE);
            }
            for (int i = 0; i < editArray.size(); i++) {
                HashMap<String, String> map = editArray.get(i);
                // Header fields come from the first row only; every row, the first included,
                // becomes a line.
                if (i == 0) {
                    sDate = map.get("Vch_date");
                    sSupplierID = map.get("AccountId");
                    sSupplierName = map.get("AccountName");
                    edSupplier.setText(sSupplierName);
                    edDate.setText(ConvertDate.yyTOdd2(sDate));
                    edNotes.setText(map.get("Narration"));
                    sLocation = map.get("LocationName");
                }
                // The line total is worked out again from quantity times rate rather than read
                // from the row; Quantity "4" and Rate "12.5" give "50". A value that fails to
                // parse counts as 0.
                String sQty = map.get("Quantity");
                String sRate = map.get("Rate");
                float fQty = 0, fRate = 0, fAmount = 0;
                try {
                    fQty = Float.parseFloat(sQty);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    fRate = Float.parseFloat(sRate);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                fAmount = fQty * fRate;
                HashMap<String, String> tempMap = new HashMap<>();
                tempMap.put(key_ItemID, map.get("Item_id"));
                tempMap.put(key_ItemName, map.get("ProductName"));
                tempMap.put(key_ItemRate, decimalFormat.format(fRate));
                tempMap.put(key_ItemWeight, decimalFormat.format(fQty));
                tempMap.put(key_ItemTotal, decimalFormat.format(fAmount));
                itemsArray.add(tempMap);
            }
            // Shows the loaded lines and totals and disables the process spinner whenever a line
            // was loaded.
            callCalculate();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == requestCodeSupplier) {
            // Sets the account used for submit and shows its name.
            sSupplierID = data.getStringExtra("AccountId");
            sSupplierName = data.getStringExtra("AccountName");
            sSupplierMobile = data.getStringExtra("Mobile");
            edSupplier.setText(sSupplierName);
        } else if (resultCode == Activity.RESULT_OK && requestCode == requestForList) {
            // Opens a new instance of this screen in edit mode for the chosen voucher and closes
            // this one, discarding any lines not yet submitted.
            Intent intent = new Intent(this, InFromSupplier.class);
            intent.putExtra("TID", data.getStringExtra("TID"));
            intent.putExtra("VCHID", data.getStringExtra("VCHID"));
            intent.putExtra("ISEDIT", "1");
            startActivity(intent);
            finish();
        } else if (resultCode == Activity.RESULT_OK && requestCode == requestCodeSupplierItems) {
            // Picked product for ItemDialog. A missing rate becomes "" after the "null" check. "",
            // "0" and "00" are left as they are; other rates are reformatted, so "12.500" becomes
            // "12.5" and text that fails to parse becomes "0".
            sItemID = data.getStringExtra("ProductId");
            sItemName = data.getStringExtra("ProductName");
            sItemRate = data.getStringExtra("Rate") + "";
            if (sItemRate.toLowerCase().equals("null")) {
                sItemRate = "";
            }
            if (!sItemRate.equals("") && !sItemRate.equals("0") && !sItemRate.equals("00")) {
                float r = 0;
                try {
                    r = Float.parseFloat(sItemRate);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                sItemRate = decimalFormat.format(r);
            }
            txtProductName.setText(sItemName);
            // Setting the rate fires the dialog's watcher, so the amount label updates straight
            // away.
            edRate.setText(sItemRate);
        }
    }
}
