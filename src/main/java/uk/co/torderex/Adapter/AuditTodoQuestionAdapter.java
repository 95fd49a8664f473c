/*
 * Binds a list of audit to-do questions to list rows and turns row taps into saved scores,
 * attachment actions and a location recommendation. getView picks one of two row shapes: an entry
 * whose audit id and id are both "0" becomes a recommendation editor backed by the Audit_Location
 * table, and every other entry becomes a question row with score buttons, a free comment or an
 * answer spinner, and an attachment list. The row's clickable and editable views are tagged with
 * the row position, so listeners look up the question shown now rather than the one bound when the
 * listener was made. A score tap passes comment and attachment checks, then saveScore writes the
 * question through AuditsDLocQuestions, and setOnCompleteQuestion reports it to
 * OnCompleteToDoQuestionListener and drops it from the list. Camera, gallery and file taps record
 * the row in AuditLocationQuestions.clickPosition and start an activity for result under request
 * codes 13, 14 or 15.
 */
package uk.co.torderex.Adapter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torderex.common.ConnectivityDetector;
import com.torderex.common.GlobalDownloaderForAudit;
import com.torderex.common.MenuActivity;
import com.torderex.common.MyClass;
import com.torderex.common.MyDialog;
import com.torderex.common.OpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.torderex.AuditLocationQuestions;
import uk.co.torderex.Dao.AuditsDLocQuestions;
import uk.co.torderex.Dao.OnCompleteToDoQuestionListener;
import uk.co.torderex.Dao.UploadAuditDataClass;
import uk.co.torderex.FileUploadForAudit;
import uk.co.torderex.Model.AuditsLocationVQuestions;
import uk.co.torderex.Model.QuestionVConfig;
import uk.co.torderex.R;

/**
 * The caller's list is held by reference, so the removals in setOnCompleteQuestion and the note
 * and score edits made here change the same list object the activity passed in.
 */
public class AuditTodoQuestionAdapter extends BaseAdapter {
	/**
	 * Backing rows; positions in the tags index into this list, so a removal shifts every later
	 * row's index down by one.
	 */
	private ArrayList<AuditsLocationVQuestions> TodoQuestion;
	Activity activity;
	Context context;
	MyClass myClass;
	private String auditId = "", locId = "";
	private OnCompleteToDoQuestionListener toDoQuestionListener;
	/**
	 * Progress dialog for an attachment deletion that runs on a background thread; it is a single
	 * field, so it refers only to the most recently shown dialog.
	 */
	ProgressDialog pd;
	/**
	 * Request codes for the camera, gallery and file picker activities; the hosting activity tells
	 * the three results apart by these values in its result callback.
	 */
	private static final int PICTURE_RESULT = 13;
	private static final int PICTURE_GALLERY_RESULT = 14;
	private static final int ATTACH_FILE_RESULT = 15;

	/**
	 * auditId and locId select the Audit_Location row that the recommendation entry reads and
	 * writes.
	 */
	public AuditTodoQuestionAdapter(Activity activity, Context context, ArrayList<AuditsLocationVQuestions> TodoQuestion, String auditId, String locId, OnCompleteToDoQuestionListener toDoQuestionListener) {
		this.TodoQuestion = TodoQuestion;
		this.context = context;
		this.activity = activity;
		this.toDoQuestionListener = toDoQuestionListener;
		this.auditId = auditId;
		this.locId = locId;
		myClass = new MyClass();
	}

	@Override
	public int getCount() {
		//Returns list view size
		return TodoQuestion.size();
	}

	@Override
	public AuditsLocationVQuestions getItem(int Position) {
		return TodoQuestion.get(Position);
	}

	@Override
	public long getItemId(int Position) {
		//Return list view item id
		return Position;
	}

	/**
	 * Caches a row's child views once per inflated view; commentWatcher stays null until the row
	 * first shows a free-text comment, so each comment field gets at most one watcher.
	 */
	class ViewHolder {

		TextView txtQuestion, btnRed, btnOrange, btnGreen, btnGray, btnComment;
		Spinner spAnswer;
		RelativeLayout rlViewScoring;
		EditText edtComment;
		ImageView imgCamera, imgFile, imgGallery;
		LinearLayout llAttachOption, llAttachmentFile, llQuestionContent, llQuestion, llRecommendations;

		EditText edtRecommendations;
		Button btnSubmit;
		TextWatcher commentWatcher;
	}

