/*
 * Contract for saving audit locations from a JSON reply, listing them per audit id, checking
 * whether an audit's questions are complete and force-completing an audit.
 */
package uk.co.torderex.Dao;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONObject;

import uk.co.torderex.Model.AuditsLocationVDetail;

public interface OnAuditsLocationDetailListener {
    ArrayList<AuditsLocationVDetail> getAuditLocationList(Context context_, String audit_id);
    boolean setAuditLocationList(JSONObject jsonAuditObj, Context context, String audit_id);
    boolean checkQuestionsComplete(Context context, String audit_id);
    public boolean onForceCompleteAudit(Context context, String auditId);
}
