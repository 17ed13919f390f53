/*
 * Binds a list of report rows, each a map of column name to string value, to the columns of
 * all_report_adapter row views for a ListView. getView reuses recycled rows through a MyHolderView
 * stored as the view's tag, so the findViewById lookups happen once per inflated row. Text columns
 * pass through getS, which blanks missing values, and number columns pass through getF, which
 * shows at most two decimals. Negative in and out weights are drawn in red. The isSort flag, fixed
 * at construction, hides four columns and skips filling them.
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

public class All_Report_Adapter extends BaseAdapter {
    /**
     * The pattern "##.##" keeps at most two fraction digits and drops trailing zeros, with
     * half-even rounding: 3.456 shows as "3.46" and 2.0 as "2". Every getF call shares it.
     */
    DecimalFormat decimalFormat = new DecimalFormat("##.##");
    /**
     * When true, the location, product, rate and amount columns are hidden in every row.
     * MyHolderView and getView read it, and nothing changes it after the constructor.
     */
    boolean isSort = false;
    private Activity activity;
    /**
     * The adapter keeps the caller's list itself and reads rows from it by index, so changes to
     * that list show after notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, String>> data;
    /**
     * The inflater of the activity that created this adapter.
     */
    private LayoutInflater inflater = null;

    public All_Report_Adapter(Activity activity, ArrayList<HashMap<String, String>> aArrayList, boolean isSort) {
        this.activity = activity;
        data = aArrayList;
        this.isSort = isSort;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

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
     * Caches a row's child views so that recycled rows skip findViewById, and applies the isSort
     * column visibility once, when the row is first inflated.
     */
    class MyHolderView {
        LinearLayout layBG;
        TextView txtTID, txtVCHDate, txtVoucher, txtPartyName, txtLocation, txtProductName, txtProcess, txtCarat, txtInKG, txtOutKG, txtRate, txtAmount;
        View vLocation, vProductName, vRate, vAmount;

        MyHolderView(View convertView) {
            layBG = convertView.findViewById(R.id.layBG);
            txtTID = convertView.findViewById(R.id.txtTID);
            txtLocation = convertView.findViewById(R.id.txtLocation);
            txtVCHDate = convertView.findViewById(R.id.txtVCHDate);
            txtVoucher = convertView.findViewById(R.id.txtVoucher);
            txtPartyName = convertView.findViewById(R.id.txtPartyName);
            txtProductName = convertView.findViewById(R.id.txtProductName);
            txtProcess = convertView.findViewById(R.id.txtProcess);
            txtCarat = convertView.findViewById(R.id.txtCarat);
            txtInKG = convertView.findViewById(R.id.txtInKG);
            txtOutKG = convertView.findViewById(R.id.txtOutKG);
            txtRate = convertView.findViewById(R.id.txtRate);
            txtAmount = convertView.findViewById(R.id.txtAmount);

            vLocation = convertView.findViewById(R.id.vLocation);
            vProductName = convertView.findViewById(R.id.vProductName);
            vRate = convertView.findViewById(R.id.vRate);
            vAmount = convertView.findViewById(R.id.vAmount);

            // Each optional column is hidden or shown together with its matching v view, so the
            // two always agree.
            if (isSort) {
                txtLocation.setVisibility(View.GONE);
                vLocation.setVisibility(View.GONE);
                txtProductName.setVisibility(View.GONE);
                vProductName.setVisibility(View.GONE);
                txtRate.setVisibility(View.GONE);
                vRate.setVisibility(View.GONE);
                txtAmount.setVisibility(View.GONE);
                vAmount.setVisibility(View.GONE);
            } else {
                txtLocation.setVisibility(View.VISIBLE);
                vLocation.setVisibility(View.VISIBLE);
                txtProductName.setVisibility(View.VISIBLE);
                vProductName.setVisibility(View.VISIBLE);
                txtRate.setVisibility(View.VISIBLE);
                vRate.setVisibility(View.VISIBLE);
                txtAmount.setVisibility(View.VISIBLE);
                vAmount.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyHolderView holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.all_report_adapter, null);
            holder = new MyHolderView(convertView);
            convertView.setTag(holder);
        } else
            holder = (MyHolderView) convertView.getTag();

        // A missing key gives "null" after the "" prefix, which getS turns into an empty string
        // and getF into 0.
        HashMap<String, String> hashMap = data.get(position);

        holder.txtTID.setText(getS("" + hashMap.get("T_id")));
        holder.txtVCHDate.setText(ConvertDate.yyTOdd2(getS("" + hashMap.get("Vch_date"))));
        holder.txtVoucher.setText(getS("" + hashMap.get("Voucher")));
        holder.txtPartyName.setText(getS("" + hashMap.get("AccountName")));
        holder.txtProcess.setText(getS("" + hashMap.get("Process")));
        holder.txtCarat.setText(getF(hashMap.get("Carat")));

        // The sign is checked on the formatted text, so -0.5 becomes "-0.5" and is drawn red. Both
        // branches set a color because a recycled row keeps the last one it was given.
        String sInKG = getF(hashMap.get("InKg"));
        if (sInKG.contains("-"))
            holder.txtInKG.setTextColor(GetResources.getColor(activity, R.color.clr_Red_Pink));
        else
            holder.txtInKG.setTextColor(GetResources.getColor(activity, R.color.clr_Black));
        holder.txtInKG.setText(sInKG);

        String sOutKG = getF(hashMap.get("OutKg"));
        if (sOutKG.contains("-"))
            holder.txtOutKG.setTextColor(GetResources.getColor(activity, R.color.clr_Red_Pink));
        else
            holder.txtOutKG.setTextColor(GetResources.getColor(activity, R.color.clr_Black));
        holder.txtOutKG.setText(sOutKG);

        // These are filled only when the columns are visible; with isSort on they stay hidden, so
        // stale text is never seen.
        if (!isSort) {
            holder.txtLocation.setText(getS("" + hashMap.get("LocationName")));
            holder.txtProductName.setText(getS("" + hashMap.get("ProductName")));
            holder.txtRate.setText(getF(hashMap.get("Rate")));
            holder.txtAmount.setText(getF(hashMap.get("Amount")));
        }


        // Rows are striped by position, with Gray1 for even rows and Gray3 for odd ones. The color
        // is set on every bind because recycled rows carry their previous color.
        if (position % 2 == 0) {
            holder.layBG.setBackgroundColor(GetResources.getColor(activity, R.color.clr_Gray1));
        } else {
            holder.layBG.setBackgroundColor(GetResources.getColor(activity, R.color.clr_Gray3));
        }


        return convertView;
    }

    /**
     * Returns an empty string for the text "null" in any letter case and the input otherwise.
     * Callers prefix "", so the argument is never null.
     */
    public String getS(String sString) {
        String sValue = "";
        if (sString.toLowerCase().equals("null"))
            sValue = "";
        else
            sValue = sString;
        return sValue;
    }

    /**
     * Text that is not a number, or a missing value, shows as "0". For example, "abc" gives "0" and
     * "7.50" gives "7.5".
     */
    public String getF(String sString) {
        double f = 0;
        try {
            // Prefixing "" turns a null value into "null", which fails to parse and leaves f at 0.
            f = Double.parseDouble("" + sString);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return decimalFormat.format(f);
    }


}
