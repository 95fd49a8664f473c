/*
 * Callback that reports whether a job was created, along with its job id.
 */
package uk.co.torderex.Dao;

public interface OnCreateJobListener {
    void onCreateJobListener(boolean isJobCreated, String jobId);
}
