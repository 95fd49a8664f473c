package uk.co.torderex.Dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torderex.common.MyClass;
import com.torderex.common.OpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import uk.co.torderex.Base64;
import uk.co.torderex.GlobalData.JSONParser;

/**
 * Sends audit work done on the device: scored questions with their attachments, location
 * recommendations and jobs raised from questions. An auditId of "" means every audit. Runs off
 * the UI thread; each method returns true once all pending rows have been tried.
 */
public class UploadAuditDataClass {

	private Context context;
	private MyClass myClass;
	private String baseUrl, userId;

	public UploadAuditDataClass(Context context) {
		this.context = context;
		myClass = new MyClass();
		baseUrl = myClass.getBaseUrlWithHTTP(context);
		userId = myClass.getUserId(context);
	}

	/**
	 * Sends scored questions (IsSynced '0'). Local attachments go first, one upload_attachment
	 * call each, and their paths are replaced by the returned URLs; the score is sent once all
	 * of them are up, and only then is the row marked synced.
	 */
	public boolean UpdateCompleteQuestion(String auditId) {
		boolean isPass = false;
		try {
			SQLiteDatabase db = OpenHelper.getDataHelper(context);
			Cursor cursor = pending(db, "SELECT * FROM Audit_Location_Question WHERE IsSynced = '0'", "audit_id", auditId);
			try {
				while (cursor.moveToNext()) {
					String[] keys = {col(cursor, "audit_id"), col(cursor, "lid"), col(cursor, "id")};
					String ids = "&aid=" + keys[0] + "&lid=" + keys[1] + "&qid=" + keys[2];
					boolean isDone = true;
					StringBuilder attachments = new StringBuilder();
					for (String path : col(cursor, "user_attachment").split(",")) {
						boolean isLocal = !path.contains("http");
						// A local file that no longer exists is dropped from the list.
						if (path.trim().equals("") || isLocal && !new File(path).isFile())
							continue;
						if (isLocal) {
							ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
							nvps.add(new BasicNameValuePair("file_name", new File(path).getName()));
							String data = readBase64(path);
							nvps.add(new BasicNameValuePair("FileString", data));
							String url = data == null ? null : send("upload_attachment", ids, nvps);
							if (url == null)
								isDone = false;
							else
								path = url;
						}
						attachments.append(attachments.length() > 0 ? "," : "").append(path);
					}
					ContentValues values = new ContentValues();
					values.put("user_attachment", attachments.toString());
					ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
					for (String name : new String[]{"score", "score_int", "score_applicable", "notes", "username", "date_scored"})
						nvps.add(new BasicNameValuePair(name, col(cursor, name)));
					if (isDone && send("save_score", ids, nvps) != null)
						values.put("IsSynced", "1");
					db.update("Audit_Location_Question", values, "audit_id = ? AND lid = ? AND id = ?", keys);
				}
			} finally {
				cursor.close();
			}
			isPass = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isPass;
	}

	/** Sends location recommendations edited on the device (IsSynced '0'). */
	public boolean UpdateRecommendation(String auditId) {
		boolean isPass = false;
		try {
			SQLiteDatabase db = OpenHelper.getDataHelper(context);
			Cursor cursor = pending(db, "SELECT * FROM Audit_Location WHERE IsSynced = '0'", "audit_id", auditId);
			try {
				while (cursor.moveToNext()) {
					String[] keys = {col(cursor, "audit_id"), col(cursor, "audit_location_id")};
					ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("recommendation", col(cursor, "recommendation")));
					if (send("save_recommendation", "&aid=" + keys[0] + "&lid=" + keys[1], nvps) != null) {
						ContentValues values = new ContentValues();
						values.put("IsSynced", "1");
						db.update("Audit_Location", values, "audit_id = ? AND audit_location_id = ?", keys);
					}
				}
			} finally {
				cursor.close();
			}
			isPass = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isPass;
	}

	/**
	 * Sends jobs raised from audit questions (NewJobs rows carrying audit ids; UploadDataClass
	 * sends the others). The server's job id replaces "NEW_JOB_<jid>" wherever it was used and
	 * becomes the question's related_job; the job's pictures are queued as UploadDataClass does.
	 */
	public boolean UploadAuditJob(String auditId) {
		boolean isPass = false;
		try {
			SQLiteDatabase db = OpenHelper.getDataHelper(context);
			Cursor cursor = pending(db, "SELECT * FROM NewJobs WHERE auditId != '' AND locationId != '' AND questionId != ''", "auditId", auditId);
			try {
				while (cursor.moveToNext()) {
					String oldJid = col(cursor, "jid");
					ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
					for (String name : new String[]{"description", "priority", "jgid", "sid", "location", "cid", "barcode"})
						nvps.add(new BasicNameValuePair(name, col(cursor, name)));
					// "aid" in the URL is the audit, so the job's asset goes as "asset".
					nvps.add(new BasicNameValuePair("asset", col(cursor, "aid")));
					nvps.add(new BasicNameValuePair("building", col(cursor, "cbid")));
					nvps.add(new BasicNameValuePair("tstamp", myClass.tsForUpload(col(cursor, "tstamp"))));
					String[] keys = {col(cursor, "auditId"), col(cursor, "locationId"), col(cursor, "questionId")};
					String newJobId = send("create_complete_related_job", "&aid=" + keys[0] + "&lid=" + keys[1] + "&qid=" + keys[2], nvps);
					if (newJobId == null)
						continue;
					for (String path : col(cursor, "Attachments").split(":"))
						if (!path.equals(""))
							myClass.saveImage_Barcode(null, context, "jobs", newJobId, "j", path, path, "", "", "", "", "", "");
					ContentValues values = new ContentValues();
					values.put("jid", newJobId);
					Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE sql LIKE '%jid%' AND name != 'NewJobs'", null);
					while (tables.moveToNext()) {
						try {
							db.update(tables.getString(0), values, "jid = ?", new String[]{"NEW_JOB_" + oldJid});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					tables.close();
					values = new ContentValues();
					values.put("related_job", newJobId);
					db.update("Audit_Location_Question", values, "audit_id = ? AND lid = ? AND id = ?", keys);
					db.delete("NewJobs", "jid = ?", new String[]{oldJid});
				}
			} finally {
				cursor.close();
			}
			isPass = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isPass;
	}

	/**
	 * Deletes one uploaded attachment ("<fileId>-<name>") of a question on the server, then keeps
	 * the remaining list locally.
	 */
	public boolean DeleteQuestionAttachment(String fileName, String remainingCommaList, String auditId, String questionId) {
		try {
			if (send("delete_attachment", "&aid=" + auditId + "&qid=" + questionId + "&id=" + fileName.split("-")[0], null) == null)
				return false;
			ContentValues values = new ContentValues();
			values.put("user_attachment", remainingCommaList);
			OpenHelper.getDataHelper(context).update("Audit_Location_Question", values, "audit_id = ? AND id = ? AND user_attachment LIKE ?",
					new String[]{auditId, questionId, "%" + fileName + "%"});
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private Cursor pending(SQLiteDatabase db, String sql, String auditColumn, String auditId) {
		if (auditId.trim().equals(""))
			return db.rawQuery(sql, null);
		return db.rawQuery(sql + " AND " + auditColumn + " = ?", new String[]{auditId.trim()});
	}

	private static String col(Cursor cursor, String name) {
		return cursor.getString(cursor.getColumnIndex(name));
	}

	/** The file's content as Base64, or null when it cannot be read. */
	private static String readBase64(String path) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			MyClass.copy(new FileInputStream(path), bos);
			return Base64.encodeBytes(bos.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Calls q with the given URL parameters, posting nvps. Returns the trimmed response when the
	 * error is null and the response is not "false"; otherwise null.
	 */
	private String send(String q, String params, ArrayList<NameValuePair> nvps) {
		try {
			JSONObject json = JSONParser.getJSONFromUrl(baseUrl + "api/data.php?1t&t=audit&q=" + q + params
					+ "&token=" + MyClass.getToken(context) + "&uid=" + userId, nvps);
			if (json != null && json.getString("error").trim().equals("null") && !json.getString("response").trim().equals("false"))
				return json.getString("response").trim();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
