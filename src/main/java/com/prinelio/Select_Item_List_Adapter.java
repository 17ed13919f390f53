/*
 * Shows a list of product rows, each a map of strings, as cards with the product name, the stock
 * rounded to two decimals and the typed weight. getView reuses recycled row views through a holder
 * kept in each view's tag. It highlights the row whose product id equals the static
 * Select_Items_Activity.selectedMap entry, so the activity must call notifyDataSetChanged after
 * changing that map or the rows' weights.
 */
package com.prinelio;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.utils.GetResources;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class Select_Item_List_Adapter extends BaseAdapter {

    private Activity activity;
    /**
     * Held by reference as passed in; the activity hands over its Data_Array, so weights it edits
     * in those maps show here after notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, String>> data;
    /**
     * Each adapter keeps the inflater of its own activity.
     */
    private LayoutInflater inflater = null;

    public Select_Item_List_Adapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data = d;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position rather than the row map; the activity reads rows straight from its own
     * list instead.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * At most two fraction digits with no forced zeros: 12.5 prints "12.5", 3.0 prints "3", 2.456
     * prints "2.46".
     */
    DecimalFormat decimalFormat = new DecimalFormat("##.##");

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyHolderView holder;
        // A view is inflated only when none is offered for recycling; a recycled view brings its
        // holder in the tag, so the findViewById lookups run once per inflated view.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.select_item_list_adapter, null);
            holder = new MyHolderView(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MyHolderView) convertView.getTag();
        }

        HashMap<String, String> map = data.get(position);


        // Concatenating with "" turns a missing key into the text "null", which the check then
        // blanks; a stored value spelled "null" in any letter case is blanked too.
        String sProductId = "" + map.get(Select_Items_Activity.key_ProductId);
        if (sProductId.toLowerCase().equals("null")) {
            sProductId = "";
        }
        String sProductName = "" + map.get(Select_Items_Activity.key_ProductName);
        if (sProductName.toLowerCase().equals("null")) {
            sProductName = "";
        }
        String sStock = "" + map.get(Select_Items_Activity.key_Stock);
        if (sStock.toLowerCase().equals("null")) {
            sStock = "";
        }
        String sWeight = "" + map.get(Select_Items_Activity.key_Weight);
        if (sWeight.toLowerCase().equals("null")) {
            sWeight = "";
        }


        // A blank or non-numeric stock throws and leaves fStock at 0, so the row shows "Stock: 0".
        float fStock = 0;
        try {
            fStock = Float.parseFloat(sStock);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }


        holder.txtName.setText(sProductName);
        holder.txtCode.setText("Stock: " + decimalFormat.format(fStock));
        holder.txtPrice.setVisibility(View.GONE);
        holder.txtQty.setText(sWeight);

        // The match is by product id, not position, so the highlight follows the product when
        // filtering moves rows. With an empty selectedMap, get returns null and no row matches.
        if (sProductId.equals(Select_Items_Activity.selectedMap.get(Select_Items_Activity.key_ProductId))) {
            holder.card_view.setCardElevation(70);

            holder.txtName.setTextColor(GetResources.getColor(activity, R.color.clr_White));
            holder.txtCode.setTextColor(GetResources.getColor(activity, R.color.clr_White_Trans));
            holder.txtPrice.setTextColor(GetResources.getColor(activity, R.color.clr_White_Trans));
            holder.txtQty.setTextColor(GetResources.getColor(activity, R.color.clr_White));

            holder.layMain.setBackgroundColor(GetResources.getColor(activity, R.color.colorAccent));

        } else {
            // Every colour and elevation set for the selected row is set back here, since a
            // recycled view would otherwise keep the highlight of the row it last showed.
            holder.card_view.setCardElevation(5);

            holder.txtName.setTextColor(GetResources.getColor(activity, R.color.clr_Black));
            holder.txtCode.setTextColor(GetResources.getColor(activity, R.color.clr_Dark_Gray));
            holder.txtPrice.setTextColor(GetResources.getColor(activity, R.color.clr_Dark_Gray));
            holder.txtQty.setTextColor(GetResources.getColor(activity, R.color.clr_Gray3));

            holder.layMain.setBackgroundColor(GetResources.getColor(activity, R.color.clr_White));

        }


        return convertView;

    }

    class MyHolderView {
        CardView card_view;
        RelativeLayout layMain;

        TextView txtName, txtQty, txtCode, txtPrice;

        MyHolderView(View v) {
            layMain = v.findViewById(R.id.layMain);
            card_view = v.findViewById(R.id.card_view);

            txtName = v.findViewById(R.id.txtName);
            txtQty = v.findViewById(R.id.txtQty);
            txtCode = v.findViewById(R.id.txtCode);
            txtPrice = v.findViewById(R.id.txtPrice);
        }
    }
}
