/*
 * Runs a photo screen that gets an image from the camera or the gallery, previews it, and passes
 * the bitmap to MyClass.saveImage_Barcode for a quote, job or asset chosen from the launching
 * intent's extras. Both camera paths have the camera app write into a fixed file, test.png, in the
 * directory from myClass.makeDir, and onActivityResult decodes that same path, so a capture must
 * finish before the next one reuses the file. Request code 123 is the gallery, 127 the dialog
 * camera and PICTURE_RESULT the patrol camera. In patrol mode the camera opens at once, the result
 * is saved and the schedule point is marked without any upload tap, and the activity finishes with
 * a result for its caller. The field bm carries the previewed image from onActivityResult to the
 * upload button.
 */
package uk.co.torderex;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.torderex.common.MenuActivity;
import com.torderex.common.MyClass;
import com.torderex.common.OpenHelper;

import java.io.File;

public class Photo extends MenuActivity
{
	/**
	 * Request code for the patrol capture; it differs from 123 (gallery) and 127 (dialog camera)
	 * so onActivityResult can tell the three apart.
	 */
	private int PICTURE_RESULT = 13;
	private String id, come_from, schedule_id, point_id, sort, isLastRecord, require_type;
	/**
	 * Last decoded image from the gallery or dialog camera path; the upload click saves this
	 * value. The patrol branch uses its own local bitmap and leaves this field untouched.
	 */
	private Bitmap bm;
	private Button buttonUpload;
	private OpenHelper help;
	private MyClass myClass;
	private String comeFrom, as_type;
	/**
	 * Rebuilt from the current date and time before each save, so a name set when the dialog
	 * opened is replaced when upload is tapped.
	 */
	private String photofilename;

	protected void onCreate(Bundle savedInstanceState)
	{
		setTitle("Photo");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo);
		myClass = new MyClass();
		
