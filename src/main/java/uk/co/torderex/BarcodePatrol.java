/*
 * Shows one scheduled patrol point and lets the user either scan its barcode or declare it not
 * complete, recording the outcome through MyClass and returning to the caller. onCreate reads the
 * job, schedule, point and sort identifiers from the launching intent and looks up the point's
 * expected barcode in Job_patrol_schedule_points. The scan button checks camera permission first.
 * The scan then starts either directly or from onRequestPermissionsResult once permission is
 * granted, and its result comes back in onActivityResult. Both the matching-scan path and the
 * confirmed Yes path send back the same jid and isLastRecord extras with RESULT_OK before
 * finishing.
 */
package uk.co.torderex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torderex.common.MenuActivity;
import com.torderex.common.MyClass;
import com.torderex.common.OpenHelper;

public class BarcodePatrol  extends MenuActivity {
	/**
	 * Request code for the scanner launch; onActivityResult only handles results that carry this
	 * value.
	 */
	private static final int     BARCODE_SCANNER_RESULT = 0;
	
    /**
     * All of these are set once in onCreate from the launching intent, except barcode, which is
     * read from the database. schedule_id, point_id and sort together identify the row that is
     * updated on either outcome.
     */
    String jid,isLastRecord,point_id,schedule_id,time,location,time_allocate,barcode,sort;
    MyClass myClass;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.barcode_patrol);
		Intent intent = getIntent();
		 jid =intent.getStringExtra("jid");
		 isLastRecord=intent.getStringExtra("isLastRecord");
		 schedule_id=intent.getStringExtra("schedule_id");
		 point_id=intent.getStringExtra("point_id");
		 sort=intent.getStringExtra("sort");
		 time=intent.getStringExtra("time");
		 time_allocate=intent.getStringExtra("time_allocate");
		 location=intent.getStringExtra("location");
		 
		 myClass=new MyClass();
		 OpenHelper open=new OpenHelper();
		 SQLiteDatabase myDatabase=open.getDataHelper(this);
		 // The three identifiers may match more than one row, and only the first row's barcode is
		 // used. When no row matches, barcode is set to the empty string, so no scan can match it.
		 Cursor cursorSelect=myDatabase.query("Job_patrol_schedule_points", new String[]{"barcode"}, "schedule_id=? and point_id=? and sort=?", new String[]{schedule_id,point_id,sort}, null, null, null);
		 try{
			if (cursorSelect.getCount() > 0) {
				cursorSelect.moveToFirst();
				barcode=myClass.checkNull(cursorSelect.getString(0));
				}
			else
			{
				barcode="";
			}

		}
		finally
		{
			if (cursorSelect != null) {
				cursorSelect.close();
			}
		}
		
		
		TextView tvBarcode=(TextView) findViewById(R.id.TextView02);
		 // Appends the expected barcode to whatever text the layout label already holds rather
		 // than replacing it.
		 tvBarcode.setText(tvBarcode.getText().toString() + barcode);

		 
		 
		 TextView tv=(TextView) findViewById(R.id.TextView01 );
		 TextView tv1=(TextView) findViewById(R.id.textView2 );
		 TextView tv2=(TextView) findViewById(R.id.TextView05 );
		 
		 // Concatenating with "" renders a missing extra as the text "null" instead of passing
		 // null to setText.
		 tv.setText("" + time);
		tv1.setText("Time alloted: "+  "" + time_allocate);
		tv2.setText("Location: " +  "" + location);
		 
		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Without camera permission the scan is deferred. The rationale toast appears only
				// when the system reports an earlier denial, and the scanner starts later from
				// onRequestPermissionsResult if permission is granted.
				if(ContextCompat.checkSelfPermission(BarcodePatrol.this, Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED)
		    	{
		    		if(ActivityCompat.shouldShowRequestPermissionRationale(BarcodePatrol.this, Manifest.permission.CAMERA))
		    			Toast.makeText(BarcodePatrol.this, "Camera permission is needed to scan the barcode.",
		    					Toast.LENGTH_LONG).show();
		    		// Request code BARCODE_SCANNER_PERMISSION must match the case handled in
		    		// onRequestPermissionsResult.
		    		ActivityCompat.requestPermissions(BarcodePatrol.this, new String[] {Manifest.permission.CAMERA}, BARCODE_SCANNER_PERMISSION);
		    	}
		    	else
		    		startBarcodeScanner();
				
				
				
			}
		});
		
		// Declaring the point not complete asks for confirmation first, and the update only
		// happens on Yes.
		findViewById(R.id.Button01).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alertAreYouSure();
			}
		});
		
		// Leaves without calling setResult, so the caller receives RESULT_CANCELED and nothing is
		// written.
		findViewById(R.id.Button02).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		
	}
	
	
	 public void startBarcodeScanner() {
			MyClass.startBarcodeScanner(this, BARCODE_SCANNER_RESULT);
	 }
	 
	 @Override
	    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	        switch (requestCode)
	        {
	        case BARCODE_SCANNER_PERMISSION:
	            // An empty grant array means the request was interrupted. Denial or interruption
	            // leaves the screen as it is without scanning.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	    		{
	   		        	startBarcodeScanner();
	    		}
	    		break;
	        default:
	        	break;
	        }
	        
	    }
	 private void alertAreYouSure()
		{
		   
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			// Set title
			alertDialogBuilder.setTitle("TordeRex");
			// Set dialog message
			alertDialogBuilder.setMessage("Are you sure?");
			// Not cancellable, so only Yes or No can close the dialog.
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// mark the point as not complete and return to the caller
						try {
							// Marks the point NOT_COMPLETE with flag Y. If this update throws, the
							// exception is only printed, and the activity stays open with no
							// result set.
							myClass.update_job_patrol_schedule_points(BarcodePatrol.this, "Y", "NOT_COMPLETE", schedule_id, point_id, sort);
							Intent resultIntent = new Intent();
							resultIntent.putExtra("jid", jid);
							resultIntent.putExtra("isLastRecord", isLastRecord);
							setResult(Activity.RESULT_OK, resultIntent);
							finish();
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
						});
			
			alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int id) {
						// if this button is clicked, just close
						// the dialog box and do nothing
						dialog.cancel();
					}
				});
			
				// Displaying Alert Message
					AlertDialog alert = alertDialogBuilder.create();
					alert.show();
					
		}
	 
	 
