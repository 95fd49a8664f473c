/*
 * Lets a user file a late-open or early-close report for a customer's tenant store, with a camera
 * photo attached. On creation it asks for the photo first and closes if that prompt is cancelled.
 * After a camera permission check it captures to a file whose path survives activity recreation,
 * and onActivityResult then downsamples the image, rotates it by its EXIF tag and keeps the JPEG
 * bytes in imageByte. Three spinners fill the selected type, customer id and tenant id fields, and
 * picking a customer reloads the tenant list. submitCall checks those three fields in order and
 * inserts one unsynced row into Report_Module with the image bytes.
 */
package uk.co.torderex;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.torderex.common.MenuActivity;
import com.torderex.common.MyClass;
import com.torderex.common.MyDialog;
import com.torderex.common.OpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

public class ReportLateOpenEarlyClose extends MenuActivity{

	/**
	 * Request code that ties the camera launch in startCamera to the branch in onActivityResult
	 * that processes the captured file.
	 */
	Integer PICTURE_RESULT = 13;
	 private Spinner spnrTypeOfReport,spnrCustomer, spnrTenant;
	 private SQLiteDatabase db; 
	 /**
	  * Selected ids from the three spinners; an empty string means the None Selected entry, which
	  * submitCall rejects.
	  */
	 private String strTypeOfReport,strCid,strTenantid;
	 MyDialog myDialog;
	 private MyClass myClass;
	 /**
	  * imageByte holds the JPEG bytes that submitCall stores; photorawdata is their Base64 text,
	  * used to detect an empty encoding.
	  */
	 String photorawdata="";
	 byte[] imageByte;
	 /**
	  * Rows of [id, display name] read from the database, in the order shown in the spinners after
	  * their placeholder entry.
	  */
	 private ArrayList<ArrayList<String>> cid,tenantid;
	 /**
	  * Where the camera writes the full-size image; it is kept across recreation through the saved
	  * instance state.
	  */
	 File FILE_TO_SAVE;
	 private String current_ts;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setTitle("Report Late Open / Early Close");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_late_open);
		
		try {
			photorawdata="";
			// The activity can be recreated while the camera app is in front, so the capture path
			// is restored here for onActivityResult to read.
			if (savedInstanceState != null && savedInstanceState.getString("file_to_save") != null) {
				FILE_TO_SAVE = new File(savedInstanceState.getString("file_to_save"));
			}
			myClass = new MyClass();
			db = OpenHelper.getDataHelper(this);
			myDialog = new MyDialog();
			myDialog.activity = this;
			myDialog.context =this;
			myDialog.title = "TordeRex";
			// Views must be looked up before the spinner setup below attaches adapters to them.
			getIds();
			// The photo prompt is shown before the spinners are filled, but it does not hold up
			// their setup.
			checkPhotoTaken();
			setTypeOfReportSpnr();
			setCustomerSpnr();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (FILE_TO_SAVE != null) {
			// Pairs with the restore in onCreate under the same key.
			outState.putString("file_to_save", FILE_TO_SAVE.getAbsolutePath());
		}
	}

	public void startCamera(){
		Intent camera = new Intent(
				"android.media.action.IMAGE_CAPTURE");
		// Every capture uses the same file name, so a new photo overwrites the previous one.
		FILE_TO_SAVE = new File(
				myClass
						.makeDir(
								ReportLateOpenEarlyClose.this)
						.getAbsolutePath()
						+ "/" + "abc" + ".png");
		// The camera app writes straight to this content URI, which is why onActivityResult
		// decodes from the file rather than from the returned intent.
		camera.putExtra(MediaStore.EXTRA_OUTPUT,
				FileProvider.getUriForFile(
						ReportLateOpenEarlyClose.this,
						"uk.co.torderex.provider",
						FILE_TO_SAVE));
		startActivityForResult(camera, PICTURE_RESULT);
	}
	public void onRequestPermissionsResult(int requestCode, final String permissions[], final int[] grantResults) {

		switch (requestCode) {
			// CAMERA_PERMISSION is the code passed with the camera permission request in
			// checkPhotoTaken. An empty result array means the request was cancelled, and the
			// camera starts only on a grant.
			case CAMERA_PERMISSION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCamera();
				}
				break;
			}
		}
	}
	private void getIds(){
		
		try {
			spnrTypeOfReport=(Spinner)findViewById(R.id.spnrTypeOfReport);
			spnrCustomer=(Spinner)findViewById(R.id.spnrCustomer);
			spnrTenant=(Spinner)findViewById(R.id.spnrTenant);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a prompt asking for the store photo. OK leads to the camera, either directly when the
	 * permission is held or through onRequestPermissionsResult otherwise, and cancelling the
	 * dialog closes the activity without a report.
	 */
	private void checkPhotoTaken(){
		try {
			String msg="Please take a photo of the store that has opened late or closed early.";
			Dialog d=new AlertDialog.Builder(this)
					
		    .setTitle("TordeRex")
		    .setMessage(msg)
		    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(ReportLateOpenEarlyClose.this,
                                new String[]{Manifest.permission.CAMERA},
                                CAMERA_PERMISSION);
                    } else {
                        startCamera();
                    }
		        }
		    
		    }).create(); 
		d.show();
		// Only cancelling, such as pressing back, finishes the activity; the OK path keeps it
		// open.
		d.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    
		    @Override
		    public void onCancel(DialogInterface dialog) {
		        finish();
		    }
		});
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	  
	private void setTypeOfReportSpnr(){
		try {
			
			
			strTypeOfReport="";
			// The two arrays are parallel: spinner position i shows TypeOfReportName[i] and stores
			// TypeOfReportId[i], so position 2 gives early_close.
			final String TypeOfReportName[]=new String[3];
			final String TypeOfReportId[]=new String[3];
			TypeOfReportName[0]="None Selected";
			TypeOfReportName[1]="Late Open";
			TypeOfReportName[2]="Early Close";
			
			TypeOfReportId[0]="";
			TypeOfReportId[1]="late_open";
			TypeOfReportId[2]="early_close";
			
			
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, TypeOfReportName);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnrTypeOfReport.setAdapter(adapter);
			spnrTypeOfReport.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					strTypeOfReport=TypeOfReportId[arg2];
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Fills the customer spinner from the Customers table sorted by name, with None Selected
	 * prepended at position 0.
	 */
	private void setCustomerSpnr(){
		try {
			strCid="";
			String query = "Select cid as cid, customer as customer from Customers order by customer ASC";
			Cursor cursor = db.rawQuery(query, null);
			cid= new ArrayList<ArrayList<String>>();
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						ArrayList<String> data = new ArrayList<String>();
						data.add(myClass.checkNull(cursor.getString(0)));
						data.add(myClass.checkNull(cursor.getString(1)));
						cid.add(data);
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}

			String customer[] = new String[cid.size()+1];
			customer[0]="None Selected";
			for(int i = 0;i<cid.size();i++){
				customer[i+1] = cid.get(i).get(1).trim();
			}	
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, customer);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnrCustomer.setAdapter(adapter);
			spnrCustomer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					// Positions are offset by the placeholder, so position 3 maps to cid.get(2),
					// while position 0 clears the customer.
					if(arg2 == 0){
						strCid="";
					}else{
						strCid=cid.get(arg2 - 1).get(0).trim();	
					}
					
					// Any customer change, including the spinner's initial report of position 0,
					// rebuilds the tenant list and clears strTenantid, so a tenant chosen under
					// another customer cannot be submitted.
					setTenantSpnr();
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					
				}
			});
		
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Lists the tenants of the currently selected customer, with strCid bound as a query argument;
	 * with an empty strCid the list holds only the placeholder unless tenants are stored with an
	 * empty cid.
	 */
	private void setTenantSpnr(){
		try {
			strTenantid="";
			String query = "Select tenantid as tenantid, name as name from cust_tenants where cid = ? order by name ASC";
			Log.e("query", query);
			Cursor cursor = db.rawQuery(query, new String[]{strCid.trim()});
			tenantid= new ArrayList<ArrayList<String>>();
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						ArrayList<String> data = new ArrayList<String>();
						data.add(myClass.checkNull(cursor.getString(0)));
						data.add(myClass.checkNull(cursor.getString(1)));
						tenantid.add(data);
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}

			String tenant[] = new String[tenantid.size()+1];
			tenant[0]="None Selected";
			for(int i = 0;i<tenantid.size();i++){
				tenant[i+1] = tenantid.get(i).get(1).trim();
			}	
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, tenant);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnrTenant.setAdapter(adapter);
			spnrTenant.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					if(arg2 == 0){
						strTenantid="";
					}else{
						// Same one-position offset as the customer spinner.
						strTenantid=tenantid.get(arg2 - 1).get(0).trim();	
					}
					
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					
				}
			});
		
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Button handler: the first empty field among type, customer and tenant, checked in that
	 * order, produces a message and stops the save.
	 */
	public void submitCall(View v) {
		try {
			if(strTypeOfReport.trim().equals("")){
				myDialog.msg = "Please enter Type of Report.";
				Dialog dialog = myDialog.onCreateDialog(0);
				dialog.show();
			}else if (strCid.trim().equals("")) {
				myDialog.msg = "Please enter Customer.";
				Dialog dialog = myDialog.onCreateDialog(0);
				dialog.show();
			}else if (strTenantid.trim().equals("")) {
				myDialog.msg = "Please enter Tenant / Store.";
				Dialog dialog = myDialog.onCreateDialog(0);
				dialog.show();
			}else{
				// The timestamp is taken at submit time, not when the photo was captured.
				current_ts = myClass.getCurrentTimeStamp();
				ContentValues contentValues = new ContentValues();
				contentValues.put("UpdateType", "opening_times");
				contentValues.put("cid", strCid);
				contentValues.put("tenantid", strTenantid);
				contentValues.put("type", strTypeOfReport);
				contentValues.put("ImageString", imageByte);
					contentValues.put("tstamp", current_ts);
					// The row is stored as unsynced, with the flag written as the string 0.
					contentValues.put("IsSynced", "0");
					db.insert("Report_Module", null, contentValues);

				Toast.makeText(this, "Report saved", Toast.LENGTH_LONG).show();
							// Finishing after the insert means one report per visit to this
							// screen.
							finish();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imgData) {

		// Request 123 receives an already processed photo as extras from another activity; a
		// non-OK result closes the screen.
		if (requestCode == 123){
			if (resultCode == RESULT_OK) {
				photorawdata = imgData.getStringExtra("strPhoto");
				imageByte = imgData.getByteArrayExtra ("imageByte");
			} else
				finish();
		}
		else if (requestCode == PICTURE_RESULT) {
			if (resultCode == RESULT_OK) {
				Bitmap bm;
				String filePath = FILE_TO_SAVE
						.getAbsolutePath();
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first decode pass reads only the image dimensions, without allocating
				// pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(filePath, options);
				int imageWidth = options.outWidth;
				DisplayMetrics displayMetrics = new DisplayMetrics();
				getWindowManager()
						.getDefaultDisplay().getMetrics(displayMetrics);
				// Sample size is the width divided by 1500 and rounded: a 4000-pixel-wide image
				// gives round(2.67) = 3, which the decoder rounds down to the power of two 2,
				// while widths below 750 give 0 and are decoded at full size.
				options.inSampleSize = Math.round(imageWidth
						/ (float) 1500);
				options.inJustDecodeBounds = false;
				bm = BitmapFactory.decodeFile(filePath, options);
				bm = MyClass.resizeBitmap(
						getApplicationContext(), bm);
				// If reading the EXIF data or rotating fails, the exception is swallowed and the
				// resized bitmap is kept unrotated.
				ExifInterface ei = null;
				try {
					ei = new ExifInterface(filePath);
					int orientation = ei
							.getAttributeInt(ExifInterface.TAG_ORIENTATION,
									ExifInterface.ORIENTATION_NORMAL);
					Matrix matrix = new Matrix();

					// Any other orientation keeps the identity matrix.
					if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
						matrix.postRotate(90);

					} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
						matrix.postRotate(180);
					} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
						matrix.postRotate(270);
					}
					// With the identity matrix this still creates a copy in the same orientation.
					bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
							bm.getHeight(), matrix, true); // rotating bitmap
				} catch (Exception e) {
				}
				Log.e("bm", ">" + bm.getHeight());
				Log.e("bm", ">" + bm.getWidth());
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Quality 100 keeps full JPEG quality; the downsampling and resize above are what
				// bound the size.
				bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);

				imageByte = bos.toByteArray();
				photorawdata = Base64.encodeBytes(imageByte);

				// An empty encoding means no usable image, so the user is told and the screen
				// closes rather than allowing a report without the photo.
				if (photorawdata.length() == 0) {
					Toast.makeText(
							this,
							"Unable to save image, please try again",
							Toast.LENGTH_LONG).show();
					finish();
				}
			}else finish();
		}
		// Called for every request code, after the local handling.
		super.onActivityResult(requestCode, resultCode, imgData);
	}
}
