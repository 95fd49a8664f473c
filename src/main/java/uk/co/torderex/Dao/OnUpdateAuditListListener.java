/*
 * Callback used by DownloadAuditDataClass and DownloadQuestionConfigs to report a boolean success.
 */
package uk.co.torderex.Dao;

public interface OnUpdateAuditListListener {
    void onUpdateAuditList(boolean isSuccess);
}
