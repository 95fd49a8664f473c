/*
 * Shows one open audit: a header read from the Audit_Open table, a list of the audit's locations
 * with answered/total question counts, and buttons to start, continue or force-complete the audit.
 * onCreate binds the views, reads the intent extras, fills the header and builds the location
 * adapter, in that order. Each onResume then refreshes the button label, the overall completeness
 * count and the list rows from the local SQLite database. Location rows, the start button and
 * chkContinueAudit each launch AuditLocationQuestions with the audit id, location id and location
 * name. Force-completing runs AsynkForceCompleteAudit and, on success, calls onForceCompleteAudit
 * locally and finishes with RESULT_OK.
 */
package uk.co.torderex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderex.common.MenuActivity;
import com.torderex.common.OpenHelper;

import java.util.ArrayList;

import uk.co.torderex.Dao.AsynkForceCompleteAudit;
import uk.co.torderex.Dao.AuditsDLocationDetail;
import uk.co.torderex.Dao.AuditsDOpenList;
import uk.co.torderex.Dao.OnUpdateAuditListListener;
import uk.co.torderex.Model.AuditsLocationVDetail;

public class AuditsLocations extends MenuActivity {
	
    private TextView txtAudit;
    private TextView txtCustomer;
    private TextView txtService;
    private TextView txtOverallScore;
    private TextView txtCompleteness;
    private ListView lvAuditLocation;
	private LinearLayout llForceComplete;
	private Button btnStartComplete;
	private Button btnViewInstruction;
	/**
	 * Comes from the "auditId" intent extra. It is the audit_id parameter of every query here and
	 * is passed to each screen this activity starts.
	 */
	private String auditId;
	
	private Activity activity = this;
	private Context context = this;
	
	/**
	 * Location rows returned by getAuditLocationList. Their order sets the row order and decides
	 * which location the start and continue paths open.
	 */
	private ArrayList<AuditsLocationVDetail> arrAuditLocationList;
	private AuditLocationListAdapter auditLocationListAdapter;
	
	/**
	 * onStartComplete compares the button's current text with START_AUDIT to pick its branch, so
	 * these labels and chkScore must stay in step.
	 */
	private String START_AUDIT = "Start Audit";
	private String CONTINUE_AUDIT = "Continue Audit";
	/**
	 * Set only when the "auditInstructions" extra is non-blank. auditDescr is read only in that
	 * case too, so both stay null when the instructions button is hidden.
	 */
	private String auditInstructions;
	private String auditDescr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle("Audit Points");
		setContentView(R.layout.audits_locations);
		
