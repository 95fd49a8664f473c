package uk.co.torderex;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Signs the user in or out (extra "Attendance" = "SignIn" or "SignOut") by the site's NFC tag.
 * The scan is stored in misc_scan with the attendance value as its type.
 */
public class AttendanceReader extends ELogNFCTagReader {
	private String attendance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		attendance = getIntent().getStringExtra("Attendance");
		setTitle(attendance.equals("SignIn") ? "Sign in" : "Sign out");
		if (mAdapter != null)
			((TextView) findViewById(R.id.nfc_msg)).setText("Touch the site's NFC tag to " + getTitle().toString().toLowerCase() + ".");
	}

	@Override
	void onTagRead(String value) {
		saveScan(value, attendance);
		Toast.makeText(this, getTitle() + " recorded.", Toast.LENGTH_LONG).show();
		finish();
	}
}
