/*
 * Binds a list of item maps to rows showing name, net weight as quantity, rate and total, with a
 * delete icon on each row. Values that are missing or the text "null" are shown blank. Row views
 * are recycled through a tag holder. A tap on delete hands the row position back to the
 * AdjustmentGoods activity, which must be the activity passed in.
 */
package com.prinelio;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class Adjustement_View_Item_List_Adapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    /**
     * Each adapter keeps the inflater of its own activity.
     */
    private LayoutInflater inflater = null;

    /**
     * The list is kept by reference, not copied, so the activity's changes show after the adapter
     * is notified.
     */
    public Adjustement_View_Item_List_Adapter(Activity a, ArrayList<HashMap<String, String>> d) {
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

    public View getView(final int position, View convertView, ViewGroup parent) {

        final MyHolderView mHolder;

        // A new row is inflated and its holder stored in the tag only when nothing is recycled;
        // reused rows take their views from the tag without a new lookup.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_adapter, null);
            mHolder = new MyHolderView(convertView);
            convertView.setTag(mHolder);
        } else {
            mHolder = (MyHolderView) convertView.getTag();
        }

        HashMap<String, String> item = data.get(position);

        // Prefixing "" turns a missing key into "null", so absent values and a literal "null" both
        // show as empty.
        String sItemName = "" + item.get("ItemName");
        if (sItemName.toLowerCase().equals("null")) {
            sItemName = "";
        }

        String sRate = "" + item.get("ItemRate");
        if (sRate.toLowerCase().equals("null")) {
            sRate = "";
        }
        String sQty = "" + item.get("ItemNetWeight");
        if (sQty.toLowerCase().equals("null")) {
            sQty = "";
        }
        String sAmount = "" + item.get("ItemTotal");
        if (sAmount.toLowerCase().equals("null")) {
            sAmount = "";
        }

        mHolder.txtItemName.setText(sItemName);
        mHolder.txtQty.setText(sQty);
        mHolder.txtRate.setText(sRate);
        mHolder.txtAmount.setText(sAmount);

        // The listener is set again on every bind, so a recycled row deletes its current position,
        // not the one it first showed; the cast fails unless the activity is an AdjustmentGoods.
        mHolder.imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AdjustmentGoods) activity).deleteItem(position);
            }
        });

        return convertView;
    }

    /**
     * Holds a row's views so they are looked up once per inflated row.
     */
    class MyHolderView {

        TextView txtItemName, txtQty, txtRate, txtAmount;
        ImageView imgDelete;

        MyHolderView(View row) {
            txtItemName = row.findViewById(R.id.txtItemName);
            txtQty = row.findViewById(R.id.txtQty);
            txtRate = row.findViewById(R.id.txtRate);
            txtAmount = row.findViewById(R.id.txtAmount);
            imgDelete = row.findViewById(R.id.imgDelete);
        }
    }
}
