package uk.co.torderex;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.torderex.common.MenuActivity;
import com.torderex.common.MyClass;
import com.torderex.common.OpenHelper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Picks any file, copies it into the app directory and queues it as an "Attachment" upload
 * (Uploaded_files and Images rows, as UploadDataClass.imagesUpload reads them) for a quote
 * (qid), a patrol point or job (jid) or an asset (aid).
 */
public class FileUpload extends MenuActivity
{
	private static final int PICK_FILE = 1;
	private String id, dir, come_from, schedule_id, point_id, sort, isLastRecord, fileName;
	private Uri uri;
	private Button buttonUpload;
	private MyClass myClass;

	protected void onCreate(Bundle savedInstanceState)
	{
		setTitle("File");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_upload);
		myClass = new MyClass();

		Intent intent = getIntent();
		come_from = "" + intent.getStringExtra("come_from");
		// The owner is chosen as Photo does: quotes by qid, else jid, else the asset's aid.
		if (come_from.equals("quotes")) {
			id = intent.getStringExtra("qid");
			dir = "quotes";
		} else if ((id = intent.getStringExtra("jid")) != null) {
			dir = "jobs";
		} else {
			id = intent.getStringExtra("aid");
			dir = "assets";
		}
		schedule_id = intent.getStringExtra("schedule_id");
		point_id = intent.getStringExtra("point_id");
		sort = intent.getStringExtra("sort");
		isLastRecord = intent.getStringExtra("isLastRecord");

		findViewById(R.id.choose_file).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pickFile();
			}
		});
		buttonUpload = (Button) findViewById(R.id.upload_file);
		buttonUpload.setEnabled(false);
		buttonUpload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveFile();
			}
		});
		if (savedInstanceState == null)
			pickFile();
	}

	void pickFile() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(intent, PICK_FILE);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == PICK_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			uri = data.getData();
			fileName = null;
			Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst())
					fileName = cursor.getString(0);
				cursor.close();
			}
			if (fileName == null)
				fileName = uri.getLastPathSegment();
			((TextView) findViewById(R.id.file_name)).setText(fileName);
			buttonUpload.setEnabled(true);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The upload reads the file by path, so the picked content is copied first. The copy's name
	 * is the unique title that ties the Images row to the Uploaded_files row.
	 */
	void saveFile() {
		try {
			File file = new File(myClass.makeDir(getApplicationContext()), System.currentTimeMillis() + "_" + fileName);
			MyClass.copy(getContentResolver().openInputStream(uri), new FileOutputStream(file));
			SQLiteDatabase db = OpenHelper.getDataHelper(this);
			ContentValues values = new ContentValues();
			values.put("title", file.getName());
			values.put("img_src", file.getAbsolutePath());
			db.insertOrThrow("Images", null, values);
			values.remove("img_src");
			values.put("uid", myClass.getUserId(this));
			values.put("as_id", id);
			values.put("orig_name", fileName);
			values.put("created", MyClass.getCurrentTimeStamp());
			values.put("schedule_id", schedule_id);
			values.put("point_id", point_id);
			values.put("point_order", sort);
			values.put("require_type", "Attachment");
			values.put("dir", dir);
			values.put("fid", "TEMP_FILE_ID");
			values.put("IsSynced", "0");
			db.insertOrThrow("Uploaded_files", null, values);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "Unable to save file, please try again", Toast.LENGTH_LONG).show();
			return;
		}
		if (come_from.equalsIgnoreCase("Patrol")) {
			myClass.update_job_patrol_schedule_points(this, "N", "COMPLETE", schedule_id, point_id, sort);
			Intent resultIntent = new Intent();
			resultIntent.putExtra("jid", id);
			resultIntent.putExtra("isLastRecord", isLastRecord);
			setResult(RESULT_OK, resultIntent);
		} else if (dir.equals("assets")) {
			// AssetsInfo lists attachments only when created, so it is brought back afresh.
			Toast.makeText(this, "File saved for upload", Toast.LENGTH_LONG).show();
			startActivity(new Intent(this, AssetsInfo.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("aid", id));
		}
		finish();
	}
}
