/*
 * Binds out-for-job-work item maps to out_job_item_list_adapter rows that show name, net weight
 * and a rate formatted to at most two decimals. Each row's delete icon calls
 * OutForJobwork.deleteItem with the row position, so the adapter must be built with an
 * OutForJobwork activity. Recycled rows reuse a MyHolderView kept in their tag.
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

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class JobWork_Item_View_List_Adapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater = null;
    private ArrayList<HashMap<String, String>> data;
    /**
     * Prints at most two decimals, rounding half-even, and drops trailing zeros: 12.5 gives
     * "12.5", 3.456 gives "3.46" and 7.0 gives "7". It uses the default locale, so the decimal
     * separator follows the device.
     */
    DecimalFormat decimalFormat = new DecimalFormat("##.##");

    public JobWork_Item_View_List_Adapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data = d;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position, not the item map.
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
            // Uses the job-work row layout, which has a net weight column but no total column.
            vi = inflater.inflate(R.layout.out_job_item_list_adapter, null);
            holder = new MyHolderView(vi);
            vi.setTag(holder);
        } else {
            holder = (MyHolderView) vi.getTag();
        }
        HashMap<String, String> item = data.get(position);

        String ItemName = "" + item.get("ItemName");
        ItemName = (ItemName.toLowerCase().equals("null")) ? "" : ItemName;
        String ItemPrice = "" + item.get("ItemPrice");
        // A missing, "null" or empty price becomes "0", so the parse below starts from a number
        // whenever the price is absent.
        ItemPrice = (ItemPrice.toLowerCase().equals("null")||ItemPrice.toLowerCase().equals("")) ? "0" : ItemPrice;
        String ItemNetWeight = "" + item.get("ItemNetWeight");
        ItemNetWeight = (ItemNetWeight.toLowerCase().equals("null")) ? "" : ItemNetWeight;

        // If the text is not a number, the stack trace is printed and f stays 0, so the row shows
        // "0".
        float f = 0;
        try {
            f = Float.parseFloat(ItemPrice);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        holder.txtRate.setText("" + decimalFormat.format(f));
        holder.txtItemName.setText(ItemName);
        holder.txtNetWeight.setText(ItemNetWeight);

        // Set again on each bind so a recycled row deletes the position it now shows.
        holder.imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((OutForJobwork) activity).deleteItem(position);
            }
        });
        return vi;
    }

    /**
     * Holds the three text views and the delete icon of one row for reuse.
     */
    class MyHolderView {
        TextView txtItemName, txtNetWeight, txtRate;
        ImageView imgDelete;

        MyHolderView(View row) {
            txtItemName = row.findViewById(R.id.txtItemName);
            txtNetWeight = row.findViewById(R.id.txtNetWeight);
            txtRate = row.findViewById(R.id.txtRate);
            imgDelete = row.findViewById(R.id.imgDelete);
        }
    }
}
