/*
 * Splash screen: it resets the shared database helper, runs the table update, and stores the IMEI
 * and app version through MyClass. After one second a timer opens Login when isLogin returns "0"
 * or the timeout flag is set, otherwise Home, and finishes itself.
 */
package uk.co.torderex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.torderex.common.MyClass;
import com.torderex.common.OpenHelper;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		final MyClass myClass = new MyClass();
		OpenHelper.singleton = null;
		myClass.alterTable(getApplicationContext());// alter table
		
		try{// get imei no  through telephony manager
		      TelephonyManager mngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		      // Any exception here, such as a missing phone-state permission, only skips saving
		      // the IMEI.
		      myClass.setImei(MainActivity.this, mngr.getDeviceId());
	      }catch(Exception e){
	    	  e.printStackTrace();
	      }
		
		try{// get application version
			String app_version = "";
			try{
				app_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (Exception e) {
				app_version = "0";
				e.printStackTrace();
			}
			myClass.setAppVersion(MainActivity.this, app_version);
		}catch(Exception e){
			e.printStackTrace();
		}

		// Opens the next screen after a short delay
		final Timer t = new Timer();
		// Runs once on the timer's own thread after 1000 ms; t.cancel then ends that thread, and
		// finish removes the splash screen from the back stack.
		t.schedule(new TimerTask() {

			public void run() {

				if (myClass.isLogin(MainActivity.this).equals("0")|| myClass.getIsTimeOut(getApplicationContext())) {// check whether the user is logged in and the session is still valid
					
					Intent intent = new Intent(getBaseContext(), Login.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else {

					Intent intent = new Intent(getBaseContext(), Home.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				
				}
				t.cancel();
				finish();

			}
		}, 1000);
	}

}
