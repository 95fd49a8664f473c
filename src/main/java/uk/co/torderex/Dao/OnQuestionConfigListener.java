/*
 * Contract implemented by QuestionDConfig: it saves scoring configs from a JSON reply and lists
 * the rows of one config id.
 */
package uk.co.torderex.Dao;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONObject;

import uk.co.torderex.Model.QuestionVConfig;

public interface OnQuestionConfigListener {
    boolean setQuestionConfig(JSONObject jsonAuditObj, Context context);
    ArrayList<QuestionVConfig> getQuestionConfig(Context context, String configId);
}