	public View getView(final int Position, View convertView, ViewGroup parent) {
		View myView = convertView;
		LayoutInflater inflater = null;
		AuditTodoQuestionAdapter.ViewHolder holder = null;//Initiate view holder

		// Inflates only when the list offers no recycled view; otherwise the holder stored under
		// the layout id is reused.
		if (myView == null) {
			inflater = LayoutInflater.from(context);//Context comes in constructor
			//Style .xml layout for each list item
			myView = inflater.inflate(R.layout.style_audit_todo_question_test, null);

			holder = new AuditTodoQuestionAdapter.ViewHolder();

			holder.txtQuestion = (TextView) myView.findViewById(R.id.txtQuestion);
			holder.spAnswer = (Spinner) myView.findViewById(R.id.spAnswer);
			holder.rlViewScoring = (RelativeLayout) myView.findViewById(R.id.rlViewScoring);
			holder.edtComment = (EditText) myView.findViewById(R.id.edtComment);
			holder.btnRed = (TextView) myView.findViewById(R.id.btnRed);
			holder.btnOrange = (TextView) myView.findViewById(R.id.btnOrange);
			holder.btnGreen = (TextView) myView.findViewById(R.id.btnGreen);
			holder.btnGray = (TextView) myView.findViewById(R.id.btnGray);
			holder.btnComment = (TextView) myView.findViewById(R.id.btnComment);
			holder.imgCamera = (ImageView) myView.findViewById(R.id.imgCamera);
			holder.imgFile = (ImageView) myView.findViewById(R.id.imgFile);
			holder.imgGallery = (ImageView) myView.findViewById(R.id.imgGallery);
			holder.llAttachOption = (LinearLayout) myView.findViewById(R.id.llAttachOption);
			holder.llAttachmentFile = (LinearLayout) myView.findViewById(R.id.llAttachmentFile);
			holder.llQuestionContent = (LinearLayout) myView.findViewById(R.id.llQuestionContent);
			holder.llQuestion = (LinearLayout) myView.findViewById(R.id.llQuestion);
			holder.llRecommendations = (LinearLayout) myView.findViewById(R.id.llRecommendations);

			holder.edtRecommendations = (EditText) myView.findViewById(R.id.edtRecommendations);
			holder.btnSubmit = (Button) myView.findViewById(R.id.btnSubmit);

			//Keep the holder on the view so a recycled view can reuse it
			myView.setTag(R.layout.style_audit_todo_question_test, holder);
		} else {
			// The holder sits under a keyed tag because the plain tag is overwritten with the row
			// position on every bind.
			holder = (AuditTodoQuestionAdapter.ViewHolder) myView.getTag(R.layout.style_audit_todo_question_test);
		}
		// Each view gets the current position as its plain tag, so listeners attached during an
		// earlier bind still act on the question now shown; without this, a recycled row would
		// edit the question it showed before.
		myView.setTag(Position);
		holder.txtQuestion.setTag(Position);
		holder.spAnswer.setTag(Position);
		holder.rlViewScoring.setTag(Position);
		holder.edtComment.setTag(Position);
		holder.btnRed.setTag(Position);
		holder.btnOrange.setTag(Position);
		holder.btnGreen.setTag(Position);
		holder.btnGray.setTag(Position);
		holder.btnComment.setTag(Position);
		holder.imgCamera.setTag(Position);
		holder.imgFile.setTag(Position);
		holder.imgGallery.setTag(Position);
		holder.llAttachOption.setTag(Position);
		holder.llAttachmentFile.setTag(Position);
		holder.llQuestionContent.setTag(Position);

		/// for recommendations save
		if (TodoQuestion.get(Position).getAudit_id().trim().equals("0") && TodoQuestion.get(Position).getId().trim().equals("0")) {
			// A recommendation entry hides the question layout and wires only the submit button,
			// so none of the question listeners below are attached for it.
			holder.llRecommendations.setVisibility(View.VISIBLE);
			holder.llQuestion.setVisibility(View.GONE);
			getRecommendation(holder);
			//Button click event for recommendations submit button
			final AuditTodoQuestionAdapter.ViewHolder finalHolder = holder;
			// The button toggles between two states: "Submit" saves the text, while "Edit" (set by
			// getRecommendation or after a save) only re-enables the field and restores the Submit
			// label, so a second tap is needed to save. The listener hears every tap before either
			// branch runs.
			holder.btnSubmit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					try {
						//Callback to notify the activity
						toDoQuestionListener.onClickSubmit(true);
						if (finalHolder.btnSubmit.getText().toString().trim().equals("Submit")) {
							saveRecommendation(finalHolder);
						} else {
							finalHolder.btnSubmit.setText("Submit");
							finalHolder.edtRecommendations.setEnabled(true);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			holder.llRecommendations.setVisibility(View.GONE);
			holder.llQuestion.setVisibility(View.VISIBLE);

		try {
			// Joins order number and question with a dot, e.g. order "3" and question "Exit
			// clear?" give "3.Exit clear?".
			holder.txtQuestion.setText(TodoQuestion.get(Position).get_order().trim() + "." + TodoQuestion.get(Position).getQuestion().trim());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			//case of not have instructions or instr_attach
			//Hide view scoring
			if (TodoQuestion.get(Position).getInstructions().trim().equals("") && TodoQuestion.get(Position).getInstruction_attachment().trim().equals("")) {
				// With neither instructions nor an instruction attachment, the scoring content
				// shows at once and the guidance link is hidden.
				holder.rlViewScoring.setVisibility(View.GONE);
				holder.llQuestionContent.setVisibility(View.VISIBLE);
			} else {
				//case of getIsShaw==1
				if (TodoQuestion.get(Position).getIsShaw().trim().equals("1")) {
					// Guidance exists, so the scoring content stays hidden until isShaw is "1",
					// which the Done button in guidancePopUp sets.
					holder.llQuestionContent.setVisibility(View.VISIBLE);
				} else {
					holder.llQuestionContent.setVisibility(View.GONE);
				}
				holder.rlViewScoring.setVisibility(View.VISIBLE);
				holder.rlViewScoring.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						int pos;
						// Reads the position from the tag at tap time, not the Position captured
						// when the listener was made.
						pos = Integer.parseInt(view.getTag().toString());
						guidancePopUp(pos);
					}
				});
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		try {
			//Show a spinner when assisted comments are available
			if (!TodoQuestion.get(Position).getAssisted_comments().trim().equals("null")) {
				// Assisted comments arrive as one string and are compared against the literal text
				// "null"; any other value switches the row from free text to a spinner.
				holder.spAnswer.setVisibility(View.VISIBLE);
				holder.edtComment.setVisibility(View.GONE);
				
				// Splits a list-like string by plain replacements, not a parser: ["A" , "B"] loses
				// its outer [" and "] to give A" , "B, the spacing rules turn that into A","B, and
				// splitting on "," yields A and B.
				String strArr = TodoQuestion.get(Position).getAssisted_comments().trim();
				//remove array symbol from string
				strArr = strArr.trim().replace("[\"", "").replace("\"]", "");
				//create array of strings
				String temp = strArr.replace("\" ,", "\",").replace("\" , \"", "\",\"").replace(", \"", ",\"").trim();
				List<String> myList = new ArrayList<>(Arrays.asList(temp.split("\",\"")));
				// The placeholder at index 0 shifts every answer's spinner index up by one and is
				// what an empty note maps back to.
				myList.add(0, "Please Select Answer");
				//Create adapter for spinner values
				ArrayAdapter<String> answerAdapter = new ArrayAdapter<String>(context, 
						android.R.layout.simple_spinner_item, 
						myList);
				
				answerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				
				holder.spAnswer.setAdapter(answerAdapter);
				try {
					if (!TodoQuestion.get(Position).getNotes().trim().equals("")) {
						// A saved note is matched back to its spinner index by exact text;
						// ArrayAdapter.getPosition returns -1 when no item matches.
						int itempos = answerAdapter.getPosition(TodoQuestion.get(Position).getNotes().trim());
						holder.spAnswer.setSelection(itempos);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				final AuditTodoQuestionAdapter.ViewHolder finalHolder1 = holder;
				holder.spAnswer
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0,
							View view, int spPosition, long arg3) {
						
						int pos = 0;
						// Uses the spinner's tag for the row, so a recycled spinner stores its
						// answer on the question it shows now.
						pos = Integer.parseInt(finalHolder1.spAnswer.getTag().toString());
						String text= finalHolder1.spAnswer.getSelectedItem().toString(); 
						// Choosing the placeholder clears the note, so the comment checks treat
						// the question as uncommented; any other choice stores the answer text
						// itself as the note.
						if (text.trim().equalsIgnoreCase("Please Select Answer")) {
							TodoQuestion.get(pos).setNotes("");
						} else {
							TodoQuestion.get(pos).setNotes(text);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});

			} else {
				try {
					holder.spAnswer.setVisibility(View.GONE);
					holder.edtComment.setVisibility(View.VISIBLE);

					// The watcher is added once per row view and stays attached, so setText itself runs it and writes
					// the trimmed note back to the item. The watcher reads the view's tag on each
					// change, so typing goes to the row's current position.
					if (holder.commentWatcher == null) {
						holder.commentWatcher = new AuditTodoQuestionAdapter.GenericTextWatcher(holder.edtComment);
						holder.edtComment.addTextChangedListener(holder.commentWatcher);
					}
					holder.edtComment.setText(TodoQuestion.get(Position).getNotes().trim());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			// Clears attachment views left from the question this view showed before, since a
			// recycled layout keeps its children.
			holder.llAttachmentFile.removeAllViews();
			if (!TodoQuestion.get(Position).getUser_attachment().equals("")) {
				holder.llAttachmentFile.setVisibility(View.VISIBLE);

				inflater = LayoutInflater.from(context);
				// User attachments are one comma-separated string of paths, and each path becomes
				// a row with a name and a delete icon.
				String filePath = TodoQuestion.get(Position).getUser_attachment().trim();
				String[] filePaths = filePath.split(",");

				if (filePaths.length > 0) {
					for (int i = 0; i < filePaths.length; i++) {
						//Bind custom image view
						View newView = inflater.inflate(R.layout.style_audit_completed_question_image, null);

						LinearLayout ll = (LinearLayout) newView.findViewById(R.id.llAttachmentFile);
						TextView tv = (TextView) ll.getChildAt(0);
						ImageView ivDelete = (ImageView) newView.findViewById(R.id.ivDelete);
						ivDelete.setVisibility(View.VISIBLE);
						// Packs position and path as "pos,path"; the click handler splits on
						// commas, so data[1] is the text between the first and second comma.
						ivDelete.setTag(Position + "," + filePaths[i]);
						ivDelete.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								String[] data = view.getTag().toString().split(",");
								deleteDialog(Integer.parseInt(data[0]), data[1]).show();
							}
						});
						// Shows only the part after the last slash, e.g. "uploads/q12/photo.jpg"
						// shows "photo.jpg".
						tv.setText(filePaths[i].substring(filePaths[i].lastIndexOf("/") + 1));
						ll.setTag(filePaths[i]);

						ll.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {

								try {
									// The path comes from the tag at tap time, and the name passed
									// to the downloader is the same after-last-slash part shown in
									// the row.
									String filePath = view.getTag().toString();
									if (!filePath.equals("")) {
										String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);

										/*
										 * Download and open the attached file
										 */
										new GlobalDownloaderForAudit(activity, context, filePath, fileName).execute();
									}
								} catch (Exception ex) {
								}
							}
						});
						holder.llAttachmentFile.addView(newView);
					}
				}
				
			} else {
				holder.llAttachmentFile.setVisibility(View.GONE);
			}

		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		try {
			// Every bind starts from gray only, because a recycled view may still show the
			// previous question's coloured or comment buttons.
			holder.btnGray.setVisibility(View.VISIBLE);
			holder.btnRed.setVisibility(View.GONE);
			holder.btnComment.setVisibility(View.GONE);
			holder.btnOrange.setVisibility(View.GONE);
			holder.btnGreen.setVisibility(View.GONE);
			
			ArrayList<QuestionVConfig> arrQuestionConfig = TodoQuestion.get(Position).getArrQuestionConfig();
			//Check the type of the score configuration
			if (TodoQuestion.get(Position).getScore_config().trim().equals("4")) {
				// Score config "4" offers only the comment button; any other config shows one
				// coloured button per config entry, up to three.
				holder.btnComment.setVisibility(View.VISIBLE);
			} else {
				for (int i = 0; i < arrQuestionConfig.size(); i++) {
					//Set colour and label of each configured score button
					if (i == 0) {
						// The button's view id is overwritten with its config index, 0 to 2, and
						// the click handlers read it back with getId to pick the config entry;
						// entries past index 2 get no button.
						holder.btnRed.setId(i);
						holder.btnRed.setVisibility(View.VISIBLE);
						// Colour names map to drawables in getBtnBg, and chkLabel blanks any label
						// other than Y or N.
						holder.btnRed.setBackgroundResource(getBtnBg(arrQuestionConfig.get(i).getColour().trim()));
						holder.btnRed.setText(chkLabel(arrQuestionConfig.get(i).getLabel().trim()));
					} else if (i == 1) {
						holder.btnOrange.setId(i);
						holder.btnOrange.setVisibility(View.VISIBLE);
						holder.btnOrange.setBackgroundResource(getBtnBg(arrQuestionConfig.get(i).getColour().trim()));
						holder.btnOrange.setText(chkLabel(arrQuestionConfig.get(i).getLabel().trim()));
					} else if (i == 2) {
						holder.btnGreen.setId(i);
						holder.btnGreen.setVisibility(View.VISIBLE);
						holder.btnGreen.setBackgroundResource(getBtnBg(arrQuestionConfig.get(i).getColour().trim()));
						holder.btnGreen.setText(chkLabel(arrQuestionConfig.get(i).getLabel().trim()));
					}
				}
				holder.btnComment.setVisibility(View.GONE);
			}
			
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// One final holder serves all click handlers; each reads position and config index from
		// its button's tag and id at tap time.
		final AuditTodoQuestionAdapter.ViewHolder finalHolder2 = holder;
		try {
			//Click event of red colour button clicked
            holder.btnRed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Position comes from the tag and the config index from the view id set during
                    // binding.
                    int pos = Integer.parseInt(finalHolder2.btnRed.getTag().toString());
                    int btnID = finalHolder2.btnRed.getId();
                    boolean isLogJob = false;
                    //A non-primary score needs a comment and logs a job
					if (TodoQuestion.get(pos).getArrQuestionConfig().get(btnID).getColour().trim().equals("primary")) {
						isLogJob = false;
					} else {
						isLogJob = true;
						if (TodoQuestion.get(pos).getNotes().trim().equals("")) {
							errorMsg("A comment is required.");
							return;
						}
					}
                    // The attachment check runs after the comment check, so a tap missing both
                    // reports only the missing comment.
                    if (isAttachmentDone(pos, btnID) == false) {
                        errorMsg("An attachment is required.");
                    } else {
						saveScore(pos, btnID, false, false, isLogJob);
					}
                    
                }
            });
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			//Click event of orange colour button clicked
            holder.btnOrange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same rules as the red button, applied to the config entry at index 1.
                    int pos = Integer.parseInt(finalHolder2.btnOrange.getTag().toString());
                    int btnID = finalHolder2.btnOrange.getId();
					boolean isLogJob = false;
					
