/*
 * Copies audit data from a server JSON response into the local SQLite tables: setAuditOpenList
 * writes audit rows to Audit_Open, and setAuditLocationList then walks the Audit_Open rows to
 * write their locations and questions. The second method reads its audit ids from Audit_Open, so
 * it only stores locations for audits already present locally, which is why the first method
 * should run before it. Both methods choose between update and insert with a lookup query per row,
 * and neither uses a transaction. Each returns false only when an exception reaches its outermost
 * catch.
 */
package uk.co.torderex.Dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torderex.common.MyClass;
import com.torderex.common.OpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes server audit data into the local SQLite tables Audit_Open, Audit_Location and
 * Audit_Location_Question. Each row is inserted, or updated if one with the same key already
 * exists and holds no change waiting for upload. The fields below are overwritten on every row,
 * so only the last row's values remain afterwards.
 */
public class SetRefreshedDAuditData implements OnRefreshedAuditsDataListener{

	/**
	 * Hold the current Audit_Open row as strings read from JSON, except last_updated and IsSynced,
	 * which are set locally rather than taken from the response.
	 */
	String id,description,date_created,stt,date_started,date_completed,is_template,
		frequency_repeat,frequency_interval,formatted_date_started,formatted_date_completed,
			score,cid,customer_name,sid,service_name,
			user_name,instructions,is_comments_only,email_to,parent_id,template,
			last_updated,IsSynced;
	
	/**
	 * Hold the current location's values; L_question_count also bounds the question loop, and
	 * since it is a field it keeps its value from one location to the next.
	 */
	String L_name,L_audit_id,L_audit_location_id,L_location_text,L_type,L_applicable_count,L_question_count,
		L_unmarked_questions,L_completed_questions,L_is_comments_only,L_recommendation,L_weight,L_order,L_IsSynced;
	
	/**
	 * Id of the Audit_Open row being processed; it selects the JSON entry for that audit and is
	 * written as audit_id on every question row.
	 */
	String MainAuditId;
	MyClass myClass;
	
	/**
	 * Expects jsonAuditObj shaped as {"response":{"rows":[...]}} and upserts one Audit_Open row
	 * per element, keyed by id.
	 */
	@Override
	public boolean setAuditOpenList(JSONObject jsonAuditObj, Context ctx) {
		boolean boolReturn=false;
		try {
			
			
			myClass=new MyClass();
			
			SQLiteDatabase dataBase = OpenHelper.getDataHelper(ctx);
			
			JSONObject mainResponseObj = jsonAuditObj.getJSONObject("response");
			JSONArray rowsJsonArray=mainResponseObj.getJSONArray("rows");
			
			for(int i=0;i<rowsJsonArray.length();i++)
			{
				JSONObject rowJsonObj = rowsJsonArray.getJSONObject(i);
				
				// getString throws when a key is absent, which ends the whole loop at the outer
				// catch; rows written before that stay in the table because nothing is rolled
				// back.
				id = rowJsonObj.getString("id");
				description = rowJsonObj.getString("description");
				date_created = rowJsonObj.getString("date_created");
				stt = rowJsonObj.getString("stt");
				date_started = rowJsonObj.getString("date_started"); 
				date_completed = rowJsonObj.getString("date_completed"); 
				is_template =  rowJsonObj.getString("is_template");
				frequency_repeat= rowJsonObj.getString("frequency_repeat"); 
				frequency_interval= rowJsonObj.getString("frequency_interval"); 
				formatted_date_started = rowJsonObj.getString("formatted_date_started");
				formatted_date_completed = rowJsonObj.getString("formatted_date_completed");
				score= rowJsonObj.getString("score"); 
				cid = rowJsonObj.getString("cid");
				customer_name = rowJsonObj.getString("customer_name");
				sid = rowJsonObj.getString("sid");
				service_name = rowJsonObj.getString("service_name");
				user_name= rowJsonObj.getString("user_name");
				instructions =  rowJsonObj.getString("instructions");
				is_comments_only = rowJsonObj.getString("is_comments_only");
				email_to = rowJsonObj.getString("email_to");
				parent_id = rowJsonObj.getString("parent_id");
				template = rowJsonObj.getString("template");
				
				// Records when the row was refreshed on the device, not a value from the server.
				last_updated =myClass.getCurrentTimeStamp();
				
				// "1" marks the row as matching the server; the location and question updates
				// below skip rows whose IsSynced is '0'.
				IsSynced = "1";
				
				
				ContentValues values=new ContentValues();
				
				values.put("id", id);
				values.put("description", description);
				values.put("date_created", date_created);
				values.put("stt", stt);
				values.put("date_started",date_started);
				values.put("date_completed", date_completed);
				values.put("is_template", is_template);
				values.put("frequency_repeat", frequency_repeat);
				values.put("frequency_interval", frequency_interval);
				values.put("formatted_date_started", formatted_date_started);
				values.put("formatted_date_completed", formatted_date_completed);
				values.put("score", score);
				values.put("cid", cid);
				values.put("customer_name", customer_name);
				values.put("sid", sid);
				values.put("service_name", service_name);
				values.put("user_name", user_name);
				values.put("instructions", instructions);
				values.put("is_comments_only", is_comments_only);
				values.put("email_to", email_to);
				values.put("parent_id", parent_id);
				values.put("template", template);
				values.put("last_updated", last_updated);
				values.put("IsSynced", IsSynced);
				
				
				/* Write data to local database */
				Cursor c=dataBase.rawQuery("SELECT * FROM Audit_Open where id= ?", new String[]{id});
				
				try{
					 if(c.getCount()>0){
							// This update has no IsSynced condition, so an existing Audit_Open row
							// is overwritten with server values whatever its IsSynced is.
							dataBase.update("Audit_Open",values,"id= ?",new String[]{id});
						}
						else
						{
							dataBase.insert("Audit_Open",null, values);
						}
				}
				  finally{
					  // Closing in finally releases the cursor even when update or insert throws.
					  if(c!=null)
					  {c.close();}
					 
				  }
				
				
			}
			
			
			// Reached only after every row in the array was written without an exception.
			boolReturn =true;
			
		} catch (Exception e) {

			e.printStackTrace();
			
		}
		
		
		return boolReturn;
	}


