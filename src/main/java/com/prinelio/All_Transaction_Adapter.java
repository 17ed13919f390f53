/*
 * Binds transaction rows, each a map of column name to string value, to all_transaction_adapter
 * row views for a ListView, recycling rows through a MyHolderView kept in the view's tag. Text
 * fields go through getS, which blanks missing values, and numeric fields go through getF, which
 * shows at most two decimals. Rows are striped by position.
 */
package com.prinelio;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utils.ConvertDate;
import com.utils.GetResources;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class All_Transaction_Adapter extends BaseAdapter {
    /**
     * Keeps at most two fraction digits and drops trailing zeros: with the default half-even
     * rounding, 4.125 shows as "4.12" and 3.0 as "3".
     */
    DecimalFormat decimalFormat = new DecimalFormat("##.##");
    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    /**
     * The inflater of the activity that created this adapter.
     */
    private LayoutInflater inflater = null;
    public All_Transaction_Adapter(Activity activity, ArrayList<HashMap<String, String>> aArrayList) {
        this.activity = activity;
        data = aArrayList;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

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
    /**
     * Looks up the row's child views once, when the row is inflated, so rebinding a recycled row
     * only sets text.
     */
    class MyHolderView{
        LinearLayout layBG;
        TextView txtTID,txtVCHDate,txtVoucher,txtProductName,txtProcess,txtCarat,txtStockQty,txtRate,txtAmount;

        MyHolderView(View convertView){
            layBG=convertView.findViewById(R.id.layBG);
            txtTID = convertView.findViewById(R.id.txtTID);
            txtVCHDate = convertView.findViewById(R.id.txtVCHDate);
            txtVoucher = convertView.findViewById(R.id.txtVoucher);
            txtProductName = convertView.findViewById(R.id.txtProductName);
            txtProcess = convertView.findViewById(R.id.txtProcess);
            txtCarat = convertView.findViewById(R.id.txtCarat);
            txtStockQty = convertView.findViewById(R.id.txtStockQty);
            txtRate = convertView.findViewById(R.id.txtRate);
            txtAmount = convertView.findViewById(R.id.txtAmount);

        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyHolderView holder = null;
        if(convertView == null){
            convertView = inflater.inflate(R.layout.all_transaction_adapter, null);
            holder = new MyHolderView(convertView);
            convertView.setTag(holder);
        }else
            holder = (MyHolderView) convertView.getTag();

        // A missing key gives "null" after the "" prefix, which getS blanks and getF turns into 0.
        HashMap<String,String> hashMap = data.get(position);
               holder.txtTID.setText(getS(""+hashMap.get("T_id")));
        holder.txtVCHDate.setText(ConvertDate.yyTOdd2(getS(""+hashMap.get("Vch_date"))));
        holder.txtVoucher.setText(getS(""+hashMap.get("Voucher")));
        holder.txtProductName.setText(getS(""+hashMap.get("ProductName")));
        holder.txtProcess.setText(getS(""+hashMap.get("Process")));
        holder.txtCarat.setText(getF(hashMap.get("Carat")));
        holder.txtStockQty.setText(getF(hashMap.get("StockQty")));
        holder.txtRate.setText(getF(hashMap.get("Rate")));
        holder.txtAmount.setText(getF(hashMap.get("Amount")));

        // Even positions get Gray1 and odd positions Gray3. One of the two branches runs on every
        // bind, so a recycled row loses its old stripe.
        if(position%2==0){
            holder.layBG.setBackgroundColor(GetResources.getColor(activity,R.color.clr_Gray1));
        }else{
            holder.layBG.setBackgroundColor(GetResources.getColor(activity,R.color.clr_Gray3));
        }


        return convertView;
    }

    /**
     * Returns an empty string for the text "null" in any case and the input otherwise. Callers
     * prefix "", so it never receives null.
     */
    public String getS(String sString){
        String sValue="";
        if(sString.toLowerCase().equals("null"))
            sValue="";
        else
            sValue=sString;
        return sValue;
    }

    /**
     * Non-numeric text, or a missing value, shows as "0". For example, "12.5" stays "12.5".
     */
    public String getF(String sString){
        double f=0;
        try {
            // Anything that does not parse, including "null" from a missing key, leaves f at 0 and
            // prints the stack trace.
            f=Double.parseDouble(""+sString);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return decimalFormat.format(f);
    }
}
