/*
 * Robolectric tests of app start-up: MainActivity hands on to Login after its splash, and Login,
 * given a username and password but no account, shows an alert asking for the account.
 */
package uk.co.torderex;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void freshInstallOpensLoginAfterTheSplash() {
		start(MainActivity.class, new Intent(app, MainActivity.class));
		follow(Login.class);
	}

	@Test
	public void loginRefusesAnEmptyAccount() {
		Login login = start(Login.class, new Intent(app, Login.class));
		type(login, R.id.username_EditText, "engineer");
		type(login, R.id.password_EditText, "secret");
		click(login, R.id.login_button);
		waitUntil("the message", () -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Please enter Account.", latestDialogMessage());
	}
}
