/*
 * Renders an audit's completed questions as list rows and lets the user undo a completion. Each
 * row shows the ordered question text, any notes, the raised job, comma-separated attachment links
 * and a coloured score badge. The badge colour and label come from the `configs` table and the
 * question's config list. Undo has two paths. If the question is not synced, it is reset and saved
 * locally through AuditsDLocQuestions. Otherwise AsynkUnDOQuestion first asks the server to revert
 * the score, then does the same local reset and deletes the linked job rows. Both paths end by
 * removing the item from the list passed to the constructor, refreshing the list and notifying the
 * listener.
 */
package uk.co.torderex.Adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torderex.common.ConnectivityDetector;
import com.torderex.common.GlobalDownloaderForAudit;
import com.torderex.common.MyClass;
import com.torderex.common.OpenHelper;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

import uk.co.torderex.AppUtil.DialogueManager;
import uk.co.torderex.Dao.AuditsDLocQuestions;
import uk.co.torderex.Dao.OnCompleteToDoQuestionListener;
import uk.co.torderex.GlobalData.JSONParser;
import uk.co.torderex.JobInfo;
import uk.co.torderex.Model.AuditsLocationVQuestions;
import uk.co.torderex.Model.QuestionVConfig;
import uk.co.torderex.R;

public class AuditCompletedQuestionAdapter extends BaseAdapter{

  // Declare Variables
	private ArrayList<AuditsLocationVQuestions>CompletedQuestion;
  
    Context context;
    Activity activity;
    private OnCompleteToDoQuestionListener completeQuestionListener;
    
    /**
     * Read once at construction. Only AsynkUnDOQuestion uses these, to build the revert request
     * URL.
     */
    private String baseUrl = "";
	private String userId = "";
    
    public AuditCompletedQuestionAdapter(Activity activity,Context context,ArrayList<AuditsLocationVQuestions> CompletedQuestion, OnCompleteToDoQuestionListener completeQuestionListener){
    	this.CompletedQuestion = CompletedQuestion;
        this.context = context;
        this.activity = activity;
        this.completeQuestionListener = completeQuestionListener;
        
        MyClass myClass = new MyClass();
		this.baseUrl = myClass.getBaseUrlWithHTTP(context);
		this.userId = myClass.getUserId(context);
		
    }
    @Override
    public int getCount() {
        return CompletedQuestion.size();
    }
 
    @Override
    public Object getItem(int Position) {
        // Returns the position index rather than the AuditsLocationVQuestions item, so callers
        // must index CompletedQuestion themselves.
        return Position;
    }
 
    @Override
    public long getItemId(int Position) {
        return Position;
    }
 
