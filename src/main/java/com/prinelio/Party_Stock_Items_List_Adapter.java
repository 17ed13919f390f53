/*
 * Binds the party stock row maps to list rows that show the product name and the formatted stock.
 * The stock line is hidden when the value is missing and drawn in red when it contains a minus
 * sign. An edit icon appears only when editing is asked for and the host is
 * All_Party_Stock_Activity, and tapping it passes the row position to that activity's callEdit.
 * The constructor stores the list itself, so changes to it appear on the next bind.
 */
package com.prinelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.utils.GetResources;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("ALL")
public class Party_Stock_Items_List_Adapter extends BaseAdapter {
    DecimalFormat decimalFormat = new DecimalFormat("##.##");

    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater = null;
    boolean isEdit = false;

    public Party_Stock_Items_List_Adapter(Activity activity, ArrayList<HashMap<String, String>> data, boolean isEdit) {
        this.activity = activity;
        this.data = data;
        // Also covers the cast in the edit click handler, because the icon is visible only for
        // this host type.
        this.isEdit = isEdit && activity instanceof All_Party_Stock_Activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the row map.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MyHolderView holder;
        // Recycled rows reuse their holder, so views are looked up once per inflated row.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.supplier_list_adapter, null);
            holder = new MyHolderView(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MyHolderView) convertView.getTag();
        }

        HashMap<String, String> map = data.get(position);
        // "" + a missing value gives "null", which fails to parse, so stock stays 0 and the stock
        // line is hidden below.
        String productName = "" + map.get(Party_Stock_Activity.key_ProductName);
        String sStock = "" + map.get(Party_Stock_Activity.key_Stock);
        float stock = 0;
        try {
            stock = Float.parseFloat(sStock);
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.txt1.setText(productName);
        holder.txt2.setText("Stock: " + decimalFormat.format(stock));
        // Rows with no stock value show only the product name.
        if (sStock.equals("") || sStock.toLowerCase().equals("null")) {
            holder.txt2.setVisibility(View.GONE);
        } else {
            holder.txt2.setVisibility(View.VISIBLE);
        }
        // Any minus sign marks the value as negative; for example, "-3.5" is drawn in red as
        // "Stock: -3.5".
        if (sStock.contains("-")) {
            holder.txt2.setTextColor(GetResources.getColor(activity, R.color.clr_Red_Pink));
        } else {
            holder.txt2.setTextColor(GetResources.getColor(activity, R.color.clr_Dark_Gray));
        }
        // Set on every bind rather than in the holder, so a recycled row reports its current
        // position.
        holder.imgEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((All_Party_Stock_Activity) activity).callEdit(position);
            }
        });
        return convertView;
    }

    class MyHolderView {
        TextView txt1;
        TextView txt2;
        ImageView imgEdit;

        MyHolderView(View view) {
            txt1 = view.findViewById(R.id.txt1);
            txt2 = view.findViewById(R.id.txt2);
            imgEdit = view.findViewById(R.id.imgEdit);
            // isEdit is fixed for each adapter, so deciding visibility once per inflated view
            // holds for every row it shows later.
            if (isEdit) {
                imgEdit.setVisibility(View.VISIBLE);
            } else {
                imgEdit.setVisibility(View.GONE);
            }
        }
    }
}