		// getIds must run first because getExtraData changes btnViewInstruction's visibility and
		// later steps write to the bound views. setAuditDetail and getLocationData both need the
		// auditId that getExtraData reads.
		getIds();
		getExtraData();
		setAuditDetail();
		getLocationData();
		// Runs after getLocationData because the scroll listener reads the size of
		// arrAuditLocationList.
		setOnScroll();
	}

	private void getExtraData() {
		try{
			Intent i = getIntent();
			// If the intent has no extras, getExtras() returns null and the exception is caught,
			// leaving auditId null for every later query.
			auditId = i.getExtras().getString("auditId");
			auditInstructions = i.getExtras().getString("auditInstructions");
			// Blank or missing instructions hide the button, so guidancePopUp can only be reached
			// when instructions exist.
			if(auditInstructions == null || auditInstructions.trim().equals("")){
				btnViewInstruction.setVisibility(View.GONE);
			}else{
				btnViewInstruction.setVisibility(View.VISIBLE);
				auditDescr = i.getExtras().getString("auditDescr");
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	protected void onResume(){
		// Runs after onCreate and again each time the screen returns from a question screen, so
		// the label and counts reflect newly scored questions. notifyDataSetChanged makes each row
		// query its counts again.
		chkScore();
		// This may open the completion dialog when every question of the audit is scored.
		getTotalComplete();
		auditLocationListAdapter.notifyDataSetChanged();
		super.onResume();
	}

	private void getIds() {
		try{
			txtAudit = (TextView) findViewById(R.id.txtAudit);
			txtCustomer = (TextView) findViewById(R.id.txtCustomer);
			txtService = (TextView) findViewById(R.id.txtService);
			txtOverallScore = (TextView) findViewById(R.id.txtOverallScore);
			txtCompleteness = (TextView) findViewById(R.id.txtCompleteness);
			lvAuditLocation = (ListView) findViewById(R.id.lvAuditLocation);
			llForceComplete = (LinearLayout) findViewById(R.id.llForceComplete);
			btnStartComplete = (Button) findViewById(R.id.btnStartComplete);
			btnViewInstruction = (Button) findViewById(R.id.btnViewInstruction);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}	

	
	public void onStartComplete(View v){
		try{
			// The branch depends on the label that chkScore set. START_AUDIT opens the first
			// location, and any other label goes to chkContinueAudit. With no locations, nothing
			// is launched.
			if(btnStartComplete.getText().toString().trim().equals(START_AUDIT)){
				if(arrAuditLocationList.size() > 0){
					Intent intent = new Intent(getBaseContext(), AuditLocationQuestions.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("auditId",auditId);
					intent.putExtra("locId",arrAuditLocationList.get(0).getAudit_location_id());
					// chkNull turns a stored literal "null" name into an empty string before it is
					// sent as the location name.
					String lName = chkNull(arrAuditLocationList.get(0).getName().trim());
					
					intent.putExtra("locName",lName);
					startActivity(intent);
				}
			}else{
				chkContinueAudit();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	// Opens the first location that still has unanswered questions
	private void chkContinueAudit(){
		try{
			// pos takes the index of the first location whose counts differ and is not moved by
			// later matches. The counts are compared as strings: "3" against "5" selects that
			// location. If every location is fully answered, nothing is launched.
			int pos = -1;
			for(int i = 0;i<arrAuditLocationList.size();i++){
				
				String completeQue = getCompleteQue(arrAuditLocationList.get(i).getAudit_location_id().trim());
				String totalQue = getTotalQue(arrAuditLocationList.get(i).getAudit_location_id().trim());
				
				if((!completeQue.trim().equals(totalQue)) && (pos == -1)){
					pos = i;
				}
			}
			if(pos != -1){
				Intent intent = new Intent(getBaseContext(), AuditLocationQuestions.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("auditId",auditId);
				intent.putExtra("locId",arrAuditLocationList.get(pos).getAudit_location_id());
				String lName = chkNull(arrAuditLocationList.get(pos).getName().trim());
				
				intent.putExtra("locName",lName);
				startActivity(intent);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * getTotalCompleteScore picks the label. A score of 0 shows Start Audit, a score strictly
	 * between 0 and 100 shows Continue Audit (40 gives Continue Audit), and any other value hides
	 * the button.
	 */
	private void chkScore() {
		try{
			AuditsDOpenList auditsDOpenList = new AuditsDOpenList();
			
			if(auditsDOpenList.getTotalCompleteScore(auditId, context) == 0){
				btnStartComplete.setText(START_AUDIT);
			}else if(auditsDOpenList.getTotalCompleteScore(auditId, context) > 0 && auditsDOpenList.getTotalCompleteScore(auditId, context) < 100){
				btnStartComplete.setText(CONTINUE_AUDIT);
			}else{
				btnStartComplete.setVisibility(View.GONE);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setOnScroll(){
		try{
			lvAuditLocation.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView view,int scrollState) {
	
				}
	
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
					
					// The force-complete bar is shown only while the last row is on screen. With 5
					// locations and last visible position 4, 4 + 1 == 5, so the bar is shown.
					// Scrolling back up hides it.
					if (view.getLastVisiblePosition() + 1 == arrAuditLocationList.size()) {	
							llForceComplete.setVisibility(View.VISIBLE);
					}else{
						llForceComplete.setVisibility(View.GONE);
					}
				}
			});
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Click handler for the view-instructions button; it only opens the guidance popup.
	 */
	public void onGuidanceNotes(View v){
		try{
			guidancePopUp();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void guidancePopUp() {
		try{
			RelativeLayout popup =(RelativeLayout) activity.findViewById(R.id.popup);
	        
	        LayoutInflater layoutInflater= (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
	        // The popup layout is inflated into the activity's R.id.popup container.
	        View popupView = layoutInflater.inflate(R.layout.popup_window, popup);
	        
	        // The full-screen window is focusable, so it takes input until btnDone dismisses it.
	        final PopupWindow popup1 = new PopupWindow(popupView,WindowManager.LayoutParams.FILL_PARENT,WindowManager.LayoutParams.FILL_PARENT, true);
		    popup1.setFocusable(true);
	        
	        popup1.showAtLocation(popupView, Gravity.CENTER, 0, 0);
	        
	        TextView txtQues = (TextView) popupView.findViewById(R.id.txtQues);
	        TextView txtNotes = (TextView) popupView.findViewById(R.id.txtNotes);
	        
	        Button btnDone = (Button) popupView.findViewById(R.id.btnDone);
	        LinearLayout llInsAttachmentFile = (LinearLayout)popupView.findViewById(R.id.llInsAttachmentFile);
	        
	        // The title shows "(auditId) description". The attachment row of the shared popup
	        // layout is hidden because this popup shows only the audit-level instructions.
	        txtQues.setText("("+auditId+") " + chkNull(auditDescr));
	        txtNotes.setText(auditInstructions);
	        
	        llInsAttachmentFile.setVisibility(View.GONE);
	        btnDone.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					popup1.dismiss();	
		        }
			});
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void btnForceComplete(View v){
		try{
			dialogConfirmation();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks for confirmation before force-completing. The message depends on
	 * checkQuestionsComplete, and if that check throws, the unanswered-questions wording stays.
	 * YES calls onForceComplete, and NO only cancels the dialog.
	 */
	protected void dialogConfirmation() {
		try{
			String message = "There are questions still unanswered, are you sure you wish to complete?";
			try{
				AuditsDLocationDetail auditsDLocationDetail = new AuditsDLocationDetail();
				if(auditsDLocationDetail.checkQuestionsComplete(context, auditId)){
					message = "Are you sure you wish to complete?";
				}else{
					message = "There are questions still unanswered, are you sure you wish to complete?";
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			 
	        alertDialog.setTitle("TordeRex");
	        alertDialog.setIcon(R.drawable.ic_launcher);
	        alertDialog.setMessage(message);
	 
	        alertDialog.setPositiveButton("YES", new DialogInterface.
					OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					onForceComplete();
				}
			});
	        	        	        
			alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
							}
					});
			alertDialog.show();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The server-side completion runs in AsynkForceCompleteAudit and reports back through the
	 * listener. If it fails, nothing changes and the screen stays open. If it succeeds, the local
	 * force-complete runs, RESULT_OK is set and the activity finishes.
	 */
	private void onForceComplete() {
		try{
			new AsynkForceCompleteAudit(context, auditId, new OnUpdateAuditListListener(){

				@Override
				public void onUpdateAuditList(boolean isSuccess) {
					if(isSuccess){
						AuditsDLocationDetail auditsDLocationDetail = new AuditsDLocationDetail();
						boolean isDone = auditsDLocationDetail.onForceCompleteAudit(context, auditId);
						Log.e("isRemove Audit Data", isDone +" >>");
						setResult(RESULT_OK);
						finish();
					}
				}
				
			}).execute();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the header from the first Audit_Open row whose id matches. The score gets a "%"
	 * suffix. Completeness is cleared here and filled by getTotalComplete in onResume. If no row
	 * matches, the header views keep their layout text.
	 */
	private void setAuditDetail() {
		try{
			SQLiteDatabase db = OpenHelper.getDataHelper(this);
	    	
	    	Cursor cursor = db.rawQuery("SELECT * FROM Audit_Open where id = ?" , new String[]{String.valueOf(auditId)} );
	    	try {
	    		if(cursor.getCount() > 0){
	    			cursor.moveToFirst();
		    		   	txtAudit.setText("("+cursor.getString(cursor.getColumnIndex("id"))+") "+chkNull(cursor.getString(cursor.getColumnIndex("description"))));
		    			txtCustomer.setText(chkNull(cursor.getString(cursor.getColumnIndex("customer_name"))));
		    			txtService.setText(chkNull(cursor.getString(cursor.getColumnIndex("service_name"))));
		    			txtOverallScore.setText(chkNull(cursor.getString(cursor.getColumnIndex("score"))) + "%");
		    			txtCompleteness.setText("");
		    		}
	    	} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
	    	
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns "" when the input trimmed is the text "null". It also returns "" for a null input,
	 * because the exception thrown by trim is caught and output keeps its initial value. Any other
	 * input comes back unchanged and untrimmed.
	 */
	private String chkNull(String input) {
		String output = "";
		try{
			if(input.trim().equals("null") || input.trim().equals(null)){
				output = "";
			}else{
				output = input;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return output;
	}

	/**
	 * Counts all of the audit's questions and those whose scored_by is not '0', then shows them as
	 * "answered/total", for example "7/10".
	 */
	private void getTotalComplete() {
		try{
			int totalQue = 0;
			int completeQue = 0;
			
			SQLiteDatabase db = OpenHelper.getDataHelper(this);
			
			Cursor cursor = db.rawQuery("SELECT COUNT(*) as totalQue FROM Audit_Location_Question where audit_id = ?" , new String[]{String.valueOf(auditId)} );
			try {
				if(cursor.getCount() > 0){
					cursor.moveToFirst();
		    		totalQue = Integer.parseInt(cursor.getString(cursor.getColumnIndex("totalQue")));
		    	}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
	    	
	    	// Under SQL comparison rules, a NULL scored_by is not counted as answered, because
	    	// NULL != '0' is not true.
	    	Cursor cursor1 = db.rawQuery("SELECT COUNT(*) as completeQue FROM Audit_Location_Question where audit_id = ? and scored_by != '0'" , new String[]{String.valueOf(auditId)} );
	    	try {
	    		if(cursor1.getCount() > 0){
		    		cursor1.moveToFirst();
		    		completeQue = Integer.parseInt(cursor1.getString(cursor1.getColumnIndex("completeQue")));
		    	}
	    	} finally {
				if (cursor1 != null) {
					cursor1.close();
				}
			}
	    	
	    	txtCompleteness.setText(completeQue+"/"+totalQue);
	    	
	    	// Equal counts open the completion dialog on every resume, including an audit with no
	    	// questions, where both counts are 0.
	    	if(completeQue == totalQue){
	    		dialogConfirmation();
	    	}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the audit's locations through AuditsDLocationDetail and attaches a fresh adapter that
	 * reads arrAuditLocationList directly, so later changes to that list appear after
	 * notifyDataSetChanged.
	 */
	private void getLocationData() {
		try{
			arrAuditLocationList = new ArrayList<AuditsLocationVDetail>();
			AuditsDLocationDetail auditsDLocationDetail = new AuditsDLocationDetail();
			arrAuditLocationList = auditsDLocationDetail.getAuditLocationList(context, auditId);
			
			auditLocationListAdapter = new AuditLocationListAdapter();
			lvAuditLocation.setAdapter(auditLocationListAdapter);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Caches the row's child views. It is stored as the row view's tag, so a recycled row skips
	 * findViewById.
	 */
	static class ViewHolder {
		TextView txtLocationName;
		TextView txtType;
		TextView txtComplete;
		TextView txtRecomm;
		RelativeLayout location_next;
	}
	
	class AuditLocationListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return arrAuditLocationList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when the list supplies one. The texts are cleared before the lookups
		 * so that a recycled row never shows the previous location's data if a lookup throws. Each
		 * bind runs two count queries, plus a recommendation query when the location is complete.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			View myView = convertView;
			
			if(myView == null){
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				myView = inflater.inflate(R.layout.style_audits_location_list, null);
			
				holder = new ViewHolder();
				
				holder.txtLocationName = (TextView) myView.findViewById(R.id.txtLocationName);
				holder.txtType = (TextView) myView.findViewById(R.id.txtType);
				holder.txtComplete = (TextView) myView.findViewById(R.id.txtComplete);
				holder.txtRecomm = (TextView) myView.findViewById(R.id.txtRecomm);
				holder.location_next = (RelativeLayout) myView.findViewById(R.id.location_next);
				
				myView.setTag(holder);
			}else{
				holder = (ViewHolder) myView.getTag();
			}
			
			holder.txtLocationName.setText("");
			holder.txtType.setText("");
			holder.txtComplete.setText("");
			holder.txtRecomm.setText("");
			try{
				holder.txtLocationName.setText(chkNull(arrAuditLocationList.get(position).getName().trim()));
				holder.txtType.setText("Type : " + chkNull(arrAuditLocationList.get(position).getType().trim()));
				
				String completeQue = getCompleteQue(arrAuditLocationList.get(position).getAudit_location_id().trim());
				String totalQue = getTotalQue(arrAuditLocationList.get(position).getAudit_location_id().trim());
				
				holder.txtComplete.setText(completeQue+"/"+totalQue+"\n complete");
				
				// The recommendation is shown only when the answered and total strings match, for
				// example "4/4".
				if(completeQue.equals(totalQue)){
					holder.txtRecomm.setVisibility(View.VISIBLE);
					
					String recomm = getRecommendation(arrAuditLocationList.get(position).getAudit_location_id().trim());
					
					holder.txtRecomm.setText("Recommendation : " + recomm);
				}else{
					holder.txtRecomm.setVisibility(View.GONE);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			// The click handler reads the row index back from this tag to choose which location to
			// open.
			holder.location_next.setTag(position);
			
			holder.location_next.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int pos = Integer.parseInt(v.getTag().toString());
					
					Intent intent = new Intent(getBaseContext(), AuditLocationQuestions.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("auditId",auditId);
					intent.putExtra("locId",arrAuditLocationList.get(pos).getAudit_location_id());
					
					String lName = chkNull(arrAuditLocationList.get(pos).getName().trim());
					
					intent.putExtra("locName",lName);
					startActivity(intent);
				}
			});
			
			return myView;
		}
	}
	
	/**
	 * Returns the scored-question count for one location as a trimmed string, or "" if the query
	 * fails. Callers compare it with getTotalQue's string using equals.
	 */
	private String getCompleteQue(String loc_id) {
		String completeQue = "";
		try{
			SQLiteDatabase db = OpenHelper.getDataHelper(this);
	    	
	    	Cursor cursor1 = db.rawQuery("SELECT COUNT(*) as completeQue FROM Audit_Location_Question where audit_id = ? and lid = ? and scored_by != '0'" , new String[]{String.valueOf(auditId), loc_id} );
	    	try {
		    	if(cursor1.getCount() > 0){
				    cursor1.moveToFirst();
				    completeQue = cursor1.getString(cursor1.getColumnIndex("completeQue"));
		    	}
	    	} finally {
				if (cursor1 != null) {
					cursor1.close();
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return completeQue.trim();
	}
	
	/**
	 * Same as getCompleteQue, but counts every question of the location, scored or not.
	 */
	private String getTotalQue(String loc_id) {
		String totalQue = "";
		try{
			SQLiteDatabase db = OpenHelper.getDataHelper(this);
	    	
	    	Cursor cursor1 = db.rawQuery("SELECT COUNT(*) as totalQue FROM Audit_Location_Question where audit_id = ? and lid = ?" , new String[]{String.valueOf(auditId), loc_id} );
	    	try {
		    	if(cursor1.getCount() > 0){
				    cursor1.moveToFirst();
				    totalQue = cursor1.getString(cursor1.getColumnIndex("totalQue"));
		    	}
	    	} finally {
				if (cursor1 != null) {
					cursor1.close();
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return totalQue.trim();
	}
	
	/**
	 * Returns the recommendation column of the matching Audit_Location row, passed through
	 * chkNull. It returns "" when no row matches or the query fails.
	 */
	private String getRecommendation(String locId) {
		String recomm = "";
		try{
			SQLiteDatabase db = OpenHelper.getDataHelper(this);
	    	
	    	Cursor cursor = db.rawQuery("SELECT * FROM Audit_Location where audit_id= ? AND audit_location_id= ?" , new String[]{String.valueOf(auditId), locId} );
	    	try {
		    	if(cursor.getCount() > 0){
				    cursor.moveToFirst();
				    recomm = chkNull(cursor.getString(cursor.getColumnIndex("recommendation")));
		    	}
	    	} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
	    	
	    	if(recomm.trim().equals("null")){
	    		recomm = "";
	    	}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return recomm;
	}
}
