/*
 * Shows a list whose first row starts an empty ladder and whose later rows start one of five
 * built-in ladder templates. Either choice opens a naming dialog prefilled with the first free
 * "Ladder N" name found in the Documents/PLC Simulator folder. On OK it launches Main3Activity
 * with the file name and the ad flag, plus the template string for template rows, then finishes
 * itself. The ad flag comes from the launching intent and also decides whether the banner loads or
 * is hidden.
 */
package com.melvalin.simplc2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;

public class Main5Activity extends AppCompatActivity {
    /**
     * Read from the launching intent in onCreate, then passed on to Main3Activity by both dialogs
     * so the choice carries into the editor.
     */
    private boolean isNoAds = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main5);
        Toolbar myToolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(myToolbar);
        // getSupportActionBar() is non-null here only because setSupportActionBar ran on the line
        // above; the Up arrow it enables is handled by onSupportNavigateUp.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        Intent myIntent=getIntent();
        isNoAds= myIntent.getBooleanExtra("isNoAds", false);
        // Both dialogs list this folder and the editor saves into it.
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/PLC Simulator").mkdirs();

        // With ads on, a request is built and loaded; with ads off, the view is set to GONE so it
        // takes no layout space at all.
        AdView mAdView = findViewById(R.id.adView);
        if(!isNoAds){AdRequest.Builder adRequest = new AdRequest.Builder();
            adRequest.setRequestAgent("android_studio:ad_template");
            mAdView.loadAd(adRequest.build());}
        else{ mAdView.setVisibility(View.GONE);}

        final ListView listview = findViewById(R.id.templateList);

        // Click to Load Template
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The cast assumes each row view is a TextView; any other row view type would
                // throw ClassCastException here.
                TextView item = (TextView)view;
                Toast.makeText(getApplicationContext(), item.getText()+"at "+position, Toast.LENGTH_SHORT).show();

                // Row 0 means a blank ladder, so only rows from 1 up reach showTemplateDialog,
                // which subtracts 1 to index its template list.
                if (position == 0)
                    showNewLadderDialog();
                else
                    showTemplateDialog(position);
            }

        });
    }

    /**
     * Offers the next free default name and, on OK, opens the editor with no template extra, so
     * Main3Activity gets only a file name and the ad flag.
     */
    private void showNewLadderDialog() {

        final Intent myIntent = new Intent(this, Main3Activity.class);

        final Context DialogContext=getApplicationContext();

        final File moduleFolder=new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS) +"/PLC Simulator");
        File[] listFiles=moduleFolder.listFiles();
        // null when the folder is missing or can't be read: then no name is taken.
        if (listFiles==null) listFiles=new File[0];

        String s="";
        ArrayList<String> list = new ArrayList<String>();

        // Only the names are kept, so the free-name test below is an exact string match against
        // the folder's entries.
        for (int i=0;i<listFiles.length;i++){
            list.add(listFiles[i].getName());
        }
        // Tries "Ladder 1" up to "Ladder 999" and stops at the first name with no matching ".plc"
        // file. For example, if the folder holds "Ladder 1.plc" and "Ladder 2.plc", the loop tries
        // 1 and 2 and stops with s = "Ladder 3". If all 999 exist, s is left as "Ladder 999".
        for (int i=1;i<1000;i++){
            s="Ladder "+String.valueOf(i);
            if (list.contains(s+".plc")==false) {break;}
        }

        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(DialogContext);
        View mView = layoutInflaterAndroid.inflate(R.layout.newfile_dialog, null);
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(this);
        alertDialogBuilderUserInput.setView(mView);

        final EditText userInputDialogEditText = mView.findViewById(R.id.userInputDialog);
        userInputDialogEditText.setText(s);
        // Puts the cursor after the suggested name so the user can edit it straight away.
        userInputDialogEditText.setSelection(s.length());
        // Not cancelable, so the back key or a tap outside can't dismiss it; the user must press
        // OK or Cancel, and each path finishes the activity.
        alertDialogBuilderUserInput
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {

                                String stringMessage;
                                stringMessage = userInputDialogEditText.getText().toString();
                                // The extension is added here, so typing "Pump" sends "Pump.plc";
                                // the text is passed on as typed, with no check against the
                                // folder.
                                myIntent.putExtra("com.melvalin.plcsim3.MESSAGE2", stringMessage+".plc");
                                myIntent.putExtra("isNoAds",isNoAds);
                                startActivity(myIntent);

                                // Finishing after startActivity removes this screen from the back
                                // stack, so back from the editor skips the template list.
                                finish();
                            }
                        })

                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                // Cancel also finishes the activity, so leaving the dialog returns
                                // to the screen that opened this one rather than to the list.
                                dialog.cancel();
                                finish();
                            }
                        });

        AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
        alertDialogAndroid.show();
    }

    /**
     * Works like showNewLadderDialog but also passes the chosen template string under the
     * "template" extra; templateID is the clicked list position, 1 or more.
     */
    private void showTemplateDialog(final int templateID) {

        // Each entry is one ladder as a single string: braces around parenthesized, dash-separated
        // entries numbered in order from 0. The list order matters because list rows 1 to 5 select
        // indices 0 to 4.
        final ArrayList<String> stringArrayList = new ArrayList<>();

        // Template for list row 1, at index 0.
        stringArrayList.add(
                "{(0-2131230848-ic_no_contact-I1--false-true)" +
                    "(1-2131230847-ic_nc_contact-I2--false-false)" +
                    "(2-2131230869-ic_wire_contact---false-false)" +
                    "(3-2131230869-ic_wire_contact---false-false)" +
                    "(4-2131230869-ic_wire_contact---false-false)" +
                    "(5-2131230851-ic_out_coil-O1--false-false)" +
                    "(6-2131230848-ic_no_contact-O1--true-false)}");
        // Template for list row 2, at index 1.
        stringArrayList.add(
                "{(0-2131230848-ic_no_contact-I1--false-false)" +
                    "(1-2131230869-ic_wire_contact---false-false)" +
                    "(2-2131230869-ic_wire_contact---false-false)" +
                    "(3-2131230869-ic_wire_contact---false-false)" +
                    "(4-2131230869-ic_wire_contact---false-false)" +
                    "(5-2131230843-ic_latch_coil-M1--false-false)" +
                    "(6-2131230848-ic_no_contact-I2--false-false)" +
                    "(7-2131230869-ic_wire_contact---false-false)" +
                    "(8-2131230869-ic_wire_contact---false-false)" +
                    "(9-2131230869-ic_wire_contact---false-false)" +
                    "(10-2131230869-ic_wire_contact---false-false)" +
                    "(11-2131230868-ic_unlatch_coil-M1--false-false)" +
                    "(12-2131230848-ic_no_contact-M1--false-false)" +
                    "(13-2131230869-ic_wire_contact---false-false)" +
                    "(14-2131230869-ic_wire_contact---false-false)" +
                    "(15-2131230869-ic_wire_contact---false-false)" +
                    "(16-2131230869-ic_wire_contact---false-false)" +
                    "(17-2131230851-ic_out_coil-O1--false-false)}");
        // Template for list row 3, at index 2.
        stringArrayList.add(
                "{(0-2131230848-ic_no_contact-I1--false-false)" +
                    "(1-2131230869-ic_wire_contact---false-false)" +
                    "(2-2131230869-ic_wire_contact---false-false)" +
                    "(3-2131230869-ic_wire_contact---false-false)" +
                    "(4-2131230869-ic_wire_contact---false-false)" +
                    "(5-2131230831-ic_ctu_coil-C1-5-false-false)" +
                    "(6-2131230848-ic_no_contact-I2--false-false)" +
                    "(7-2131230869-ic_wire_contact---false-false)" +
                    "(8-2131230869-ic_wire_contact---false-false)" +
                    "(9-2131230869-ic_wire_contact---false-false)" +
                    "(10-2131230869-ic_wire_contact---false-false)" +
                    "(11-2131230859-ic_res_coil-C1--false-false)" +
                    "(12-2131230848-ic_no_contact-C1--false-false)" +
                    "(13-2131230869-ic_wire_contact---false-false)" +
                    "(14-2131230869-ic_wire_contact---false-false)" +
                    "(15-2131230869-ic_wire_contact---false-false)" +
                    "(16-2131230869-ic_wire_contact---false-false)" +
                    "(17-2131230851-ic_out_coil-O1--false-false)}");
        // Template for list row 4, at index 3.
        stringArrayList.add(
                "{(0-2131230848-ic_no_contact-I1--false-false)" +
                        "(1-2131230869-ic_wire_contact---false-false)" +
                        "(2-2131230869-ic_wire_contact---false-false)" +
                        "(3-2131230869-ic_wire_contact---false-false)" +
                        "(4-2131230869-ic_wire_contact---false-false)" +
                        "(5-2131230830-ic_ctd_coil-C1-5-false-false)" +
                        "(6-2131230848-ic_no_contact-I2--false-false)" +
                        "(7-2131230869-ic_wire_contact---false-false)" +
                        "(8-2131230869-ic_wire_contact---false-false)" +
                        "(9-2131230869-ic_wire_contact---false-false)" +
                        "(10-2131230869-ic_wire_contact---false-false)" +
                        "(11-2131230859-ic_res_coil-C1--false-false)" +
                        "(12-2131230848-ic_no_contact-C1--false-false)" +
                        "(13-2131230869-ic_wire_contact---false-false)" +
                        "(14-2131230869-ic_wire_contact---false-false)" +
                        "(15-2131230869-ic_wire_contact---false-false)" +
                        "(16-2131230869-ic_wire_contact---false-false)" +
                        "(17-2131230851-ic_out_coil-O1--false-false)}");
        // Template for list row 5, at index 4; it is the only template with 24 entries, numbered 0
        // to 23.
        stringArrayList.add(
                "{(0-2131230848-ic_no_contact-I1--false-false)" +
                    "(1-2131230869-ic_wire_contact---false-false)" +
                    "(2-2131230869-ic_wire_contact---false-false)" +
                    "(3-2131230869-ic_wire_contact---false-false)" +
                    "(4-2131230869-ic_wire_contact---false-false)" +
                    "(5-2131230866-ic_ton_coil-T1-5-false-false)" +
                    "(6-2131230848-ic_no_contact-T1--false-false)" +
                    "(7-2131230869-ic_wire_contact---false-false)" +
                    "(8-2131230869-ic_wire_contact---false-false)" +
                    "(9-2131230869-ic_wire_contact---false-false)" +
                    "(10-2131230869-ic_wire_contact---false-false)" +
                    "(11-2131230851-ic_out_coil-O1--false-false)" +
                    "(12-2131230848-ic_no_contact-I2--false-false)" +
                    "(13-2131230869-ic_wire_contact---false-false)" +
                    "(14-2131230869-ic_wire_contact---false-false)" +
                    "(15-2131230869-ic_wire_contact---false-false)" +
                    "(16-2131230869-ic_wire_contact---false-false)" +
                    "(17-2131230865-ic_tof_coil-T2-5-false-false)" +
                    "(18-2131230848-ic_no_contact-T2--false-false)" +
                    "(19-2131230869-ic_wire_contact---false-false)" +
                    "(20-2131230869-ic_wire_contact---false-false)" +
                    "(21-2131230869-ic_wire_contact---false-false)" +
                    "(22-2131230869-ic_wire_contact---false-false)" +
                    "(23-2131230851-ic_out_coil-O2--false-false)}");

        final Intent myIntent = new Intent(this, Main3Activity.class);

        final Context DialogContext=getApplicationContext();

        final File moduleFolder=new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS) +"/PLC Simulator");
        // As in showNewLadderDialog, a null listing is treated as an empty folder, so the search
        // below suggests "Ladder 1".
        File[] listFiles=moduleFolder.listFiles();
        if (listFiles==null) listFiles=new File[0];

        String s="";
        ArrayList<String> list = new ArrayList<String>();

        for (int i=0;i<listFiles.length;i++){
            list.add(listFiles[i].getName());
        }
        // The same first-free-name search as in showNewLadderDialog, so both paths suggest the
        // same default for the same folder contents.
        for (int i=1;i<1000;i++){
            s="Ladder "+String.valueOf(i);
            if (list.contains(s+".plc")==false) {break;}
        }

        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(DialogContext);
        View mView = layoutInflaterAndroid.inflate(R.layout.newfile_dialog, null);
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(this);
        alertDialogBuilderUserInput.setView(mView);

        final EditText userInputDialogEditText = mView.findViewById(R.id.userInputDialog);
        userInputDialogEditText.setText(s);
        userInputDialogEditText.setSelection(s.length());
        // The same non-cancelable OK/Cancel pair as the blank-ladder dialog; only the OK handler
        // differs, by adding the template.
        alertDialogBuilderUserInput
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {

                                String stringMessage;
                                stringMessage = userInputDialogEditText.getText().toString();
                                myIntent.putExtra("com.melvalin.plcsim3.MESSAGE2", stringMessage+".plc");
                                myIntent.putExtra("isNoAds",isNoAds);
                                // Position 0 is the blank row, so position 3, for example, picks
                                // index 2, the third template string.
                                myIntent.putExtra("template",stringArrayList.get(templateID-1));
                                startActivity(myIntent);

                                finish();
                            }
                        })

                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                                // As in the blank-ladder dialog, Cancel ends this activity, not
                                // just the dialog.
                                finish();
                            }
                        });

        AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
        alertDialogAndroid.show();
    }

    /**
     * Makes the toolbar Up arrow act like the back key; returning true marks the navigation as
     * handled.
     */
    @Override
    public boolean onSupportNavigateUp(){
        onBackPressed();
        return true;
    }
}
