package uk.co.torderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.torderex.common.MyClass;
import com.torderex.common.OpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** Runs the app under Robolectric against a fresh stand-in server per test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected StubServer server;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		OpenHelper.singleton = null;
		// FileProvider keeps the roots of the first test's data directory in a static cache
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		server = new StubServer(new File("stubs/demo-data.txt"));
		server.start(0);
		server.useAsProxy();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected void waitUntil(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void waitForToast(String text) {
		waitUntil("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Lets the app run what it posted, then takes the next screen it started, or null. */
	protected Intent next() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	/** Waits for the app to start the next screen and checks it: its class, or its action when it names none. */
	protected Intent next(String expected) {
		Intent[] next = new Intent[1];
		waitUntil(expected, () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(expected, next[0].getComponent() != null ? next[0].getComponent().getClassName() : next[0].getAction());
		return next[0];
	}

	/** Waits for the app to start the next screen, checks its class and builds it. */
	protected <T extends Activity> T follow(Class<T> expected) {
		return start(expected, next(expected.getName()));
	}

	/** Logs in as the demo engineer of stubs/demo-data.txt with that password. */
	protected static void signIn(Login login, String password) {
		signIn(login, "test", password);
	}

	/** Logs in as the demo engineer under that account name. */
	protected static void signIn(Login login, String account, String password) {
		type(login, R.id.account_editText, account);
		type(login, R.id.username_EditText, "engineer");
		type(login, R.id.password_EditText, password);
		click(login, R.id.login_button);
	}

	/** Logs the demo engineer in through the Login screen and follows the sync to Home. */
	protected Home login() {
		signIn(start(Login.class, new Intent(app, Login.class)), "demo123");
		return synced();
	}

	/** The menu's Sync Now: upload, download, back to Home. */
	protected Home sync(Activity from) {
		shadowOf(from).clickMenuItem(R.id.menu_sync);
		return synced();
	}

	protected Home synced() {
		follow(UploadActivity.class);
		follow(DownloadActivity.class);
		return follow(Home.class);
	}

	protected String latestDialogMessage() {
		assertNotNull("no dialog shown", ShadowAlertDialog.getLatestAlertDialog());
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Fills the EditTexts of the latest dialog's own view, in order, then presses a button. */
	protected static void answer(int button, String... texts) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		View v = shadowOf(d).getView();
		for (int i = 0, t = 0; t < texts.length; i++) {
			View f = v instanceof EditText ? v : ((ViewGroup) v).getChildAt(i);
			if (f instanceof EditText)
				((EditText) f).setText(texts[t++]);
		}
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		v.performClick();
	}

	/** Selects the spinner's item with that label and lets the screen react. */
	protected static void select(Activity a, int id, String label) {
		Spinner s = a.findViewById(id);
		for (int i = 0; i < s.getCount(); i++)
			if (s.getItemAtPosition(i).toString().equals(label))
				s.setSelection(i);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(label, String.valueOf(s.getSelectedItem()));
	}

	/** A TextView's text, or the texts under a group joined by '|'. */
	protected static String text(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		StringBuilder b = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			String t = text(((ViewGroup) v).getChildAt(i));
			if (!t.isEmpty())
				b.append(b.length() > 0 ? "|" : "").append(t);
		}
		return b.toString();
	}

	protected static String text(Activity a, int id) {
		return text(a.findViewById(id));
	}

	/** The first view of that class under v whose text is the label (any text when null), or null. */
	protected static <T extends View> T find(View v, Class<T> cls, String label) {
		if (cls.isInstance(v) && (label == null || label.equals(text(v))))
			return cls.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), cls, label);
			if (t != null)
				return t;
		}
		return null;
	}

	/** Clicks the view showing the text, or its nearest clickable parent (a tile). */
	protected static void clickText(View root, String text) {
		View v = find(root, TextView.class, text);
		assertNotNull(text, v);
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
	}

	protected static void clickText(Activity a, String text) {
		clickText(a.getWindow().getDecorView(), text);
	}

	/** Taps the tile of the screen's action strip that shows the title. */
	protected static void tile(Activity a, String title) {
		clickText(a.findViewById(R.id.horizontalScrollLayout), title);
	}

	protected static File png(File f) throws Exception {
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** Answers the camera the screen started: a picture in the file the app named, then the result. */
	protected void takePicture(Activity a) throws Exception {
		Intent camera = next(MediaStore.ACTION_IMAGE_CAPTURE);
		png(new File(new MyClass().makeDir(app), ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment()));
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
	}

	/** Takes a picture on the Photo screen and saves it. */
	protected void photo(Photo p) throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		click(p, R.id.Button01);
		clickText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Take a Picture");
		takePicture(p);
		click(p, R.id.camera_buttonClick);
	}

	/** Answers the scanner the screen started with the code. */
	protected void scan(Activity a, String code) {
		shadowOf(a).receiveResult(next("com.google.zxing.client.android.SCAN"), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
	}

	/** Answers the file picker the screen started with the file. */
	protected void pickFile(Activity a, Uri file) {
		shadowOf(a).receiveResult(next(Intent.ACTION_GET_CONTENT), Activity.RESULT_OK, new Intent().setData(file));
	}

	/** Fills the Materials screen the app opened, saves the line and follows the refreshed screen. */
	protected Materials addMaterial(String description, String rate, String charge) {
		Materials m = follow(Materials.class);
		type(m, R.id.editText1, description);
		type(m, R.id.editText2, rate);
		type(m, R.id.editText3, charge);
		click(m, R.id.button1);
		return follow(Materials.class);
	}

	/** The stand-in's open jobs of that type for the demo engineer. */
	protected int openJobs(String type) {
		return server.rows("Jobs", j -> j.get("eid").equals("7") && j.get("job_type").equals(type) && !j.get("stt").equals("Complete")).size();
	}

	/** Puts on the stand-in a copy of one of its rows, with the columns given as name, value pairs changed. */
	protected void copyRow(String table, String key, String id, String... changes) {
		Map<String, String> r = new LinkedHashMap<>(server.row(table, key, id));
		for (int i = 0; i < changes.length; i += 2)
			r.put(changes[i], changes[i + 1]);
		server.insert(table, r);
	}

	protected void sql(String sql, Object... args) {
		OpenHelper.getDataHelper(app).execSQL(sql, args);
	}

	/** The first column of the first row of a query on the app's database, or null. */
	protected String query(String sql, String... args) {
		try (Cursor c = OpenHelper.getDataHelper(app).rawQuery(sql, args)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}
}
