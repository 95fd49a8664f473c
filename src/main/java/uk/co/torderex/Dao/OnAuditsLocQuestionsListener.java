package uk.co.torderex.Dao;

import android.content.Context;

import java.util.ArrayList;

import uk.co.torderex.Model.AuditsLocationVQuestions;

/**
 * Reads and updates the question rows of an audit location, including attached job ids.
 */
public interface OnAuditsLocQuestionsListener {
    public ArrayList<AuditsLocationVQuestions> getTodoQuestion(Context context, String location_id, String locJson, boolean isAuditTodoQuestSync);
    public ArrayList<AuditsLocationVQuestions> getCompletedQuestion(Context context, String auditId, String locJson);
    boolean setJobId(Context context, String auditId, String locJson, String jobId, String quesId);
    boolean saveCompletedQuestion(Context context, AuditsLocationVQuestions auditsLocationVQuestions);
}
