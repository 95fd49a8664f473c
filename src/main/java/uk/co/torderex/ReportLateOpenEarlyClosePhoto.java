/*
 * onCreate picks the output file and starts the camera, asking for the camera permission first if
 * it is not granted. onActivityResult turns the saved file into JPEG bytes with readPhoto, hands
 * them to onPhoto, then always finishes. onPhoto is the one step a subclass replaces.
 */
package uk.co.torderex;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;

import com.torderex.common.MenuActivity;
import com.torderex.common.MyClass;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Takes one photo with the camera and returns it as RESULT_OK with "strPhoto" (Base64) and
 * "imageByte" (JPEG bytes). A refused permission or a cancelled camera returns RESULT_CANCELED.
 * SpillagePhoto stores the photo instead of returning it.
 */
public class ReportLateOpenEarlyClosePhoto extends MenuActivity {
	private File file;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Photo");
		setContentView(R.layout.photo_capture);
		// The same file name is used on every run, so each capture points the camera at the file
		// the previous one wrote.
		file = new File(new MyClass().makeDir(this), "abc.png");
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, CAMERA_PERMISSION);
		else
			startCamera();
	}

	private void startCamera() {
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The authority must match a FileProvider declared for the app, or getUriForFile throws.
		camera.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "uk.co.torderex.provider", file));
		startActivityForResult(camera, 0);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// requestCode is not checked. An empty grantResults, as when the request is interrupted,
		// counts as refused.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			startCamera();
		else
			finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without setResult the activity finishes with the default RESULT_CANCELED, so a cancelled
		// camera or an undecodable file reaches the caller as cancelled.
		byte[] jpeg = resultCode == RESULT_OK ? readPhoto() : null;
		if (jpeg != null)
			onPhoto(jpeg);
		finish();
	}

	/** Decodes the camera file near 1500 px wide, resizes it, turns it upright (EXIF) and makes a JPEG. */
	private byte[] readPhoto() {
		String path = file.getAbsolutePath();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// Example: a 4000 px wide photo gives 4000 / 1500 = 2.67, rounded to 3. Anything under 750
		// px rounds to 0, which the decoder treats as no subsampling.
		options.inSampleSize = Math.round(options.outWidth / 1500f);
		options.inJustDecodeBounds = false;
		Bitmap bm = BitmapFactory.decodeFile(path, options);
		if (bm == null)
			return null;
		bm = MyClass.resizeBitmap(this, bm);
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
					: orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
					: orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0);
			bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
		return bos.toByteArray();
	}

	void onPhoto(byte[] jpeg) {
		Intent result = new Intent();
		result.putExtra("strPhoto", Base64.encodeBytes(jpeg));
		result.putExtra("imageByte", jpeg);
		setResult(RESULT_OK, result);
	}
}
