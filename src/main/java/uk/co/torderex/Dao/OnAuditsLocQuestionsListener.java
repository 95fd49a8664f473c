/*
 * Contract for listing to-do and completed questions of one audit location, setting a job id on a
 * question and saving a completed question, each keyed by audit and location ids.
 */
package uk.co.torderex.Dao;

import android.content.Context;

import java.util.ArrayList;

import uk.co.torderex.Model.AuditsLocationVQuestions;

public interface OnAuditsLocQuestionsListener {
    public ArrayList<AuditsLocationVQuestions> getTodoQuestion(Context context, String auditId, String locId, boolean isFirst);
    public ArrayList<AuditsLocationVQuestions> getCompletedQuestion(Context context, String auditId, String locId);
    boolean setJobId(Context context, String auditId, String locId, String questionId, String jobId);
    boolean saveCompletedQuestion(Context context, AuditsLocationVQuestions auditsLocationVQuestions);
}
