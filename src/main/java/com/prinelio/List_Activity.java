/*
 * Shows the entries of one voucher, passed in the "V" extra, for a chosen date range, lets the
 * user filter them by text, and lets them delete an entry or hand one back to the caller for
 * editing. DataAsync fetches the range from the service and keeps the raw reply in Result.
 * SearchAsync then re-parses Result on every filter, drops rows already deleted since the last
 * fetch, and installs a fresh List_Adapter. DeleteAsync removes one entry on the service and
 * records it in deletedArray so later filters keep it hidden. An AsyncTask instance runs only
 * once, so every call site builds a new one before execute().
 */
package com.prinelio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.utils.ConvertDate;
import com.utils.GetDataFromSVC;
import com.utils.GetJsonData;
import com.utils.MySession;
import com.utils.OB;
import com.utils.SetStatusBar;
import com.utils.ToastMsg;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class List_Activity extends AppCompatActivity {

	TextView txtStartDate, txtEndDate;
	EditText edSearch;

	List_Adapter listAdapter;
	ListView listView;


	//====================== local variable ================
	String sVchID = "";
	/**
	 * Rows the adapter currently shows; callEdit and callDelete index it by list position, so it
	 * must match what is on screen.
	 */
	ArrayList<HashMap<String, String>> dataArray = new ArrayList<>();
	/**
	 * Maps removed by successful deletes since the last fetch; SearchAsync compares with
	 * HashMap.equals, so a freshly parsed row with the same keys and values counts as deleted.
	 */
	ArrayList<HashMap<String, String>> deletedArray = new ArrayList<>();
	/**
	 * Range bounds in the year-month-day form sent to the service; the Date fields beside them
	 * hold the same days for comparisons.
	 */
	String sStartDate = "", sEndDate = "";
	Date dStartDate, dEndDate;
	/**
	 * Position chosen for deletion; it is resolved to selectedMap only when the user confirms.
	 */
	int selectedPoss = 0;
	HashMap<String, String> selectedMap = new HashMap<>();

	//====================== Async variable ================
	DataAsync dataAsync;
	DeleteAsync deleteAsync;
	SearchAsync searchAsync;

	//====================== other variable ================
	String Result = "";
	/**
	 * isSearching is true while a SearchAsync runs; isPending records that the text changed
	 * meanwhile, so exactly one more search runs when it ends.
	 */
	boolean isPending = false, isSearching = false;

	//====================== Key =================
	public static final String key_T_id = "T_id";
	/**
	 * Field names in each parsed row, read by List_Adapter to fill a list item.
	 */
	public static final String key_AccountName = "AccountName";
	public static final String key_Narration = "Narration";
	public static final String key_TotalQuantity = "TotalQuantity";
	public static final String key_Username = "Username";
	public static final String key_Vch_date = "Vch_date";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_activity);

		//================ Set Status Bar========================
		SetStatusBar.set(List_Activity.this, R.color.colorPrimaryDark);

		ImageView imgLeft = findViewById(R.id.imgLeft);
		ImageView imgRight = findViewById(R.id.imgRight);
		TextView txtTitle = findViewById(R.id.txtTitle);

		//====================== Set Text ====================
		txtTitle.setText("Listing");

		imgLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});


		txtStartDate = findViewById(R.id.txtStartDate);
		txtEndDate = findViewById(R.id.txtEndDate);
		edSearch = findViewById(R.id.edSearch);

		listView = findViewById(R.id.listView);

		//========================== List View #================================

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}
		});

		//============================= Change Date=======================
		txtStartDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myDatePicker(txtStartDate, true);
			}
		});

		txtEndDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myDatePicker(txtEndDate, false);
			}
		});


		//=========================== Get Intent ===========================
		try {
			// getStringExtra returns null when the extra is missing, and the concatenation turns
			// that into the text "null", which is why the check below tests for it too.
			sVchID = "" + getIntent().getStringExtra("V");
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (sVchID.equals("") || sVchID.equals("null")) {
			// finish() only schedules the close, so the setup below still runs.
			finish();
		}

		//=========================== set Date==========================
		dStartDate = ConvertDate.lastWeek();
		// The default range runs from ConvertDate.lastWeek() to now; the text views show
		// day-month-year while the service gets year-month-day.
		txtStartDate.setText(ConvertDate.getDateToDMY(dStartDate));
		sStartDate = ConvertDate.getDateToYMD(dStartDate);

		dEndDate = new Date();
		txtEndDate.setText(ConvertDate.getDateToDMY(dEndDate));
		sEndDate = ConvertDate.getDateToYMD(dEndDate);

		//=========================== Async Declear==================

		searchAsync = new SearchAsync();
		// Initial instances so callData, callSearch and onDestroy can call isCancelled() and
		// cancel() before any real task has run.
		dataAsync = new DataAsync();
		deleteAsync = new DeleteAsync();


		//========================== Text Search ===========================

		edSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit triggers a search; callSearch collapses bursts of typing into at most
				// one queued rerun.
				callSearch();
			}
		});

		// The first fetch; its onPostExecute runs the first search, which builds the adapter.
		callData();
	}


	//================================== My Date Picker =======================

	public void myDatePicker(final TextView txt, final boolean isStart) {
		// Asks for a date and, if it keeps start no later than end, stores it as the start or end
		// bound (chosen by isStart), updates txt and refetches; otherwise it only shows a toast.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final DatePicker datePicker = new DatePicker(List_Activity.this);

		alert.setTitle("Set Date");
		alert.setView(datePicker);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				int day = datePicker.getDayOfMonth();
				int month = datePicker.getMonth();

				// DatePicker months count from 0, so March comes back as 2 and becomes 3 here.
				month++;

				int year = datePicker.getYear();
				// Day-month-year without zero padding, the form handed to
				// ConvertDate.getDateFromDMY.
				String mDate = day + "-" + month + "-" + year;

				Date date = ConvertDate.getDateFromDMY(mDate);


				if (isStart) {
					// Besides the millisecond comparison, the same calendar day in year-month-day
					// form is accepted, since a stored Date may carry a time of day (dEndDate
					// starts as the current moment); an empty end bound accepts any start.
					if (date.getTime() <= dEndDate.getTime() || ConvertDate.getDateToYMD(date).equals(sEndDate) || sEndDate.equals("")) {
						sStartDate = ConvertDate.getDateToYMD(date);
						txt.setText(ConvertDate.getDateToDMY(date));
						dStartDate = date;

						// A new range needs a new fetch; callData replaces any running fetch.
						callData();
					} else {
						ToastMsg.mToastMsg(List_Activity.this.getApplicationContext(), "Please select start date less than end Date", Toast.LENGTH_LONG);
					}


				} else {


					// Mirror of the start check: the end may equal the start day even if the
					// stored start Date has a later time of day.
					if (date.getTime() >= dStartDate.getTime() || ConvertDate.getDateToYMD(date).equals(sStartDate) || sStartDate.equals("")) {
						sEndDate = ConvertDate.getDateToYMD(date);
						txt.setText(ConvertDate.getDateToDMY(date));
						dEndDate = date;

						callData();
					} else {
						ToastMsg.mToastMsg(List_Activity.this.getApplicationContext(), "Please select end date greater than start Date", Toast.LENGTH_LONG);
					}

				}
			}
		});

		alert.show();
	}


	//==================================== Stop Asynktask ========================
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Each task works on this activity's views, so it is cancelled once the activity is gone.
		if (!dataAsync.isCancelled()) {
			dataAsync.cancel(true);
		}

		if (!searchAsync.isCancelled()) {
			searchAsync.cancel(true);
		}

		if (!deleteAsync.isCancelled()) {
			deleteAsync.cancel(true);
		}

		// A cancelled task skips onPostExecute, so its progress dialog is dismissed here.
		if (dataAsync.pd != null && dataAsync.pd.isShowing()) {
			dataAsync.pd.dismiss();
		}
		if (deleteAsync.pd != null && deleteAsync.pd.isShowing()) {
			deleteAsync.pd.dismiss();
		}
	}


	//===================================== Call Edit =========================

	public void callEdit(int poss) {

		// Hands the chosen entry's T_id and the voucher id back as this activity's result; poss
		// indexes dataArray, the rows currently shown.
		Intent intnt = new Intent();
		intnt.putExtra("TID", dataArray.get(poss).get("T_id"));
		intnt.putExtra("VCHID", sVchID);
		setResult(RESULT_OK, intnt);
		finish();
	}


	//===================================== Call Delete =========================


	public void callDelete(final int poss) {

		// The position is stored now and resolved to a map only when Yes is pressed.
		selectedPoss = poss;

		new AlertDialog.Builder(this)
			.setTitle("Delete")
			.setMessage("Are you sure you want to delete?")
			.setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {



					try {
						// The map object itself is kept, because DeleteAsync removes it from
						// dataArray by equality and adds it to deletedArray after success.
						selectedMap = dataArray.get(selectedPoss);

						if (!deleteAsync.isCancelled()) {
							deleteAsync.cancel(true);
						}

						// Each confirmation starts a new task after stopping any previous one,
						// since a task instance runs only once.
						deleteAsync = new DeleteAsync();
						deleteAsync.execute();
					} catch (Exception e) {
						e.printStackTrace();
					}

					dialog.dismiss();
				}
			}).setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		}).show();


	}

	//================================== Call  Data =======================

	public void callData() {
		if (!dataAsync.isCancelled()) {
			dataAsync.cancel(true);
		}

		// Same one-run rule as for deletes: the old fetch is cancelled and a fresh task started.
		dataAsync = new DataAsync();
		dataAsync.execute();
	}

	//================================== Get Data From Svc ===========================

	private class DataAsync extends AsyncTask<Void, Void, Void> {
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// ================ Internet Policy ============================== //
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);

			pd = new ProgressDialog(List_Activity.this);
			pd.setMessage("Please Wait...");
			pd.setCancelable(false);
			pd.setCanceledOnTouchOutside(false);
			pd.show();

			// Cleared at the start of each fetch: the new reply reflects the server after any
			// deletes, so earlier deleted maps are no longer needed to hide rows.
			dataArray = new ArrayList<HashMap<String, String>>();
			deletedArray = new ArrayList<HashMap<String, String>>();


		}

		@Override
		protected Void doInBackground(Void... arg0) {

			try {
				List<OB> params = new ArrayList<OB>();
				// Sent fields are the logged-in UID from the session, the voucher id and the two
				// year-month-day bounds; the list's string form is what goes to the service.
				params.add(OB.SetData("UID", MySession.getLogin(List_Activity.this.getApplicationContext(), "UID")));
				params.add(OB.SetData("Vch_id", sVchID));
				params.add(OB.SetData("StartDate", sStartDate));
				params.add(OB.SetData("EndDate", sEndDate));


				Log.e("List  Para", "-" + params.toString());
				// Result is kept as a field because SearchAsync re-parses it on every filter. If
				// the call throws, Result is cleared, so no earlier range's rows stay shown.
				Result = "" + GetDataFromSVC.GetData("ED", params.toString(), "storeA_GetList");
				Log.e("List Result", "-" + Result);

				// dataArray is also filled here, but SearchAsync replaces it once this task ends.
				dataArray = GetJsonData.getData(Result, "ECOUNT");

			} catch (Exception e) {
				e.printStackTrace();
				Result = "";
			}


			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			// The service never answers "" when it succeeds.
			if (Result.equals("")) {
				ToastMsg.mToastMsg(List_Activity.this.getApplicationContext(), "!Oops something went wrong, please try again.", Toast.LENGTH_LONG);
			}

			// The adapter is built only by SearchAsync, so the fetch ends by applying the current
			// filter text to the new Result, even after a failure.
			callSearch();

		}
	}

	//================================== Start search, or queue it if one is running ===========================
	public void callSearch() {
		// Only one SearchAsync runs at a time. Example: typing "ab" quickly starts a search for
		// "a"; the "b" edit only sets isPending, and when the "a" search ends it starts another
		// that reads "ab".
		if (!isSearching) {
			isSearching = true;
			isPending = false;
			if (!searchAsync.isCancelled()) {
				searchAsync.cancel(true);
			}
			searchAsync = new SearchAsync();
			searchAsync.execute();
		} else {
			isPending = true;
		}
	}

	//================================= Sequance for searching data from arrayl =============================

	private class SearchAsync extends AsyncTask<Void, Void, Void> {

		String sSearch = "";
		// Filled in the background and made dataArray in onPostExecute, so until then taps and
		// deletes index the list the adapter shows.
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			// The text is read here, on the main thread, because doInBackground must not touch
			// views; it is lowercased so the match ignores case.
			sSearch = "" + edSearch.getText().toString().toLowerCase();

		}

		@Override
		protected Void doInBackground(Void... params) {

			// Works from the raw reply each time rather than from dataArray, so clearing the
			// filter brings back rows an earlier filter dropped.
			ArrayList<HashMap<String, String>> tempArray = GetJsonData.getData(Result, "ECOUNT");

			for (int i = 0; i < tempArray.size(); i++) {


				HashMap<String, String> map = tempArray.get(i);


				// The match runs against the row's values only, so a key name such as "AccountName"
				// matches nothing. An empty search keeps every row.
				if (map.values().toString().toLowerCase().contains(sSearch) || sSearch.equals("")) {

					boolean isNotDeleted = true;

					// Linear scan with HashMap.equals, costing rows times deleted maps; any match
					// hides the row.
					for (int j = 0; j < deletedArray.size(); j++) {
						if (map.equals(deletedArray.get(j))) {
							isNotDeleted = false;
							break;
						}
					}

					if (isNotDeleted) {
						rows.add(map);
					}
				}

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// The new list becomes dataArray and is shared with the new adapter, which DeleteAsync
			// relies on when it removes a row.
			dataArray = rows;
			listAdapter = new List_Adapter(List_Activity.this, dataArray);
			listAdapter.notifyDataSetChanged();
			listView.setAdapter(listAdapter);


			isSearching = false;

			// A change that arrived during this search is applied now, reading the latest text.
			if (isPending) {
				isPending = false;
				callSearch();
			}
		}
	}

	//=================================== Delete  from voucher ="===================

	private class DeleteAsync extends AsyncTask<Void, Void, Void> {

		ProgressDialog pd;
		String sResult = "";

		@Override
		protected void onPreExecute() {

			// ================ Internet Policy ============================== //
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);

			pd = new ProgressDialog(List_Activity.this);
			pd.setMessage("Please Wait...");
			pd.setCancelable(false);
			pd.setCanceledOnTouchOutside(false);
			pd.show();

			super.onPreExecute();

		}

		@Override
		protected Void doInBackground(Void... params) {

			try {

				List<OB> params1 = new ArrayList<OB>();
				params1.add(OB.SetData("UID", MySession.getLogin(getApplicationContext(), "UID")));
				params1.add(OB.SetData("Vch_id", sVchID));
				// The entry comes from the map captured at confirmation, not from a position, so a
				// list rebuilt meanwhile does not change which T_id is deleted.
				params1.add(OB.SetData("T_id", selectedMap.get("T_id")));

				Log.e("List  Para", "-" + params1.toString());
				sResult = "" + GetDataFromSVC.GetData("ED", params1.toString(), "storeA_VoucherDelete");
				Log.e("List Result", "-" + sResult);


			} catch (Exception e) {
				// On an exception sResult stays empty, which onPostExecute treats as failure.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}

			// Success is any reply containing "success" in any letter case.
			if (sResult.toLowerCase().contains("success")) {
				// Recorded so the next SearchAsync, which re-parses Result, keeps this row hidden
				// until the next fetch.
				deletedArray.add(selectedMap);
				// Removing the row from the list the adapter shares lets notifyDataSetChanged()
				// update the view without rebuilding it.
				dataArray.remove(selectedMap);
				listAdapter.notifyDataSetChanged();
			} else {
				ToastMsg.mToastMsg(getApplicationContext(), "!Oops something went wrong, please try again.", Toast.LENGTH_LONG);
			}

		}
	}
}
