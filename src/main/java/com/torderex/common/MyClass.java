package com.torderex.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import org.apache.http.NameValuePair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import uk.co.torderex.AppUtil.AppStackFields;
import uk.co.torderex.Model.LoginUserData;

/**
 * Shared helpers: the session store (prefs elog_token, elog_db, elog_flags, torderex), date
 * formats, network, the local database file, images and the patrol state.
 */
public class MyClass {
	public static double lat = 0, lon = 0;

	static final String DB_NAME = "elogbookDatabase.sqlite";
	/** Date format of TimesheetDay.dayDate and of dates shown on screens. */
	static final String DAY = "dd/MM/yyyy";
	static final String TS = "yyyy-MM-dd HH:mm:ss";

	private static SharedPreferences prefs(Context ctx, String name) {
		return ctx.getSharedPreferences(name, Activity.MODE_PRIVATE);
	}

	private static String get(Context ctx, String file, String key, String def) {
		return prefs(ctx, file).getString(key, def);
	}

	private static void put(Context ctx, String file, String key, String value) {
		prefs(ctx, file).edit().putString(key, value).commit();
	}

	// Session

	public String isLogin(Context ctx) {
		return get(ctx, "elog_db", "login", "0");
	}

	public String getUserId(Context ctx) {
		return get(ctx, "elog_db", "uid", "");
	}

	public String getUserName(Context ctx) {
		return get(ctx, "elog_db", "name", "");
	}

	public static String getToken(Context ctx) {
		return get(ctx, "elog_token", "token", "");
	}

	public void setToken(Context ctx, String token) {
		put(ctx, "elog_token", "token", token);
	}

	public static void clearToken(Context ctx) {
		prefs(ctx, "elog_token").edit().clear().commit();
	}

	public boolean getIsTimeOut(Context ctx) {
		return prefs(ctx, "elog_flags").getBoolean("isTimeOut", false);
	}

	public static void setIsTimeOut(Context ctx, boolean timeOut) {
		prefs(ctx, "elog_flags").edit().putBoolean("isTimeOut", timeOut).commit();
	}

	public static boolean getIsLogOut(Context ctx) {
		return prefs(ctx, "elog_flags").getBoolean("isLogOut", false);
	}

	public static void setIsLogOut(Context ctx, boolean logOut) {
		prefs(ctx, "elog_flags").edit().putBoolean("isLogOut", logOut).commit();
	}

	/** Stores a login: the new token, the user and the account that getBaseUrl needs, and sid. */
	public void saveLogin(Context ctx, LoginUserData login) {
		setToken(ctx, login.getToken());
		SharedPreferences.Editor user = prefs(ctx, "elog_db").edit();
		for (String key : new String[]{"login", "uid", "name", "email"})
			user.putString(key, login.getUserTable().get(key));
		for (String key : new String[]{"Account", "Domain", "Username"})
			user.putString(key, login.getEnteredUserData().get(key));
		user.commit();
		put(ctx, "torderex", "sid", login.getSid());
	}

	public static String getImei(Context ctx) {
		return get(ctx, "elog_flags", "imei", "");
	}

	public void setImei(Context ctx, String imei) {
		put(ctx, "elog_flags", "imei", imei);
	}

	public static String getAppVersion(Context ctx) {
		return get(ctx, "elog_flags", "appVersion", "");
	}

	public void setAppVersion(Context ctx, String version) {
		put(ctx, "elog_flags", "appVersion", version);
	}

	public static String getGPSRememberMe(Context ctx) {
		return get(ctx, "elog_flags", "gpsRememberMe", "0");
	}

	public static void setGPSRememberMe(Context ctx, String value) {
		put(ctx, "elog_flags", "gpsRememberMe", value);
	}

	public static String getNFCRememberMe(Context ctx) {
		return get(ctx, "elog_flags", "nfcRememberMe", "0");
	}

