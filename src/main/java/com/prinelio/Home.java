/*
 * Shows the main menu after login: the title shows the stored name and location, and the session
 * "Type" picks the party menu or the staff menu. Each card opens its own screen, and some pass
 * string extras with it. At start, DataAsync asks the service for a "setup" answer on a worker
 * thread and stores it in the session under "Setup". The dataAsync field always holds the newest
 * task: dataAsync() cancels the old one before starting a new one, and onDestroy cancels it.
 * Logout stores an empty "LoginResult" and returns to Login, and leaving by Back needs two presses
 * within TIME_INTERVAL.
 */
package com.prinelio;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.utils.GetDataFromSVC;
import com.utils.MyIntent;
import com.utils.MySession;
import com.utils.OB;
import com.utils.SetStatusBar;

import java.util.ArrayList;
import java.util.List;

public class Home extends AppCompatActivity {

    /**
     * Time of the last Back press that showed the toast, in epoch milliseconds. It starts at 0, so
     * the first press can never exit.
     */
    private long mBackPressed;
    private static final int TIME_INTERVAL = 2000; // milliseconds, desired time passed between two back presses.
    public static final String key_CaratWeight = "CaratWeight";
    CardView crdInFromSupplier, crdOutForJobWork, crdInFromJobWork, crdRejectedGoods, crdReport1, crdReport2;
    CardView crdAdjustment, crdAddProduct, crdAllPartyReport, crdStockReportParty;
    ScrollView scrStaff, scrParty;
    CardView crdAllTransaction, crdAllReports;
    DataAsync dataAsync;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        SetStatusBar.set(this, R.color.colorPrimaryDark);

        ImageView imgLeft = findViewById(R.id.imgLeft);
        ImageView imgRight = findViewById(R.id.imgRight);
        TextView txtTitle = findViewById(R.id.txtTitle);
        imgLeft.setVisibility(View.GONE);

        imgRight.setImageResource(R.drawable.logout);

        // Adding "" turns a null session value into the text "null", which the checks below treat
        // as missing. Example: name present and location null gives "Name: X  " with no location
        // part.
        String myName = "" + MySession.getLogin(getApplicationContext(), "Name");
        String myLocation = "" + MySession.getLogin(getApplicationContext(), "Location");
        String str = "";
        if (!myName.equals("") && !myName.toLowerCase().equals("null"))
            str += "Name: " + myName + "  ";
        if (!myLocation.equals("") && !myLocation.toLowerCase().equals("null"))
            str += "Location: " + myLocation;
        txtTitle.setText(str);

