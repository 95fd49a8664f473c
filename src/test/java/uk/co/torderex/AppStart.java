package uk.co.torderex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here (README): runs MainActivity under Robolectric against the stand-in server,
 * logs the demo engineer in and writes a PNG of each screen it opens to target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {
	private int shot;

	@Test
	public void start() throws Exception {
		snap(start(MainActivity.class, new Intent(app, MainActivity.class)));
		Login login = follow(Login.class);
		snap(login);
		signIn(login, "demo123");
		snap(follow(UploadActivity.class));
		snap(follow(DownloadActivity.class));
		snap(follow(Home.class));
	}

	private void snap(Activity a) throws Exception {
		View root = a.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", ++shot, a.getClass().getSimpleName())))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
