/*
 * Fills each row of the product details list with the party name, the voucher joined to its
 * converted date, and the stock amount. Missing values show as empty text. The amount is red when
 * its text holds a minus sign and green otherwise. Row views are reused through a holder kept in
 * each view's tag.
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

public class Godown_details_Item_List_Adapter extends BaseAdapter{

    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater = null;
    DecimalFormat decimalFormat = new DecimalFormat("##.##");

    public Godown_details_Item_List_Adapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data = d;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() { return data.size(); }
    public Object getItem(int position) { return position; }
    public long getItemId(int position) { return position; }

    public View getView(int position, View convertView, ViewGroup parent) {
        MyHolderView holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.godow_details_list_adapter, null);
            holder = new MyHolderView(convertView); convertView.setTag(holder);
        } else {
            holder  = (MyHolderView) convertView.getTag();
        }
        HashMap<String, String> map = data.get(position);

        // ""+ turns a missing value into "null", which the check then empties, for any letter
        // case.
        String sParty     = ""+map.get(Godown_Stock_Details_Activity.key_AccountName); if(sParty.toLowerCase().equals("null")) { sParty  = ""; }
        String sVoucher   = ""+map.get(Godown_Stock_Details_Activity.key_Voucher);     if(sVoucher.toLowerCase().equals("null")) { sVoucher= ""; }
        String sDate      = ""+map.get(Godown_Stock_Details_Activity.key_Vch_date);    if(sDate.toLowerCase().equals("null")) { sDate= ""; }
        String sStock     = ""+map.get(Godown_Stock_Details_Activity.key_Stock);       if(sStock.toLowerCase().equals("null")) { sStock= ""; }

        holder.txtParty.setText(sParty);
        holder.txtVoucher.setText(sVoucher+" | "+ ConvertDate.yyTOdd2(sDate));

        float value=0;
        try {
            value = Float.parseFloat(sStock);
        }catch (NumberFormatException e){e.printStackTrace();}

        // The colour follows the raw text, not the parsed number: "-3" is red, while "3" and ""
        // are green; "" then shows as "0".
        if(sStock.contains("-")){
            holder.txtStock.setTextColor(GetResources.getColor(activity,R.color.clr_Red_Pink));
        }else{
            holder.txtStock.setTextColor(GetResources.getColor(activity,R.color.clr_Green));
        }

        // Example: "2.500" shows as "2.5", and "abc" as "0", because parsing failed.
        holder.txtStock.setText(decimalFormat.format(value));
        return convertView;
    }

    class MyHolderView {
        TextView txtParty, txtVoucher, txtStock;

        MyHolderView(View row) {
            txtParty    = row.findViewById(R.id.txtParty);
            txtVoucher  = row.findViewById(R.id.txtVoucher);
            txtStock    = row.findViewById(R.id.txtStock);
        }
    }
}
