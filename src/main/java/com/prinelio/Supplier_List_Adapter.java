/*
 * Adapts a list of string maps to rows showing each map's AccountName and Mobile, and reuses row
 * views through a holder kept in each view's tag.
 */
package com.prinelio;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class Supplier_List_Adapter extends BaseAdapter {


    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater = null;

    public Supplier_List_Adapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data = d;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position itself, not the row map; callers read the row from their own list by
     * position.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }


    class MyHolderView {
        TextView txt1;
        TextView txt2;


        MyHolderView(View vi) {
            txt1 = vi.findViewById(R.id.txt1);
            txt2 = vi.findViewById(R.id.txt2);

        }

    }

    public View getView(int position, View vi, ViewGroup parent) {

        MyHolderView holder;
        // A row view is inflated only when no recycled one is passed in; the holder saves the
        // findViewById lookups on reuse.
        if (vi == null) {

            vi = inflater.inflate(R.layout.supplier_list_adapter, null);
            holder = new MyHolderView(vi);
            vi.setTag(holder);
        } else {
            holder = (MyHolderView) vi.getTag();
        }


        HashMap<String, String> item = data.get(position);

        // Concatenating with "" turns a missing or null value into the text "null", which the
        // check below handles the same as an empty Mobile.
        String sAccountName = "" + item.get("AccountName");
        String sMobile = "" + item.get("Mobile");

        holder.txt1.setText(sAccountName);
        holder.txt2.setText(sMobile);

        if (sMobile.equals("") || sMobile.toLowerCase().equals("null")) {
            holder.txt2.setVisibility(View.GONE);
        }else{
            // Set explicitly because a recycled view may still be GONE from an earlier row.
            holder.txt2.setVisibility(View.VISIBLE);
        }



        return vi;
    }
}