	/**
	 * Here "response" maps each audit id to an object holding a "locations" array, and each
	 * location holds location_details plus location_questions; failures are caught per audit, per
	 * location and per question so one bad entry does not stop the rest.
	 */
	@Override
	public boolean setAuditLocationList(JSONObject jsonAuditObj, Context ctx) {
		boolean boolReturn=false;
		
		try {
			
			SQLiteDatabase dataBase = OpenHelper.getDataHelper(ctx);
			
			JSONObject mainResponseObj = jsonAuditObj.getJSONObject("response");
			
			
			// Iterating local Audit_Open rows means audits present in the JSON but absent from
			// Audit_Open are never read.
			Cursor cursorAuditId=dataBase.rawQuery("SELECT * FROM Audit_Open", null);
			
			try{
			if(cursorAuditId.getCount()>0)
			{
				cursorAuditId.moveToFirst();
				
				
				do{
					
					
					MainAuditId = cursorAuditId.getString(cursorAuditId.getColumnIndex("id"));
					
					
					
					  try{
							// A missing key for this audit throws and is caught at the end of the
							// audit block, skipping only this audit.
							JSONObject auditJsonObj=mainResponseObj.getJSONObject(MainAuditId);
							
							JSONArray locationJsonArray = auditJsonObj.getJSONArray("locations");
							
							
							for(int p=0;p<locationJsonArray.length();p++)
							{
								
								
								// Declared outside the try so the question part can use it; if
								// getJSONObject fails it stays null, and getJSONArray on it then
								// throws and is caught by the question block's outer catch.
								JSONObject locationJsonObj=null;
								try{
								locationJsonObj=locationJsonArray.getJSONObject(p);
								JSONObject location_details=locationJsonObj.getJSONObject("location_details");
								
								
									L_audit_id = location_details.getString("audit_id");
									L_audit_location_id = location_details.getString("audit_location_id");
									L_question_count = location_details.getString("question_count");
									
									// The remaining fields are read before the lookup cursor is
									// opened.
									L_name = location_details.getString("name");
									L_location_text = location_details.getString("location_text");
									L_type = location_details.getString("type");
									L_applicable_count = location_details.getString("applicable_count");
									L_question_count = location_details.getString("question_count");
									
									L_unmarked_questions = location_details.getString("unmarked_questions");
									L_completed_questions = location_details.getString("completed_questions");
									L_is_comments_only = location_details.getString("is_comments_only");
									L_recommendation = location_details.getString("recommendation");
									L_weight = location_details.getString("weight");
									L_order = location_details.getString("_order");
									L_IsSynced = "1";
									
									/* Write data to local database */
									Cursor c=dataBase.rawQuery("SELECT * FROM Audit_Location where audit_id= ? AND audit_location_id= ?", new String[]{L_audit_id, L_audit_location_id});
									
									ContentValues values=new ContentValues();
									values.put("name", L_name);
									values.put("audit_id", L_audit_id);
									values.put("audit_location_id", L_audit_location_id);
									values.put("location_text", L_location_text);
									values.put("type",L_type );
									values.put("applicable_count",L_applicable_count );
									values.put("question_count",L_question_count );
									
									values.put("unmarked_questions",L_unmarked_questions );
									values.put("completed_questions", L_completed_questions);
									
									values.put("is_comments_only", L_is_comments_only);
									values.put("recommendation", L_recommendation);
									values.put("weight",L_weight );
									
									values.put("_order",L_order );
									
									values.put("IsSynced", L_IsSynced);
									
									
									
									
									try{
										 if(c.getCount()>0){
												// With the IsSynced != '0' condition, a row that
												// exists with IsSynced '0' matches the lookup but
												// not the update, so nothing is written and no
												// insert happens; the local row is kept as it is.
												dataBase.update("Audit_Location",values,"audit_id= ? AND audit_location_id= ? AND IsSynced != '0'",new String[]{L_audit_id, L_audit_location_id});
											}
											else
											{
												// Reached only when no row has this audit_id and
												// audit_location_id pair.
												dataBase.insert("Audit_Location",null, values);
											}
									}
									  finally{
										  if(c!=null)
										  {c.close();}
										 
									  }
								}
								catch(Exception ex1)
								{
									// A failure here skips writing the location row, but the
									// question part still runs with whatever the L_ fields hold.
									ex1.printStackTrace();
								}
									
									
									
							
				    /* Question part goes here; it runs even when the location row could not be written */	
									
					try{

									JSONArray location_questions = locationJsonObj.getJSONArray("location_questions");
									// The loop bound is question_count, not the array length; with
									// count "5" and three questions, j=3 and j=4 throw and are
									// caught per question, while count "2" with three questions
									// stores only two. A non-numeric count throws
									// NumberFormatException, which skips all questions of this
									// location.
									int n=Integer.parseInt(L_question_count);
									for(int j=0;j<n;j++)
									{	
									  // Each question has its own catch, so one malformed question
									  // leaves the others to be written.
									  try{
									   
									    JSONObject innerQuestionJsonObj=location_questions.getJSONObject(j);
										
										
										String question=innerQuestionJsonObj.getString("question");
										String is_default=innerQuestionJsonObj.getString("is_default");
										String is_comments_only=innerQuestionJsonObj.getString("is_comments_only");
										String is_boolean=innerQuestionJsonObj.getString("is_boolean");
										String score_config=innerQuestionJsonObj.getString("score_config");
										String  instructions=innerQuestionJsonObj.getString("instructions");
										 String  assisted_comments=innerQuestionJsonObj.getString("assisted_comments");
										 String  is_assisted=innerQuestionJsonObj.getString("is_assisted");
										 String attachment_required = innerQuestionJsonObj.getString("attachment_required");
										
										int userarraylength;
										
										 String valUserAttachment=null;
										 // Collects the user attachment urls as one
										 // comma-separated string.
										 StringBuilder strBuilder = new StringBuilder("");
									 	try{
											JSONObject attachments_user = innerQuestionJsonObj.getJSONObject("attachments");
											
											JSONArray user_array = attachments_user.getJSONArray("user");
											
										
										    // When "attachments" or its "user" array is missing,
										    // the exception is caught below and valUserAttachment
										    // stays null.
										    userarraylength = user_array.length();
											if(userarraylength>0){
												
												
												for(int k=0; k<userarraylength;k++){
													JSONObject userjObj = user_array.getJSONObject(k);
													strBuilder.append(userjObj.getString("url"));
													// The comma goes after every url except the last;
													// three urls a, b, c give "a,b,c".
													if (k != userarraylength -1) 
														strBuilder.append(",");
												}
												
											}
											// An empty user array yields an empty string, so the
											// column is then set to "" rather than left out.
											valUserAttachment=strBuilder.toString();
											
										}
										catch (Exception ce)
										{
											ce.printStackTrace();
										}
										 
										 
										 
										 // Reading continues after an attachment failure; only the
										 // user_attachment column depends on that block.
										 String  instruction_attachment=innerQuestionJsonObj.getString("instruction_attachment");
										 
										String  aid=innerQuestionJsonObj.getString("aid");
										String  lid=innerQuestionJsonObj.getString("lid");
										String  score_applicable=innerQuestionJsonObj.getString("score_applicable");
										String score = innerQuestionJsonObj.getString("score");
										String score_int=innerQuestionJsonObj.getString("score_int");
										String scored_by=innerQuestionJsonObj.getString("scored_by");
										String username=innerQuestionJsonObj.getString("username");
										String date_scored=innerQuestionJsonObj.getString("date_scored");
										String formatted_date_scored=innerQuestionJsonObj.getString("formatted_date_scored");
										String  notes=innerQuestionJsonObj.getString("notes");
								
										
										String  related_job=innerQuestionJsonObj.getString("related_job");
										String  _order=innerQuestionJsonObj.getString("_order");
										
										// The key uses MainAuditId, not the question's own aid
										// field, together with lid and id.
										Cursor currentCursor=dataBase.rawQuery("SELECT * FROM Audit_Location_Question where audit_id= ? AND lid= ? AND id= ?", new String[]{MainAuditId, innerQuestionJsonObj.getString("lid"), innerQuestionJsonObj.getString("id")});
										ContentValues aLQValues=new ContentValues();
										
										aLQValues.put("audit_id", MainAuditId);
										
										aLQValues.put("id", innerQuestionJsonObj.getString("id"));
										aLQValues.put("question", question);
										aLQValues.put("is_default", is_default);
										
										aLQValues.put("is_comments_only", is_comments_only);
										aLQValues.put("is_boolean", is_boolean);
										
										aLQValues.put("score_config", score_config);
										aLQValues.put("instructions", instructions);
										aLQValues.put("assisted_comments", assisted_comments);
										aLQValues.put("is_assisted", is_assisted);
										
										aLQValues.put("attachment_required", attachment_required);
										// left unset when the user attachments could not be read
										if(valUserAttachment!=null)
											aLQValues.put("user_attachment", valUserAttachment);
										aLQValues.put("instruction_attachment", instruction_attachment);
										
										aLQValues.put("aid", aid);
										aLQValues.put("lid", lid);
										aLQValues.put("score_applicable", score_applicable);
										
										aLQValues.put("score", score);
										aLQValues.put("score_int", score_int);
										aLQValues.put("scored_by", scored_by);
										
										aLQValues.put("username", username);
										aLQValues.put("date_scored", date_scored);
										aLQValues.put("formatted_date_scored", formatted_date_scored);
										aLQValues.put("notes", notes);
										
										aLQValues.put("related_job", related_job);
										aLQValues.put("_order", _order);
										
										// Server data is stored as synced, matching the location
										// and audit rows.
										aLQValues.put("IsSynced", "1");
										
										
										try{
											 if(currentCursor.getCount()>0){
													
													// The same IsSynced filter as for locations: a
													// question row marked '0' is neither updated nor
													// duplicated by an insert.
													dataBase.update("Audit_Location_Question",aLQValues,"audit_id= ? AND lid= ? AND id= ? AND IsSynced != '0'", new String[]{MainAuditId, innerQuestionJsonObj.getString("lid"), innerQuestionJsonObj.getString("id")});
												}
												else
												{
													dataBase.insert("Audit_Location_Question", null, aLQValues);
												}
										}
										  finally{
												if(currentCursor!=null)
												{currentCursor.close();}
										  }
										
									  }
									  catch(Exception ex3)
									  {
										  ex3.printStackTrace();
									  }
										
									}	
									
									}
									catch(Exception ex2)
									{
										// Catches failures for the whole question list of one
										// location, such as a missing location_questions array or
										// a bad count.
										ex2.printStackTrace();
										
									}
								
							}
							
															
						}
						catch(Exception ex)
						{
							// Catches failures for one audit, such as a missing entry in the
							// response or a missing "locations" array.
							ex.printStackTrace();
							
						}
					
				}while(cursorAuditId.moveToNext());
				
				
			}}
			finally
			{
				// Closes the Audit_Open cursor even when an exception escapes the loop.
				if(cursorAuditId!=null)
				{
					cursorAuditId.close();
				}
			}
			// Set even when individual audits, locations or questions failed, since those
			// exceptions are caught inside; only failures such as a missing "response" or a failed
			// Audit_Open query leave it false.
			boolReturn=true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			
		}
		
	
		return boolReturn;
	}


}