					if (TodoQuestion.get(pos).getArrQuestionConfig().get(btnID).getColour().trim().equals("primary")) {
						isLogJob = false;
					} else {
						isLogJob = true;
						if (TodoQuestion.get(pos).getNotes().trim().equals("")) {
							errorMsg("A comment is required.");
							return;
						}
					}
					if (isAttachmentDone(pos, btnID) == false) {
						errorMsg("An attachment is required.");
					} else {
						saveScore(pos, btnID, false, false, isLogJob);
					}
                }
            });
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			//Click event of green colour button clicked
            holder.btnGreen.setOnClickListener(new View.OnClickListener() {
                @Override
				public void onClick(View view) {
                    int pos = Integer.parseInt(finalHolder2.btnGreen.getTag().toString());
                    int btnID = finalHolder2.btnGreen.getId();
					boolean isLogJob = false;
                    
					if (TodoQuestion.get(pos).getArrQuestionConfig().get(btnID).getColour().trim().equals("primary")) {
						isLogJob = false;
					} else {
						isLogJob = false;
						// For a non-primary entry this button checks with isCommentDone, which
						// also passes when the entry's comment_required is "false", and it passes
						// false as isLogJob in both branches.
						if (isCommentDone(pos, btnID) == false) {
							errorMsg("A comment is required.");
							return;
						}
					}
					if (isAttachmentDone(pos, btnID) == false) {
						errorMsg("An attachment is required.");
					} else {
						saveScore(pos, btnID, false, false, isLogJob);
					}
                }
            });
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			//Gray button marks the question as not applicable
            holder.btnGray.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
					int pos = Integer.parseInt(finalHolder2.btnGray.getTag().toString());
					// Not-applicable needs no comment or attachment; the index 0 passed in is not
					// read, because saveScore takes its NA branch first.
					saveScore(pos, 0, true, false, false);
                }
            });
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			//Comment button saves the question as a comment-only score
            holder.btnComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        int pos = Integer.parseInt(finalHolder2.btnComment.getTag().toString());
                        String text = TodoQuestion.get(pos).getNotes().trim();
                        Log.e("text", text + " >>");
                        int btnID = 0;
                        // Checks against config index 0: a non-empty note passes on its own,
                        // otherwise the first entry's comment_required decides; with an empty note
                        // and no config entries the lookup throws inside isCommentDone, which then
                        // returns false.
                        if (isCommentDone(pos, btnID) == false) {
                            errorMsg("A comment is required.");
                        } else if (isAttachmentDone(pos, btnID) == false) {
                            errorMsg("An attachment is required.");
                        } else {
                            // Passes isComment and isLogJob as true, so the question is stored as
                            // "CO" and reported as logging a job.
                            saveScore(pos, btnID, false, true, true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			holder.imgCamera.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					/*
					 * here check permission for camera 
					 */

					if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
						// The activity handles no permission result, so after a grant the user taps again.
						ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, MenuActivity.CAMERA_PERMISSION);
					} else { 

						/*
						 * here assigning holder position
						 */
						AuditLocationQuestions.clickPosition = Integer.parseInt(finalHolder2.imgCamera.getTag().toString());
						// The camera writes its full image to test.png in the folder from makeDir,
						// exposed through the FileProvider authority; every capture uses the same
						// file name, so a new capture replaces the previous file.
						Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						File mypath = new File(myClass.makeDir(context), "test.png");
						camera.putExtra(MediaStore.EXTRA_OUTPUT,
								FileProvider.getUriForFile(activity,
										"uk.co.torderex.provider", mypath));
						activity.startActivityForResult(camera, PICTURE_RESULT);
					}

				}
			});


            holder.imgGallery.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Unlike the camera and file buttons, the row is recorded before the
                    // permission check, so it is set even when the tap only asks for permission.
                    AuditLocationQuestions.clickPosition = Integer.parseInt(finalHolder2.imgGallery.getTag().toString());
                    try {
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MenuActivity.GALLERY_PERMISSION);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            intent.setType("image/*");

                            try {
                                // EXTRA_LOCAL_ONLY asks the picker for images already on the
                                // device; the SDK check limits it to API levels above 10.
                                if (Build.VERSION.SDK_INT > 10) {
                                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            activity.startActivityForResult(intent, PICTURE_GALLERY_RESULT);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            holder.imgFile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MenuActivity.STORAGE_PERMISSION);
                    } else {
                        AuditLocationQuestions.clickPosition = Integer.parseInt(finalHolder2.imgFile.getTag().toString());
                        // CLEAR_TOP closes any activities above an existing instance of the picker
                        // in the task instead of stacking another one.
                        Intent intent = new Intent(activity, FileUploadForAudit.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivityForResult(intent, ATTACH_FILE_RESULT);
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
		}

		return myView;
	}

	/**
	 * Hides the keyboard for the focused view; with nothing focused, getCurrentFocus returns null
	 * and the exception is caught, so the call has no effect.
	 */
	private void hideSoftKeyboard() {

		try {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(activity.getWindow().getCurrentFocus().getWindowToken(), 0);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Loads this location's recommendation from the first Audit_Location row matching both ids;
	 * with no row, an empty value or the text "null", the holder keeps its Submit state.
	 */
	private void getRecommendation(AuditTodoQuestionAdapter.ViewHolder holder) {
		try {
			String recomm = "";
			// open database
			SQLiteDatabase db = OpenHelper.getDataHelper(context);

			Cursor cursor = db
			.rawQuery(
					"SELECT * FROM Audit_Location where audit_id= ? AND audit_location_id= ?",
					new String[]{String.valueOf(auditId), String.valueOf(locId)});

			try {
				if (cursor.getCount() > 0) {

					cursor.moveToFirst();
					// The column is found by name, so the column order of SELECT * does not
					// matter.
					recomm = cursor.getString(cursor.getColumnIndex("recommendation"));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			// A stored value puts the row in read-only Edit mode, which the submit handler in
			// getView toggles back.
			if (!recomm.trim().equals("") && !recomm.trim().equals("null")) {
				holder.btnSubmit.setText("Edit");
				holder.edtRecommendations.setEnabled(false);
				holder.edtRecommendations.setText(recomm.trim());

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Writes the trimmed text to the Audit_Location row and sets IsSynced to "0"; on success it
	 * locks the field and closes the hosting activity, and on a database error it leaves the
	 * screen unchanged.
	 */
	private void saveRecommendation(AuditTodoQuestionAdapter.ViewHolder holder) {

		hideSoftKeyboard();
		boolean isSuccess = false;
		try {
			SQLiteDatabase db = OpenHelper.getDataHelper(context);

			//Update the recommendations for the audit and audit location
			ContentValues values1 = new ContentValues();

			values1.put("recommendation",
					holder.edtRecommendations.getText().toString().trim());
			values1.put("IsSynced", "0");
			// update changes every row matching both ids; when none match it changes nothing and
			// still counts as success here.
			db.update("Audit_Location", values1, "audit_id= ? AND audit_location_id= ?",
					new String[]{String.valueOf(auditId), String.valueOf(locId)});

			isSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
			isSuccess = false;
		}

		try {

			if (isSuccess == false) {
				return;
			}
			holder.btnSubmit.setText("Edit");
			holder.edtRecommendations.setEnabled(false);
			activity.finish();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Scores one question after a 300 ms delay on the handler of the calling thread. isNA wins
	 * over isComment, and only when both are false is the config entry at id used for score and
	 * score_int.
	 */
	private void saveScore(final int pos, final int id, final boolean isNA, final boolean isComment, boolean isLogJob) {
		hideSoftKeyboard();
		// Captures the question object now, so the delayed run can tell whether the list changed
		// in the meantime.
		final AuditsLocationVQuestions tappedQuestion = pos < TodoQuestion.size() ? TodoQuestion.get(pos) : null;
		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				
				try {
					// Skips the save when the list shrank or another question now sits at pos,
					// e.g. when a removal during the delay moved this question from index 4 to 3;
					// the test compares identity, not equality.
					if (pos >= TodoQuestion.size() || TodoQuestion.get(pos) != tappedQuestion) {
						return;
					}
					MyClass myClass = new MyClass();
					String username = myClass.getUserName(context);
					//for NA button
					if (isNA) {

						TodoQuestion.get(pos).setScore("NA");
						TodoQuestion.get(pos).setScore_int("0");
						TodoQuestion.get(pos).setScore_applicable("N");

					} else if (isComment) {

						TodoQuestion.get(pos).setScore("CO");
						TodoQuestion.get(pos).setScore_int("1");
						TodoQuestion.get(pos).setScore_applicable("Y");

					} else {

						// A coloured score copies the config entry's score and button_id, so the
						// stored values depend on which entry sits at the tapped button's index.
						TodoQuestion.get(pos).setScore(TodoQuestion.get(pos).getArrQuestionConfig().get(id).getScore().trim());
						TodoQuestion.get(pos).setScore_int(TodoQuestion.get(pos).getArrQuestionConfig().get(id).getButton_id().trim());
						TodoQuestion.get(pos).setScore_applicable("Y");

					}

					// These fields are set on the in-memory item, so it already carries the score
					// even if the database save below fails.
					TodoQuestion.get(pos).setUsername(username);
					TodoQuestion.get(pos).setDate_scored(MyClass.getCurrentTimeStamp());
					TodoQuestion.get(pos).setFormatted_date_scored(myClass.getCurrentTimeFormatedDate());
					TodoQuestion.get(pos).setRelated_job("0");
					TodoQuestion.get(pos).setScored_by("1");
					TodoQuestion.get(pos).setIsSynced("0");
					
					//Save the question data into database
					AuditsDLocQuestions todoQuestions = new AuditsDLocQuestions();
					boolean isSuccess = todoQuestions.saveCompletedQuestion(context, TodoQuestion.get(pos));

					// Only a successful save removes the question from the list; a failed save
					// leaves it in place.
					if (isSuccess) {
						setOnCompleteQuestion(pos, isLogJob);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 300);
	}

	/**
	 * Set data on remove completed question
	 */
	private void setOnCompleteQuestion(int pos, boolean isLogJob) {
		// Reads the id, note and attachments before removing the item, since after remove(pos)
		// that index holds the next question.
		try {
			String que_id = TodoQuestion.get(pos).getId().trim();
			//Callback to notify the activity when question will be remove
			toDoQuestionListener.onCompleteQuestion(isLogJob, que_id, TodoQuestion.get(pos).getNotes().trim(), TodoQuestion.get(pos).getUser_attachment().trim());
			//Removing completed question
			TodoQuestion.remove(pos);
			//Notify the question list if there is no other question to complete
			if (TodoQuestion.size() == 1) {
				// Fires when exactly one entry remains after the removal, not when the list is
				// empty.
				toDoQuestionListener.onCompleteAllQuestion(true);
			}
			//notify the data set changed for the list view
			notifyDataSetChanged();
			//notify if any question remove
			toDoQuestionListener.onRemoveQuestion(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Returns true if no attachment is required or the user has attached one.
	 */

	private boolean isAttachmentDone(int pos, int id) {
		// Any attachment_required value other than Y or N, in any case, leaves the result false
		// and blocks the save.
		boolean isAtteched = false;

		try {
			if (TodoQuestion.get(pos).getAttachment_required().trim().equalsIgnoreCase("Y")) {

				if (!TodoQuestion.get(pos).getUser_attachment().trim().equals("")) {
					isAtteched = true;
				} else {
					isAtteched = false;
				}

			} else if (TodoQuestion.get(pos).getAttachment_required().trim().equalsIgnoreCase("N")) {

				isAtteched = true;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return isAtteched;

	}

	/**
	 * Returns true if the question has a comment or the score button does not require one.
	 */
	private boolean isCommentDone(int pos, int id) {
		//Initialise boolean as false
		boolean isCommented = false;

		// A non-empty note passes on its own; otherwise the config entry at id decides, and only
		// the exact text "false" waives the comment.
		try {
			//set true if a comment is present
			if (!TodoQuestion.get(pos).getNotes().trim().equals("")) {
				isCommented = true;
			} else if (TodoQuestion.get(pos).getArrQuestionConfig().get(id).getComment_required().trim().equals("false")) {
				isCommented = true;
			} else {
				isCommented = false;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return isCommented;

	}

	/**
	 * Returns the label if it is Y or N, otherwise an empty string.
	 */
	private String chkLabel(String label) {
		String shownLabel = "";
		try {
			if (label.trim().equalsIgnoreCase("Y")) {

				// The label comes back as given, e.g. "y" stays lower case; only the comparison
				// ignores case.
				shownLabel = label;
			} else if (label.trim().equalsIgnoreCase("N")) {
				shownLabel = label;
			} else {
				shownLabel = "";
			}

		} catch (Exception ex) {
			ex.printStackTrace();

		}

		return shownLabel;
	}

	/**
	 * Styling of button based on color defined
	 */
	private int getBtnBg(String strColor) {
		// An unknown colour returns 0, and setBackgroundResource(0) removes the button's
		// background.
		int id = 0;
		try {
			if (strColor.trim().equals("danger")) {

				id = R.drawable.round_corner_red_button;
			} else if (strColor.trim().equals("primary")) {
				id = R.drawable.round_corner_green_button;
			} else if (strColor.trim().equals("warning")) {
				id = R.drawable.round_corner_orange_button;
			}

		} catch (Exception ex) {
			ex.printStackTrace();

		}

		return id;
	}

	/**
	 * Creating popup on screen
	 */
	private void guidancePopUp(final int pos) {

		try {

			// Inflates the popup layout into the activity's popup container and shows it full
			// screen and focusable, centred on the window.
			RelativeLayout viewGroup = (RelativeLayout) activity.findViewById(R.id.popup);
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View popupView = layoutInflater.inflate(R.layout.popup_window, viewGroup);
			final PopupWindow popup = new PopupWindow(popupView,
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
					true);

			popup.setFocusable(true);
			popup.showAtLocation(popupView, Gravity.CENTER, 0, 0);

			TextView txtQues = (TextView) popupView.findViewById(R.id.txtQues);
			TextView txtNotes = (TextView) popupView.findViewById(R.id.txtNotes);
			Button btnDone = (Button) popupView.findViewById(R.id.btnDone);

			LinearLayout llInsAttachmentFile = (LinearLayout) popupView.findViewById(R.id.llInsAttachmentFile);
			TextView txtInsAttachmentFileName = (TextView) popupView.findViewById(R.id.txtInsAttachmentFileName);

			txtQues.setText(TodoQuestion.get(pos).getQuestion().trim());

			if (!TodoQuestion.get(pos).getInstructions().trim().equals("")) {
				txtNotes.setText(TodoQuestion.get(pos).getInstructions().trim());
			} else {
				txtNotes.setVisibility(View.GONE);
			}

			//Show the instruction attachment name with its file extension
			if (!TodoQuestion.get(pos).getInstruction_attachment().equals("")) {
				llInsAttachmentFile.setVisibility(View.VISIBLE);

				String filename = TodoQuestion.get(pos).getInstruction_attachment().trim();
				// The extension is the text after the last dot, e.g. "guide.v2.pdf" gives "pdf";
				// the shown name joins audit id, lid and id with no separator, so 5, 7 and 12 give
				// instructionAttach_5712.pdf.
				String[] filenameArray = filename.split("\\.");

				String extension = filenameArray[filenameArray.length - 1];

				String fileName = "instructionAttach_"+TodoQuestion.get(pos).getAudit_id().trim()
										+TodoQuestion.get(pos).getLid().trim()
										+TodoQuestion.get(pos).getId().trim()
										+"."+extension;
				txtInsAttachmentFileName.setText(fileName);

			} else {
				llInsAttachmentFile.setVisibility(View.GONE);
			}

			btnDone.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Dismisses first, then sets isShaw to "1"; the refresh makes getView show
					// this question's scoring content.
					popup.dismiss();
					try {
						TodoQuestion.get(pos).setIsShaw("1");
						notifyDataSetChanged();

					} catch (Exception ex) {
						ex.printStackTrace();
					}

				}
			});

			//Click event on instruction file
			llInsAttachmentFile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					try {
						String filename = TodoQuestion.get(pos).getInstruction_attachment().trim();
						String[] filenameArray = filename.split("\\.");

						String extension = filenameArray[filenameArray.length - 1];

						String fileName = "instructionAttach_"+TodoQuestion.get(pos).getAudit_id().trim()
								+TodoQuestion.get(pos).getLid().trim()
								+TodoQuestion.get(pos).getId().trim()
								+"."+extension;


						// Downloads the instruction attachment under the same composed name the
						// popup displays.
						new GlobalDownloaderForAudit(activity,context, TodoQuestion.get(pos).getInstruction_attachment().trim(), fileName).execute();

					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows an error dialog with the given message
	 */
	private void errorMsg(String msg) {
		try {
			MyDialog myDialog = new MyDialog();
			myDialog.activity = activity;
			myDialog.context = context;
			myDialog.title = "AuditApp";
			myDialog.msg = msg;
			myDialog.onCreateDialog(0).show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	//Builds a dialog that clears all attachments of the question
	public Dialog deleteDialog(final int pos) {
		// Yes clears every attachment of the question in memory; no server call is made.
		return new AlertDialog.Builder(context).setTitle("AuditApp")
				.setMessage("Are you sure you want to remove this attachment?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						TodoQuestion.get(pos).setUser_attachment("");
						notifyDataSetChanged();
					}
				}).setNegativeButton("No", null).create();
	}

	//Builds a dialog that removes one attachment of the question
	public Dialog deleteDialog(final int pos, final String url) {
		// Without a connection at the time Yes is tapped, only a toast is shown and the attachment
		// list stays unchanged.
		return new AlertDialog.Builder(context).setTitle("AuditApp")
				.setMessage("Are you sure you want to remove this attachment?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						if (!ConnectivityDetector.isConnectingToInternet(context)) {
                            Toast.makeText(context, "No internet connection!", Toast.LENGTH_LONG).show();
						}else{
							// Rebuilds the list without entries equal to url, ignoring case:
							// removing c from a,b,c appends "a," and "b," then strips the trailing
							// comma at the last entry to give a,b; removing b gives a,c; removing
							// the only entry gives an empty string. Every matching entry is
							// dropped.
							final String[] data = TodoQuestion.get(pos).getUser_attachment().split(",");
							if (data.length > 0) {
								final StringBuilder newData = new StringBuilder("");
								for (int k = 0; k < data.length; k++) {
									if (!data[k].equalsIgnoreCase(url)) {
										newData.append(data[k]);
										if (k != data.length - 1)
											newData.append(",");
									} else {
										if (newData.length() != 0 && k == data.length - 1) {
											newData.replace(newData.length() - 1, newData.length(), "");
										}
									}
								}
								// The in-memory list is updated before, and whatever the result
								// of, the server call below.
								TodoQuestion.get(pos).setUser_attachment(newData.toString());
								// Only paths containing "http" trigger the server deletion; any
								// other path only leaves the in-memory list.
								if (url.contains("http")) {
									pd = ProgressDialog.show(context, "", "Please Wait...", true, false);
									new Thread(new Runnable() {
										@Override
										public void run() {
											// Connectivity is checked again on the worker thread;
											// if it was lost, the server call is skipped but the
											// dialog is still dismissed.
											if (ConnectivityDetector.isConnectingToInternet(context)) {
												UploadAuditDataClass auditDataClass = new UploadAuditDataClass(context);
												// The server call gets the file name after the last
												// slash, the remaining list, the audit id and the
												// question id.
												String fileName = url.substring(url.lastIndexOf("/") + 1);
												auditDataClass.DeleteQuestionAttachment(fileName, newData.toString(), TodoQuestion.get(pos).getAudit_id(), TodoQuestion.get(pos).getId());
											}
											// The progress dialog and the adapter are touched only
											// on the UI thread.
											activity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													try{
														pd.dismiss();
														notifyDataSetChanged();
													}catch(Exception ex){}
												}
											});
										}
									}).start();
								}

							}
							// Refreshes at once, so the removed attachment disappears while the
							// server call is still running.
							notifyDataSetChanged();
						}

					}
				}).setNegativeButton("No", null).create();
	}


	/**
	 * Writes each edit back as the note of the row whose position is in the watched view's tag.
	 */
	private class GenericTextWatcher implements TextWatcher {
		private View view;

		private GenericTextWatcher(View view) {
			this.view = view;
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

		}

		@Override
		public void afterTextChanged(Editable editable) {
			String text = editable.toString();
			int position = Integer.parseInt(view.getTag().toString());
			// Stored untrimmed, so a note of only spaces is kept here but counts as empty in the
			// comment checks, which trim.
			TodoQuestion.get(position).setNotes(text);
		}
	}
}
