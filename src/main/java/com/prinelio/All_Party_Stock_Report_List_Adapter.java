/*
 * Binds each row map to a list item that shows the account name and a quantity coloured by its
 * sign, reusing inflated views through a MyHolderView kept in the view's tag. Missing or "null"
 * fields become blank, the voucher line is filled but hidden, and the quantity is parsed and
 * reformatted to at most two decimals.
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

public class All_Party_Stock_Report_List_Adapter extends BaseAdapter {

    private Activity activity;
    /**
     * This adapter's own inflater, from its activity.
     */
    private LayoutInflater inflater = null;
    /**
     * The caller's list, read directly. The report screen hands over a new list and a new adapter
     * on every search pass.
     */
    private ArrayList<HashMap<String, String>> data;
    DecimalFormat decimalFormat = new DecimalFormat("##.##");

    // Constructor
    public All_Party_Stock_Report_List_Adapter(Activity myactivity, ArrayList<HashMap<String, String>> d) {
        activity = myactivity;
        data = d;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the row map. Callers read rows from their own
        // list.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyHolderView holderView = null;
        // Only fresh views are inflated and tagged with a holder. Recycled views reuse the holder
        // from their tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.all_party_stock_list_adapter, null);
            holderView = new MyHolderView(convertView);
            convertView.setTag(holderView);

        } else {
            holderView = (MyHolderView) convertView.getTag();
        }

        HashMap<String, String> map = data.get(position);

        // Concatenating with "" turns a missing key into the text "null". This test, which ignores
        // case, blanks that text as well as a literal "null" value.
        String Party = "" + map.get(All_Party_Stock_Report_Activity.key_AccountName);
        if (Party.toLowerCase().equals("null")) {
            Party = "";
        }
        String Voucher = "" + map.get(All_Party_Stock_Report_Activity.key_Voucher);
        if (Voucher.toLowerCase().equals("null")) {
            Voucher = "";
        }
        String Date = "" + map.get(All_Party_Stock_Report_Activity.key_Vch_date);
        if (Date.toLowerCase().equals("null")) {
            Date = "";
        }
        String Stock = "" + map.get(All_Party_Stock_Report_Activity.key_Quantity);
        if(Stock.toLowerCase().equals("null")){
            Stock = "";
        }

        holderView.txtParty.setText(Party);
        holderView.txtVoucher.setText(Voucher + " | " + ConvertDate.yyTOdd2(Date));
        holderView.txtVoucher.setVisibility(View.GONE);

        float fValue = 0.0f;
        // A blank or unparseable quantity stays 0 and is shown as "0".
        try {
            fValue = Float.parseFloat(Stock);
        } catch (NumberFormatException n) {
            n.printStackTrace();
        }
        // The colour follows the raw text. "-3.5" turns red, while "4.567" stays green and is
        // shown as "4.57".
        if (Stock.contains("-")) {
            holderView.txtStock.setTextColor(GetResources.getColor(activity, R.color.clr_Red_Pink));
        }else{
            holderView.txtStock.setTextColor(GetResources.getColor(activity, R.color.clr_Green));
        }

        holderView.txtStock.setText(decimalFormat.format(fValue));

        return convertView;
    }

    class MyHolderView {

        TextView txtParty, txtVoucher, txtStock;

        MyHolderView(View view) {

            txtParty = view.findViewById(R.id.txtParty);
            txtVoucher = view.findViewById(R.id.txtVoucher);
            txtStock = view.findViewById(R.id.txtStock);

        }
    }
}