@Override
public void onActivityResult(int requestCode, int resultCode, Intent intent) {

    // Any other request code, and any non-OK scan result such as backing out of the scanner, is
    // ignored.
    if (requestCode == BARCODE_SCANNER_RESULT ) { 

    	
        if (resultCode == RESULT_OK) { 
        	String contents = intent.getStringExtra("SCAN_RESULT");
        	// Exact, case-sensitive comparison with the stored barcode: a stored "A12" does not
        	// match a scanned "a12". On a match the point is written COMPLETE with flag N, the
        	// mirror of the Yes path. On a mismatch the screen stays open for another scan.
        	if (barcode.equals(contents)) {
        		Toast.makeText(BarcodePatrol.this, "Barcode successfull match.",
    					Toast.LENGTH_LONG).show();
        		myClass.update_job_patrol_schedule_points(BarcodePatrol.this, "N", "COMPLETE", schedule_id, point_id, sort);
        		Intent resultIntent = new Intent();
        		resultIntent.putExtra("jid", jid);
        		resultIntent.putExtra("isLastRecord", isLastRecord);
        		setResult(Activity.RESULT_OK, resultIntent);
        		finish();
        	} else
        		Toast.makeText(BarcodePatrol.this, "Barcode does not match as per require data. Please scan again.",
    					Toast.LENGTH_LONG).show();
        	
        }

    }
}
	 
	
	
}
