/*
 * onCreate reads the point key from the intent and looks up the expected code once. onTagRead, the
 * override that receives each tag's value, compares it with that code. A match or a confirmed
 * Unable both go through markPoint, which writes the point and ends the screen.
 */
package uk.co.torderex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torderex.common.MyClass;
import com.torderex.common.OpenHelper;

/**
 * NFC twin of BarcodePatrol: the point (schedule_id, point_id and sort together) is complete when
 * the tag touched carries the code stored in its barcode column.
 */
public class NFCPatrol extends ELogNFCTagReader {
	private String jid, isLastRecord, schedule_id, point_id, sort, barcode;
	private MyClass myClass;

	/**
	 * Sets the inherited layout field in the constructor, so it already holds this screen's layout
	 * before super.onCreate runs.
	 */
	public NFCPatrol() {
		layout = R.layout.nfc_patrol;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("NFC Patrol");
		Intent intent = getIntent();
		jid = intent.getStringExtra("jid");
		isLastRecord = intent.getStringExtra("isLastRecord");
		schedule_id = intent.getStringExtra("schedule_id");
		point_id = intent.getStringExtra("point_id");
		sort = intent.getStringExtra("sort");
		myClass = new MyClass();
		// Stays empty when no point row matches the three-part key; only the first matching row is
		// read.
		barcode = "";
		Cursor c = OpenHelper.getDataHelper(this).query("Job_patrol_schedule_points", new String[] { "barcode" },
				"schedule_id=? and point_id=? and sort=?", new String[] { schedule_id, point_id, sort }, null, null, null);
		try {
			if (c.moveToFirst())
				barcode = myClass.checkNull(c.getString(0));
		} finally {
			c.close();
		}
		((TextView) findViewById(R.id.TextView01)).setText("" + intent.getStringExtra("time"));
		((TextView) findViewById(R.id.textView2)).setText("Time alloted: " + intent.getStringExtra("time_allocate"));
		((TextView) findViewById(R.id.TextView05)).setText("Location: " + intent.getStringExtra("location"));

		findViewById(R.id.Button01).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(NFCPatrol.this).setTitle("TordeRex").setMessage("Are you sure?")
						.setCancelable(false)
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								markPoint("Y", "NOT_COMPLETE");
							}
						}).setNegativeButton("No", null).show();
			}
		});
		findViewById(R.id.Button02).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	void onTagRead(String value) {
		// The comparison is exact and case-sensitive. A mismatch only shows a toast and leaves the
		// screen open, so another tag can be touched.
		if (barcode.equals(value)) {
			Toast.makeText(this, "NFC tag successfull match.", Toast.LENGTH_LONG).show();
			markPoint("N", "COMPLETE");
		} else
			Toast.makeText(this, "NFC tag does not match this point. Please touch the right tag.", Toast.LENGTH_LONG).show();
	}

	/**
	 * unable and status go straight to the point update: "N" and COMPLETE for a matching tag, "Y"
	 * and NOT_COMPLETE for Unable. The caller then gets RESULT_OK with jid and isLastRecord echoed
	 * back, while Button02 finishes with no result.
	 */
	private void markPoint(String unable, String status) {
		myClass.update_job_patrol_schedule_points(this, unable, status, schedule_id, point_id, sort);
		Intent resultIntent = new Intent();
		resultIntent.putExtra("jid", jid);
		resultIntent.putExtra("isLastRecord", isLastRecord);
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}
}
