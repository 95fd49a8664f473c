/*
 * Shows one sub-asset's fields read-only, lets the user unlock them, and writes the edits to the
 * local database. onCreate takes the thirteen-string row list built by SubAssets and the job id,
 * fills the fields with setEditTextData and locks them with setEditTextVisibleGone. The edit icon
 * unlocks the fields. Cancel refills them from the unchanged row list and relocks them. Done
 * relocks them and calls saveEditTextData, which writes condition and risk to Assets_sub_history
 * and the rest to Assets_sub, starts a background upload when connected, and closes the screen.
 * Tapping the barcode field starts a scanner whose result returns through onActivityResult.
 */
package uk.co.torderex;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torderex.common.MenuActivity;
import com.torderex.common.MyClass;
import com.torderex.common.MyDialog;
import com.torderex.common.OpenHelper;

import java.util.ArrayList;

public class SubAssetsInfo extends MenuActivity {

	EditText sub_assets_location_et, condition_et, risk_et, model_no_et,
			serial_no_et, sub_asset_name_et, type_tag_et, description_et,
			notes_et;

	MyClass myClass;

	ImageView edit_iv, done_iv, cancel_iv;
	/**
	 * Row list from SubAssets: 0 loc, 1 said, 2 cond, 3 risk, 4 model, 5 serialno, 6 sname, 7
	 * stype, 8 sdescr, 9 notes, 10 hiid, 11 jid, 12 barcode.
	 */
	ArrayList<String> assetsListData;

	/**
	 * Job id from the intent, "0" when absent; it is written only into newly inserted history
	 * rows.
	 */
	String jid;

	TextView tvBarcode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Sub Assets Info");
		setContentView(R.layout.sub_assets_info);

		myClass = new MyClass();

		sub_assets_location_et = (EditText) findViewById(R.id.EditText08);
		condition_et = (EditText) findViewById(R.id.EditText07);
		risk_et = (EditText) findViewById(R.id.EditText06);
		model_no_et = (EditText) findViewById(R.id.EditText05);
		serial_no_et = (EditText) findViewById(R.id.EditText04);
		sub_asset_name_et = (EditText) findViewById(R.id.EditText03);
		type_tag_et = (EditText) findViewById(R.id.EditText02);
		description_et = (EditText) findViewById(R.id.EditText01);
		notes_et = (EditText) findViewById(R.id.editText1);

		edit_iv = (ImageView) findViewById(R.id.imageView4);
		done_iv = (ImageView) findViewById(R.id.imageView3);
		cancel_iv = (ImageView) findViewById(R.id.imageView2);

		tvBarcode = (TextView) findViewById(R.id.etBarcode);

