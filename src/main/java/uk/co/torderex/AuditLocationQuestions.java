/*
 * Lists the audit questions for one location in two tabs, to-do and completed, with the audit and
 * location ids taken from intent extras. A label shows the completed and total counts taken from
 * Audit_Location_Question. The adapters report back through an OnCompleteToDoQuestionListener,
 * which stores the question id, notes and attachment and shows the raise-job bar; RaiseJob then
 * passes these values to LogJob together with the audit's cid. Photos, gallery images and picked
 * files returned in onActivityResult are saved and appended to the attachment list of the to-do
 * row at clickPosition. Switching to the completed tab first writes the to-do rows' notes and
 * attachments back to the table.
 */
package uk.co.torderex;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderex.common.MenuActivity;
import com.torderex.common.MyClass;
import com.torderex.common.OpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import uk.co.torderex.Adapter.AuditCompletedQuestionAdapter;
import uk.co.torderex.Adapter.AuditTodoQuestionAdapter;
import uk.co.torderex.Dao.AuditsDLocQuestions;
import uk.co.torderex.Dao.OnCompleteToDoQuestionListener;
import uk.co.torderex.Model.AuditsLocationVQuestions;

public class AuditLocationQuestions extends MenuActivity {

	/**
	 * These three request codes tell onActivityResult which kind of result it has received.
	 */
	private static final int PICTURE_RESULT = 13;
	private static final int PICTURE_GALLERY_RESULT = 14;
	private static final int ATTACH_FILE_RESULT = 15;
	public static int clickPosition;
	private Activity activity = this;
	private Context context = this;
	private TextView txtLocName;
	private RelativeLayout rlRaiseJob, rlTodo, rlCompleted;
	private ListView lvTodo, lvCompleted;
	/**
	 * Que_id, Que_Notes and Que_Attach are filled by onCompleteQuestion and sent by RaiseJob.
	 */
	private String auditId, locId, locName, Que_id, Que_Notes, Que_Attach;
	private ArrayList<AuditsLocationVQuestions> TodoQuestion, CompletedQuestion;
	private AuditTodoQuestionAdapter todoQuestionAdapter;
	private MyClass myClass;
	private OnCompleteToDoQuestionListener toDoQuestionListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Questions");
		setContentView(R.layout.audit_location_questions);
		try {
			myClass = new MyClass();
			// The extras must be read first, because getIds builds the label from locName and the
			// two ids.
			getExtraData();
			getIds();
			// The listener must exist before getTodoQuestion, because that method passes it into
			// the adapter's constructor.
			setOnCompleteToDoQuestion();
			getTodoQuestion(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getExtraData() {
		try {
			Intent intent = getIntent();
			auditId = intent.getExtras().getString("auditId");
			locId = intent.getExtras().getString("locId");
			locName = intent.getExtras().getString("locName");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getIds() {
		try {
			txtLocName = (TextView) findViewById(R.id.txtLocName);
			rlRaiseJob = (RelativeLayout) findViewById(R.id.rlRaiseJob);
			rlTodo = (RelativeLayout) findViewById(R.id.rlTodo);
			rlCompleted = (RelativeLayout) findViewById(R.id.rlCompleted);
			lvTodo = (ListView) findViewById(R.id.lvTodo);
			lvCompleted = (ListView) findViewById(R.id.lvCompleted);
			lvTodo.setOnScrollListener(new MyScrollListener());

			rlTodo.setBackgroundResource(0);
			rlCompleted.setBackgroundResource(R.drawable.cellstripe_small);
			lvTodo.setVisibility(View.VISIBLE);
			lvCompleted.setVisibility(View.GONE);

			// For example, if locName is "Kitchen" and 3 of 10 questions are scored, the label
			// reads "Kitchen - 3/10 Completed". If a count query fails, its number is left blank.
			txtLocName.setText(locName + " - " + getCompleteQue() + "/" + getTotalQue() + " Completed");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onBack(View view) {
		try {
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void RaiseJob(View view) {
		try {
			SQLiteDatabase db = OpenHelper.getDataHelper(context);

			// The cid of the audit is looked up here; if no row matches, an empty string is sent.
			Cursor cursor1 = db.rawQuery("SELECT cid FROM Audit_Open where id = ?", new String[] { String.valueOf(auditId) });
			String auditCid = "";
			try {
				if (cursor1.getCount() > 0) {
					cursor1.moveToFirst();

					auditCid = cursor1.getString(0);
				}
			} finally {
				if (cursor1 != null) {
					cursor1.close();
				}
			}

			// The bar is hidden before LogJob starts, so it does not remain showing on return
			// until another question completes.
			rlRaiseJob.setVisibility(View.GONE);
			Intent i = new Intent(activity, LogJob.class);
			i.putExtra("auditId", auditId);
			i.putExtra("locationId", locId);
			i.putExtra("questionId", Que_id);
			i.putExtra("questionNotes", Que_Notes);
			i.putExtra("questionAttach", Que_Attach);
			i.putExtra("auditCid", auditCid);
			startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void Todo(View view) {
		try {
			rlTodo.setBackgroundResource(0);
			rlCompleted.setBackgroundResource(R.drawable.cellstripe_small);
			lvTodo.setVisibility(View.VISIBLE);
			lvCompleted.setVisibility(View.GONE);
			// onCreate loads this list with true; a tab switch passes false.
			getTodoQuestion(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void Completed(View view) {
		try {
			rlTodo.setBackgroundResource(R.drawable.cellstripe_small);
			rlCompleted.setBackgroundResource(0);
			lvTodo.setVisibility(View.GONE);
			lvCompleted.setVisibility(View.VISIBLE);
			rlRaiseJob.setVisibility(View.GONE);
			// The to-do rows are saved before the completed list is loaded and shown.
			tempSaveToDoList();
			getCompletedQuestion();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes each to-do row's attachment and notes back by audit, location and question id.
	 * Because each row has its own catch, a null value skips only that row.
	 */
	private void tempSaveToDoList() {
		try {
			SQLiteDatabase db = OpenHelper.getDataHelper(context);
			// If no to-do adapter has been built yet, the outer catch skips the whole save.
			for (int i = 0; i < todoQuestionAdapter.getCount(); i++) {
				try {
					AuditsLocationVQuestions objTodoQue = todoQuestionAdapter.getItem(i);

					ContentValues values1 = new ContentValues();
					values1.put("user_attachment", objTodoQue.getUser_attachment().trim());
					values1.put("notes", objTodoQue.getNotes().trim());
					db.update("Audit_Location_Question", values1, "audit_id= ? AND lid= ? AND id= ?",
							new String[] { objTodoQue.getAudit_id().trim(), objTodoQue.getLid().trim(), objTodoQue.getId().trim() });
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getTodoQuestion(boolean isFirst) {
		try {
			TodoQuestion = new ArrayList<AuditsLocationVQuestions>();
			AuditsDLocQuestions todoQuestions = new AuditsDLocQuestions();
			TodoQuestion = todoQuestions.getTodoQuestion(context, auditId, locId, isFirst);
			Log.e("TodoQuestion.size()", TodoQuestion.size() + " >>");
			// The adapter is rebuilt on every load, so the in-memory list that setAttachPath edits
			// is always the one this adapter shows.
			todoQuestionAdapter = new AuditTodoQuestionAdapter(activity, context, TodoQuestion, auditId, locId, toDoQuestionListener);
			lvTodo.setAdapter(todoQuestionAdapter);
			Log.e("todoQuestionAdapter.getCount()", todoQuestionAdapter.getCount() + " >>");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getCompletedQuestion() {
		try {
			CompletedQuestion = new ArrayList<AuditsLocationVQuestions>();
			AuditsDLocQuestions completeQuestions = new AuditsDLocQuestions();
			CompletedQuestion = completeQuestions.getCompletedQuestion(context, auditId, locId);
			AuditCompletedQuestionAdapter completedQuestionAdapter = new AuditCompletedQuestionAdapter(activity, context, CompletedQuestion, toDoQuestionListener);
			lvCompleted.setAdapter(completedQuestionAdapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String getCompleteQue() {
		String completeQue = "";
		try {
			SQLiteDatabase db = OpenHelper.getDataHelper(context);

			// A question counts as complete when scored_by is anything other than '0'. COUNT(*)
			// returns one row even when nothing matches, giving "0".
			Cursor cursor1 = db.rawQuery("SELECT COUNT(*) as completeQue FROM Audit_Location_Question where audit_id = ? and lid = ? and scored_by != '0'",
					new String[] { String.valueOf(auditId), String.valueOf(locId) });
			try {
				if (cursor1.getCount() > 0) {
					cursor1.moveToFirst();

					completeQue = cursor1.getString(cursor1.getColumnIndex("completeQue"));
				}
			} finally {
				if (cursor1 != null) {
					cursor1.close();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return completeQue.trim();
	}

	private String getTotalQue() {
		String totalQue = "";
		try {
			SQLiteDatabase db = OpenHelper.getDataHelper(context);

			// The same filter as getCompleteQue but without the scored_by test, so it counts every
			// question at this location.
			Cursor cursor1 = db.rawQuery("SELECT COUNT(*) as totalQue FROM Audit_Location_Question where audit_id = ? and lid = ?",
					new String[] { String.valueOf(auditId), String.valueOf(locId) });
			try {
				if (cursor1.getCount() > 0) {
					cursor1.moveToFirst();

					totalQue = cursor1.getString(cursor1.getColumnIndex("totalQue"));
				}
			} finally {
				if (cursor1 != null) {
					cursor1.close();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return totalQue.trim();
	}

	protected class MyScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Only the start of a finger-driven scroll is handled. It hides the keyboard and
			// clears focus from any field in a row.
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				try {
					View view1 = getCurrentFocus();
					if (view1 != null) {
						hideSoftKeyboard();
						view1.clearFocus();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			}
		}
	}

	private void setOnCompleteToDoQuestion() {
		try {
			toDoQuestionListener = new OnCompleteToDoQuestionListener() {

				@Override
				public void onRemoveQuestion(boolean isSuccess) {
					if (isSuccess) {
						txtLocName.setText(locName + " - " + getCompleteQue() + "/" + getTotalQue() + " Completed");
					}
				}

				@Override
				public void onCompleteQuestion(boolean isSuccess, String que_id, String description, String fileAttach) {
					// The values are reset on every callback. A success with a blank id therefore
					// clears them but leaves the bar as it was, while a failure also hides the
					// bar.
					Que_id = "";
					Que_Notes = "";
					Que_Attach = "";

					if (isSuccess) {
						if (!que_id.trim().equals("")) {
							rlRaiseJob.setVisibility(View.VISIBLE);
							Que_id = que_id;
							Que_Notes = description;
							Que_Attach = fileAttach;
						}
					} else {
						rlRaiseJob.setVisibility(View.GONE);
					}
				}

				@Override
				public void onCompleteAllQuestion(boolean isSuccess) {

				}

				@Override
				public void onClickSubmit(boolean isSuccess) {
					if (isSuccess) {
						rlRaiseJob.setVisibility(View.GONE);
					}
				}
			};
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == PICTURE_RESULT) {
			if (resultCode == RESULT_OK) {
				try {
					File mypath = new File(myClass.makeDir(getApplicationContext()), "test.png");
					String cameraPath = mypath.getAbsolutePath();

					if (cameraPath != null) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(cameraPath, options);
						int imageWidth = options.outWidth;
						// The file is first decoded for its size alone, then decoded again scaled
						// down toward about 1500 pixels wide. For example, a width of 4000 gives
						// round(2.67) = 3. A width under 750 gives 0, which BitmapFactory treats
						// as 1.
						options.inSampleSize = Math.round(imageWidth / 1500f);
						options.inJustDecodeBounds = false;
						Bitmap bm = BitmapFactory.decodeFile(cameraPath, options);
						bm = MyClass.resizeBitmap(getApplicationContext(), bm);
						saveImage(bm);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (requestCode == PICTURE_GALLERY_RESULT) {
			if (resultCode == RESULT_OK) {
				Uri selectedImage = intent.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				// Each early return here leaves the attachment unchanged: no cursor, no row, no
				// data column, a null path, or an image that fails to decode.
				if (cursor == null) {
					return;
				}
				String filePath;
				try {
					if (!cursor.moveToFirst()) {
						return;
					}
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					if (columnIndex < 0) {
						return;
					}
					filePath = cursor.getString(columnIndex);
				} finally {
					cursor.close();
				}
				if (filePath == null) {
					return;
				}

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(filePath, options);
				int imageWidth = options.outWidth;
				options.inSampleSize = Math.round(imageWidth / 1500f);
				options.inJustDecodeBounds = false;
				Bitmap bm = BitmapFactory.decodeFile(filePath, options);
				if (bm == null) {
					return;
				}
				bm = MyClass.resizeBitmap(getApplicationContext(), bm);

				saveImage(bm);
			}
		} else if (requestCode == ATTACH_FILE_RESULT) {
			if (resultCode == RESULT_OK) {
				Bundle res = intent.getExtras();
				res.getString("fileName");
				// Only the returned path is attached; the file name is read but not stored.
				String filePath = res.getString("filePath");
				setAttachPath(filePath);
			}
		}
	}

	private void saveImage(Bitmap bitmap) {
		try {
			// The current time in milliseconds names the file, so two saves made in the same
			// millisecond would share one name.
			File f = new File(myClass.makeDir(context), System.currentTimeMillis() + ".png");
			String filePath = f.getAbsolutePath();

			FileOutputStream outStream = null;
			try {
				outStream = new FileOutputStream(f);
				// A failed compress or write returns before setAttachPath, so the row is not given
				// a path. The stream is closed in finally in every case.
				if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream)) {
					return;
				}
				outStream.flush();
			} catch (Exception e) {
				e.printStackTrace();
				return;
			} finally {
				if (outStream != null) {
					try {
						outStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			setAttachPath(filePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setAttachPath(String path) {
		try {
			// A non-empty attachment string gets the new path appended after a comma. For example,
			// "a.png" then "b.png" gives "a.png,b.png", while a null or blank value is replaced by
			// the path alone. An out-of-range clickPosition falls to the catch.
			if (TodoQuestion.get(clickPosition).getUser_attachment() != null && TodoQuestion.get(clickPosition).getUser_attachment().trim().length() > 0) {
				TodoQuestion.get(clickPosition).setUser_attachment(TodoQuestion.get(clickPosition).getUser_attachment() + "," + path);
			} else {
				TodoQuestion.get(clickPosition).setUser_attachment("");
				TodoQuestion.get(clickPosition).setUser_attachment(path);
			}
			// The adapter is refreshed so the row redraws with its new attachment list.
			todoQuestionAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void hideSoftKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The token comes from the window's current focus. Any failure here is caught, so the
			// caller still clears focus.
			imm.hideSoftInputFromWindow(activity.getWindow().getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
