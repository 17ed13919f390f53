/*
 * Signs a user in as staff or party. The two tiles toggle isStaff and setType repaints them; the
 * login card checks that both fields are filled and starts LoginAsync, which sends the credentials
 * and type to the service and stores the whole reply in the session through
 * MySession.setLoginResult. Success is judged afterwards by reading UID back from the session: a
 * non-empty UID opens Home and closes this screen, anything else shows a toast.
 */
package com.prinelio;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.material.textfield.TextInputEditText;
import com.utils.GetDataFromSVC;
import com.utils.GetResources;
import com.utils.MyIntent;
import com.utils.MySession;
import com.utils.OB;
import com.utils.SetStatusBar;
import com.utils.ToastMsg;

import java.util.ArrayList;
import java.util.List;

public class Login extends AppCompatActivity {
	TextInputEditText edUsername,edPassword;
	CardView crdLogin;
	LoginAsync loginAsync;
	String sUsername="",sPassword="";
	//================ Key ===================
	public static final String key_UID = "UID";
	/**
	 * Names of session fields; key_UID is the one read to decide whether login succeeded.
	 */
	public static final String key_Name = "Name";
	public static final String key_Type = "Type";
	public static final String key_Location = "Location";
	public static final String key_RoleType = "RoleType";

	//======================== Staff & Party Selection variable=========================

	LinearLayout layStaff,layParty;
	TextView txtStaff,txtParty;
	/**
	 * true selects staff, false party; it decides both the highlighted tile and the Type value
	 * sent.
	 */
	boolean isStaff=true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		//================ Set Status Bar========================
		SetStatusBar.set(Login.this,R.color.colorPrimaryDark);



		edUsername = findViewById(R.id.edUsername);
		edPassword = findViewById(R.id.edPassword);

		crdLogin = findViewById(R.id.crdLogin);

		layStaff = findViewById(R.id.layStaff);
		layParty = findViewById(R.id.layParty);

		txtStaff = findViewById(R.id.txtStaff);
		txtParty = findViewById(R.id.txtParty);

		loginAsync = new LoginAsync();

		crdLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callLogin();
			}
		});

		//=============================== Select Staff & Party =======================

		layStaff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isStaff = true;
				setType();
			}
		});

		layParty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				isStaff = false;
				setType();
			}
		});

		// Paints the initial staff selection before any tap.
		setType();
	}




	//=============================== Set type Staff or Part ======================

	public void setType(){

		// The selected tile gets the blue border and accent text, the other the gray border and
		// dark gray text.
		if (isStaff){

			layParty.setBackgroundResource(R.drawable.gray_curv_boarder);
			layStaff.setBackgroundResource(R.drawable.blue_curv_boarder);

			txtParty.setTextColor(GetResources.getColor(getApplicationContext(),R.color.clr_Dark_Gray));
			txtStaff.setTextColor(GetResources.getColor(getApplicationContext(),R.color.colorAccent));


		}else {

			layParty.setBackgroundResource(R.drawable.blue_curv_boarder);
			layStaff.setBackgroundResource(R.drawable.gray_curv_boarder);

			txtParty.setTextColor(GetResources.getColor(getApplicationContext(),R.color.colorAccent));
			txtStaff.setTextColor(GetResources.getColor(getApplicationContext(),R.color.clr_Dark_Gray));

		}


	}

	//=================================== Stop Process ===================

	@Override
	public void onDestroy() {
		super.onDestroy();

		// A cancelled task skips onPostExecute, so it will not open Home after this screen is
		// gone.
		if (!loginAsync.isCancelled())
			loginAsync.cancel(true);
		// The cancelled task never reaches onPostExecute, so its dialog is closed here.
		if (loginAsync.pd != null && loginAsync.pd.isShowing())
			loginAsync.pd.dismiss();
	}

	//=========================== Validate User Credential =======================

	public void callLogin() {
		// The fields are checked in order, so only the first empty one gets an error and focus.
		sUsername = "" + edUsername.getText().toString();
		sPassword = "" + edPassword.getText().toString();

		if (sUsername.equals("")) {
			edUsername.setError("Please enter your username");
			edUsername.requestFocus();
		} else if (sPassword.equals("")) {
			edPassword.setError("Please enter your password");
			edPassword.requestFocus();
		} else {


			// A new instance for each attempt, since a task runs only once; a still-running
			// attempt is cancelled first.
			if (!loginAsync.isCancelled()) {
				loginAsync.cancel(true);
			}


			loginAsync = new LoginAsync();
			loginAsync.execute();
		}
	}

	//======================== Sequence for match username & password with database==========

	private class LoginAsync extends AsyncTask<Void, Void, Void> {
		ProgressDialog pd;
		String Result = "";

		@Override
		protected void onPreExecute() {

			// ================ Internet Policy ============================== //
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);

			pd = new ProgressDialog(Login.this);
			pd.setMessage("Please Wait...");
			pd.setCancelable(false);
			pd.setCanceledOnTouchOutside(false);
			pd.show();

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			List<OB> params = new ArrayList<OB>();

			params.add(OB.SetData("UserName", sUsername));
			params.add(OB.SetData("Password", sPassword));

			// The tile selected when the task runs decides the type sent.
			if (isStaff){
				params.add(OB.SetData("Type", "Staff"));
			}else {
				params.add(OB.SetData("Type", "Party"));
			}


			Result = ""
				+ GetDataFromSVC.GetData("ED", params.toString(),
				"storeA_Login");
			Log.e("Login Result", "-" + Result);

			// The reply is stored whatever it says; onPostExecute relies on this write having
			// happened before it reads UID.
			MySession.setLoginResult(getApplicationContext(), Result);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}

				// An empty UID in the session means the stored reply carried no signed-in user.
				if (!MySession.getLogin(Login.this.getApplicationContext(), key_UID).equals("")) {

					MyIntent.Goto(Login.this, Home.class);
					finish();
					// Zero resources turn off the transition animation for this switch.
					overridePendingTransition(0, 0);

				} else {
					ToastMsg.mToastMsg(getApplicationContext(), "!Oops something went wrong please try again.", Toast.LENGTH_LONG);
				}
		}
	}
}
