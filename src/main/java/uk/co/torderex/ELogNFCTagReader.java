/*
 * Turns the screen into an NFC tag reader. onResume claims tag intents through foreground
 * dispatch, and the PendingIntent targets this same activity with SINGLE_TOP, so each tag arrives
 * at onNewIntent rather than starting a new instance. onNewIntent turns every NDEF message into
 * record views and hands the first view's tag string to onTagRead. When the touch-tracking
 * preference is 1, onTagRead stores that value through saveScan as an "NFC" row. onPause has to
 * release the dispatch that onResume took, because Android allows it only while the activity is in
 * front.
 */
package uk.co.torderex;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torderex.common.MenuActivity;
import com.torderex.common.MyClass;
import com.torderex.common.OpenHelper;

import uk.co.torderex.NFC.ELogNdefMessageParser;
import uk.co.torderex.NFC.ParsedELogNdefRecord;

/**
 * Reads NFC tags while the screen is in front (foreground dispatch) and shows their records. With
 * NFC touch tracking on (Settings), each tag touched is stored in misc_scan for upload.
 * NFCPatrol and AttendanceReader reuse the reading and give the value read their own meaning.
 */
public class ELogNFCTagReader extends MenuActivity {
	int layout = R.layout.elog_nfc_tag_reader;
	NfcAdapter mAdapter;
	private PendingIntent mPendingIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("NFC Tag Reader");
		setContentView(layout);
		// Null on devices without NFC hardware; every later use of mAdapter checks for null first.
		mAdapter = NfcAdapter.getDefaultAdapter(this);
		mPendingIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		if (mAdapter == null)
			((TextView) findViewById(R.id.nfc_msg)).setText("This device has no NFC reader.");
		else if (!mAdapter.isEnabled())
			showWirelessSettingsDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Null filters and tech lists mean every tag discovered while this screen is in front is
		// delivered here.
		if (mAdapter != null)
			mAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mAdapter != null)
			mAdapter.disableForegroundDispatch(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, getIntent would keep returning the intent that first started this
		// single-top activity.
		setIntent(intent);
		Parcelable[] msgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		// Tags that are not NDEF-formatted arrive without this extra, so they end here.
		if (msgs == null) {
			Toast.makeText(this, "This tag holds no data.", Toast.LENGTH_LONG).show();
			return;
		}
		// Every record is shown; the first record's value stands for the tag.
		LinearLayout records = (LinearLayout) findViewById(R.id.nfc_records);
		// Cleared on each tag so only the latest tag's records are shown.
		records.removeAllViews();
		String value = null;
		for (Parcelable msg : msgs) {
			for (ParsedELogNdefRecord record : ELogNdefMessageParser.parse((NdefMessage) msg)) {
				// The child count grows by one for each record added, across all messages of the
				// tag.
				View v = record.getView(this, getLayoutInflater(), records, records.getChildCount());
				records.addView(v);
				if (value == null)
					value = String.valueOf(v.getTag());
			}
		}
		// No scan is recorded when the messages produced no records.
		if (value != null)
			onTagRead(value);
	}

	void onTagRead(String value) {
		// A missing preference reads as 1, so tracking stays on until some other value is stored.
		if (getSharedPreferences("spTouchTracking", MODE_PRIVATE).getInt("spTouchTrackingOnOff", 1) == 1)
			saveScan(value, "NFC");
	}

	/** Stores one scan in misc_scan, which UploadDataClass.miscScanUpload sends. */
	void saveScan(String value, String type) {
		ContentValues values = new ContentValues();
		values.put("barcode", value);
		values.put("tstamp", MyClass.getCurrentTimeStamp());
		values.put("imei", MyClass.getImei(this));
		values.put("type", type);
		// There is no check for repeats, so touching the same tag twice queues two rows.
		OpenHelper.getDataHelper(this).insert("misc_scan", null, values);
	}

	/** Asks to turn NFC on, unless the user ticked "don't ask again". */
	private void showWirelessSettingsDialog() {
		// Only a stored "0" (after trimming) shows the dialog; any other value means the user
		// asked not to be asked again.
		if (!MyClass.getNFCRememberMe(this).trim().equals("0"))
			return;
		View dView = getLayoutInflater().inflate(R.layout.gps_dialog_view, null);
		final ImageView imgRememberMe = (ImageView) dView.findViewById(R.id.imgRememberMe);
		imgRememberMe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The image's tag holds the current state. Each tap flips it between "0" and "1"
				// and saves it at once, so the choice holds even if the dialog is then cancelled.
				String remember = imgRememberMe.getTag().toString().equals("0") ? "1" : "0";
				imgRememberMe.setImageResource(remember.equals("1") ? R.drawable.checkbox_checked : R.drawable.checkbox);
				imgRememberMe.setTag(remember);
				MyClass.setNFCRememberMe(ELogNFCTagReader.this, remember);
			}
		});
		new AlertDialog.Builder(this).setMessage(R.string.nfc_disabled).setView(dView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
					}
				})
				.setNegativeButton(android.R.string.cancel, null).show();
	}
}
