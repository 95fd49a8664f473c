/*
 * Callback through which DownloadAuditLocationDetail reports whether its download succeeded.
 */
package uk.co.torderex.Dao;

public interface OnUpdateAuditLocationDetailListener {
    void onUpdateAuditLocationDetail(boolean isSuccess);
}
