/*
 * Copies scoring configurations from a server JSON reply into the local configs table and reads
 * them back as QuestionVConfig objects. setQuestionConfig walks response.configs and each config's
 * buttons, writing one row per config and button pair. It updates a row whose pair already exists
 * and inserts a new row otherwise. getQuestionConfig returns every row stored for one config id.
 * Both methods use the class's string fields as scratch space, so after a call they hold the last
 * row handled.
 */
package uk.co.torderex.Dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torderex.common.OpenHelper;

import java.util.ArrayList;

import org.json.JSONObject;

import uk.co.torderex.Model.QuestionVConfig;

public class QuestionDConfig implements OnQuestionConfigListener{

    String config_id, name, title, description, button_id, colour, score, comment_required, label;

    @Override
    public boolean setQuestionConfig(JSONObject jsonAuditObj, Context context) {
        // This stays false if any lookup or write throws; rows written before that point remain,
        // because no transaction is opened.
        boolean isSuccess = false;
        try {
            SQLiteDatabase db = OpenHelper.getDataHelper(context);

            JSONObject responseJsonObj = jsonAuditObj.getJSONObject("response");
            JSONObject configsJsonObj = responseJsonObj.getJSONObject("configs");
            // Configs and buttons are keyed "1", "2", ... in the response
            for (int i = 1; i < configsJsonObj.length() + 1; i++) {
                JSONObject innerJsonObj = configsJsonObj.getJSONObject(String.valueOf(i));
                // The stored config id is the loop key, not a value from the JSON, and every
                // button row of a config repeats its name, title and description.
                config_id = String.valueOf(i);
                name = innerJsonObj.getString("name");
                title = innerJsonObj.getString("title");
                description = innerJsonObj.getString("description");

                JSONObject buttonsJsonObj = innerJsonObj.getJSONObject("buttons");
                for (int j = 1; j < buttonsJsonObj.length() + 1; j++) {
                    JSONObject innerBtnJsonObj = buttonsJsonObj.getJSONObject(String.valueOf(j));
                    button_id = String.valueOf(j);
                    label = innerBtnJsonObj.getString("label");

                    JSONObject settingJsonObj = innerBtnJsonObj.getJSONObject("setting");
                    // getString also turns numeric or boolean settings into text before they are
                    // stored.
                    colour = settingJsonObj.getString("colour");
                    score = settingJsonObj.getString("score");
                    comment_required = settingJsonObj.getString("comment_required");

                    ContentValues values = new ContentValues();
                    values.put("config_id", config_id);
                    values.put("name", name);
                    values.put("title", title);
                    values.put("description", description);
                    values.put("button_id", button_id);
                    values.put("colour", colour);
                    values.put("score", score);
                    values.put("comment_required", comment_required);
                    values.put("label", label);

                    // The pair config_id and button_id identifies a row: if config 2, button 1
                    // already exists, its values are updated; otherwise a new row is inserted, so
                    // repeated downloads do not duplicate pairs.
                    Cursor CheckQuery = db.rawQuery("SELECT * FROM configs where config_id= '"
                            + config_id + "' AND button_id= '" + button_id + "'", null);
                    try {
                        if (CheckQuery.getCount() > 0) {
                            db.update("configs", values, "config_id= '" + config_id + "' AND button_id= '"
                                    + button_id + "'", null);
                        } else
                            db.insert("configs", null, values);
                    } finally {
                        // Closing the cursor in finally releases it even when update or insert
                        // throws.
                        if (CheckQuery != null)
                            CheckQuery.close();
                    }
                }
            }
            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    @Override
    public ArrayList<QuestionVConfig> getQuestionConfig(Context context, String configId){
        ArrayList<QuestionVConfig> questionConfig = new ArrayList<QuestionVConfig>();
        try {
            SQLiteDatabase db = OpenHelper.getDataHelper(context);

            Cursor crsr = db.rawQuery("SELECT * FROM configs where config_id = ?", new String[]{String.valueOf(configId)});
            try {
                // The count check keeps the do/while from reading an empty cursor, where
                // moveToFirst would find no row.
                if (crsr.getCount() > 0) {
                    crsr.moveToFirst();
                    do {
                        // Column names must match those written by setQuestionConfig; an exception
                        // here returns the list with only the rows read so far.
                        config_id = crsr.getString(crsr.getColumnIndex("config_id"));
                        name = crsr.getString(crsr.getColumnIndex("name"));
                        title = crsr.getString(crsr.getColumnIndex("title"));
                        description = crsr.getString(crsr.getColumnIndex("description"));
                        button_id = crsr.getString(crsr.getColumnIndex("button_id"));
                        colour = crsr.getString(crsr.getColumnIndex("colour"));
                        score = crsr.getString(crsr.getColumnIndex("score"));
                        comment_required = crsr.getString(crsr.getColumnIndex("comment_required"));
                        label = crsr.getString(crsr.getColumnIndex("label"));

                        QuestionVConfig questionVConfig = new QuestionVConfig(config_id, name, title, description, button_id, colour, score, comment_required, label);
                        questionConfig.add(questionVConfig);

                    } while (crsr.moveToNext());
                }
            } finally {
                if (crsr != null)
                    crsr.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return questionConfig;
    }
}
