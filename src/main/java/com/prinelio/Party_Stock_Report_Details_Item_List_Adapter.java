/*
 * Adapter that shows each row of the party stock report as its voucher, its date converted by
 * ConvertDate.yyTOdd2 and its quantity. The quantity is coloured red when its text contains a
 * minus sign and green otherwise. Rows are the maps built by the report activity, read with that
 * activity's key constants.
 */
package com.prinelio;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.utils.ConvertDate;
import com.utils.GetResources;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class Party_Stock_Report_Details_Item_List_Adapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater = null;
    /**
     * Uses the device locale's symbols, unlike the activity's Locale.US format, and drops trailing
     * zeros, so 5.0 shows "5".
     */
    DecimalFormat decimalFormat = new DecimalFormat("##.##");

    public Party_Stock_Report_Details_Item_List_Adapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data = d;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View vi, ViewGroup parent) {

        final MyHolderView holder;

        // Rows are inflated once and then recycled; the holder keeps the three text views so a
        // recycled row skips the lookups.
        if (vi == null) {
            vi = inflater.inflate(R.layout.party_stock_report_details_list_adapter, null);
            holder = new MyHolderView(vi);
            vi.setTag(holder);
        } else {
            holder = (MyHolderView) vi.getTag();
        }

        HashMap<String, String> itemData = data.get(position);

        // The "" prefix turns a missing key into "null", which is then blanked; each field below
        // follows the same pattern.
        String ItemName = ""+itemData.get(Party_Stock_Report_Details_Activity.key_ProductName);
        if (ItemName.toLowerCase().equals("null"))
            ItemName = "";

        String Voucher = ""+itemData.get(Party_Stock_Report_Details_Activity.key_Voucher);
        if (Voucher.toLowerCase().equals("null"))
            Voucher = "";

        String Quantity = ""+itemData.get(Party_Stock_Report_Details_Activity.key_Quantity);
        if (Quantity.toLowerCase().equals("null"))
            Quantity = "";

        String Vch_date = ""+itemData.get(Party_Stock_Report_Details_Activity.key_Vch_date);
        if (Vch_date.toLowerCase().equals("null"))
            Vch_date = "";

        holder.txtVoucher.setText(Voucher);
        holder.txtVCH.setText(ConvertDate.yyTOdd2(Vch_date));

        // A blank or non-numeric quantity fails to parse and shows as "0".
        float  fQuantity  = 0;
        try {
            fQuantity = Float.parseFloat(Quantity);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // The colour follows the raw text, not the parsed value: "-4" is red, while "4" and an
        // empty quantity are green.
        if(Quantity.contains("-")){
            holder.txtStock.setTextColor(GetResources.getColor(activity, R.color.clr_Red_Pink));
        } else {
            holder.txtStock.setTextColor(GetResources.getColor(activity, R.color.clr_Green));
        }

        holder.txtStock.setText(decimalFormat.format(fQuantity));


        return vi;
    }

    class MyHolderView {

        TextView txtVoucher, txtVCH, txtStock;

        MyHolderView(View view) {
            txtVoucher = view.findViewById(R.id.txtVoucher);
            txtVCH = view.findViewById(R.id.txtVCH);
            txtStock = view.findViewById(R.id.txtStock);
        }
    }

}
