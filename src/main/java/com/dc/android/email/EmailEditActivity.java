/*
 * Lists the stored email accounts, showing each address with its SMTP host, or a placeholder
 * string when it has none. A header shows the count out of MAX_ACCOUNTS and enables the add button
 * only below that limit. Accounts are reloaded from EmailAccountDbHelper in onCreate and again on
 * every onResume. The reload refills the one results list that the SimpleAdapter holds and writes
 * the account and SMTP counts to preferences. Tapping a row opens EmailShowActivity for that
 * address. Audio focus is taken in onResume and released in onPause.
 */
package com.dc.android.email;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dc.android.R;
import com.dc.android.constants._CONSTANTS;
import com.dc.android.util.AudioFocusManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EmailEditActivity extends ListActivity {

    /**
     * The adapter keeps this same list. Reloads must clear and refill it, because assigning a new
     * list would leave the adapter showing the old rows.
     */
    private ArrayList<Map<String, String>> results = null;
    View addNewEmail;
    TextView addEmailTitleView, addEmailSummaryView;
    /**
     * Caches the header's own text the first time through. A base title T then becomes "T (2/4)",
     * and a later call starts again from T instead of from "T (2/4)".
     */
    private String addEmailTitle = "";
    Button addSmtp;
    Button deleteEmail;
    View.OnClickListener dialogButtonListener;

    /**
     * At 4 accounts the add button and the header title are disabled.
     */
    private static int MAX_ACCOUNTS = 4;

    int mNumAccounts = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Be sure to call the super class.
        super.onCreate(savedInstanceState);

        results = new ArrayList<Map<String, String>>();
        // Runs before setContentView because loading touches only results and preferences, not
        // views.
        loadEmailAccountsFromSQL(this.getApplicationContext());

        setContentView(R.layout.email_edit_layout);
        // Must come after setContentView, since it looks up the header views.
        setNumberOfAccounts();

        SimpleAdapter simpleAdapter = new SimpleAdapter(this, results, R.layout.email_edit_list_item,
            new String[] { "EMAIL", "SMTP" }, new int[] { R.id.item_title, R.id.item_summary });
        setListAdapter(simpleAdapter);
    }

    private void setNumberOfAccounts() {
        addEmailTitleView = (TextView) findViewById(R.id.header_title);
        addEmailSummaryView = (TextView) findViewById(R.id.header_summary);

        addNewEmail = findViewById(R.id.add_email_button);

        if (addEmailTitle.equals(""))
            addEmailTitle = addEmailTitleView.getText().toString();
        String title = addEmailTitle + " (" + mNumAccounts + "/" + MAX_ACCOUNTS + ")";
        addEmailTitleView.setText(title);

        if (mNumAccounts >= MAX_ACCOUNTS) {
            addNewEmail.setEnabled(false);
            addEmailTitleView.setEnabled(false);
        } else {
            addNewEmail.setEnabled(true);
            addEmailTitleView.setEnabled(true);
            // Each call with room left sets a fresh listener, which replaces the one before it.
            addNewEmail.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent emailProviderListIntent = new Intent(EmailEditActivity.this, EmailProviderListActivity.class);
                    startActivity(emailProviderListIntent);
                }
            });
        }
    }

    private void loadEmailAccountsFromSQL(Context context) {
        // Resetting the count and the list lets each resume rebuild them from scratch.
        mNumAccounts = 0;
        results.clear();

        EmailAccountDbHelper myDBHelper = new EmailAccountDbHelper(context);
        EmailAccount[] accounts = myDBHelper.getEmailAccountList();

        int numSMTP = 0;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (accounts != null) {
            for (int i = 0; i < accounts.length; i++) {
                // A null array entry or any other failure here skips that row, which is then
                // neither listed nor counted.
                try {
                    String email = accounts[i].getEmail();
                    String smtp = accounts[i].getSmtpHost();
                    Log.i("DC", "loadEmailAccountsFromSQL  email: " + email + " smtp " + smtp);
                    // A null or empty host shows the placeholder and is not added to the SMTP
                    // count.
                    if (smtp == null || smtp.equals(""))
                        smtp = this.getString(R.string.email_no_smtp);
                    else
                        numSMTP += 1;

                    Map<String, String> map = new HashMap<String, String>();
                    map.put("EMAIL", email);
                    map.put("SMTP", smtp);
                    results.add(map);
                    mNumAccounts++;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The counts are written only when the database returned an array, so a failed load
            // leaves the earlier stored values.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(_CONSTANTS.NUM_EMAIL_ACCOUNTS, mNumAccounts);
            editor.putInt(_CONSTANTS.SMTP_SETUP, numSMTP);
            editor.commit();
        }
        else {
            Log.e("DC", "cursor is null");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (!results.get(position).equals(getText(R.string.noAccts).toString().trim())) {
            Intent emailSetup = new Intent(EmailEditActivity.this, EmailShowActivity.class);
            // The row's plain email address is passed under the extra "account".
            emailSetup.putExtra("account", results.get(position).get("EMAIL"));
            startActivity(emailSetup);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v("DC", "EmailEdit.onResume");

        AudioFocusManager.getAudioFocus(this);

        // Picks up accounts added, edited or deleted in screens opened from here, and the header
        // is then redrawn with the new count.
        loadEmailAccountsFromSQL(this.getApplicationContext());
        setNumberOfAccounts();

        ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v("DC", "EmailEdit.onPause");

        AudioFocusManager.releaseAudioFocus();
    }

}
