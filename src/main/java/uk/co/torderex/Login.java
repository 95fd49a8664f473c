/*
 * Runs the sign-in screen. On create it resets the database helper, prompts about GPS, and
 * schedules a repeating alarm that starts MyLocation. The login button checks the fields, builds
 * the server URL from account and domain, stores a fresh random token, and posts the credentials,
 * token, coordinates and app version from a background thread. That thread parses the XML reply,
 * collects any message elements into msgsArray, checks the returned hash against the SHA-1 of the
 * stored token, and hands each outcome to the UI thread through handler codes 1, 2 or 11. On
 * success, any queued messages are shown one by one before gotoHome passes loginUserData to
 * UploadActivity.
 */
package uk.co.torderex;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.torderex.common.MyClass;
import com.torderex.common.MyDialog;
import com.torderex.common.MyLocation;
import com.torderex.common.OpenHelper;
import com.torderex.common.XMLfunctions;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.torderex.Model.LoginUserData;

public class Login extends Activity {
	private ProgressDialog progressDialog;
    private Handler handler;
    private String app_version;
    private OpenHelper help;
    private SQLiteDatabase db;
    private MyClass myClass;
    private MyDialog myDialog;
    /**
     * Server messages from the latest reply; the login thread fills it and the dialogs consume it
     * from the head.
     */
    private ArrayList<String> msgsArray;
    private LoginUserData loginUserData;
    /**
     * Stored token as it was before the first login attempt; it is read only while still null, so
     * later taps keep the first value, and it is written back to storage after a successful login.
     */
    private String oldToken;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        setTitle("Login");
        myDialog = new MyDialog();
        myClass = new MyClass();
        OpenHelper.singleton = null;
        help = new OpenHelper();
		db = help.getDataHelper(this);
		msgsArray = new ArrayList<String>();
		myClass.alterTable(getApplicationContext());
		
        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showGPSDisabledAlertToUser();
        }
        
        try{
 	         Intent iHeartBeatService = new Intent(Login.this, MyLocation.class);
 	         PendingIntent piHeartBeatService = PendingIntent.getService(Login.this, 0, iHeartBeatService, PendingIntent.FLAG_UPDATE_CURRENT);
 	         AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
 	         // Cancelling with the same PendingIntent first drops any earlier schedule, so
 	         // reopening this screen does not stack alarms.
 	         alarmManager.cancel(piHeartBeatService);
 	         // First run one second from now, then every 10*60000 = 600000 ms (ten minutes),
 	         // waking the device if needed.
 	         alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, 10*60000 , piHeartBeatService);
          }catch(Exception e){
        	  e.printStackTrace();
          }
        
        final EditText account = (EditText) findViewById(R.id.account_editText);
        final EditText username = (EditText) findViewById(R.id.username_EditText);
        final EditText password = (EditText) findViewById(R.id.password_EditText);
        final Spinner domain = (Spinner) findViewById(R.id.domain_spinner);
        
        // Created on the UI thread, so the dialog work below runs there even when messages come
        // from the login thread. Code 1 shows a MyDialog alert whose text the sender has already
        // put in myDialog.msg, 2 means accepted login, and 11 means rejected login with server
        // messages; the progress dialog is dismissed after every code.
        handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what==1){
					myDialog.activity=Login.this;
					myDialog.context=Login.this;
					myDialog.title="TordeRex";
					Dialog alert = myDialog.onCreateDialog(0);
	                alert.show();
				}else if(msg.what == 2){
					
					// Server messages, if any, are shown first, and gotoHome runs only after the
					// last one is acknowledged.
					if(msgsArray.size()>0){
						showDialogLoginSuccess();
					}else{
						gotoHome();
					}
					
					try{
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					}catch(Exception e){
						e.printStackTrace();
					}

				}else if(msg.what==11){
					showDialogLoginFail();
				}
				
				try{
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}
		};
		
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {// Login button event
			
        	public void onClick(View v) {
				final String account_data = account.getText().toString().trim();
				final String username_data = username.getText().toString().trim();
				final String password_data = password.getText().toString().trim();
				final String domain_data = domain.getSelectedItem().toString().trim();
				
				// Fields are checked in order account, username, password; the first one that
				// fails sets the message and no request is sent.
				if(!myClass.checkEmptyField(account_data)){
			  		myDialog.msg="Please enter Account.";
					handler.sendEmptyMessage(1);
				}else if(!myClass.checkEmptyField(username_data)){
					myDialog.msg="Please enter Username.";
					handler.sendEmptyMessage(1);
				}else if(!myClass.checkEmptyField(password_data)){
					myDialog.msg="Please enter Password";
					handler.sendEmptyMessage(1);
				}else{
					
					String url;
					if(myClass.isForTest(account_data)){
						url = "http://"+account_data+"."+domain_data+"/app-api/login.php";
					}else{
						url = "https://"+account_data+"."+domain_data+"/app-api/login.php";
					}
					
					final String loginUrl = url;
					
					progressDialog = ProgressDialog.show(Login.this,"",
							"Please Wait...", true,false);
					
					//generate token for security
					if (oldToken == null) oldToken = myClass.getToken(getApplicationContext());
					try {
						// Each attempt replaces the stored token with a new random one; any
						// failure here is ignored and the request still goes out.
						generateToken();
					} catch (Exception e1) {
						
					}
					
					try {// get application version
						
						app_version = "";
						app_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
						myClass.setAppVersion(Login.this, app_version);
					} catch (Exception e) {
						// If the package lookup throws, version "0" is saved and sent instead.
						app_version = "0";
						myClass.setAppVersion(Login.this, app_version);
						e.printStackTrace();
					}
					// The network call runs off the UI thread; results go back only through
					// handler messages, with myDialog.msg set before each code 1.
					new Thread(new Runnable() {// Login thread
						
						public void run() {
							XMLfunctions functions = new XMLfunctions(Login.this);
							
							
							ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
							nvps.add(new BasicNameValuePair("qd", "Login"));
							nvps.add(new BasicNameValuePair("username", username_data));
							nvps.add(new BasicNameValuePair("password", password_data));
							// Reads back the token generateToken just stored, so the server hashes
							// the same value this thread checks later.
							nvps.add(new BasicNameValuePair("token", myClass.getToken(Login.this)));
							// Coordinates are whatever MyClass currently holds in lat and lon,
							// sent as text.
							nvps.add(new BasicNameValuePair("lat", ""+myClass.lat));
							nvps.add(new BasicNameValuePair("lon", ""+myClass.lon));
							nvps.add(new BasicNameValuePair("app_version", app_version));
							nvps.add(new BasicNameValuePair("app_device", "Android"));
							
							String xml = functions.getXML(nvps, loginUrl);
							Log.v("result", ">"+xml);

							if (xml == null) {
								myDialog.msg="Please check Account detail";
								handler.sendEmptyMessage(1);
							} else {

								Document doc = functions .XMLfromString(xml);
								
								NodeList nodes;
								// If XMLfromString gave no document, this call throws and the
								// attempt ends with the generic account message.
								try {
									nodes = doc.getElementsByTagName("LoginData");
								} catch (Exception e) {
									myDialog.msg="Please check Account detail";
									handler.sendEmptyMessage(1);
									return;
								}
								
								try{
				                    // get server messages
									msgsArray = new ArrayList<String>();
									NodeList nodesMsg = doc.getElementsByTagName("message");
									if(nodesMsg!=null){
										for(int i=0 ; i<nodesMsg.getLength() ; i++){
						                    Element e1 = (Element)nodesMsg.item(i);
						                    msgsArray.add(e1.getTextContent());
										}
									}
								}catch(Exception e){
									e.printStackTrace();
								}
								
								// Only the first LoginData element is read.
								Element e = (Element) nodes.item(0);
								
								// A login value of "0" means rejected: server messages, when
								// present, are shown through code 11, otherwise a fixed text.
								if(functions.getValue(e, "login").equals("0")){
									if(msgsArray.size()>0){
										handler.sendEmptyMessage(11);
									}else{
										myDialog.msg="Invalid username/password";
										handler.sendEmptyMessage(1);
									}
									
								}else{
									try {
										String sha1 = sha1Hex(myClass.getToken(getApplicationContext()));
										Log.e("sha1", ""+sha1+"   >>");
										String hashKey = functions.getValue(e, "hash");
										Log.e("hashKey", ""+hashKey+"  >>");
										
										// The server must echo the lowercase hex SHA-1 of the
										// token it was sent, such as 40 hex characters for the
										// 20-byte digest; a mismatch or any exception aborts the
										// login.
										if(!hashKey.trim().equals(sha1)){
											myDialog.msg="Please check Account detail";
											handler.sendEmptyMessage(1);
											return;
										}
										
									} catch (Exception e1) {
										e1.printStackTrace();
										myDialog.msg="Please check Account detail";
										handler.sendEmptyMessage(1);
										return;
									}
									
									String newToken = myClass.getToken(getApplicationContext());
									// The token just used goes into loginUserData while storage is
									// restored to the token held before this screen's first
									// attempt.
									myClass.setToken(getApplicationContext(), oldToken);
									
									loginUserData = new LoginUserData();
									loginUserData.setToken(newToken);
									loginUserData.setSid(functions.getValue(e, "sid"));
									
									HashMap<String, String> UserTable = new HashMap<String, String>();
									UserTable.put("uid", functions.getValue(e, "uid"));
									UserTable.put("email", functions.getValue(e, "email"));
									UserTable.put("login", functions.getValue(e, "login"));
									UserTable.put("name", functions.getValue(e, "name"));
									// Entries from the reply, with IsSynced fixed at "1".
									UserTable.put("IsSynced", "1");
									loginUserData.setUserTable(UserTable);
									
									HashMap<String, String> EnteredUserData = new HashMap<String, String>();
									EnteredUserData.put("Account", account_data);
									EnteredUserData.put("Domain", domain_data);
									EnteredUserData.put("Username", username_data);
									// The typed values, including the password, travel with
									// loginUserData to the next screen.
									EnteredUserData.put("Password", password_data);
									loginUserData.setEnteredUserData(EnteredUserData);
									
									handler.sendEmptyMessage(2);
									
								}
								
							}

						}
					}).start();

				}
			}
		});

	}
    
    /**
     * Passes loginUserData serialized under "loginUserData" and marks the source as "Login",
     * clears the timeout flag, wipes every entry in elog_sp so only a fresh "ts" remains, then
     * finishes so Back does not return to the login form.
     */
    private void gotoHome(){
    	Intent intent=new Intent(Login.this,UploadActivity.class);
		Bundle bundle=new Bundle();
		bundle.putSerializable("loginUserData", loginUserData) ;
		intent.putExtras(bundle);
		intent.putExtra("from", "Login");
		startActivity(intent);
		myClass.setIsTimeOut(getApplicationContext(), false);
		
		SharedPreferences sp = getSharedPreferences("elog_sp", Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.clear();
		edit.putString("ts", myClass.tsForUpload(MyClass.getCurrentTimeStamp()));
		edit.commit();
		
		finish();
    }
    
    private void showGPSDisabledAlertToUser(){
    	// The prompt appears only while the saved choice is "0"; once the box is ticked and saved
    	// as "1", later launches skip it.
    	String selected = myClass.getGPSRememberMe(getApplicationContext());
    	if(selected.trim().equals("0")){
	        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	        alertDialogBuilder.setIcon(R.drawable.ic_launcher);
	        alertDialogBuilder.setTitle("GPS is currently disabled");
	        alertDialogBuilder.setMessage("Require GPS enable. Would you like to enable it now?");
	        alertDialogBuilder.setCancelable(false);
	        
	        View dView = getLayoutInflater().inflate(R.layout.gps_dialog_view, null);
	        final ImageView imgRememberMe = (ImageView) dView.findViewById(R.id.imgRememberMe);
	        
	        imgRememberMe.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// The image's tag must hold integer text or parseInt throws; "0" switches to
					// checked, anything else back to unchecked, and the choice is saved at once.
					int id = Integer.parseInt(imgRememberMe.getTag().toString());
					if(id==0){
						imgRememberMe.setImageResource(R.drawable.checkbox_checked);
						imgRememberMe.setTag("1");
						myClass.setGPSRememberMe(getApplicationContext(), "1");
					}else{
						imgRememberMe.setImageResource(R.drawable.checkbox);
						imgRememberMe.setTag("0");
						myClass.setGPSRememberMe(getApplicationContext(), "0");
					}
				}
			});
	        
	        alertDialogBuilder.setView(dView);
	        alertDialogBuilder.setPositiveButton("Go to Settings Page To Enable",
	                new DialogInterface.OnClickListener(){
	                public void onClick(DialogInterface dialog, int id){
	                	
	                    Intent callGPSSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	                    startActivity(callGPSSettingIntent);
	                }
	        });
	        alertDialogBuilder.setNegativeButton("Cancel",
	                new DialogInterface.OnClickListener(){
	                public void onClick(DialogInterface dialog, int id){
	                    dialog.cancel();
	                }
	        });
	        AlertDialog alert = alertDialogBuilder.create();
	        alert.show();
    	}
    }
    
    /**
     * Shows the head of msgsArray; OK removes it and reopens the dialog for the next one until the
     * list is empty, leaving the user on this screen. The list must be non-empty when called, or
     * get(0) throws.
     */
    public void showDialogLoginFail() {
		new AlertDialog.Builder(this).setTitle("Torderex")
		.setMessage(""+msgsArray.get(0))
		.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
				msgsArray.remove(0);
				if(msgsArray.size()>0){
					showDialogLoginFail();
				}
				
			}
		}).setCancelable(false).create().show();
	}

	/**
	 * Same queue walk as showDialogLoginFail, but dismissing the last message calls gotoHome.
	 */
	public void showDialogLoginSuccess() {
		new AlertDialog.Builder(this).setTitle("Torderex")
		.setMessage(""+msgsArray.get(0))
				.setPositiveButton("Ok",new DialogInterface.OnClickListener() {// ok button event
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							msgsArray.remove(0);
							if(msgsArray.size()>0){
								showDialogLoginSuccess();
							}else{
								gotoHome();
							}
							
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
				}).setCancelable(false).create().show();
	}
    
	/**
	 * Builds 128 characters drawn with SecureRandom from the 62 letters and digits, clears the
	 * stored token (failures ignored) and stores the new one.
	 */
	private void generateToken(){
		try{
			char[] chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
			          .toCharArray();
			StringBuilder sb = new StringBuilder();
			SecureRandom random = new SecureRandom();
			for (int i = 0; i < 128; i++) {
			    char c = chars[random.nextInt(chars.length)];
			    sb.append(c);
			}
			String rendomToken = sb.toString();
			
			try{
				myClass.clearToken(getApplicationContext());
			}catch(Exception e){
				
			}
			
			myClass.setToken(getApplicationContext(), rendomToken);
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Hashes the UTF-8 bytes of the text; if SHA-1 or UTF-8 is unavailable the result stays an
	 * empty string.
	 */
	private static String sha1Hex(String text) {
		String sha1 = "";
		try {
			MessageDigest crypt = MessageDigest.getInstance("SHA-1");
			crypt.reset();
			crypt.update(text.getBytes("UTF-8"));
			sha1 = byteToHex(crypt.digest());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return sha1;
	}

	private static String byteToHex(byte[] hash) {
		Formatter formatter = new Formatter();
		for (byte b : hash) {
			// Each byte becomes two lowercase hex digits, with negative bytes printed unsigned:
			// bytes 0x0f and -1 give "0fff".
			formatter.format("%02x", b);
		}
		String result = formatter.toString();
		formatter.close();
		return result;
	}
    
}
