/*
 * Binds a list of item maps to item_list_adapter rows that show name, net weight, rate and total,
 * and shows missing values as blank. Each row's delete icon calls InFromJobwork.deleteItem with
 * the row position, so the adapter must be built with an InFromJobwork activity. Rows are
 * recycled, and a MyHolderView stored in each row's tag keeps the view lookups.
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

public class In_From_Job_View_Item_List_Adapter extends BaseAdapter {
    private Activity activity;
    /**
     * Each adapter keeps the inflater of its own activity.
     */
    private LayoutInflater inflater = null;
    private ArrayList<HashMap<String, String>> data;

    public In_From_Job_View_Item_List_Adapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data = d;
        // The inflater is taken once from the given activity and reused for every new row.
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The row count follows the list the activity passed in, which the adapter holds without
     * copying. After the activity changes that list, it must notify the adapter before the new
     * count shows.
     */
    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position itself as an Integer, not the item map; callers read the map from their
     * own list.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View vi, ViewGroup parent) {
        MyHolderView holder;
        if (vi == null) {
            // Inflated with a null parent, so the layout root's own layout parameters are not
            // applied against the list.
            vi = inflater.inflate(R.layout.item_list_adapter, null);
            holder = new MyHolderView(vi);
            vi.setTag(holder);
        } else {
            holder = (MyHolderView) vi.getTag();
        }
        // Missing keys become the text "null" through the "" + join and are then blanked. A stored
        // value spelled "null" in any case is blanked too.
        HashMap<String, String> item = data.get(position);
        String ItemName = "" + item.get("ItemName");
        ItemName = (ItemName.toLowerCase().equals("null")) ? "" : ItemName;
        String ItemRate = "" + item.get("ItemRate");
        ItemRate = (ItemRate.toLowerCase().equals("null")) ? "" : ItemRate;
        // This screen's items keep their weight under "ItemNetWeight", and it fills the quantity
        // column.
        String ItemWeight = "" + item.get("ItemNetWeight");
        ItemWeight = (ItemWeight.toLowerCase().equals("null")) ? "" : ItemWeight;
        String ItemTotal = "" + item.get("ItemTotal");
        ItemTotal = (ItemTotal.toLowerCase().equals("null")) ? "" : ItemTotal;

        holder.txtItemName.setText(ItemName);
        holder.txtQty.setText(ItemWeight);
        holder.txtRate.setText(ItemRate);
        holder.txtAmount.setText(ItemTotal);

        // The listener is set again on each bind so a recycled row deletes its current position,
        // not the one it was first built for.
        holder.imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((InFromJobwork) activity).deleteItem(position);
            }
        });
        return vi;
    }

    /**
     * Caches the four text views and the delete icon so rebinding a recycled row skips
     * findViewById.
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
