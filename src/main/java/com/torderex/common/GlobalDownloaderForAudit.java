/*
 * Opens an attachment for viewing and downloads it first when needed. onPreExecute tries a copy
 * already saved under makeDir() and then strUrl as a local path; if either opens, the task is
 * cancelled so onPostExecute does not open a file as well. Otherwise a progress dialog is shown
 * and doInBackground streams the server copy into makeDir() under fileName. makeDir, deleteFile
 * and openFile all derive the same path from fileName, which links the download, cleanup and
 * viewer steps.
 */
package com.torderex.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import uk.co.torderex.AppUtil.DialogueManager;

/**
 * Opens an attachment. A copy already in "Torderex Attachments", or strUrl as a local path, is
 * opened at once; otherwise the file is downloaded and then opened in onPostExecute.
 */
public class GlobalDownloaderForAudit extends AsyncTask<String, Integer, String>
{
	private Context context;
	private Activity activity;
	private ProgressDialog progressDialog;

	private String strUrl, fileName;

	public GlobalDownloaderForAudit(Activity activity, Context context, String strUrl, String fileName) 
	{
		this.context = context;
		this.strUrl = strUrl;
		this.fileName = fileName;
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() 
	{
		try
		{
			// Only URL-like strings are looked up in the attachments folder; "https" already
			// contains "http", so the first test decides.
			if(strUrl.contains("http") || strUrl.contains("https"))
			{
				if(openFile())
				{
					// A cancelled AsyncTask reports through onCancelled instead of onPostExecute,
					// so the file is not opened a second time.
					cancel(true);
					return;
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}


		try
		{
			if(openFileFromLocal())
			{
				cancel(true);
				return;
			}

		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		try 
		{
			super.onPreExecute();
			// The dialog is cancelable; cancelling it removes the partial file and cancels the
			// task, which the read loop notices through isCancelled().
			progressDialog = ProgressDialog.show(context, "", "Please Wait...", true, true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				public void onCancel(DialogInterface arg0) 
				{
					cancel();
				}
			});
		} 
		catch (Exception e) {}
	}
	public void cancel()
	{
		deleteFile();
		cancel(true);
	}

	@Override
	protected String doInBackground(String... sUrl)
	{
		HttpURLConnection c = null;
		FileOutputStream f = null;
		InputStream in = null;
		try
		{
				// The id is the last path segment up to its first dash: ".../files/42-report.pdf"
				// gives "42-report.pdf" and then "42".
				String file_id = strUrl.substring(strUrl.lastIndexOf("/") + 1);
				String link = new MyClass().getBaseUrlWithHTTP(context)+ "api/data.php?1t&s=api&t=uploaded_file&q=get_file_content&id=" + file_id.split("-")[0];
				URL u = new URL(link);
				c = (HttpURLConnection) u.openConnection();
				c.setRequestMethod("GET");
				c.setDoOutput(false);
				c.connect();
				File outputFile = null, dir = makeDir();

				outputFile = new File(dir, fileName);
				f = new FileOutputStream(outputFile);
				in = c.getInputStream();
				int fileLength = c.getContentLength();
				byte[] data = new byte[1024];
				int count = 0;
				long total = 0;
				while ((count = in.read(data)) != -1) 
				{
					if (isCancelled()) 
					{
						break;
					}
					else 
					{
						total += count;
						if (fileLength > 0)
							publishProgress((int) (total * 100 / fileLength));
						f.write(data, 0, count);
					}
				}
					f.close();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			// A failed download leaves no partial file behind for openFile to pick up later.
			deleteFile();
		}
		finally
		{
			try { if (in != null) in.close(); } catch (Exception e) {}
			try { if (f != null) f.close(); } catch (Exception e) {}
			if (c != null) c.disconnect();
		}
		return null;
	}

	/**
	 * Falls back to the app cache directory when external storage is not mounted.
	 */
	public File makeDir()
	{
		File cacheDir;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			String PATH = Environment.getExternalStorageDirectory() + "/Torderex Attachments";
			cacheDir=new File(PATH);
		}
		else
			cacheDir=context.getCacheDir();
		// The directory is created on demand so the FileOutputStream in doInBackground has a
		// parent directory.
		if(!cacheDir.exists())
			cacheDir.mkdirs();
		return cacheDir;
	}

	void deleteFile()
	{
		try
		{
			File dir = makeDir();
			if (dir.exists()) 
			{
				File outputFile = null;
				outputFile = new File(dir, fileName);
				if (outputFile.exists()) 
				{
					outputFile.delete();
				}
			}
		}
		catch (Exception e1) 
		{
			e1.printStackTrace();
		}
	}

	@Override
	protected void onPostExecute(String result) 
	{
		super.onPostExecute(result);
		// Opens the file just written; if the download failed, deleteFile removed it and openFile
		// returns false without starting a viewer.
		openFile();
		try {
			// progressDialog stays null if showing it failed, hence the try.
			progressDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	boolean openFile()
	{
		boolean isOpened = false;
		try
		{
			File outputFile = null;
			File dir = makeDir();
			if (dir.exists()) 
			{
				outputFile = new File(dir, fileName);
				if (outputFile.exists()) 
				{
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					String mimeType = URLConnection.guessContentTypeFromName(strUrl);
					// The FileProvider content URI, together with the read-grant flag, lets the
					// receiving app read the file.
					Uri uri = FileProvider.getUriForFile(context, "uk.co.torderex.provider", outputFile);
					intent.setDataAndType(uri, mimeType != null && mimeType.contains("image") ? mimeType : "application/*");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					activity.startActivity(intent);
					DialogueManager.showDialogue(context, "Opening...");
					isOpened = true;
				}
				
			}
		}
		catch (Exception e1) 
		{
			e1.printStackTrace();
			DialogueManager.showDialogue(context, "Unable to open.");
		}
		return isOpened;
	}


	private boolean openFileFromLocal()
	{
		boolean isOpened = false;
		try
		{
			File outputFile = new File(strUrl);
			if (outputFile.exists()) 
			{
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				String mimeType = URLConnection.guessContentTypeFromName(outputFile.toString());
				// Unlike openFile, the guessed type is passed as-is here and may be null.
				intent.setDataAndType(FileProvider.getUriForFile(context, "uk.co.torderex.provider", outputFile), mimeType);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				activity.startActivity(intent);
				DialogueManager.showDialogue(context, "Opening...");
				isOpened = true;
			}
		}
		catch (Exception e1) 
		{
			e1.printStackTrace();
			DialogueManager.showDialogue(context, "Unable to open.");
		}
		return isOpened;
	}
}