	public static void setNFCRememberMe(Context ctx, String value) {
		put(ctx, "elog_flags", "nfcRememberMe", value);
	}

	public static String getUploadFromTimesheet(Context ctx) {
		return get(ctx, "elog_flags", "uploadFromTimesheet", "0");
	}

	public static void setUploadFromTimesheet(Context ctx, String value) {
		put(ctx, "elog_flags", "uploadFromTimesheet", value);
	}

	public String getPatrolOrder(Context ctx) {
		return get(ctx, "elog_flags", "patrolOrder", "Ordered");
	}

	public void setPatrolOrder(Context ctx, String order) {
		put(ctx, "elog_flags", "patrolOrder", order);
	}

	public static String getLastSync(Context ctx) {
		return get(ctx, "torderex", "last_sync", "Not synced");
	}

	/** Auto-sync minutes from the Setting row (spinner position), 0 = manual; 5 without a row. */
	public static int getSyncDuration(Context ctx) {
		int[] minutes = {5, 10, 20, 30, 45, 60, 0};
		Cursor c = OpenHelper.getDataHelper(ctx).rawQuery("SELECT Time FROM Setting", null);
		try {
			if (c.moveToFirst()) {
				int pos = c.getInt(0);
				if (pos >= 0 && pos < minutes.length)
					return minutes[pos];
			}
			return 5;
		} finally {
			c.close();
		}
	}

	public static void setInternetPopup(Context ctx) {
		if (!ConnectivityDetector.isConnectingToInternet(ctx))
			Toast.makeText(ctx, AppStackFields.INTERNET_CONNECTIVITY_POPUP, Toast.LENGTH_LONG).show();
	}

	/** Opens the ZXing scanner app for a result; when no installed app handles it, a toast says so and false is returned. */
	public static boolean startBarcodeScanner(Activity activity, int requestCode) {
		try {
			activity.startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), requestCode);
			return true;
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, "No barcode scanner app is installed.", Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	/** True when the modules row QuoteDueDate is 'Y'. */
	public static boolean checkEnableQuoteDueDate(Context ctx) {
		Cursor c = OpenHelper.getDataHelper(ctx).rawQuery("SELECT val FROM modules WHERE ky=?", new String[]{"QuoteDueDate"});
		try {
			return c.moveToFirst() && "Y".equalsIgnoreCase(("" + c.getString(0)).trim());
		} finally {
			c.close();
		}
	}

	// Dates and text