		tvBarcode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Launch the external barcode scanner
				MyClass.startBarcodeScanner(SubAssetsInfo.this, 0);
			}
		});
		
		edit_iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setEditTextVisible();
			}
		});

		cancel_iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing on this screen changes assetsListData, so refilling from it restores the
				// values the screen opened with, discarding typed edits.
				setEditTextData();
				setEditTextVisibleGone();
			}
		});

		done_iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Locking first does not lose input, since saveEditTextData reads the field text
				// afterwards; it also ends the activity.
				setEditTextVisibleGone();
				
				saveEditTextData();
			}
		});

		Intent intent = getIntent();

		// The launching intent must carry this list; the header below reads indices 1 and 0 from
		// it without a check.
		assetsListData = intent.getStringArrayListExtra("assetsListData");
		
		Log.e("assetsListData", assetsListData+">>>>");
		
		jid = intent.getStringExtra("jid");
		if(jid==null)
			jid="0";
		
		TextView id_location = (TextView) findViewById(R.id.TextView05);
		id_location.setText(assetsListData.get(1) + " - "
				+ assetsListData.get(0));

		setEditTextVisibleGone();
		setEditTextData();
	}

	void saveEditTextData()
	{
		String location=sub_assets_location_et.getText().toString();
		String codition=condition_et.getText().toString();
		String risk=risk_et.getText().toString();
		String model_no= model_no_et.getText().toString();
		String serial_no=serial_no_et.getText().toString();
		String sa_name=sub_asset_name_et.getText().toString();
		String type=type_tag_et.getText().toString();
		String desc=description_et.getText().toString();
		String note=notes_et.getText().toString();
		String barcode = tvBarcode.getText().toString();
		
		new OpenHelper();
		SQLiteDatabase db = OpenHelper.getDataHelper(SubAssetsInfo.this);
		ContentValues values;
		
		// No history id yet: create a history row, otherwise update it
		String hid=assetsListData.get(10).trim();
		if(hid.equals(""))
		{
			values=new ContentValues();
			values.put("jid", jid);
			values.put("said",assetsListData.get(1)); 
			values.put("uid", myClass.getUserId(SubAssetsInfo.this));
			values.put("hdate", MyClass.getCurrentTimeStamp());
			values.put("src","P");
			values.put("risk", risk);
			values.put("cond", codition);
			// IsSynced is set to "0" on every write in this method: the insert, the history update
			// and the Assets_sub update.
			values.put("IsSynced","0");
			db.insert("Assets_sub_history", null, values);
		}
		else
		{
			values=new ContentValues();
			values.put("risk", risk);
			values.put("cond", codition);
			values.put("IsSynced","0");
			db.update("Assets_sub_history", values, "hiid=?",new String[]{hid});
		}	
		
		db = OpenHelper.getDataHelper(SubAssetsInfo.this);
		values=new ContentValues();
		values.put("loc", location);
		values.put("notes", note);
		values.put("model", model_no);
		values.put("serialno", serial_no);
		values.put("sname", sa_name);
		values.put("sdescr", desc);
		values.put("stype", type);
		values.put("barcode", barcode);
		
		values.put("IsSynced","0");
		// The update is keyed by said (index 1), so only this sub-asset's row changes; the history
		// fields are not part of it.
		db.update("Assets_sub", values, "said=?",new String[]{assetsListData.get(1)});
		
		// The upload runs off the UI thread and only when isConnected returns true; the activity
		// finishes without waiting, and the thread gets the application context, which outlives
		// this activity.
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (myClass.isConnected(getApplicationContext()) == true) {
					UploadDataClass uploadDataClass = new UploadDataClass(
							getApplicationContext());
					uploadDataClass.subAssetsUpload(getApplicationContext());
				}
			}
		}).start();
		// Closing returns to SubAssets, whose onResume reloads the list, so the saved values
		// appear there.
		finish();
	}
	
	/**
	 * Fills each field from its index in the row list; indices 10 and 11 are not shown, and
	 * concatenating with "" turns a null element into the text "null".
	 */
	void setEditTextData() {
		sub_assets_location_et.setText(""+assetsListData.get(0));
		condition_et.setText(""+assetsListData.get(2));
		risk_et.setText(""+assetsListData.get(3));
		model_no_et.setText(""+assetsListData.get(4));
		serial_no_et.setText(""+assetsListData.get(5));
		sub_asset_name_et.setText(""+assetsListData.get(6));
		type_tag_et.setText(""+assetsListData.get(7));
		description_et.setText(""+assetsListData.get(8));
		notes_et.setText(""+assetsListData.get(9));
		tvBarcode.setText(""+assetsListData.get(12));
	}

	/**
	 * Disables every field, clears its background and leaves only the edit icon visible;
	 * setEditTextVisible does the exact reverse.
	 */
	void setEditTextVisibleGone() {
		sub_assets_location_et.setEnabled(false);
		sub_assets_location_et
				.setBackgroundResource(android.R.color.transparent);

		condition_et.setEnabled(false);
		condition_et.setBackgroundResource(android.R.color.transparent);

		risk_et.setEnabled(false);
		risk_et.setBackgroundResource(android.R.color.transparent);

		model_no_et.setEnabled(false);
		model_no_et.setBackgroundResource(android.R.color.transparent);

		serial_no_et.setEnabled(false);
		serial_no_et.setBackgroundResource(android.R.color.transparent);

		sub_asset_name_et.setEnabled(false);
		sub_asset_name_et.setBackgroundResource(android.R.color.transparent);

		type_tag_et.setEnabled(false);
		type_tag_et.setBackgroundResource(android.R.color.transparent);

		description_et.setEnabled(false);
		description_et.setBackgroundResource(android.R.color.transparent);

		notes_et.setEnabled(false);
		notes_et.setBackgroundResource(android.R.color.transparent);
		tvBarcode.setEnabled(false);
		tvBarcode.setBackgroundResource(android.R.color.transparent);

		done_iv.setVisibility(View.GONE);
		cancel_iv.setVisibility(View.GONE);
		edit_iv.setVisibility(View.VISIBLE);

	}

	void setEditTextVisible() {
		done_iv.setVisibility(View.VISIBLE);
		cancel_iv.setVisibility(View.VISIBLE);
		edit_iv.setVisibility(View.GONE);

		sub_assets_location_et.setEnabled(true);
		sub_assets_location_et.setBackgroundResource(R.drawable.text_bg);

		condition_et.setEnabled(true);
		condition_et.setBackgroundResource(R.drawable.text_bg);

		risk_et.setEnabled(true);
		risk_et.setBackgroundResource(R.drawable.text_bg);

		model_no_et.setEnabled(true);
		model_no_et.setBackgroundResource(R.drawable.text_bg);

		serial_no_et.setEnabled(true);
		serial_no_et.setBackgroundResource(R.drawable.text_bg);

		sub_asset_name_et.setEnabled(true);
		sub_asset_name_et.setBackgroundResource(R.drawable.text_bg);

		type_tag_et.setEnabled(true);
		type_tag_et.setBackgroundResource(R.drawable.text_bg);

		description_et.setEnabled(true);
		description_et.setBackgroundResource(R.drawable.text_bg);

		notes_et.setEnabled(true);
		notes_et.setBackgroundResource(R.drawable.text_bg);
		
		tvBarcode.setEnabled(true);
		tvBarcode.setBackgroundResource(R.drawable.text_bg);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    // Only results for request code 0, which the barcode field's click starts, are handled.
	    if (requestCode == 0) {
	        if (resultCode == RESULT_OK) {
	            String contents = intent.getStringExtra("SCAN_RESULT");
	            intent.getStringExtra("SCAN_RESULT_FORMAT");
	            // The limit counts the trimmed text, e.g. 16 characters bring up the dialog and
	            // leave the field unchanged, while 15 are accepted; the value shown keeps its
	            // untrimmed spacing.
	            if(contents.trim().length()>15)
	            {
	            	MyDialog myDialog = new MyDialog();
	    			myDialog.activity= this;
	    			myDialog.context = this;
	    			myDialog.title="TordeRex";
	    			myDialog.msg="Please select barcode with maximum 15 character.";
	    			Dialog dialog = myDialog.onCreateDialog(0);
	    			dialog.show();
	            }
	            else
	            	tvBarcode.setText(""+contents);
	        }
	    }
	}

}