		Intent intent = getIntent();
		// Defaulting to an empty string lets the trim() calls below and in the upload handler run
		// without a null check.
		try {
			come_from = intent.getStringExtra("come_from");
			if (come_from == null)
				come_from = "";
		} catch (Exception e) {
			if (come_from == null)
				come_from = "";
			e.printStackTrace();
		}
		try {
			// Chooses the owner of the photo: "quotes" reads qid as type Q; otherwise a jid extra
			// gives type J and its absence falls back to aid with type A. For example, extras
			// come_from "Patrol" and jid "42" give comeFrom "jobs", as_type "J", id "42".
			if(come_from.trim().equals("quotes")) {
				id = intent.getStringExtra("qid");
				comeFrom = "quotes";
				as_type = "Q";
			} else { // jobs or assets
				id = intent.getStringExtra("jid");
				isLastRecord = intent.getStringExtra("isLastRecord");
				if (id == null) {
					id = intent.getStringExtra("aid");
					comeFrom = "assets";
					as_type = "A";
				}
				else {
					comeFrom = "jobs";
					as_type = "J";
				}
				// This check ignores case while the "quotes" check above does not; patrol mode
				// skips the dialog and starts the camera, or asks for permission first.
				if (come_from.trim().equalsIgnoreCase("Patrol")) {
					schedule_id = intent.getStringExtra("schedule_id");
					point_id = intent.getStringExtra("point_id");
					sort = intent.getStringExtra("sort");
					require_type = intent.getStringExtra("require_type");

					if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
						// PATROL_CAMERA_PERMISSION resumes in onRequestPermissionsResult.
						ActivityCompat.requestPermissions(Photo.this, new String[]{Manifest.permission.CAMERA},PATROL_CAMERA_PERMISSION);
					} else{
						startCameraForPatrol();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Opens the take-or-choose dialog; the actual image arrives later in onActivityResult.
		findViewById(R.id.Button01).setOnClickListener(
				new View.OnClickListener()
				{
					public void onClick(View v)
					{
								photofilename = myClass.getTodaysDate()+myClass.getCurrentTime()+".png";
								Log.e( "bphotofilename", ">"+photofilename );
								imageSelect();
					}
				});

		buttonUpload = (Button)findViewById(R.id.camera_buttonClick);
		// Stays disabled until a gallery or dialog camera image decodes, so upload cannot run
		// without a current image.
		buttonUpload.setEnabled(false);
		buttonUpload.setOnClickListener
		(
			new View.OnClickListener()
			{
				public void onClick(View v) {
					try {
						photofilename = myClass.getTodaysDate()+myClass.getCurrentTime()+".png";
						Log.e( "Aphotofilename", ">"+photofilename );
						// The six empty strings sit where the patrol path passes its schedule,
						// point, sort and require-type values. Any exception here shows the retry
						// toast and keeps the screen open.
						myClass.saveImage_Barcode(bm, Photo.this, comeFrom, id, as_type, MyClass.getCurrentTimeStamp()+id+".png", photofilename, "", "", "", "", "", "");
						// Quotes simply close; jobs and assets reopen their info screen with
						// CLEAR_TOP and the same id, then close this one.
						if (come_from.trim().equals("quotes")) {
							finish();
						} else {
							Toast.makeText(Photo.this, "Image uploaded succesfully", Toast.LENGTH_LONG).show();
							Intent intent;
							if (comeFrom.equals("assets")) {
								intent = new Intent(Photo.this, AssetsInfo.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("aid", id);
							} else {
								intent = new Intent(Photo.this, JobInfo.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("jid", id);
							}
							startActivity(intent);

							finish();
						}
				 	} catch (Exception e) {
						Toast.makeText(Photo.this, "Unable to save image, please try again", Toast.LENGTH_LONG).show();
					}
				}
			}
		);
	}



	/**
	 * Resets the preview to its placeholder and disables upload before launching, so a cancelled
	 * capture leaves nothing uploadable.
	 */
	public void startCamera() {
		buttonUpload.setEnabled(false);

		FrameLayout fl = (FrameLayout)findViewById(R.id.preview);
		fl.setBackgroundResource(R.drawable.photo_bg);
		Intent camera_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes through a FileProvider URI for this file, and the 127 branch of
		// onActivityResult reads it back by the same path; each capture overwrites the last.
		File mypath=new File(myClass.makeDir(getApplicationContext()), "test.png");
		camera_intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
				getApplicationContext(), "uk.co.torderex.provider", mypath));
		startActivityForResult(camera_intent, 127);
	}

	/**
	 * Same capture as startCamera but touches no views and returns under PICTURE_RESULT, so the
	 * result goes to the patrol branch.
	 */
	public void startCameraForPatrol() {
		Intent camera_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File mypath=new File(myClass.makeDir(getApplicationContext()), "test.png");
		camera_intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
				getApplicationContext(), "uk.co.torderex.provider", mypath));
		startActivityForResult(camera_intent, PICTURE_RESULT);
	}

