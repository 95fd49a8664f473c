/*
 * Base activity that supplies the app-wide options menu. onCreateOptionsMenu picks a menu resource
 * in two steps: whether the Meters table has any rows selects the meter or non-meter family, and
 * the Audits and Patrols flags in the modules table then pick the variant. onOptionsItemSelected
 * starts the matching screen or runs the version dialog or the sync check. The menu-key override
 * in onCreate is applied before super.onCreate.
 */
package com.torderex.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.widget.Toast;

import java.lang.reflect.Field;

import uk.co.torderex.Assets;
import uk.co.torderex.Audits;
import uk.co.torderex.Home;
import uk.co.torderex.Jobs;
import uk.co.torderex.LogJob;
import uk.co.torderex.Meters;
import uk.co.torderex.Patrols;
import uk.co.torderex.R;
import uk.co.torderex.Search;
import uk.co.torderex.Settings;
import uk.co.torderex.UploadActivity;
import uk.co.torderex.UploadService;

@SuppressLint("NewApi")
public class MenuActivity extends Activity {
	
    /**
     * Public constants with distinct values 0 to 5, so any two can be told apart when they are
     * used as request codes.
     */
    public static final int CAMERA_PERMISSION = 0, STORAGE_PERMISSION = 1, BARCODE_SCANNER_PERMISSION = 2, CALL_PHONE_PERMISSION = 3, GALLERY_PERMISSION = 4, PATROL_CAMERA_PERMISSION = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		try
		{
		    // force the overflow menu to show even on devices with a hardware menu key
		    ViewConfiguration config = ViewConfiguration.get(this);
		    // This reflects on a private platform field; if the field does not exist,
		    // getDeclaredField throws and the catch below leaves the default behaviour in place.
		    Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
		    if(menuKeyField != null) {
		        menuKeyField.setAccessible(true);
		        menuKeyField.setBoolean(config, false);
		    }
		}
		catch (Exception ex) 
		{ 
		    // Ignore
		}
		
	
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		SQLiteDatabase db = OpenHelper.getDataHelper(getApplicationContext());
		// All columns are fetched only to count rows; zero meter rows selects the plain menu
		// family.
		Cursor cursor = db.query("Meters", null, null, null, null, null, null);
		try 
		{
			if(cursor.getCount() == 0)
				menuInflater.inflate(getMainMenu(), menu);
			else
				menuInflater.inflate(getMeterMainMenu(), menu);
		}
		finally
		{
			// The cursor is closed in finally so it is released even if inflation throws.
			if(cursor != null) 
		      cursor.close();
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) {
	        case R.id.menu_settings:
	        	// CLEAR_TOP reuses an existing instance of the target lower in the back stack and
	        	// closes the activities above it.
	        	Intent intentSettings = new Intent(this, Settings.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			startActivity(intentSettings);
	            break;
	            
	        case R.id.menu_home:
	        	Intent intentHome = new Intent(this, Home.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			startActivity(intentHome);
    			// Unlike the other items, Home also finishes the current screen.
    			finish();
	            break;
	            
	        case R.id.menu_search:
	        	Intent intentSearch = new Intent(this, Search.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			startActivity(intentSearch);
	            break;
	            
	        case R.id.menu_jobs:
	        	Intent intentJobs = new Intent(this, Jobs.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			startActivity(intentJobs);
	            break;
	            
	        case R.id.menu_patrols:
	        	Intent intentPatrols = new Intent(this, Patrols.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			startActivity(intentPatrols);
	            break;
	            
	        case R.id.menu_assets:
	        	Intent intentAssets = new Intent(this, Assets.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			startActivity(intentAssets);
	            break;
	            
	        case R.id.menu_logjob:
	        	Intent intentLogJob = new Intent(this, LogJob.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			startActivity(intentLogJob);
	            break;
	            
	        case R.id.menu_audits:
	        	Intent intentAudits = new Intent(this, Audits.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			startActivity(intentAudits);
	            break;
	            
	        case R.id.menu_version:
	        	showVersionDetailsToUser();
	            break;
	        case R.id.menu_sync:
	        	syncNow();
	            break;
	        case R.id.menu_meters:
	        	Intent intentMeters = new Intent(this, Meters.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			startActivity(intentMeters);
	            break;
	        default:
	            break;
	    }

	    // Falls through to the superclass result for every item, whether it was handled or not.
	    return super.onOptionsItemSelected(item);
	}
	
	private void syncNow()
	{
		try
		{
			MyClass myClass = new MyClass();
			// Without a connection a plain message dialog is shown; id 0 gives its OK button no
			// extra action in MyDialog.
			if(!myClass.isConnected(this))
			{
				MyDialog md = new MyDialog();
				md.activity = this;
				md.context=this;
				md.title="TordeRex";
				md.msg="No Internet Connection.";
				Dialog d = md.onCreateDialog(0);								
				d.show();
			}
			else
			{
				// myThread is a static shared with UploadService; while that thread is alive, a
				// second sync is refused with a toast.
				if(UploadService.myThread != null && UploadService.myThread.isAlive())
				{
					Toast.makeText(this, "Sync already running. \nPlease try again later.", Toast.LENGTH_LONG).show();
				}
				else
				{
					Intent intent = new Intent(this, UploadActivity.class);
					intent.putExtra("from", "settings");
					startActivity(intent);
				}
				
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Flags are trimmed and compared case-insensitively: Audits " n" with Patrols "Y" selects
	 * main_audit. A missing row returns "", which does not equal N and so counts as enabled.
	 */
	private int getMainMenu()
	{
		// This stays the default if the flag lookups throw; for example, a null val makes trim()
		// fail.
		int mainMenu = R.menu.main;
		try
		{
			// when audits = N and patrols = N
			if(checkAudit().trim().equalsIgnoreCase("N") && checkPatrol().trim().equalsIgnoreCase("N"))
				mainMenu = R.menu.main_patrol_audit;
			else
			// when audits = N and patrols = Y
			if(checkAudit().trim().equalsIgnoreCase("N"))
				mainMenu = R.menu.main_audit;
			
			// when audits = Y and patrols = N
			else if(checkPatrol().trim().equalsIgnoreCase("N"))
				mainMenu = R.menu.main_patrol;
			
			// when audits = Y and patrols = Y
			else
				mainMenu = R.menu.main;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return mainMenu;
	}
	
	private int getMeterMainMenu()
	{
		// Uses the same decision table as getMainMenu, mapped onto the meter menu resources.
		int mainMenu = R.menu.main_meters;
		try
		{
			// when audits = N and patrols = N
			if(checkAudit().trim().equalsIgnoreCase("N") && checkPatrol().trim().equalsIgnoreCase("N"))
				mainMenu = R.menu.main_meters_patrol_audit;
			else
			// when audits = N and patrols = Y
			if(checkAudit().trim().equalsIgnoreCase("N"))
				mainMenu = R.menu.main_meters_audit;
			
			// when audits = Y and patrols = N
			else if(checkPatrol().trim().equalsIgnoreCase("N"))
				mainMenu = R.menu.main_meters_patrol;
			
			// when audits = Y and patrols = Y
			else
				mainMenu = R.menu.main_meters;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return mainMenu;
	}
	
	private void showVersionDetailsToUser()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	 
		String versionName = "";
		try
		{
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (Exception ex)
		{
			// On failure the exception text is shown in place of the version.
			versionName = "versionName Exception: " + ex.toString();
		}
	 
		alertDialogBuilder.setMessage("The installed app version is: " + versionName).setCancelable(true);
	 
		alertDialogBuilder.setNegativeButton("Close", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.cancel();
			}
		});
	 
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}
	
	private String checkAudit()
	{
		String strAudit = "";
		try
		{
			// The column is aliased to Audit so getColumnIndex can find it; only the first
			// matching row is read.
			Cursor cursor = OpenHelper.getDataHelper(this).rawQuery("SELECT val as Audit FROM modules where ky = 'Audits'", null);
			try 
			{
				if(cursor.getCount()>0) 
				{
					cursor.moveToFirst();
					strAudit = cursor.getString((cursor.getColumnIndex("Audit")));
				}
			}
			finally
			{
				if(cursor != null) 
			      cursor.close();
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		// Returns an empty string when there is no row or the query fails.
		return strAudit;
	}
	
	/**
	 * Performs the same lookup as checkAudit, for the Patrols key.
	 */
	private String checkPatrol()
	{
		String strPatrol = "";
		try
		{
			Cursor cursor = OpenHelper.getDataHelper(this).rawQuery("SELECT val as Patrols FROM modules where ky = 'Patrols'", null);
			try 
			{
				if(cursor.getCount()>0) 
				{
					cursor.moveToFirst();
					strPatrol = cursor.getString((cursor.getColumnIndex("Patrols")));
				}
			}
			finally
			{
				if(cursor != null) 
			      cursor.close();
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return strPatrol;
	}
}