    @Override
    public View getView(final int Position, View convertView, ViewGroup parent) 
    {
    	final View myView;
    	final ViewHolder holder;
        if (convertView == null) 
        {
			LayoutInflater inflater = LayoutInflater.from(context);
			myView = inflater.inflate(R.layout.style_audit_completed_question, null);
 
			holder = new ViewHolder();
			holder.txtQuestion = (TextView) myView.findViewById(R.id.txtQuestion);
			holder.txtNotes = (TextView) myView.findViewById(R.id.txtNotes);
			holder.txtJob = (TextView) myView.findViewById(R.id.txtJob);
			holder.btnScore = (TextView) myView.findViewById(R.id.btnScore);
			holder.llScore = (LinearLayout) myView.findViewById(R.id.llScore);
			holder.llAttachmentFile = (LinearLayout) myView.findViewById(R.id.llAttachmentFile);
			holder.llQuestionContent = (LinearLayout) myView.findViewById(R.id.llQuestionContent);
			holder.btnUnDo = (RelativeLayout) myView.findViewById(R.id.btnUnDo);
			holder.btnGray= (TextView) myView.findViewById(R.id.btnGray);

			
		    // The holder is stored under the layout id key so that the plain setTag(Position) on
		    // the same view below does not overwrite it.
		    myView.setTag(R.layout.style_audit_completed_question, holder);
        } 
        else 
        {
			myView = convertView;
			holder = (ViewHolder) myView.getTag(R.layout.style_audit_completed_question);
        }
        
        // Recycled views still carry the previous row's position, so every bind refreshes these
        // tags. The click listeners read btnUnDo's tag to find their item.
        myView.setTag(Position);
        holder.txtQuestion.setTag(Position); 
        holder.txtNotes.setTag(Position);
        holder.txtJob.setTag(Position);
        holder.btnScore.setTag(Position);
        holder.llScore.setTag(Position);
        holder.llAttachmentFile.setTag(Position);
        holder.btnUnDo.setTag(Position);
        holder.btnGray.setTag(Position);
        
		// Each field is filled in its own try block, so a missing value in one leaves the others
		// rendered. For example, order "3" and question "Fire exits clear?" give "3.Fire exits
		// clear?".
		try {
			holder.txtQuestion.setText(CompletedQuestion.get(Position).get_order().trim()+"."+CompletedQuestion.get(Position).getQuestion().trim());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if(!CompletedQuestion.get(Position).getNotes().trim().equals("")){
				holder.txtNotes.setVisibility(View.VISIBLE);
				holder.txtNotes.setText(CompletedQuestion.get(Position).getNotes().trim());
			}else{
				holder.txtNotes.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// A related_job of "0" means no job was raised. A value containing NEW_JOB is a job
			// created locally that has no number yet.
			if(!CompletedQuestion.get(Position).getRelated_job().trim().equals("0")){
				holder.txtJob.setVisibility(View.VISIBLE);
				String jobNo = CompletedQuestion.get(Position).getRelated_job().trim();
				if(jobNo.contains("NEW_JOB")){
					holder.txtJob.setText("Job Raised. A Re-synch is required to view the new job");
				}else{
					holder.txtJob.setText("Job no "+CompletedQuestion.get(Position).getRelated_job().trim()+" Raised");
				}
			}else{
				holder.txtJob.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// A recycled row still holds the previous item's attachment views, so they are cleared
			// before any are added.
			holder.llAttachmentFile.removeAllViews();
			
			if(!CompletedQuestion.get(Position).getUser_attachment().equals("")){
				holder.llAttachmentFile.setVisibility(View.VISIBLE);
				
				LayoutInflater inflater = LayoutInflater.from(context);
				
				String filePath = CompletedQuestion.get(Position).getUser_attachment().trim();
				// For example, "a/b/c.jpg,d.png" splits into two entries, which display as "c.jpg"
				// and "d.png".
				String [] filePaths = filePath.split(",");
				
				if(filePaths.length>0){
					for(int i=0; i< filePaths.length;i++){
						View newView = inflater.inflate(R.layout.style_audit_completed_question_image, null);
						LinearLayout ll = (LinearLayout) newView.findViewById(R.id.llAttachmentFile);
						TextView tv = (TextView) ll.getChildAt(0);
						tv.setText(filePaths[i].substring(filePaths[i].lastIndexOf("/") + 1));
						// The full path is kept as the tag, so a click downloads the whole path
						// while the label shows only the file name.
						ll.setTag(filePaths[i]);
						
						ll.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									String filePath = v.getTag().toString();
									if(!filePath.equals("")){
										String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
										new GlobalDownloaderForAudit(activity, context, filePath, fileName).execute();
									}
								} catch (Exception e) {}
							}
						});
	
						holder.llAttachmentFile.addView(newView);
					}
				}
			}else{
				holder.llAttachmentFile.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        try {
        	// The score area starts hidden and is shown only by the cases below. If
        	// score_applicable is "N", only the gray button shows. If score_config is "4", nothing
        	// shows. Otherwise a badge appears when the lookup finds a button.
        	holder.llScore.setVisibility(View.GONE);
        	if(CompletedQuestion.get(Position).getScore_applicable().trim().equals("N")){
        		
        		holder.llScore.setVisibility(View.VISIBLE);
        		holder.btnGray.setVisibility(View.VISIBLE);
        		holder.btnScore.setVisibility(View.GONE);
        	
        	}else{
        		
        		holder.btnGray.setVisibility(View.GONE);
        		holder.btnScore.setVisibility(View.VISIBLE);

        		if(CompletedQuestion.get(Position).getScore_config().trim().equals("4")){
			        holder.llScore.setVisibility(View.GONE);
    			}else{
    				
    				holder.llScore.setVisibility(View.GONE);
    				
    				// buttonId is the button_id from the configs table. 0 means the score is "NA",
    				// nothing matched, or the lookup failed, and the score stays hidden.
    				int buttonId = 0;
    				if(CompletedQuestion.get(Position).getScore_applicable().trim().equals("Y")){
    					buttonId = scoreInt(CompletedQuestion.get(Position).getScore_config().trim(), CompletedQuestion.get(Position).getScore().trim());
    				}
    				
			        if(buttonId!=0){

			        	holder.llScore.setVisibility(View.VISIBLE);
			        	// button_id is treated as 1-based. A buttonId of 2 selects
			        	// arrQuestionConfig index 1, its second entry.
			        	int configIndex = buttonId-1;
			            ArrayList<QuestionVConfig> arrQuestionConfig = CompletedQuestion.get(Position).getArrQuestionConfig();
			            
						holder.btnScore.setBackgroundResource(getBtnBg(arrQuestionConfig.get(configIndex).getColour().trim()));
						holder.btnScore.setText(chkLabel(arrQuestionConfig.get(configIndex).getLabel().trim()));
					}
			    }
        	}
        
		} catch (Exception e) {
			e.printStackTrace();
		}
        
		try {
			holder.btnUnDo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The position is read when the click happens, from the tag set on the latest
					// bind, not from the captured Position.
					int pos =  Integer.parseInt(holder.btnUnDo.getTag().toString());
					
					// An unsynced question ("0") is only reset locally. Any other value needs the
					// server revert first.
					if(CompletedQuestion.get(pos).getIsSynced().trim().equals("0")){
						setOnUnDo(pos);
					}else{
						new AsynkUnDOQuestion(pos).execute();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			holder.txtJob.setOnClickListener(new View.OnClickListener() { 
				@Override
				public void onClick(View v) {

					// This reads btnUnDo's tag, which this same bind set to the same position as
					// txtJob's.
					int pos =  Integer.parseInt(holder.btnUnDo.getTag().toString());
				
					if(!CompletedQuestion.get(pos).getRelated_job().trim().contains("NEW_JOB")){
						Intent i = new Intent(context, JobInfo.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        	i.putExtra("jid", CompletedQuestion.get(pos).getRelated_job().trim());
						activity.startActivity(i);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        return myView;
    }
    
    /**
     * Looks up the first `configs` row matching the config id and score, and parses its button_id.
     * A score of "NA" skips the query altogether.
     */
    private int scoreInt(String configId, String score){
    	int scrInt = 0;
    	try {
    		
    		if(!score.trim().equals("NA")){
    			SQLiteDatabase db = OpenHelper.getDataHelper(context);
    			String quary = "SELECT * FROM configs where config_id = ? and score = ?";
    			Log.e("configs", quary+" >>");
    			
    			Cursor cursor = db.rawQuery(quary, new String[]{configId, score});
    			try {
        			if (cursor.getCount() > 0) {
        				cursor.moveToFirst();
        				scrInt = Integer.parseInt(cursor.getString(cursor.getColumnIndex("button_id")));
        			}
        		} finally {
        			if (cursor != null)
        				cursor.close();
        		}
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return scrInt;
    }
    /**
     * Passes the label through only when it is "Y" or "N", ignoring case. Any other label, such as
     * "Yes", becomes an empty string.
     */
    private String chkLabel(String label){
    	String shownLabel = "";
    	try {
    		if(label.trim().equalsIgnoreCase("Y")){
    			shownLabel = label;
	        }else if(label.trim().equalsIgnoreCase("N")){
	        	shownLabel = label;
	        }else{
	        	shownLabel = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return shownLabel;
    }
    
	/**
	 * Maps "danger", "primary" and "warning" to the red, green and orange drawables. Any other
	 * colour gives 0, and setBackgroundResource(0) removes the background.
	 */
	private int getBtnBg(String strColor){
		int id = 0;
		try {
			if(strColor.trim().equals("danger")){
				id = R.drawable.round_corner_red_button;
			}else if(strColor.trim().equals("primary")){
				id = R.drawable.round_corner_green_button;
			}else if(strColor.trim().equals("warning")){
				id = R.drawable.round_corner_orange_button;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}
	
	/**
	 * Clears the score, user, dates and job, and sets isSynced to "1", then saves the item. The
	 * row is removed only if the save succeeds. This also runs from AsynkUnDOQuestion's
	 * doInBackground, off the UI thread.
	 */
	private void setOnUnDo(final int pos){
		
		try {
				CompletedQuestion.get(pos).setScore("0");
				CompletedQuestion.get(pos).setScore_int("0");
				CompletedQuestion.get(pos).setUsername("null");
				CompletedQuestion.get(pos).setDate_scored("null");
				CompletedQuestion.get(pos).setFormatted_date_scored("null");
				CompletedQuestion.get(pos).setRelated_job("0");
				CompletedQuestion.get(pos).setScored_by("0");
				CompletedQuestion.get(pos).setIsSynced("1");
				
				AuditsDLocQuestions undoQuestions = new AuditsDLocQuestions();
				boolean isSuccess = undoQuestions.saveCompletedQuestion(context, CompletedQuestion.get(pos));
				if(isSuccess){
					setOnUnDoQuestion(pos);
				}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posting to the UI thread is needed because setOnUnDo can be called from doInBackground, and
	 * the list change and notifyDataSetChanged must happen on the main thread.
	 */
	private void setOnUnDoQuestion(final int pos){
		
		try {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					CompletedQuestion.remove(pos);
					notifyDataSetChanged();
					completeQuestionListener.onRemoveQuestion(true);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the last path segment using File.getName, or "" if that throws.
	 */
	private String getFileName(String filePath){
		String fileName = "";
		try {
			File f = new File(filePath);
			fileName = f.getName();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileName;
	}
	/**
	 * The file name joins "userAttach_" with the audit id, lid and id, with no separators. The
	 * file is deleted only if both the folder and the file exist.
	 */
	private void deleteAttachFile(int pos){
		try {
			String fileName = "userAttach_"+CompletedQuestion.get(pos).getAudit_id().trim()+CompletedQuestion.get(pos).getLid().trim()+CompletedQuestion.get(pos).getId().trim();
			String PATH = Environment.getExternalStorageDirectory() + "/Torderex Attachments";
			File dir = new File(PATH);
	    	if (dir.exists()) {
	    		File outputFile = new File(dir, fileName);
	    		if(outputFile.exists()){
	    			outputFile.delete();
	    		}
	        }
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    class ViewHolder 
    {		
    	TextView txtQuestion,txtNotes,btnGray, btnScore,txtJob;
		LinearLayout llQuestionContent,llAttachmentFile, llScore;
    	RelativeLayout btnUnDo;
    }
	
    /**
     * Sends the score-revert request for one question. On success it applies the local undo and
     * removes the linked job rows; on failure it shows the server's error message.
     */
    public class AsynkUnDOQuestion extends AsyncTask<String, String, String>
	{
    	ProgressDialog progressDialog;
		private String auditUrl;
		private String aid = "";
		private String lid = "";
		private String qid = "";
		private int pos;
		JSONObject jsonAuth = null;
    	
		/**
		 * The ids are captured when the task is created, so the request targets this question even
		 * if the list changes before it runs.
		 */
		public AsynkUnDOQuestion(int pos_){
			this.pos = pos_;
			
			this.aid = CompletedQuestion.get(pos).getAudit_id();
			this.lid = CompletedQuestion.get(pos).getLid();
			this.qid = CompletedQuestion.get(pos).getId();
		}
		
	    protected void onPreExecute() 
	    {
	    	try {
	    		// The dialog cannot be cancelled by the user. It stays up until onPostExecute
	    		// dismisses it.
	    		progressDialog = ProgressDialog.show(context, "", "Please Wait...", true, false);
	    		if(!ConnectivityDetector.isConnectingToInternet(context)){
	    			DialogueManager.showDialogue(context, "Internet connection is not available.");
	    			return;
	    		}
	    		
	    		// The query carries the audit, location and question ids plus the session token
	    		// and the user id.
	    		auditUrl = baseUrl+"api/data.php?1t&t=audit&q=revert_score&aid="+aid+"&lid="+lid+"&qid="+qid+"&token="+MyClass.getToken(context)+"&uid="+userId;
			} catch (Exception e) {
				e.printStackTrace();
			}
	        super.onPreExecute();
	    }
	     
	    protected String doInBackground(String... param) 
	    {
	    	try {
	    		jsonAuth = JSONParser.getJSONFromUrl(auditUrl, null);
		    	try {
					if(jsonAuth != null)
					{
						// The revert counts as successful only when response is "true" and error
						// is the literal text "null".
						String response = jsonAuth.getString("response");
						String error = jsonAuth.getString("error");
						
						if(response.trim().equals("true") && error.trim().equals("null"))
						{
							// The job id must be read before setOnUnDo, because setOnUnDo resets
							// related_job to "0".
							String relatedJob = CompletedQuestion.get(pos).getRelated_job().trim();
							setOnUnDo(pos);
							if(!relatedJob.equals("0")){
								try {
									SQLiteDatabase db = OpenHelper.getDataHelper(context);
									// Removes the job by its jid, and any NewJobs rows keyed by
									// this audit, location and question.
									db.delete("Jobs", "jid = ?", new String[]{relatedJob});
									db.delete("NewJobs", "auditId = ? AND locationId = ? AND questionId = ?", new String[]{aid, lid, qid});
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							
						}
						else
						{
							// doInBackground runs on a worker thread, so the Toast is posted to
							// the UI thread.
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									try {
										Toast.makeText(context,  jsonAuth.getJSONObject("error").getString("message"), Toast.LENGTH_LONG).show();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
	    	return null;
	    }
	    
	    protected void onPostExecute(String result) 
	    { 
	    	super.onPostExecute(result);
	    	progressDialog.dismiss();
	    }
	}
	
	
}
