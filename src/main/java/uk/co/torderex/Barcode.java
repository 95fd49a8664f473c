/*
 * Starts a barcode scan as soon as the screen opens. After a successful scan, it sets the scanned
 * text as the barcode of the assets tied to the "jid" job and logs the scan in barcodeUpdate with
 * the user id and a timestamp. The activity finishes after any result, and at once if the scanner
 * cannot start.
 */
package uk.co.torderex;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.Toast;

import com.torderex.common.MenuActivity;
import com.torderex.common.MyClass;
import com.torderex.common.OpenHelper;

public class Barcode extends MenuActivity {

	String jid;

	MyClass myClass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.barcode);
		Intent i = getIntent();
		
		jid = i.getStringExtra("jid");
		
		myClass = new MyClass();

		// Request code 0 must match the check in onActivityResult.
		if (!MyClass.startBarcodeScanner(this, 0))
			finish();

	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Other request codes and cancelled scans skip the database writes, but finish still runs.
		if (requestCode == 0) {

			if (resultCode == RESULT_OK) {

				String contents = intent.getStringExtra("SCAN_RESULT");

				intent.getStringExtra("SCAN_RESULT_FORMAT");

				Toast.makeText(this,"Barcode:" + contents + "\nSaved successfully." ,Toast.LENGTH_LONG).show();

				// Handle successful scan

				new OpenHelper();
				SQLiteDatabase db = OpenHelper.getDataHelper(this);
				// Updates every asset whose aid appears in a jobs row with this jid.
				db.execSQL("update Assets set barcode = ?"
						+ " where aid in (select aid from jobs where jid = ?)",
						new Object[]{contents, jid});
				// The scanned value is logged in the nfc column.
				db.execSQL("insert into barcodeUpdate (uid, jid, nfc, tstamp) values (?, ?, ?, ?)",
						new Object[]{myClass.getUserId(this), jid, contents, MyClass.getCurrentTimeStamp()});

			}

		}

		finish();

	}

}