        // Logout overwrites "LoginResult" with an empty string, opens Login and finishes this
        // screen. overridePendingTransition(0, 0) removes the switch animation.
        imgRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MySession.set(getApplicationContext(), "", "LoginResult");
                MyIntent.Goto(Home.this, Login.class);
                finish();
                overridePendingTransition(0, 0);
            }
        });



        crdInFromSupplier = findViewById(R.id.crdInFromSupplier);
        crdOutForJobWork = findViewById(R.id.crdOutForJobWork);
        crdInFromJobWork = findViewById(R.id.crdInFromJobWork);
        crdRejectedGoods = findViewById(R.id.crdRejectedGoods);
        crdReport1 = findViewById(R.id.crdReport1);
        crdReport2 = findViewById(R.id.crdReport2);

        crdAdjustment = findViewById(R.id.crdAdjustment);
        crdAddProduct = findViewById(R.id.crdAddProduct);
        crdAllPartyReport = findViewById(R.id.crdAllPartyReport);
        crdStockReportParty = findViewById(R.id.crdStockReportParty);

        scrStaff = findViewById(R.id.scrStaff);
        scrParty = findViewById(R.id.scrParty);

        crdAllTransaction = findViewById(R.id.crdAllTransaction);
        crdAllReports = findViewById(R.id.crdAllReports);

        // Creating the task here without running it keeps the field non-null, so onDestroy and
        // dataAsync() can call isCancelled() on it.
        dataAsync = new DataAsync();

        // Only "party", in any letter case, shows the party menu. Any other value, including a
        // missing one read as "null", shows the staff menu.
        String myType = "" + MySession.getLogin(getApplicationContext(), "Type");
        if (myType.toLowerCase().equals("party")) {
            scrStaff.setVisibility(View.GONE);
            scrParty.setVisibility(View.VISIBLE);
        } else {
            scrStaff.setVisibility(View.VISIBLE);
            scrParty.setVisibility(View.GONE);
        }

        crdInFromSupplier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Home.this, InFromSupplier.class);
                startActivity(intent);
            }
        });
        crdOutForJobWork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Home.this, OutForJobwork.class);
                startActivity(intent);
            }
        });
        crdInFromJobWork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Home.this, InFromJobwork.class);
                startActivity(intent);
            }
        });
        crdRejectedGoods.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Home.this, RejectedGoods.class);
                startActivity(intent);
            }
        });
        crdAdjustment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Home.this, AdjustmentGoods.class);
                startActivity(intent);
            }
        });
        crdAddProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Home.this, All_Party_Stock_Activity.class);
                // Put straight on the intent rather than in a Bundle; the receiving screen gets
                // the same string extra "IS" either way, here "0".
                intent.putExtra("IS", "0");
                startActivity(intent);
            }
        });


        crdReport1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Home.this, Job_Work_Party_Activity.class);
                Bundle b = new Bundle();
                b.putString("IS", "1");
                intent.putExtras(b);
                startActivity(intent);
            }
        });
        crdReport2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Home.this, Godown_Stock_Activity.class);
                startActivity(intent);
            }
        });
        crdAllPartyReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Home.this, All_Party_Stock_Activity2.class);
                Bundle b = new Bundle();
                b.putString("KEY", "1");
                intent.putExtras(b);
                startActivity(intent);
            }
        });
        crdStockReportParty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Home.this, Party_Stock_Activity.class);
                Bundle b = new Bundle();
                b.putString("IS", "1");
                // Passes the logged-in account's session "UID" and "Name" as the extras "AID" and
                // "ANAME".
                b.putString("AID", MySession.getLogin(Home.this.getApplicationContext(), "UID"));
                b.putString("ANAME", MySession.getLogin(Home.this.getApplicationContext(), "Name"));
                intent.putExtras(b);
                startActivity(intent);
            }
        });

        crdAllTransaction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Home.this, AllTransaction_Report.class);
                startActivity(intent);
            }
        });
        crdAllReports.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Home.this, All_Report.class);
                startActivity(intent);
            }
        });

        // Logs the stored login result at error level, then starts the setup fetch.
        Log.e("Login", "+" + MySession.getLoginResult(getApplicationContext()));
        dataAsync();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the worker if the fetch is still running. A task that already
        // finished is not cancelled, so it is still sent this call.
        if (!dataAsync.isCancelled())
            dataAsync.cancel(true);
    }

    /**
     * An AsyncTask instance can run only once, so each call cancels the current task and builds a
     * fresh one to execute.
     */
    public void dataAsync() {
        if (!dataAsync.isCancelled())
            dataAsync.cancel(true);
        dataAsync = new DataAsync();
        dataAsync.execute();
    }

    @Override
    public void onBackPressed() {
        // Example: a press at 10000 ms shows the toast and records 10000. A press at 11500 ms
        // passes the check (12000 > 11500) and exits. A press at 12500 ms instead shows the toast
        // again and restarts the window.
        if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
            super.onBackPressed();
            return;
        } else {
            Toast.makeText(getBaseContext(), "Tap once again to exit", Toast.LENGTH_SHORT).show();
        }
        mBackPressed = System.currentTimeMillis();
    }

    /**
     * Fetches the setup data once per execute() and writes it to the session. Result is kept only
     * for the length of the run.
     */
    private class DataAsync extends AsyncTask<Void, Void, Void> {
        String Result = "";

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread, so this permit-all policy turns off StrictMode
            // checks for the main thread and not for the worker.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            super.onPreExecute();
        }

        protected Void doInBackground(Void... param) {
            List myList = new ArrayList();
            // The request parameters are the session "UID" and the fixed Type "setup", sent as the
            // text from the list's toString().
            myList.add(OB.SetData("UID", MySession.getLogin(getApplicationContext(), "UID")));
            myList.add(OB.SetData("Type", "setup"));
            Log.e("setup Para", "-" + myList.toString());
            // "ED" and "storeA_MyQuery" are passed unchanged to GetDataFromSVC.GetData. Adding ""
            // turns a null return into the text "null", and that text passes the empty check
            // below.
            Result = "" + GetDataFromSVC.GetData("ED", myList.toString(), "storeA_MyQuery");
            Log.e("setup Result", "-" + Result);
            // This runs on the worker thread. A failed request answers "", which keeps the previous
            // "Setup".
            if (!Result.equals(""))
                MySession.set(Home.this.getApplicationContext(), Result, "Setup");
            return null;
        }

        /**
         * Nothing runs on the main thread after the fetch; the answer is only kept in the session
         * under "Setup".
         */
        protected void onPostExecute(Void result) {
        }
    }
}
