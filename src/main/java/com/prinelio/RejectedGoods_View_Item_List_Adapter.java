/*
 * Adapter listing the items of a rejected-goods entry, each with its name, net weight, rate and
 * total. Each row also has a delete button that calls back into the hosting RejectedGoods activity
 * with the row's position.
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

public class RejectedGoods_View_Item_List_Adapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater = null;

    public RejectedGoods_View_Item_List_Adapter(Activity a, ArrayList<HashMap<String, String>> d) {

        activity = a;
        data = d;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position itself, not the row map.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View vi, ViewGroup parent) {

        MyHolderView holder ;

        if (vi == null) {
            vi = inflater.inflate(R.layout.item_list_adapter, null);
            holder = new MyHolderView(vi);
            vi.setTag(holder);
        } else {
            holder = (MyHolderView) vi.getTag();
        }

        // A missing key becomes the text "null" through the "" prefix and is then blanked, so
        // absent fields show empty.
        HashMap<String, String> itemData = data.get(position);

        String ItemName = ""+itemData.get("ItemName");
        if (ItemName.toLowerCase().equals("null"))
            ItemName = "";

        String ItemRate = ""+itemData.get("ItemRate");
        if (ItemRate.toLowerCase().equals("null"))
            ItemRate = "";

        String Weight = ""+itemData.get("ItemNetWeight");
        if (Weight.toLowerCase().equals("null"))
            Weight = "";

        String Total = ""+itemData.get("ItemTotal");
        if (Total.toLowerCase().equals("null"))
            Total = "";

        holder.txtItemName.setText(ItemName);
        // The quantity column shows the item's net weight.
        holder.txtQty.setText(Weight);
        holder.txtRate.setText(ItemRate);
        holder.txtAmount.setText(Total);

        // The listener is set again on every call because a recycled row may now stand for another
        // position. Because of the cast, the host activity must be RejectedGoods; any other host
        // throws ClassCastException on the first delete.
        holder.imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RejectedGoods)activity).deleteItem(position);
            }
        });

        return vi;
    }

    class MyHolderView {
        TextView txtItemName, txtQty, txtRate, txtAmount;
        ImageView imgDelete;

        MyHolderView(View view) {
            txtItemName = view.findViewById(R.id.txtItemName);
            txtQty = view.findViewById(R.id.txtQty);
            txtRate = view.findViewById(R.id.txtRate);
            txtAmount = view.findViewById(R.id.txtAmount);
            imgDelete = view.findViewById(R.id.imgDelete);
        }
    }

}