	private static String now(String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date());
	}

	/** Reformats a date; the input is returned unchanged when it does not parse. */
	private static String format(String date, String from, String to) {
		if (date == null)
			return "";
		try {
			return new SimpleDateFormat(to, Locale.UK).format(new SimpleDateFormat(from, Locale.US).parse(date.trim()));
		} catch (Exception e) {
			return date;
		}
	}

	public static String getCurrentTimeStamp() {
		return now(TS);
	}

	public String tsForUpload(String ts) {
		return checkNull(ts);
	}

	public String getTodaysDate() {
		return now("yyyyMMdd");
	}

	public String getCurrentTime() {
		return now("HHmmss");
	}

	public static String getCurrentTimeQuoteFormatedDate() {
		return now(TS);
	}

	public String getCurrentTimeFormatedDate() {
		return now("dd/MM/yyyy HH:mm");
	}

	public static String dateForAuditList(String ts) {
		return format(ts, "yyyy-MM-dd", DAY);
	}

	public static String getCallFormateDate(String dayDate) {
		return format(dayDate, DAY, "yyyy-MM-dd");
	}

	public static String getCurrDate() {
		return now(DAY);
	}

	public static String getCurrYear() {
		return now("yyyy");
	}

	public static String getWeekDayName(String dayDate) {
		return format(dayDate, DAY, "EEEE");
	}

	public static String getDayViewName(String dayDate) {
		return format(dayDate, DAY, "EEEE, d MMMM yyyy");
	}

	public static String newDateFormateForList(String date) {
		return format(date, "dd-MM-yyyy", DAY);
	}

	public static String dateFormateForQuote(String date) {
		return format(date, "yyyy-MM-dd", DAY);
	}

	public static String dateFormateForQuoteCall(String date) {
		return format(date, TS, TS);
	}

	public static String getOnlyTwoDigit(String number) {
		try {
			return String.format(Locale.US, "%.2f", Double.parseDouble(number.trim()));
		} catch (Exception e) {
			return number;
		}
	}

	public String checkNull(String s) {
		return s == null ? "" : s;
	}

	/** True when the text has content. */
	public boolean checkEmptyField(String s) {
		return s != null && s.trim().length() > 0;
	}

	/**
	 * Fills TimesheetDay with every ISO week touching the given year: week and year are the
	 * ISO-8601 week and week-year (MySQL week(d,3)), day is 1 (Monday) to 7, and only the Monday
	 * row has selectWeek '1'. Weeks already present are skipped.
	 */
	public static void getAllDayOfYear(Context ctx, String year) {
		int y = Integer.parseInt(year.trim());
		SimpleDateFormat day = new SimpleDateFormat(DAY, Locale.US), name = new SimpleDateFormat("EEEE", Locale.ENGLISH);
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, Calendar.JANUARY, 1);
		while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
			c.add(Calendar.DATE, -1);
		SQLiteDatabase db = OpenHelper.getDataHelper(ctx);
		db.beginTransaction();
		try {
			while (c.get(Calendar.YEAR) <= y) {
				String monday = day.format(c.getTime());
				Calendar t = (Calendar) c.clone();
				t.add(Calendar.DATE, 3);
				String week = "" + ((t.get(Calendar.DAY_OF_YEAR) - 1) / 7 + 1), weekYear = "" + t.get(Calendar.YEAR);
				t.add(Calendar.DATE, 3);
				String sunday = day.format(t.getTime());
				Cursor cur = db.rawQuery("SELECT 1 FROM TimesheetDay WHERE dayDate=?", new String[]{monday});
				boolean present = cur.moveToFirst();
				cur.close();
				for (int i = 1; i <= 7; i++, c.add(Calendar.DATE, 1)) {
					if (present)
						continue;
					ContentValues v = new ContentValues();
					v.put("dayDate", day.format(c.getTime()));
					v.put("day", "" + i);
					v.put("week", week);
					v.put("year", weekYear);
					v.put("dayName", name.format(c.getTime()));
					v.put("weekStartDate", monday);
					v.put("weekEndDate", sunday);
					v.put("selectWeek", i == 1 ? "1" : "0");
					db.insert("TimesheetDay", null, v);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	// Network

	public String getBaseUrl(Context ctx) {
		String account = get(ctx, "elog_db", "Account", "");
		return (isForTest(account) ? "http://" : "https://") + account + "." + get(ctx, "elog_db", "Domain", "");
	}

	public String getBaseUrlWithHTTP(Context ctx) {
		return getBaseUrl(ctx) + "/";
	}

	/** The test account ("test") is served over plain http. */
	public boolean isForTest(String account) {
		return account != null && account.trim().toLowerCase(Locale.US).equals("test");
	}

	public boolean isConnected(Context ctx) {
		NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Saves the reply (POST of nvps, or GET when null) as makeDir/fileName; true on HTTP 200. */
	public boolean downloadFile(String url, int timeout, String fileName, Context ctx, int threadId, ArrayList<NameValuePair> nvps) {
		File file = new File(makeDir(ctx), fileName);
		try {
			HttpURLConnection con = XMLfunctions.open(url, nvps, timeout);
			try {
				if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
					return false;
				copy(con.getInputStream(), new FileOutputStream(file));
				return true;
			} finally {
				con.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			file.delete();
			return false;
		}
	}

	/** Copies in to out and closes both. */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1; )
				out.write(buf, 0, n);
		} finally {
			in.close();
			out.close();
		}
	}

	// Database

	/** Copies the asset database into place when the app has none. */
	public void copyDataBase(Context ctx) throws IOException {
		File db = ctx.getDatabasePath(DB_NAME);
		if (db.exists())
			return;
		db.getParentFile().mkdirs();
		copy(ctx.getAssets().open(DB_NAME), new FileOutputStream(db));
	}

	/** Adds the tables and columns of the asset schema that the installed database lacks. */
	public void alterTable(Context ctx) {
		File schema = new File(ctx.getCacheDir(), "schema.sqlite");
		try {
			copy(ctx.getAssets().open(DB_NAME), new FileOutputStream(schema));
			SQLiteDatabase src = SQLiteDatabase.openDatabase(schema.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			SQLiteDatabase db = OpenHelper.getDataHelper(ctx);
			Cursor t = src.rawQuery("SELECT name, sql FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite%' AND name!='android_metadata'", null);
			while (t.moveToNext()) {
				Cursor found = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{t.getString(0)});
				boolean exists = found.moveToFirst();
				found.close();
				if (!exists) {
					db.execSQL(t.getString(1));
					continue;
				}
				Cursor mine = db.rawQuery("PRAGMA table_info(\"" + t.getString(0) + "\")", null);
				HashSet<String> have = new HashSet<String>();
				while (mine.moveToNext())
					have.add(mine.getString(1));
				mine.close();
				Cursor cols = src.rawQuery("PRAGMA table_info(\"" + t.getString(0) + "\")", null);
				while (cols.moveToNext())
					if (!have.contains(cols.getString(1)))
						db.execSQL("ALTER TABLE \"" + t.getString(0) + "\" ADD COLUMN \"" + cols.getString(1) + "\" " + cols.getString(2));
				cols.close();
			}
			t.close();
			src.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			schema.delete();
		}
	}

	/** Session wipe on a database version change (runs while the database is being opened). */
	public void logOut(Context ctx) {
		for (String name : new String[]{"torderex", "elog_db", "spNotifications", "spTouchTracking"})
			prefs(ctx, name).edit().clear().commit();
		clearToken(ctx);
	}

	// Images and files

	/** The app's own file directory inside the cache (exposed by the FileProvider). */
	public File makeDir(Context ctx) {
		File dir = new File(ctx.getCacheDir(), "Torderex");
		dir.mkdirs();
		return dir;
	}

	/** Scales a bitmap down to at most 1024 px on its longer side. */
	public static Bitmap resizeBitmap(Context ctx, Bitmap bm) {
		int max = Math.max(bm.getWidth(), bm.getHeight());
		if (max <= 1024)
			return bm;
		return Bitmap.createScaledBitmap(bm, bm.getWidth() * 1024 / max, bm.getHeight() * 1024 / max, true);
	}

	/** Writes the bitmap as a PNG under makeDir and returns its path, or null when it can't be written. */
	public String saveImage(Context ctx, Bitmap bm) {
		File file = new File(makeDir(ctx), System.currentTimeMillis() + ".png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			boolean written = bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			if (!written)
				throw new IOException("PNG not written");
		} catch (IOException e) {
			e.printStackTrace();
			file.delete();
			return null;
		}
		return file.getAbsolutePath();
	}

	/**
	 * Queues a file for upload: an Images row (title, path) and an unsynced Uploaded_files row.
	 * With a bitmap the image is saved first, and nothing is queued when it can't be; without one,
	 * origName is the path of an existing file.
	 */
	public void saveImage_Barcode(Bitmap bm, Context ctx, String dir, String asId, String asType, String title, String origName,
			String scheduleId, String pointId, String pointOrder, String requireType, String unused1, String unused2) {
		SQLiteDatabase db = OpenHelper.getDataHelper(ctx);
		ContentValues image = new ContentValues();
		image.put("title", title);
		String src = bm != null ? saveImage(ctx, bm) : origName;
		if (src == null)
			return;
		image.put("img_src", src);
		db.insert("Images", null, image);
		ContentValues v = new ContentValues();
		v.put("uid", getUserId(ctx));
		v.put("as_id", asId);
		v.put("title", title);
		v.put("orig_name", origName);
		v.put("created", getCurrentTimeStamp());
		v.put("schedule_id", scheduleId);
		v.put("point_id", pointId);
		v.put("point_order", pointOrder);
		v.put("require_type", requireType);
		v.put("dir", dir);
		v.put("type", asType);
		v.put("fid", "TEMP_FILE_ID");
		v.put("IsSynced", "0");
		db.insert("Uploaded_files", null, v);
	}

	// Patrols

	/** Sets a point's status; a non-null unable also records completion for upload. */
	public void update_job_patrol_schedule_points(Context ctx, String unable, String status, String scheduleId, String pointId, String sort) {
		ContentValues v = new ContentValues();
		v.put("ManualStatusHandler", status);
		if (unable != null) {
			v.put("require_unable", unable);
			v.put("date_complete", getCurrentTimeStamp());
			v.put("IsSynced", "0");
		}
		OpenHelper.getDataHelper(ctx).update("Job_patrol_schedule_points", v, "schedule_id=? AND point_id=? AND sort=?",
				new String[]{scheduleId, pointId, sort});
	}

	/** True when the schedule's last point has been dealt with. */
	public boolean on_last_record_of_patrols(Context ctx, String jid, String scheduleId) {
		Cursor c = OpenHelper.getDataHelper(ctx).rawQuery("SELECT ManualStatusHandler FROM Job_patrol_schedule_points WHERE schedule_id=? ORDER BY CAST(sort AS INT) DESC LIMIT 1",
				new String[]{scheduleId});
		try {
			if (!c.moveToFirst())
				return false;
			String status = checkNull(c.getString(0)).trim();
			return status.length() > 0 && !status.equals("NOT_STARTED");
		} finally {
			c.close();
		}
	}

	/** Marks the patrol job complete, its unvisited points missed, and adds the unsynced job line the completion upload sends. */
	public void complete_patrols(Context ctx, String jid, String description) {
		SQLiteDatabase db = OpenHelper.getDataHelper(ctx);
		String now = getCurrentTimeStamp();
		db.execSQL("UPDATE Job_patrol_schedule_points SET ManualStatusHandler='MISSED' WHERE IFNULL(ManualStatusHandler,'') IN ('','NOT_STARTED')"
				+ " AND schedule_id IN (SELECT schedule_id FROM Job_patrol_schedules WHERE jid=?)", new Object[]{jid});
		ContentValues job = new ContentValues();
		job.put("eng_complete", now);
		job.put("IsSynced", "0");
		db.update("Jobs", job, "jid=?", new String[]{jid});
		addWorkDone(ctx, jid, now, description);
	}

	/** Adds an unsynced work-done line (no hours) to the job. */
	public void addWorkDone(Context ctx, String jid, String ts, String description) {
		ContentValues line = new ContentValues();
		line.put("jid", jid);
		line.put("eid", getUserId(ctx));
		line.put("tstamp", ts);
		line.put("hours", "0");
		line.put("travel", "0");
		line.put("miles", "0");
		line.put("description", description);
		line.put("name", getUserName(ctx));
		line.put("helpdesk", "N/A");
		line.put("call_type", "N/A");
		line.put("IsSynced", "0");
		OpenHelper.getDataHelper(ctx).insert("Job_lines", null, line);
	}

	public static boolean removeMissedPatrol(Context ctx, String jid) {
		return OpenHelper.getDataHelper(ctx).delete("Job_patrol_missed", "jid=?", new String[]{jid}) > 0;
	}
}
