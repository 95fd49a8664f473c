package uk.co.torderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;

import com.torderex.common.OpenHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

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

	/** Waits for the app to start the next screen, checks its class and builds it. */
	protected <T extends Activity> T follow(Class<T> expected) {
		Intent[] next = new Intent[1];
		waitUntil(expected.getSimpleName(), () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(expected.getName(), next[0].getComponent().getClassName());
		return start(expected, next[0]);
	}

	/** Logs the demo engineer in through the Login screen and follows the sync to Home. */
	protected Home login() {
		Login login = start(Login.class, new Intent(app, Login.class));
		type(login, R.id.account_editText, "test");
		type(login, R.id.username_EditText, "engineer");
		type(login, R.id.password_EditText, "demo123");
		click(login, R.id.login_button);
		follow(UploadActivity.class);
		follow(DownloadActivity.class);
		return follow(Home.class);
	}

	protected String latestDialogMessage() {
		assertNotNull("no dialog shown", ShadowAlertDialog.getLatestAlertDialog());
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		v.performClick();
	}

	/** The first column of the first row of a query on the app's database, or null. */
	protected String query(String sql, String... args) {
		try (Cursor c = OpenHelper.getDataHelper(app).rawQuery(sql, args)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}
}
