package uk.co.torderex;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torderex.common.MyClass;
import com.torderex.common.OpenHelper;

/**
 * Spillage photos (extra "come_for"). The before photo starts the report in progress: the one
 * Report_spillage row (rowid 1, which ReportSpillage updates). The after photo closes it: the
 * report and both photos (Base64) move to ReportSpillageUploade, which the upload sends.
 */
public class SpillagePhoto extends ReportLateOpenEarlyClosePhoto {

	@Override
	void onPhoto(byte[] jpeg) {
		SQLiteDatabase db = OpenHelper.getDataHelper(this);
		ContentValues values = new ContentValues();
		if ("before_photo".equals(getIntent().getStringExtra("come_for"))) {
			db.delete("Report_spillage", null, null);
			values.put("rowid", 1);
			values.put("pre_image", Base64.encodeBytes(jpeg));
			db.insert("Report_spillage", null, values);
		} else {
			Cursor c = db.query("Report_spillage", new String[] { "pre_image", "time", "location", "accident", "customer" },
					"rowid=?", new String[] { "1" }, null, null, null);
			try {
				if (!c.moveToFirst())
					return;
				values.put("pre_image", c.getString(0));
				values.put("tstamp", c.getString(1));
				values.put("location", c.getString(2));
				values.put("accident", c.getString(3));
				values.put("cid", c.getString(4));
			} finally {
				c.close();
			}
			values.put("eng_complete", MyClass.getCurrentTimeStamp());
			values.put("post_image", Base64.encodeBytes(jpeg));
			db.insert("ReportSpillageUploade", null, values);
			db.delete("Report_spillage", null, null);
		}
		setResult(RESULT_OK);
	}
}
