/*
 * Downloads one attachment by its server id into a cache subfolder, then hands it to another app
 * for viewing; an existing cached copy is reused instead of downloading again. onPreExecute, on
 * the UI thread, either opens the cached file, refuses the request, or builds the URL and shows a
 * cancellable progress dialog. doInBackground streams the response into the cache file, and
 * onPostExecute opens it and closes the dialog. The file path is built from the cache directory,
 * DIR_NAME_FOR_SAVE_DATA and fileName, and is recomputed identically in three methods. Cancelling
 * through cancel(), or during the download, removes the partly written file.
 */
package uk.co.torderex.GlobalData;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.torderex.common.MyClass;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import uk.co.torderex.AppUtil.DialogueManager;

/**
 * Progress values are whole percentages of the content length, and the result passed to
 * onPostExecute is always null.
 */
public class GlobalDownloader extends AsyncTask<String, Integer, String> {
    private Context context;
    /**
     * fileName is both the download target and the lookup key for an earlier download, so two
     * attachments with the same name share one cached file.
     */
    private String fileName, fileId;
    /**
     * Set only in onPreExecute, after the id and network checks pass.
     */
    private String url;
    /**
     * Stays null when onPreExecute opens a cached file or refuses the request.
     */
    private ProgressDialog progressDialog;

    private Activity activity;

    public GlobalDownloader(Activity activity, Context context, String fileName, String fileId) {
        this.context = context;
        this.fileName = fileName;
        this.fileId = fileId;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        // cancel(true) is called directly rather than cancel() so the file being opened is not
        // deleted; a task cancelled here gets onCancelled instead of onPostExecute.
        if (openFile()) {
            cancel(true);
        } else {
            try{
                MyClass m = new MyClass();
                // A null id, or "TEMP_FILE_ID" compared ignoring case, is not sent as a download
                // id; the user is told a sync is required and the task is cancelled.
                if (fileId == null || fileId.equalsIgnoreCase("TEMP_FILE_ID")) {
                    DialogueManager.showDialogue(context, "Sync is required");
                    cancel();
                } else {
                    if (!m.isConnected(context)) {
                        DialogueManager.showDialogue(context, "Please connect to a network in order to view this file");
                        cancel();
                    } else {
                        super.onPreExecute();
                        url = new MyClass().getBaseUrl(context) + GlobalData.URL_DATA_DOWNLOAD + fileId;
                        Log.e("Image URL : ", url + "  >>");
                        // The final true makes the dialog cancellable. Backing out of it calls
                        // cancel(), which deletes the partial file and sets the cancelled flag
                        // that the read loop checks.
                        progressDialog = ProgressDialog.show(context, "", "Please Wait...", true, true);
                        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                cancel();
                            }
                        });
                    }
                }
            }catch (Exception ex){}
        }
    }

    /**
     * Deletes any file under fileName before cancelling; the true argument also interrupts
     * doInBackground's thread if it is running.
     */
    public void cancel() {
        deleteFile();
        cancel(true);
    }

    @Override
    protected String doInBackground(String... params) {
        String PATH = context.getCacheDir() + "/" + GlobalData.DIR_NAME_FOR_SAVE_DATA;

        FileOutputStream fos = null;
        InputStream is = null;
        HttpURLConnection c = null;
        try {
            URL url = new URL(this.url);
            c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setDoOutput(false);
            c.connect();
            File file = new File(PATH);
            if (!file.exists()) {
                file.mkdirs();
            }

            // Opening the stream truncates any existing file of that name, so an earlier copy is
            // overwritten from its first byte.
            File outputFile = new File(file, fileName);
            fos = new FileOutputStream(outputFile);

            is = c.getInputStream();

            // getContentLength gives -1 when no length is sent, so progress is published only when
            // the length is known. For example, 1024 of 2048 bytes gives 1024 * 100 / 2048 = 50;
            // total is a long, so total * 100 does not overflow int on files over about 21 MB.
            int fileLength = c.getContentLength();
            byte[] buffer = new byte[1024];
            int len1 = 0;
            long total = 0;
            while ((len1 = is.read(buffer)) != -1) {
                // Checked once per chunk of up to 1024 bytes; returning leaves closing and
                // deletion to the finally block.
                if (isCancelled()) {
                    return null;
                } else {
                    total += len1; // total = total + len1
                    if (fileLength > 0) {
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    fos.write(buffer, 0, len1);
                }
            }
            fos.close();

        } catch (Exception e) {
            e.printStackTrace();
            // A failed transfer deletes whatever was written, so openFile in onPostExecute finds
            // no file, returns false and shows no message.
            deleteFile();
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (Exception ignored) {
            }
            try {
                if (is != null) is.close();
            } catch (Exception ignored) {
            }
            if (c != null) c.disconnect();
            // Runs on every exit, including the early return above, so a cancelled download does
            // not leave its partial file.
            if (isCancelled()) {
                deleteFile();
            }
        }
        return null;
    }

    /**
     * A missing folder or file is a no-op, and errors are printed, not thrown.
     */
    void deleteFile() {
        try {
            String PATH = context.getCacheDir() + "/" + GlobalData.DIR_NAME_FOR_SAVE_DATA;
            File file = new File(PATH);
            if (file.exists()) {
                File outputFile = new File(file, fileName);
                if (outputFile.exists()) {
                    outputFile.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached only when the task was not cancelled; the value openFile returns is not used here.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        openFile();
        try {
            progressDialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true once a view intent for an existing cached file is built, whether or not any app
     * handles it. It returns false when the file is absent or an exception occurs, and only the
     * exception case shows "Unable to open.".
     */
    boolean openFile() {
        boolean isFileOpen = false;
        try {

            String PATH = context.getCacheDir() + "/" + GlobalData.DIR_NAME_FOR_SAVE_DATA;
            File file = new File(PATH);
            if (file.exists()) {
                File outputFile = new File(file, fileName);
                if (outputFile.exists()) {
                    // getUriForFile throws if no provider with this authority covers the cache
                    // path, which lands in the catch below.
                    Uri photoURI = FileProvider.getUriForFile(context,
                            "uk.co.torderex.provider",
                            outputFile);
                    context.grantUriPermission("uk.co.torderex.provider", photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // create view intent
                    Intent sharingIntent = new Intent();

                    // set action
                    sharingIntent.setAction(Intent.ACTION_VIEW);

                    // Guessed from the file extension; null for an extension it does not know.
                    String mimeType = URLConnection.guessContentTypeFromName(outputFile.toString());
                    sharingIntent.setDataAndType(photoURI, mimeType);

                    // set data to intent with marker to be sure that it is accessible by other apps
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
                    // setFlags replaces earlier flags, so receiving apps get the read grant only.
                    sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


                    // On KitKat and older, read access is granted explicitly to each activity that
                    // can handle the intent.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(sharingIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            context.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }

                    // Without this check, startActivity throws when no app resolves the intent;
                    // "Opening..." and a true result follow either way.
                    if (sharingIntent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(sharingIntent);
                    }
                    DialogueManager.showDialogue(context, "Opening...");
                    isFileOpen = true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            DialogueManager.showDialogue(context, "Unable to open.");
        }
        return isFileOpen;
    }
}
