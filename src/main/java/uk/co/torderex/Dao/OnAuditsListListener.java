/*
 * Contract for storing the open-audit list from a JSON reply with a row count, reading it back by
 * query and flags, and totalling an audit's score.
 */
package uk.co.torderex.Dao;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONObject;

import uk.co.torderex.Model.AuditsVOpen;

public interface OnAuditsListListener {
    public ArrayList<AuditsVOpen> getAuditOpenList(Context context, String query, boolean isStartAudit, boolean isContinueAudit);
    public boolean setAuditOpenList(JSONObject jsonAuditObj, int rowcount, Context context);
    int  getTotalCompleteScore(String auditId, Context context);
}
