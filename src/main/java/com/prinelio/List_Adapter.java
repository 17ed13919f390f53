/*
 * Turns each row map of List_Activity into a list item showing id and account, user and date,
 * narration and quantity, with edit and delete buttons that call back into List_Activity by
 * position. The session role, read once per adapter, decides whether delete buttons appear, and
 * item views are recycled through MyHolderView.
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

import com.utils.ConvertDate;
import com.utils.MySession;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class List_Adapter extends BaseAdapter {
	private Activity activity;
	private LayoutInflater inflater = null;
	/**
	 * The same list the activity holds as dataArray, not a copy, so removals there show after
	 * notifyDataSetChanged().
	 */
	private ArrayList<HashMap<String, String>> data;

	//================================ Decimal formatter===================

	DecimalFormat decimalFormat = new DecimalFormat("##.##");
	boolean isAdmin = false;

	public List_Adapter(Activity a, ArrayList<HashMap<String, String>> d) {
		activity = a;
		data = d;
		inflater = (LayoutInflater) activity
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Role names containing "owner" or "admin", in any letter case, get delete buttons.
		String sRole = "" + MySession.getLogin(activity, "RoleType");
		if (sRole.toLowerCase().contains("owner") || sRole.toLowerCase().contains("admin")) {
			isAdmin = true;
		} else {
			isAdmin = false;
		}
	}

	public int getCount() {
		return data.size();
	}

	/**
	 * Returns the position, not the row map; the row itself is read from the activity's dataArray.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		MyHolderView holder = null;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_adapter, null);

			holder = new MyHolderView(convertView);

			convertView.setTag(holder);
		} else {
			holder = (MyHolderView) convertView.getTag();
		}


		//====================== Initializing mapVarable data=========================
		HashMap<String, String> map = data.get(position);

		// Concatenation turns an absent key into the text "null", which the narration check below
		// hides and the quantity parse treats as 0.
		String sTID = "" + map.get(List_Activity.key_T_id);
		String sAccountName = "" + map.get(List_Activity.key_AccountName);
		String sNarration = "" + map.get(List_Activity.key_Narration);
		String sTotalQuantity = "" + map.get(List_Activity.key_TotalQuantity);
		String sUsername = "" + map.get(List_Activity.key_Username);
		String sVch_date = "" + map.get(List_Activity.key_Vch_date);


		holder.txt1.setText(sTID + ")  " + sAccountName);
		holder.txt2.setText(sUsername + "  |  " + ConvertDate.yyTOdd2(sVch_date));
		holder.txt3.setText(sNarration);


		float tempQty = 0;

		try {
			// Text that is not a number, such as "null", leaves tempQty at 0.
			tempQty = Float.parseFloat(sTotalQuantity);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		holder.txtQty.setText(decimalFormat.format(tempQty));


		if (sNarration.equals("") || sNarration.equals("null")) {
			holder.txt3.setVisibility(View.GONE);
		} else {
			holder.txt3.setVisibility(View.VISIBLE);
		}


		// Listeners are reset on every bind because a recycled view now stands for a different
		// position.
		holder.imgDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					((List_Activity) activity).callDelete(position);
			}
		});

		holder.imgEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				((List_Activity) activity).callEdit(position);
			}
		});


		return convertView;
	}

	//============================== My holder ==========================

	class MyHolderView {

		TextView txt1, txt2, txt3,txtQty;
		ImageView imgDelete, imgEdit;

		MyHolderView(View v) {
			txt1 = v.findViewById(R.id.txt1);
			txt2 = v.findViewById(R.id.txt2);
			txt3 = v.findViewById(R.id.txt3);
			txtQty = v.findViewById(R.id.txtQty);
			imgDelete = v.findViewById(R.id.imgDelete);
			imgEdit = v.findViewById(R.id.imgEdit);

			// Set only when a view is first inflated; this holds because isAdmin is fixed for the
			// adapter's life.
			if (isAdmin) {
				imgDelete.setVisibility(View.VISIBLE);
			} else {
				imgDelete.setVisibility(View.GONE);
			}
		}

	}
}
