/*
 * Downloads an XML response for a URL and form parameters into a fixed cache file, "myXml.xml",
 * then parses it with TordeRexXmlParser for the given thread id. download returns true only when
 * the download reports success and parsing ends without throwing; any exception is printed and
 * yields false.
 */
package uk.co.torderex;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.torderex.common.MyClass;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class UpdateDb {
	private Context context;
	private MyClass myClass;

	public boolean download(Context con, String url, int threadId, Activity activity,
			ArrayList<NameValuePair> nvps) {
		
		Log.e("UpdateDb > url GET", ">" + url);
		
		Log.e("UpdateDb > nvps GET", ">" + nvps);
		
		File myXml = null;
		
		boolean down = false;
		
		myClass = new MyClass();
		
		context = con;
		
		try {
		
					if (myClass.downloadFile(url, 100000, "myXml.xml", context, threadId, nvps)) {
						File cacheDir = myClass.makeDir(context);
		
						// Same cache directory and file name as the downloadFile call, so the
						// parser reads the file just written.
						myXml = new File(cacheDir + "/myXml.xml");
						TordeRexXmlParser tordeRexParser = new TordeRexXmlParser();
		
						// .....getting xml File......//
		
						FileInputStream fis = new FileInputStream(myXml);
						tordeRexParser.parse(fis, context, threadId, activity);
		
						down = true;
					}
		
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// the downloaded file is removed whether parsing succeeded or not
			if (myXml != null && myXml.exists()) {
				myXml.delete();
			}
		}
		
		return down;
	}
}
