/*
 * Contract for storing open audits and audit locations from a refreshed JSON reply, without a row
 * count.
 */
package uk.co.torderex.Dao;

import android.content.Context;

import org.json.JSONObject;

public interface OnRefreshedAuditsDataListener {
    public boolean setAuditOpenList(JSONObject jsonAuditObj, Context context);
    public boolean setAuditLocationList(JSONObject jsonAuditObj, Context context);
}