	public void startGallery()
	{
		Intent intent;

		// Picks from MediaStore external images; the chosen item comes back as a content URI under
		// request code 123.
		intent = new Intent(Intent.ACTION_PICK,  MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		try{
			// EXTRA_LOCAL_ONLY is added only when the SDK level is above 10.
			if (Build.VERSION.SDK_INT > 10) {
				intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		startActivityForResult(intent, 123);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes are CAMERA_PERMISSION for the dialog camera, GALLERY_PERMISSION for
		// gallery storage and PATROL_CAMERA_PERMISSION for the patrol camera. An empty
		// grantResults means the request was cancelled, and nothing starts; a refused patrol
		// camera is reported as a cancelled capture.
		switch (requestCode) {
			case CAMERA_PERMISSION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startCamera();
				}
				return;
			}

			case GALLERY_PERMISSION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startGallery();
				}
				return;
			}
			case PATROL_CAMERA_PERMISSION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startCameraForPatrol();
				} else {
					// Feeding a cancel into onActivityResult marks the point NOT_COMPLETE and
					// finishes with a result, the same as backing out of the camera.
					onActivityResult(PICTURE_RESULT, RESULT_CANCELED, null);
				}
				return;
			}
		}
	}
	/**
	 * Builds the choice dialog in code with two stacked buttons plus Cancel; each button dismisses
	 * it after starting its action or permission request.
	 */
	private void imageSelect() {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle("Upload Picture");
		dialog.setCancelable(true);

		Button btn_tpic = new Button(this);
		btn_tpic.setText("Take a Picture");
		btn_tpic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Without camera permission the request is made and the camera starts from
				// onRequestPermissionsResult; the dialog closes either way.
				if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(Photo.this, new String[]{Manifest.permission.CAMERA},CAMERA_PERMISSION);
				} else{
					startCamera();
				}
				dialog.dismiss();
			}
		});

		Button btn_existing = new Button(this);
		btn_existing.setText("Choose Existing");
		btn_existing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg) {
				// Clears the preview and disables upload before picking, so the old image cannot
				// be uploaded while a new one is awaited.
				buttonUpload.setEnabled(false);
				FrameLayout fl = (FrameLayout)findViewById(R.id.preview);
				fl.setBackgroundResource(R.drawable.photo_bg);
				try {
					// The gallery is gated on WRITE_EXTERNAL_STORAGE; without it the pick starts
					// from onRequestPermissionsResult after a grant.
					if (ContextCompat.checkSelfPermission(getApplicationContext(),Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						// the permission is NOT already granted.
						// This will show the standard permission request dialog UI
						ActivityCompat.requestPermissions(Photo.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},GALLERY_PERMISSION);
					} else{
						startGallery();
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
				dialog.dismiss();
			}
		});

		LinearLayout llayout = new LinearLayout(this);
		llayout.setOrientation(LinearLayout.VERTICAL);
		llayout.addView(btn_tpic);
		llayout.addView(btn_existing);

		dialog.setView(llayout);

		dialog.setButton("Cancel",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0,int arg1) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Gallery result: resolves the file path, decodes, rotates and previews; any exception in
		// this block is only logged, leaving the preview and button as they were.
		if (requestCode == 123)
		{
			if (resultCode == RESULT_OK)
			{
				try
				{
					Uri selectedImage = data.getData();

					Log.e("selectedImage", selectedImage+"  >>");
					String[] filePathColumn = {MediaStore.Images.Media.DATA };
					// The path comes from the MediaStore DATA column of the first row, since
					// BitmapFactory and ExifInterface below both take a file path.
					Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
					String picturePath;
					try {
						cursor.moveToFirst();
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						picturePath = cursor.getString(columnIndex);
					} finally {
						cursor.close();
					}
					// Two-pass decode: the first pass fills only outWidth, then the sample size
					// scales toward about 1500 px wide. A 4000 px image gives round(2.67) = 3; any
					// width under 2250 rounds to 1 or 0, which decodes at full size.
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					bm = BitmapFactory.decodeFile(picturePath, options);
					int imageWidth = options.outWidth;
					options.inSampleSize = Math.round(imageWidth / 1500f);
					options.inJustDecodeBounds = false;
					bm = BitmapFactory.decodeFile(picturePath, options);
					bm = MyClass.resizeBitmap(getApplicationContext(), bm);

					ExifInterface exif = null;
					try {
						exif = new ExifInterface(picturePath);

						// Only the 90, 180 and 270 EXIF orientations rotate; any other value
						// leaves an identity matrix. A failure here is swallowed and the unrotated
						// bitmap is kept.
						int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION ,ExifInterface.ORIENTATION_NORMAL);
						Matrix rotationMatrix = new Matrix();
						if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {

							rotationMatrix.postRotate(90);
						} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
							rotationMatrix.postRotate(180);
						} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
							rotationMatrix.postRotate(270);
						}
						bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), rotationMatrix, true);
					} catch (Exception e) {}

					Drawable d= new BitmapDrawable(getResources(), bm);
					FrameLayout fl = (FrameLayout)findViewById(R.id.preview);
					fl.setBackgroundDrawable(d);
					// Upload is enabled only when a bitmap actually resulted.
					buttonUpload.setEnabled(bm != null);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		else if (requestCode == PICTURE_RESULT) {

			if (resultCode == RESULT_OK) {

				// Patrol result: this branch always ends by finishing with RESULT_OK, whatever the
				// capture outcome.
				File imgFile = new  File(myClass.makeDir(getApplicationContext()), "test.png");
				String picPath = imgFile.getAbsolutePath();
				Log.e("cameraPath", ">> "+picPath);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// A local bitmap shadows the field, so the patrol image never reaches the preview
				// or upload button.
				Bitmap bm = BitmapFactory.decodeFile(picPath, options);
				int imageWidth = options.outWidth;
				options.inSampleSize = Math.round(imageWidth / 1500f);
				options.inJustDecodeBounds = false;
				bm = BitmapFactory.decodeFile(picPath, options);
				// A failed decode is reported as a cancelled capture.
				if (bm==null) { onActivityResult(PICTURE_RESULT, RESULT_CANCELED, data); return; }
				// Reached only with a decoded bitmap; the early return above stops this call from
				// saving or finishing a second time after the cancelled path has already finished.
				bm = MyClass.resizeBitmap(getApplicationContext(), bm);

				ExifInterface exif = null;
				try {
					exif = new ExifInterface(picPath);

					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
					Matrix rotationMatrix = new Matrix();
					if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {

						rotationMatrix.postRotate(90);
					} else
					if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
						rotationMatrix.postRotate(180);
					} else
					if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
						rotationMatrix.postRotate(270);
					}
					bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), rotationMatrix, true);
				} catch (Exception e) {}

				photofilename = myClass.getTodaysDate()+myClass.getCurrentTime()+".png";
				// Unlike the upload button, this passes the patrol schedule, point, sort and
				// require-type values with the image.
				myClass.saveImage_Barcode(bm, Photo.this, comeFrom, id, as_type, MyClass.getCurrentTimeStamp()+id+".png", photofilename, schedule_id, point_id, sort, require_type, "","");
				// A saved capture marks the point COMPLETE with "N"; a cancel below marks it
				// NOT_COMPLETE with "Y". Any other result code updates nothing but still finishes.
				myClass.update_job_patrol_schedule_points(this, "N", "COMPLETE", schedule_id, point_id, sort);
			}else if(resultCode == RESULT_CANCELED){
				myClass.update_job_patrol_schedule_points(this, "Y", "NOT_COMPLETE", schedule_id, point_id, sort);
			}
			// The caller always gets RESULT_OK with jid and isLastRecord, even after a cancel, so
			// it cannot tell the two apart from the result code.
			Intent resultIntent = new Intent();
			resultIntent.putExtra("jid", id);
			resultIntent.putExtra("isLastRecord", isLastRecord);
			setResult(RESULT_OK,resultIntent);
			finish();
		}
		else if (requestCode == 127) {

			// Dialog camera result: decodes test.png the same two-pass way as the gallery path and
			// shows it in the preview.
			if (resultCode == RESULT_OK) {

				File imgFile = new  File(myClass.makeDir(getApplicationContext()), "test.png");
				String picPath = imgFile.getAbsolutePath();
				Log.e("cameraPath", ">> "+picPath);

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				bm = BitmapFactory.decodeFile(picPath, options);
				int imageWidth = options.outWidth;
				options.inSampleSize = Math.round(imageWidth / 1500f);
				options.inJustDecodeBounds = false;
				bm = BitmapFactory.decodeFile(picPath, options);

				// On a failed decode the upload button stays disabled and the preview is not
				// updated.
				if (bm==null) { return; }
				// Enabled as soon as the raw decode succeeds, before resizing and rotation run.
				buttonUpload.setEnabled(true);
				bm = MyClass.resizeBitmap(getApplicationContext(), bm);

				ExifInterface exif = null;
				try {
					exif = new ExifInterface(picPath);

					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
					Matrix rotationMatrix = new Matrix();
					if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {

						rotationMatrix.postRotate(90);
					} else
					if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
						rotationMatrix.postRotate(180);
					} else
					if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
						rotationMatrix.postRotate(270);
					}
					bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), rotationMatrix, true);
				} catch (Exception e) {}

				Drawable d= new BitmapDrawable(getResources(), bm);
				FrameLayout fl = (FrameLayout)findViewById(R.id.preview);
				fl.setBackgroundDrawable(d);
			}
		}
		// Called for every request code, including the ones handled above.
		super.onActivityResult(requestCode,resultCode,data);
	}

}
