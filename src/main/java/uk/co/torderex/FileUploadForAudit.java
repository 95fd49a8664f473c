package uk.co.torderex;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Toast;

import com.torderex.common.MyClass;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Picks a file for an audit question and copies it into the app directory. The copy's path goes
 * back as "filePath" (with "fileName"); it is uploaded later with the question's score, by
 * UploadAuditDataClass.
 */
public class FileUploadForAudit extends Activity {

	private static final int PICK_FILE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Attach File");
		setContentView(R.layout.file_upload_for_audit);
		if (savedInstanceState == null)
			onBrowse(null);
	}

	public void onBrowse(View v) {
		startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), PICK_FILE);
	}

	public void onCancel(View v) {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != PICK_FILE || resultCode != RESULT_OK || data == null || data.getData() == null)
			return;
		try {
			Uri uri = data.getData();
			String fileName = "file";
			Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst() && cursor.getString(0) != null)
					fileName = cursor.getString(0);
				cursor.close();
			}
			// "," separates the attachments of a question, so it may not appear in the path.
			fileName = fileName.replace(",", "_").replace("/", "_");
			File file = new File(new MyClass().makeDir(this), System.currentTimeMillis() + "-" + fileName);
			MyClass.copy(getContentResolver().openInputStream(uri), new FileOutputStream(file));
			setResult(RESULT_OK, new Intent().putExtra("fileName", fileName).putExtra("filePath", file.getAbsolutePath()));
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "Unable to attach this file.", Toast.LENGTH_LONG).show();
		}
	}
}
