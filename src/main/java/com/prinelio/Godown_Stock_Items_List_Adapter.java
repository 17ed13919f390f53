/*
 * Fills each stock list row from its map with the product name and a "Stock:" line, formatted to
 * at most two decimals. The stock line is hidden when the value is empty or "null". Row views are
 * reused through a holder kept in each view's tag.
 */
package com.prinelio;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class Godown_Stock_Items_List_Adapter extends BaseAdapter{

    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater = null;
    /**
     * Uses the default locale's symbols, so the decimal separator can differ from the one in the
     * details screen's export.
     */
    DecimalFormat decimalFormat = new DecimalFormat("##.##");

    public Godown_Stock_Items_List_Adapter(Activity a, ArrayList<HashMap<String, String>> d) {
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
            convertView = inflater.inflate(R.layout.supplier_list_adapter, null);
            holder = new MyHolderView(convertView); convertView.setTag(holder);
        } else {
            holder  = (MyHolderView) convertView.getTag();
        }
        HashMap<String, String> map = data.get(position);

        String sProductName = "" + map.get(Godown_Stock_Activity.key_ProductName);
        String sStock = "" + map.get(Godown_Stock_Activity.key_Stock);

        float value=0;
        try {
            // A value that can't be parsed shows as "Stock: 0" unless the check below hides the
            // line.
            value = Float.parseFloat(sStock);
        }catch (NumberFormatException e){e.printStackTrace();}
        holder.txt1.setText(sProductName); holder.txt2.setText("Stock: "+decimalFormat.format(value));

        // Example: a missing Stock turns into "null" through ""+null, so the line is hidden;
        // "12.50" shows "Stock: 12.5". Both branches set visibility, because a reused view may
        // carry the other state.
        if(sStock.equals("")||sStock.toLowerCase().equals("null")){ holder.txt2.setVisibility(View.GONE); }
        else{ holder.txt2.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    class MyHolderView {
        TextView txt1,txt2;

        MyHolderView(View row) {
            txt1 = row.findViewById(R.id.txt1);
            txt2 = row.findViewById(R.id.txt2);
        }
    }
}
