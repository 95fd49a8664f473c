/*
 * Shows one quote's details from the local SQLite store and lets the user act on it. onCreate
 * reads the "qid" extra, builds a strip of six action tiles that open other screens for that
 * quote, and fills the header text from the quotes table. onResume rebuilds four tables: labour
 * lines, materials, call history and attachments. Because this happens on every return, changes
 * made in the launched screens show up here. Labour and material sums live in two shared float
 * fields, and both builders write their combined total. A delete asks for confirmation, then
 * either removes a never-synced local row directly or sends a delete request to the server in an
 * AsyncTask and removes the local row once the response reports success.
 */
package uk.co.torderex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.torderex.common.ConnectivityDetector;
import com.torderex.common.MenuActivity;
import com.torderex.common.MyClass;
import com.torderex.common.MyDialog;
import com.torderex.common.OpenHelper;
import com.torderex.common.XMLfunctions;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import uk.co.torderex.AppUtil.DialogueManager;
import uk.co.torderex.GlobalData.GlobalDownloader;
import uk.co.torderex.Model.QuoteAttachmentVList;
import uk.co.torderex.Model.QuoteCallsVList;
import uk.co.torderex.Model.QuoteLabourVList;
import uk.co.torderex.Model.QuoteMaterialVList;
import uk.co.torderex.Model.QuoteVList;

/**
 * Implements View.OnClickListener so that the four section header layouts, registered in
 * setRegister, share one onClick handler that expands and collapses their tables.
 */
public class QuoteInfo extends MenuActivity implements View.OnClickListener {

    /**
     * Key of the quote on show. It comes from the "qid" extra, is bound into every query here, and
     * is passed on to each launched screen and server request. It stays null if the extra is
     * missing, because getExtraIntent swallows the exception.
     */
    private String quoteId;
    private TextView txtQuoteInfo, txtMaterialsCost, txtLabourCost, txtTotalValue;
    private RelativeLayout rlAttachment, rlCallHistory, rlLabour, rlMaterials;
    private Button btnPlusAttachments, btnPlusCall;
    private TableLayout tblLabour, tblMaterial, tblAttachments, tblCall;

    // OBJECT
    private LinearLayout horizontalScrollLayout;
    /**
     * Filled by getQuoteInfo with the last quotes row matching quoteId. It stays null when no row
     * matches, in which case setQuoteInfo throws inside its own catch and the header text is not
     * set.
     */
    private QuoteVList quoteVdata;
    /**
     * Rebuilt by setAttachment. Index 0 is a header entry, and the list is cleared to empty when
     * no real file exists, so onClick can test size() > 0 to decide whether the section may
     * expand.
     */
    private ArrayList<QuoteAttachmentVList> arrAttachments;
    /**
     * Rebuilt by setCallHistory in the same way as arrAttachments: index 0 is a header entry, and
     * the list is cleared to empty when the quote has no calls, which onClick checks before
     * toggling.
     */
    private ArrayList<QuoteCallsVList> arrCalls;

    /**
     * Instance used for the helper calls made on an object (checkNull, getUserId, getBaseUrl); the
     * static helpers are called on MyClass directly.
     */
    private MyClass myClass;
    /**
     * Both activity and context refer to this screen. They let the anonymous listeners and inner
     * AsyncTask classes reach it without QuoteInfo.this.
     */
    private Activity activity = this;
    private Context context = this;
    /**
     * Running sums shared by setLabour and setMaterial. Each method resets only its own sum before
     * adding, then writes costLabour + costMaterial to txtTotalValue, so the total text is
     * complete only after both have run, as they do in onResume.
     */
    private float costLabour = 0, costMaterial = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitle("Quote Info");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quote_info);
        // Order matters here. getIds must run before setScrollItems and setRegister, which use the
        // views it finds, and getExtraIntent must run before getQuoteInfo, which queries by
        // quoteId. A single catch means an exception in one step skips every step after it.
        try {
            myClass = new MyClass();

            getExtraIntent();
            getIds();
            setScrollItems();
            setRegister();
            getQuoteInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        // Runs after onCreate and again whenever the screen returns to the front, so the table
        // contents always reflect the database at that moment. setLabour runs before setMaterial,
        // so the material pass writes the final combined total.
        try {
            setLabour();
            setMaterial();
            setCallHistory();
            setAttachment();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }

    /**
     * Uses getExtras(), which returns null when the intent carries no extras; the resulting
     * NullPointerException is caught and quoteId stays null.
     */
    private void getExtraIntent() {
        try {
            Intent intent = getIntent();
            quoteId = intent.getExtras().getString("qid");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run after setContentView, since every view is looked up in the quote_info layout; any
     * view missing from that layout leaves its field null.
     */
    private void getIds() {
        try {
            horizontalScrollLayout = findViewById(R.id.horizontalScrollLayout);
            txtQuoteInfo = findViewById(R.id.txtQuoteInfo);
            txtMaterialsCost = findViewById(R.id.txtMaterialsCost);
            txtLabourCost = findViewById(R.id.txtLabourCost);
            txtTotalValue = findViewById(R.id.txtTotalValue);
            rlAttachment = findViewById(R.id.rlAttachment);
            rlCallHistory = findViewById(R.id.rlCallHistory);
            rlLabour = findViewById(R.id.rlLabour);
            rlMaterials = findViewById(R.id.rlMaterials);
            btnPlusAttachments = findViewById(R.id.btnPlusAttachments);
            btnPlusCall = findViewById(R.id.btnPlusCall);

            tblLabour = findViewById(R.id.tblLabour);
            tblMaterial = findViewById(R.id.tblMaterial);
            tblAttachments = findViewById(R.id.tblAttachments);
            tblCall = findViewById(R.id.tblCall);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the four header layouts get this listener. btnPlusAttachments and btnPlusCall are not
     * registered and serve only as "+"/"-" state indicators that onClick updates.
     */
    private void setRegister() {
        try {
            rlAttachment.setOnClickListener(this);
            rlCallHistory.setOnClickListener(this);
            rlLabour.setOnClickListener(this);
            rlMaterials.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls and attachments toggle only when their lists are non-empty, and flip their button text
     * between "+" (hidden) and "-" (shown). Labour and materials toggle between VISIBLE and GONE
     * with no indicator. A list is either empty or holds the header plus at least one row, so
     * size() > 0 means there is real data to show.
     */
    @Override
    public void onClick(View v) {
        try {
            if (v.equals(rlCallHistory)) {
                if (arrCalls.size() > 0) {
                    if (tblCall.getVisibility() == View.VISIBLE) {
                        tblCall.setVisibility(View.GONE);
                        btnPlusCall.setText("+");
                    } else {
                        tblCall.setVisibility(View.VISIBLE);
                        btnPlusCall.setText("-");
                    }
                }
            } else if (v.equals(rlAttachment)) {
                if (arrAttachments.size() > 0) {
                    if (tblAttachments.getVisibility() == View.VISIBLE) {
                        tblAttachments.setVisibility(View.GONE);
                        btnPlusAttachments.setText("+");
                    } else {
                        tblAttachments.setVisibility(View.VISIBLE);
                        btnPlusAttachments.setText("-");
                    }
                }
            } else if (v.equals(rlLabour)) {
                if (tblLabour.getVisibility() == View.VISIBLE)
                    tblLabour.setVisibility(View.GONE);
                else
                    tblLabour.setVisibility(View.VISIBLE);
            } else if (v.equals(rlMaterials)) {
                if (tblMaterial.getVisibility() == View.VISIBLE)
                    tblMaterial.setVisibility(View.GONE);
                else
                    tblMaterial.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one tile per position in two parallel arrays, so image, title and tag share the same
     * index i. The click handler dispatches on that tag, so reordering or adding tiles requires
     * matching changes in the tag branches. removeAllViews first keeps a second call from
     * duplicating tiles.
     */
    private void setScrollItems() {
        horizontalScrollLayout.removeAllViews();

        // The loop runs over this array's length and indexes scroll_item_titles with the same i,
        // so both arrays must stay the same length, six here, or the title lookup throws.
        Integer[] scroll_item_images = {R.drawable.scroll_update, R.drawable.scroll_complete,
                R.drawable.scroll_materials, R.drawable.add_labour_icon, R.drawable.scroll_photos, R.drawable.scroll_file};

        String[] scroll_item_titles = {"Update", "Complete", "Add\nMaterials", "Add\nLabour", "Photo", "File"};
        LayoutInflater infalt = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < scroll_item_images.length; i++) {

            View myView = infalt.inflate(R.layout.style_scroll_item, null);
            TextView t = myView.findViewById(R.id.scroll_textView);
            t.setText(scroll_item_titles[i]);
            ImageView img = myView.findViewById(R.id.sroll_imageView);
            img.setImageResource(scroll_item_images[i]);
            // The tag is the tile's index as a string ("0" to "5"), which the listener below
            // compares against to pick the screen to open.
            myView.setTag("" + i);
            horizontalScrollLayout.addView(myView);
            myView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tag = v.getTag().toString();
                    // Every branch passes quoteId as "qid". Only the Complete tile expects a
                    // result; the others are plain startActivity calls, and their effects appear
                    // through onResume on return.
                    if (tag.equals("0")) {
                        Intent i = new Intent(QuoteInfo.this, QuoteUpdate.class);
                        i.putExtra("qid", quoteId);
                        startActivity(i);
                    } else if (tag.equals("1")) {
                        Intent i = new Intent(QuoteInfo.this, QuoteComplete.class);
                        i.putExtra("qid", quoteId);
                        // Request code 777 is matched in onActivityResult, which finishes this
                        // screen when Complete returns RESULT_OK.
                        startActivityForResult(i, 777);
                    } else if (tag.equals("2")) {
                        Intent i = new Intent(QuoteInfo.this, Materials.class);
                        i.putExtra("FOR", "QUOTE");
                        i.putExtra("qid", quoteId);
                        startActivity(i);
                    } else if (tag.equals("3")) {
                        Intent i = new Intent(QuoteInfo.this, QuoteAddLabour.class);
                        i.putExtra("qid", quoteId);
                        startActivity(i);
                    } else if (tag.equals("4")) {
                        Intent i = new Intent(QuoteInfo.this, Photo.class);
                        i.putExtra("come_from", "quotes");
                        i.putExtra("qid", quoteId);
                        startActivity(i);
                    } else if (tag.equals("5")) {
                        Intent i = new Intent(QuoteInfo.this, FileUpload.class);
                        i.putExtra("come_from", "quotes");
                        i.putExtra("qid", quoteId);
                        startActivity(i);
                    }
                }
            });
        }
    }

    /**
     * Binds quoteId as a query parameter rather than concatenating it. Each matching row
     * overwrites quoteVdata, so if more than one row matched, the last one read is shown.
     * setQuoteInfo is called even when nothing matched.
     */
    private void getQuoteInfo() {
        try {
            SQLiteDatabase db = OpenHelper.getDataHelper(context);
            Cursor cursor = db.rawQuery("SELECT * FROM quotes where qid = ?", new String[]{quoteId});
            try {
                // The getCount check guards the do-while, which would otherwise read from an empty
                // cursor before moveToNext gets a chance to end the loop.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        quoteVdata = new QuoteVList();
                        quoteVdata.setQid(cursor.getString(cursor.getColumnIndex("qid")));
                        quoteVdata.setCustomer_name(cursor.getString(cursor.getColumnIndex("customer_name")));
                        quoteVdata.setDate_in(cursor.getString(cursor.getColumnIndex("date_in")));
                        quoteVdata.setDate_reminder(cursor.getString(cursor.getColumnIndex("date_reminder")));
                        quoteVdata.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                        quoteVdata.setIssued_by(cursor.getString(cursor.getColumnIndex("issued_by")));
                        quoteVdata.setService_name(cursor.getString(cursor.getColumnIndex("service_name")));
                    } while (cursor.moveToNext());
                }
            } finally {
                // The finally closes the cursor even when a column read throws, before the outer
                // catch logs the exception.
                if (cursor != null)
                    cursor.close();
            }

            setQuoteInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an HTML string with bold labels and <br> line breaks and renders it through
     * Html.fromHtml. The database values are inserted as they are, so they are parsed as HTML too;
     * for example, a plain newline inside description collapses to a space.
     */
    private void setQuoteInfo() {
        try {
            String info = "<b>Quote Number:</b> " + quoteId +
                    "<br><br><b>Customer:</b> " + quoteVdata.getCustomer_name() +
                    "<br><b>Requested by:</b> " + quoteVdata.getIssued_by() +
                    "<br><b>Requested date:</b> " + MyClass.dateFormateForQuote(quoteVdata.getDate_in()) +
                    "<br><b>Update due:</b> " + MyClass.dateFormateForQuote(quoteVdata.getDate_reminder()) +
                    "<br><br><b>Description:</b><br>" + quoteVdata.getDescription();
            txtQuoteInfo.setText(Html.fromHtml(info));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the labour table from quote_lines. It builds a list whose index 0 is a header
     * entry, adds one entry per row, sums line_value into costLabour, updates the cost texts, then
     * renders each entry as a TableRow followed by a black divider row. With no real lines, the
     * table is left empty.
     */
    private void setLabour() {
        try {
            tblLabour.removeAllViews();

            // Local and final so that each delete listener captures the list from this build.
            // Every rebuild creates a new list, so older listeners never see later rows.
            final ArrayList<QuoteLabourVList> arrLabour = new ArrayList<>();
            // Reset before summing so that repeated onResume calls do not pile earlier totals onto
            // the new sum.
            costLabour = 0;
            // Header pseudo-entry holding bold HTML labels. Its rowid is "0" and it sits at index
            // 0, which the delete listener skips.
            QuoteLabourVList quoteLabourVdata1 = new QuoteLabourVList();
            quoteLabourVdata1.setRowid("0");
            quoteLabourVdata1.setQid(quoteId);
            quoteLabourVdata1.setDescription("<b>Description</b>");
            quoteLabourVdata1.setValue("<b>Value</b>");
            quoteLabourVdata1.setHour_in("<b>Hours</b>");
            quoteLabourVdata1.setHour_out("<b>Hours</b>");
            quoteLabourVdata1.setIsSynced("0");
            arrLabour.add(quoteLabourVdata1);

            SQLiteDatabase db = OpenHelper.getDataHelper(context);
            // "rowid, *" adds SQLite's implicit rowid column, which deleteLabour uses to remove a
            // row that has no server id yet.
            Cursor cursor = db.rawQuery("SELECT rowid, * FROM quote_lines where qid = ?", new String[]{quoteId});
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        QuoteLabourVList quoteLabourVdata = new QuoteLabourVList();
                        quoteLabourVdata.setRowid(myClass.checkNull(cursor.getString(cursor.getColumnIndex("rowid"))));
                        quoteLabourVdata.setId(myClass.checkNull(cursor.getString(cursor.getColumnIndex("id"))));
                        quoteLabourVdata.setQid(myClass.checkNull(cursor.getString(cursor.getColumnIndex("qid"))));
                        quoteLabourVdata.setDescription(myClass.checkNull(cursor.getString(cursor.getColumnIndex("description"))));
                        quoteLabourVdata.setValue(myClass.checkNull(cursor.getString(cursor.getColumnIndex("line_value"))));
                        quoteLabourVdata.setHour_in(myClass.checkNull(cursor.getString(cursor.getColumnIndex("hour_in"))));
                        quoteLabourVdata.setHour_out(myClass.checkNull(cursor.getString(cursor.getColumnIndex("hour_out"))));
                        quoteLabourVdata.setIsSynced(myClass.checkNull(cursor.getString(cursor.getColumnIndex("IsSynced"))));
                        arrLabour.add(quoteLabourVdata);
                        // getZero maps a blank or null line_value to "0". For example, values
                        // "12.5", "" and "7" sum to 19.5. A non-numeric value throws
                        // NumberFormatException, which skips the rest of the method into the outer
                        // catch, leaving the table empty and the totals unchanged.
                        costLabour += Float.parseFloat(getZero(cursor.getString(cursor.getColumnIndex("line_value"))));
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            // Uses costMaterial from the previous setMaterial run. On the first onResume that is
            // still 0, and setMaterial rewrites this text right after with both sums.
            txtTotalValue.setText(MyClass.getOnlyTwoDigit(String.valueOf(costLabour + costMaterial)));
            txtLabourCost.setText(MyClass.getOnlyTwoDigit("" + costLabour));

            // The list always contains the header entry, so size() > 1 means at least one real
            // line exists. Otherwise the table is cleared so that the header does not show alone.
            if (arrLabour.size() > 1) {
                TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                // Divider rows are 2 px high and get a black background below, giving a thin line
                // between entries.
                TableLayout.LayoutParams parDivi = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 2);
                // Width 0 with weights makes the columns share the row's spare width. Description
                // has weight 3 while hours and value have weight 1 each, so description gets 3/5
                // of the width left after the delete icon and each of the others gets 1/5.
                TableRow.LayoutParams param1 = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
                param1.weight = 3;
                TableRow.LayoutParams param2 = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
                param2.setMargins(5, 0, 0, 0);
                param2.weight = 1;
                TableRow.LayoutParams param3 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                // Height 1 for the empty placeholder cells inside a divider row; the divider row's
                // own 2 px height sets the line thickness.
                TableRow.LayoutParams param4 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, 1);
                for (int i = 0; i < arrLabour.size(); i++) {
                    try {
                        TableRow rowLabour = new TableRow(context);
                        rowLabour.setLayoutParams(layoutParams);
                        rowLabour.setPadding(10, 5, 5, 5);

                        TextView tvLabourDesc = new TextView(context);
                        tvLabourDesc.setLayoutParams(param1);
                        tvLabourDesc.setTextColor(Color.parseColor("#000000"));
                        tvLabourDesc.setTextSize(13f);
                        // The header entry holds HTML labels, so it goes through Html.fromHtml;
                        // data rows are shown as plain trimmed text.
                        if (i == 0) {
                            tvLabourDesc.setText(Html.fromHtml(arrLabour.get(i).getDescription()));
                        } else {
                            tvLabourDesc.setText(arrLabour.get(i).getDescription().trim());
                        }
                        rowLabour.addView(tvLabourDesc);

                        TextView tvLabourHour = new TextView(context);
                        tvLabourHour.setLayoutParams(param2);
                        tvLabourHour.setTextColor(Color.parseColor("#000000"));
                        tvLabourHour.setTextSize(13f);
                        if (i == 0) {
                            tvLabourHour.setText(Html.fromHtml(arrLabour.get(i).getHour_in()));
                        } else {
                            // Shows hour_in when it is non-blank and falls back to hour_out
                            // otherwise. For example, hour_in "" with hour_out "2.5" shows "2.5".
                            if (!arrLabour.get(i).getHour_in().trim().equals(""))
                                tvLabourHour.setText(arrLabour.get(i).getHour_in().trim());
                            else
                                tvLabourHour.setText(arrLabour.get(i).getHour_out().trim());
                        }
                        rowLabour.addView(tvLabourHour);

                        TextView tvLabourValue = new TextView(context);
                        tvLabourValue.setLayoutParams(param2);
                        tvLabourValue.setTextColor(Color.parseColor("#000000"));
                        tvLabourValue.setTextSize(13f);
                        // Data values go through getZero before getOnlyTwoDigit, so a blank value
                        // is formatted from "0" rather than being passed on as empty text.
                        if (i == 0)
                            tvLabourValue.setText(Html.fromHtml(arrLabour.get(i).getValue()));
                        else
                            tvLabourValue.setText(MyClass.getOnlyTwoDigit(getZero(arrLabour.get(i).getValue())));
                        rowLabour.addView(tvLabourValue);

                        final ImageView imgDeleteLabour = new ImageView(context);
                        // The tag stores the entry's index in arrLabour, which the click handler
                        // parses back to find the entry to delete.
                        imgDeleteLabour.setTag(i + "");
                        imgDeleteLabour.setLayoutParams(param3);
                        // The header row still gets an empty ImageView without the icon, so its
                        // columns line up with the data rows below.
                        if (i != 0) {
                            imgDeleteLabour.setImageResource(R.drawable.delete_icon);
                        }
                        imgDeleteLabour.setPadding(5, 0, 5, 0);
                        rowLabour.addView(imgDeleteLabour);
                        imgDeleteLabour.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    int pos = Integer.parseInt(imgDeleteLabour.getTag().toString().trim());
                                    // Index 0 is the header entry, so taps on the header's empty
                                    // icon slot do nothing.
                                    if (pos != 0) {
                                        // getDeleteLabour only builds the dialog, which is shown
                                        // here; the delete itself runs only if the user presses
                                        // YES.
                                        getDeleteLabour(arrLabour.get(pos)).show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });


                        if (i == 0)
                            rowLabour.setBackgroundResource(R.drawable.job_info_rowstripe);

                        tblLabour.addView(rowLabour);

                        TableRow rowDivi = new TableRow(context);
                        rowDivi.setLayoutParams(parDivi);
                        rowDivi.setBackgroundColor(Color.parseColor("#000000"));

                        // One empty cell per column of a labour row (description, hours, value,
                        // icon), so the divider spans the same four columns.
                        TextView tvLabourDesc1 = new TextView(context);
                        TextView tvLabourHour1 = new TextView(context);
                        TextView tvLabourValue1 = new TextView(context);
                        ImageView imgDeleteLabour1 = new ImageView(context);

                        tvLabourDesc1.setLayoutParams(param4);
                        tvLabourHour1.setLayoutParams(param4);
                        tvLabourValue1.setLayoutParams(param4);
                        imgDeleteLabour1.setLayoutParams(param4);

                        rowDivi.addView(tvLabourDesc1);
                        rowDivi.addView(tvLabourHour1);
                        rowDivi.addView(tvLabourValue1);
                        rowDivi.addView(imgDeleteLabour1);

                        tblLabour.addView(rowDivi);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                tblLabour.removeAllViews();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a blank string into "0" so that Float.parseFloat accepts it, e.g. "  " becomes "0" and
     * "4.2" stays "4.2". A null input also becomes "0".
     */
    private String getZero(String value) {
        try {
            if (value == null || value.trim().equals(""))
                value = "0";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Picks between two delete paths. A row whose IsSynced and id are both "0" has no server id,
     * so it is removed locally by rowid and the table is rebuilt at once. Any other row, including
     * one with a null field, goes through AsynkDeleteLabour, which deletes locally only after the
     * server replies with success.
     */
    private void deleteLabour(QuoteLabourVList quoteLabourVdata) {
        try {
            if (quoteLabourVdata.getIsSynced() != null && quoteLabourVdata.getId() != null &&
                    quoteLabourVdata.getIsSynced().trim().equals("0") && quoteLabourVdata.getId().trim().equals("0")) {
                SQLiteDatabase db = OpenHelper.getDataHelper(context);
                db.delete("quote_lines", "rowid = ?", new String[]{quoteLabourVdata.getRowid()});
                setLabour();
            } else {
                new AsynkDeleteLabour(quoteLabourVdata).execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the materials table from quote_materials in the same way as setLabour, but with
     * four data columns (description, QTY, supplier, value). Each row's value is computed as rate
     * × charge rather than read from a column, and those values are summed into costMaterial.
     */
    private void setMaterial() {
        try {
            tblMaterial.removeAllViews();

            final ArrayList<QuoteMaterialVList> arrMaterial = new ArrayList<>();
            costMaterial = 0;
            QuoteMaterialVList quoteMaterialVdata1 = new QuoteMaterialVList();
            // Header pseudo-entry. Its iid, rowid and sid are "0" and it sits at index 0, which
            // the delete listener skips. Its labels are bold HTML rendered through Html.fromHtml.
            quoteMaterialVdata1.setIid("0");
            quoteMaterialVdata1.setRowid("0");
            quoteMaterialVdata1.setQid(quoteId);
            quoteMaterialVdata1.setSid("0");
            quoteMaterialVdata1.setDescription("<b>Description</b>");
            quoteMaterialVdata1.setRate("<b>QTY</b>");
            quoteMaterialVdata1.setSupplier("<b>Supplier</b>");
            quoteMaterialVdata1.setTotalCharge("<b>Value</b>");
            quoteMaterialVdata1.setIsSynced("0");
            arrMaterial.add(quoteMaterialVdata1);

            SQLiteDatabase db = OpenHelper.getDataHelper(context);
            Cursor cursor = db.rawQuery("SELECT rowid, * FROM quote_materials where qid = ?", new String[]{quoteId});
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        QuoteMaterialVList quoteMaterialVdata = new QuoteMaterialVList();
                        quoteMaterialVdata.setIid(cursor.getString(cursor.getColumnIndex("iid")));
                        quoteMaterialVdata.setRowid(cursor.getString(cursor.getColumnIndex("rowid")));
                        quoteMaterialVdata.setQid(cursor.getString(cursor.getColumnIndex("qid")));
                        quoteMaterialVdata.setSid(cursor.getString(cursor.getColumnIndex("sid")));
                        quoteMaterialVdata.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                        quoteMaterialVdata.setRate(cursor.getString(cursor.getColumnIndex("rate")));
                        quoteMaterialVdata.setSupplier(cursor.getString(cursor.getColumnIndex("supplier_final")));
                        quoteMaterialVdata.setCharge(cursor.getString(cursor.getColumnIndex("charge")));
                        // The line value is rate × charge. setRate turns a missing rate into "1"
                        // and getZero turns a missing charge into "0". For example, rate "3" and
                        // charge "2.50" give "7.5", and a blank rate with charge "4" gives "4.0".
                        // A non-numeric field throws and, as in setLabour, skips the rest of the
                        // method.
                        quoteMaterialVdata.setTotalCharge(String.valueOf(Float.parseFloat(setRate(cursor.getString(cursor.getColumnIndex("rate"))))
                                * Float.parseFloat(getZero(cursor.getString(cursor.getColumnIndex("charge"))))));
                        quoteMaterialVdata.setIsSynced(cursor.getString(cursor.getColumnIndex("IsSynced")));
                        arrMaterial.add(quoteMaterialVdata);
                        // Sums the computed total string, so costMaterial always matches the
                        // per-row values shown in the table.
                        costMaterial += Float.parseFloat(getZero(quoteMaterialVdata.getTotalCharge()));
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            txtTotalValue.setText(MyClass.getOnlyTwoDigit(String.valueOf(costLabour + costMaterial)));
            txtMaterialsCost.setText(MyClass.getOnlyTwoDigit("" + costMaterial));

            // As with labour, size() > 1 means at least one real material entry beyond the header.
            if (arrMaterial.size() > 1) {
                TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                TableLayout.LayoutParams parDivi = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 2);
                TableRow.LayoutParams param1 = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
                param1.weight = 3;
                TableRow.LayoutParams param2 = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
                param2.setMargins(5, 0, 0, 0);
                param2.weight = 1;
                TableRow.LayoutParams param3 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                TableRow.LayoutParams param4 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, 1);
                for (int i = 0; i < arrMaterial.size(); i++) {
                    try {
                        TableRow rowMaterial = new TableRow(context);
                        rowMaterial.setLayoutParams(layoutParams);
                        rowMaterial.setPadding(10, 5, 5, 5);

                        TextView tvMaterialDesc = new TextView(context);
                        tvMaterialDesc.setLayoutParams(param1);
                        tvMaterialDesc.setTextColor(Color.parseColor("#000000"));
                        tvMaterialDesc.setTextSize(13f);
                        if (i == 0) {
                            tvMaterialDesc.setText(Html.fromHtml(arrMaterial.get(i).getDescription()));
                        } else {
                            tvMaterialDesc.setText(arrMaterial.get(i).getDescription().trim());
                        }
                        rowMaterial.addView(tvMaterialDesc);

                        TextView tvMaterialQTY = new TextView(context);
                        tvMaterialQTY.setLayoutParams(param2);
                        tvMaterialQTY.setTextColor(Color.parseColor("#000000"));
                        tvMaterialQTY.setTextSize(13f);
                        if (i == 0) {
                            // setRate leaves the non-blank header label "<b>QTY</b>" unchanged, so
                            // the header still shows its bold text.
                            tvMaterialQTY.setText(Html.fromHtml(setRate(arrMaterial.get(i).getRate())));
                        } else {
                            // Data rows show the raw rate trimmed, not the defaulted "1". A null
                            // rate throws here, and the per-row catch leaves that row out of the
                            // table although its value already counts in costMaterial.
                            tvMaterialQTY.setText(arrMaterial.get(i).getRate().trim());
                        }
                        rowMaterial.addView(tvMaterialQTY);

                        TextView tvMaterialSupplier = new TextView(context);
                        tvMaterialSupplier.setLayoutParams(param2);
                        tvMaterialSupplier.setTextColor(Color.parseColor("#000000"));
                        tvMaterialSupplier.setTextSize(13f);
                        if (i == 0) {
                            tvMaterialSupplier.setText(Html.fromHtml(arrMaterial.get(i).getSupplier()));
                        } else {
                            // Resolves the supplier name from the Suppliers table by sid when
                            // possible and falls back to the row's supplier_final text.
                            tvMaterialSupplier.setText(setSupplier(arrMaterial.get(i).getSupplier(), arrMaterial.get(i).getSid()));
                        }
                        rowMaterial.addView(tvMaterialSupplier);

                        TextView tvMaterialValue = new TextView(context);
                        tvMaterialValue.setLayoutParams(param2);
                        tvMaterialValue.setTextColor(Color.parseColor("#000000"));
                        tvMaterialValue.setTextSize(13f);
                        if (i == 0)
                            tvMaterialValue.setText(Html.fromHtml(arrMaterial.get(i).getTotalCharge()));
                        else
                            tvMaterialValue.setText(MyClass.getOnlyTwoDigit(getZero(arrMaterial.get(i).getTotalCharge())));
                        rowMaterial.addView(tvMaterialValue);

                        final ImageView imgDeleteMaterial = new ImageView(context);
                        // The tag holds the entry's index in arrMaterial; index 0, the header,
                        // gets no icon and its clicks are ignored below.
                        imgDeleteMaterial.setTag(i + "");
                        imgDeleteMaterial.setLayoutParams(param3);
                        if (i != 0) {
                            imgDeleteMaterial.setImageResource(R.drawable.delete_icon);
                        }
                        imgDeleteMaterial.setPadding(5, 0, 5, 0);
                        rowMaterial.addView(imgDeleteMaterial);
                        imgDeleteMaterial.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    int pos = Integer.parseInt(imgDeleteMaterial.getTag().toString().trim());
                                    if (pos != 0) {
                                        getDeleteMaterial(arrMaterial.get(pos)).show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });


                        if (i == 0)
                            rowMaterial.setBackgroundResource(R.drawable.job_info_rowstripe);

                        tblMaterial.addView(rowMaterial);

                        // Five empty cells, one per column of a material row (description, QTY,
                        // supplier, value, icon), so the divider spans the full row.
                        TableRow rowDivi = new TableRow(context);
                        rowDivi.setLayoutParams(parDivi);
                        rowDivi.setBackgroundColor(Color.parseColor("#000000"));

                        TextView tvLabourDesc1 = new TextView(context);
                        TextView tvLabourHour1 = new TextView(context);
                        TextView tvLabourHour2 = new TextView(context);
                        TextView tvLabourValue1 = new TextView(context);
                        ImageView imgDeleteLabour1 = new ImageView(context);

                        tvLabourDesc1.setLayoutParams(param4);
                        tvLabourHour1.setLayoutParams(param4);
                        tvLabourHour2.setLayoutParams(param4);
                        tvLabourValue1.setLayoutParams(param4);
                        imgDeleteLabour1.setLayoutParams(param4);

                        rowDivi.addView(tvLabourDesc1);
                        rowDivi.addView(tvLabourHour1);
                        rowDivi.addView(tvLabourHour2);
                        rowDivi.addView(tvLabourValue1);
                        rowDivi.addView(imgDeleteLabour1);

                        tblMaterial.addView(rowDivi);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                tblMaterial.removeAllViews();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A sid that parses to a positive integer is looked up in Suppliers by iid, and that row's
     * name is returned, e.g. sid "12" gives the name stored for iid 12. If no Suppliers row
     * matches, if sid is "0" or negative, or if sid is null or non-numeric (the exception is
     * caught), suppl is returned instead. A null suppl in those cases gives "".
     */
    private String setSupplier(String suppl, String sid) {
        String finalSupplier = "";
        try {
            if (Integer.parseInt(sid.trim()) > 0) {
                SQLiteDatabase db = OpenHelper.getDataHelper(context);
                Cursor cursor = db.rawQuery("SELECT * FROM Suppliers WHERE iid = ?", new String[]{sid.trim()});
                try {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        finalSupplier = cursor.getString(cursor.getColumnIndex("name"));
                    } else {
                        if (suppl != null)
                            finalSupplier = suppl;
                    }
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            } else {
                if (suppl != null)
                    finalSupplier = suppl;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (suppl != null)
                finalSupplier = suppl;
        }
        return finalSupplier;
    }

    /**
     * Treats null, blank, or the literal text "null" as a quantity of "1", so a line with no
     * quantity counts as one unit. A missing charge, by contrast, becomes "0" through getZero.
     */
    private String setRate(String value) {
        try {
            if (value == null || value.trim().equals("") || value.trim().equals("null"))
                value = "1";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Same two-path delete as deleteLabour, keyed on iid instead of id. A local-only row (IsSynced
     * and iid both "0") is deleted by rowid and the table is rebuilt; any other row goes to
     * AsynkDeleteMaterial.
     */
    private void deleteMaterial(QuoteMaterialVList quoteMaterialVdata) {
        try {
            if (quoteMaterialVdata.getIsSynced() != null && quoteMaterialVdata.getIid() != null &&
                    quoteMaterialVdata.getIsSynced().trim().equals("0") && quoteMaterialVdata.getIid().trim().equals("0")) {
                SQLiteDatabase db = OpenHelper.getDataHelper(context);
                db.delete("quote_materials", "rowid = ?", new String[]{quoteMaterialVdata.getRowid()});
                setMaterial();
            } else {
                new AsynkDeleteMaterial(quoteMaterialVdata).execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the call history table from quote_calls, newest call_date first, with one date
     * column and one description column. Unlike the labour and material lists, arrCalls is a
     * field, because onClick reads its size.
     */
    private void setCallHistory() {
        try {
            tblCall.removeAllViews();
            arrCalls = new ArrayList<>();

            QuoteCallsVList callsVList1 = new QuoteCallsVList();
            callsVList1.setCall_date("<b>Date</b>");
            callsVList1.setDetails("<b>Description</b>");
            arrCalls.add(callsVList1);

            final SQLiteDatabase db = OpenHelper.getDataHelper(context);
            // ORDER BY call_date DESC sorts on the stored column value, so the row order depends
            // on how call_date is stored.
            String qry = "SELECT rowid, * FROM quote_calls where qid = ? order by call_date  DESC";
            Cursor cursor = db.rawQuery(qry, new String[]{quoteId});
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        QuoteCallsVList callsVList = new QuoteCallsVList();
                        callsVList.setCall_date(cursor.getString(cursor.getColumnIndex("call_date")));
                        callsVList.setDetails(cursor.getString(cursor.getColumnIndex("details")));
                        arrCalls.add(callsVList);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            if (arrCalls.size() > 1) {
                // Resets the indicator to "+" on every rebuild; the table's own visibility is not
                // changed here.
                btnPlusCall.setText("+");
                TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                TableLayout.LayoutParams parDivi = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 2);
                TableRow.LayoutParams param2 = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
                param2.weight = 1;
                TableRow.LayoutParams param3 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                // The date column wraps its content and has a 20 px right margin, while the
                // description column takes the remaining width through weight 1.
                param3.setMargins(0, 0, 20, 0);
                TableRow.LayoutParams param4 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, 1);
                for (int i = 0; i < arrCalls.size(); i++) {
                    try {
                        TableRow rowCall = new TableRow(context);
                        rowCall.setLayoutParams(layoutParams);
                        rowCall.setPadding(10, 5, 10, 5);

                        TextView tvCallDate = new TextView(context);
                        tvCallDate.setLayoutParams(param3);
                        tvCallDate.setTextColor(Color.parseColor("#000000"));
                        tvCallDate.setTextSize(13f);
                        if (i == 0)
                            tvCallDate.setText(Html.fromHtml(arrCalls.get(i).getCall_date()));
                        else
                            tvCallDate.setText(MyClass.dateFormateForQuote(arrCalls.get(i).getCall_date()));
                        rowCall.addView(tvCallDate);

                        TextView tvCallDescr = new TextView(context);
                        tvCallDescr.setLayoutParams(param2);
                        tvCallDescr.setTextColor(Color.parseColor("#000000"));
                        tvCallDescr.setTextSize(13f);
                        // Details go through Html.fromHtml for data rows too, not just the header,
                        // so markup in stored details is rendered.
                        tvCallDescr.setText(Html.fromHtml(arrCalls.get(i).getDetails()));
                        rowCall.addView(tvCallDescr);

                        if (i == 0)
                            rowCall.setBackgroundResource(R.drawable.job_info_rowstripe);
                        tblCall.addView(rowCall);

                        TableRow rowDivi = new TableRow(context);
                        rowDivi.setLayoutParams(parDivi);
                        rowDivi.setBackgroundColor(Color.parseColor("#000000"));
                        TextView tvLabourDesc1 = new TextView(context);
                        TextView tvLabourHour1 = new TextView(context);
                        tvLabourDesc1.setLayoutParams(param4);
                        tvLabourHour1.setLayoutParams(param4);
                        rowDivi.addView(tvLabourDesc1);
                        rowDivi.addView(tvLabourHour1);
                        tblCall.addView(rowDivi);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // With no calls, the list is emptied so that onClick ignores taps on the section,
                // and the indicator text is blanked.
                arrCalls.clear();
                btnPlusCall.setText("");
                tblCall.removeAllViews();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the attachment list from two tables: quote_files rows for this quote, then
     * Uploaded_files rows whose dir is 'quotes'. Both share arrAttachments after the header entry.
     * Only quote_files titles get a file extension appended; Uploaded_files titles are used as
     * stored.
     */
    private void setAttachment() {
        try {
            tblAttachments.removeAllViews();
            arrAttachments = new ArrayList<>();

            QuoteAttachmentVList attachmentVList1 = new QuoteAttachmentVList();
            attachmentVList1.setTitle("<b>File Name</b>");
            arrAttachments.add(attachmentVList1);

            SQLiteDatabase db = OpenHelper.getDataHelper(context);
            Cursor cursor = db.rawQuery("SELECT rowid, * FROM quote_files where as_id = ?", new String[]{quoteId});
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        QuoteAttachmentVList attachmentVList = new QuoteAttachmentVList();
                        attachmentVList.setRowid(cursor.getString(cursor.getColumnIndex("rowid")));
                        attachmentVList.setDir(cursor.getString(cursor.getColumnIndex("dir")));
                        attachmentVList.setFid(cursor.getString(cursor.getColumnIndex("fid")));
                        attachmentVList.setOrig_name(cursor.getString(cursor.getColumnIndex("orig_name")));
                        // The extension comes from orig_name, and setFileType appends it to the
                        // title when missing. For example, orig_name "plan.final.pdf" with title
                        // "Plan" gives "Plan.pdf". A null orig_name throws at trim and skips the
                        // rest of the method.
                        attachmentVList.setTitle(setFileType(cursor.getString(cursor.getColumnIndex("title")), getFileType(attachmentVList.getOrig_name().trim())));
                        attachmentVList.setUser_name(cursor.getString(cursor.getColumnIndex("user_name")));
                        attachmentVList.setIsSynced(cursor.getString(cursor.getColumnIndex("IsSynced")));
                        arrAttachments.add(attachmentVList);
                    } while (cursor.moveToNext());
                }

                // The first cursor is closed before the variable is reused, because the finally
                // block only closes whichever cursor the variable holds when it runs.
                cursor.close();
                cursor = db.rawQuery("SELECT rowid, * FROM Uploaded_files where as_id = ? AND dir = 'quotes'", new String[]{quoteId});
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        QuoteAttachmentVList attachmentVList = new QuoteAttachmentVList();
                        attachmentVList.setRowid(cursor.getString(cursor.getColumnIndex("rowid")));
                        attachmentVList.setDir(cursor.getString(cursor.getColumnIndex("dir")));
                        attachmentVList.setFid(cursor.getString(cursor.getColumnIndex("fid")));
                        attachmentVList.setOrig_name(cursor.getString(cursor.getColumnIndex("orig_name")));
                        attachmentVList.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                        attachmentVList.setIsSynced(cursor.getString(cursor.getColumnIndex("IsSynced")));
                        arrAttachments.add(attachmentVList);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            // As with the other sections, size() > 1 means at least one file exists beyond the
            // header entry.
            if (arrAttachments.size() > 1) {
                btnPlusAttachments.setText("+");
                TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                TableLayout.LayoutParams parDivi = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 2);
                TableRow.LayoutParams param2 = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
                param2.weight = 1;
                TableRow.LayoutParams param3 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                param3.setMargins(0, 0, 20, 0);
                TableRow.LayoutParams param4 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, 1);
                for (int i = 0; i < arrAttachments.size(); i++) {
                    try {
                        TableRow rowAttach = new TableRow(context);
                        rowAttach.setLayoutParams(layoutParams);
                        rowAttach.setPadding(10, 5, 10, 5);

                        TextView tvAttachTitle = new TextView(context);
                        tvAttachTitle.setLayoutParams(param2);
                        tvAttachTitle.setTextColor(Color.parseColor("#000000"));
                        tvAttachTitle.setTextSize(13f);
                        if (i == 0)
                            tvAttachTitle.setText(Html.fromHtml(arrAttachments.get(i).getTitle()));
                        else
                            tvAttachTitle.setText(arrAttachments.get(i).getTitle());
                        rowAttach.addView(tvAttachTitle);

                        if (i == 0)
                            rowAttach.setBackgroundResource(R.drawable.job_info_rowstripe);
                        // The row's tag is its index in arrAttachments. A tap on any row except
                        // the header starts a GlobalDownloader with that entry's title and fid.
                        rowAttach.setTag(i + "");
                        rowAttach.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    int pos = Integer.parseInt(rowAttach.getTag().toString().trim());
                                    if (pos != 0) {
                                        new GlobalDownloader(activity, context, arrAttachments.get(pos).getTitle(),
                                                arrAttachments.get(pos).getFid()).execute();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        tblAttachments.addView(rowAttach);

                        TableRow rowDivi = new TableRow(context);
                        rowDivi.setLayoutParams(parDivi);
                        rowDivi.setBackgroundColor(Color.parseColor("#000000"));
                        TextView tvLabourHour1 = new TextView(context);
                        tvLabourHour1.setLayoutParams(param4);
                        rowDivi.addView(tvLabourHour1);
                        tblAttachments.addView(rowDivi);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                arrAttachments.clear();
                btnPlusAttachments.setText("");
                tblAttachments.removeAllViews();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "." plus everything after the last dot. For example, "report.v2.docx" gives ".docx".
     * With no dot, lastIndexOf gives -1 and substring(0) returns the whole name, so "README" gives
     * ".README". A null name is caught and gives "".
     */
    private String getFileType(String origName) {
        String fyleType = "";
        try {
            fyleType = "." + origName.substring(origName.lastIndexOf(".") + 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fyleType;
    }

    /**
     * Appends extension (from getFileType) unless fileName already contains it
     * anywhere, e.g. "Invoice" with ".pdf" gives "Invoice.pdf" and "Invoice.pdf" stays as it is. A
     * null fileName is caught and gives "".
     */
    private String setFileType(String fileName, String extension) {
        String fyleTitle = "";
        try {
            // An empty extension, from getFileType's null case, is contained in every string, so
            // the title is then left unchanged.
            if (!fileName.trim().contains(extension.trim()))
                fyleTitle = fileName + extension;
            else
                fyleTitle = fileName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fyleTitle;
    }


// ====================================  MESSAGE DIALOG   ======================================= \\

    private void errorMsg(String msg) {
        try {
            MyDialog myDialog = new MyDialog();
            myDialog.activity = activity;
            myDialog.context = context;
            myDialog.title = "TordeRex";
            myDialog.msg = msg;
            Dialog dialog = myDialog.onCreateDialog(0);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


// ====================================  DELETE LABOUR   ======================================= \\

    public Dialog getDeleteLabour(final QuoteLabourVList labourVList) {
        // Only builds the dialog; the caller must call show(). YES runs deleteLabour for the entry
        // captured here. NO has an empty listener, so the press just closes the dialog.
        return new AlertDialog.Builder(activity)
                .setTitle("torderex")
                .setMessage("Are you sure?")
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteLabour(labourVList);
                    }
                })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialoginterface, int i) {
                    }
                })
                .create();
    }

    /**
     * Deletes a synced labour line through the server. onPreExecute runs on the UI thread and
     * builds the form fields and URL, doInBackground sends the request and keeps the reply text in
     * xml, and onPostExecute parses the reply. On success it deletes the local rows with the same
     * id and rebuilds the table. As a non-static inner class, it reads quoteId and context from
     * this screen.
     */
    public class AsynkDeleteLabour extends AsyncTask<String, String, String> {

        private ProgressDialog progressDialog;
        private XMLfunctions xmlFunctions;
        private ArrayList<NameValuePair> nvps;
        private String xml = null, url;

        private QuoteLabourVList quoteLabourVdata;

        public AsynkDeleteLabour(QuoteLabourVList quoteLabourVdata) {
            this.quoteLabourVdata = quoteLabourVdata;
        }

        @Override
        protected void onPreExecute() {
            try {
                // The return ends only onPreExecute. doInBackground still runs afterwards, with
                // nvps and url left null, and its catch leaves xml null so that onPostExecute
                // stops early.
                if (!ConnectivityDetector.isConnectingToInternet(context)) {
                    DialogueManager.showDialogue(context, "Internet connection is not available.");
                    return;
                }

                try {
                    // The last two arguments make the dialog indeterminate and cancelable.
                    // Cancelling only closes the dialog; the request keeps running.
                    progressDialog = ProgressDialog.show(context, "", "Please Wait...", true, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The form fields identify the operation (UpdateType), the quote and the line's
                // server id, plus device, version and token values; the "id" field carries the
                // trimmed server id of the line being deleted.
                nvps = new ArrayList<>();
                // UpdateType
                nvps.add(new BasicNameValuePair("UpdateType", "quote_delete_labour"));
                // tstamp
                nvps.add(new BasicNameValuePair("tstamp", MyClass.getCurrentTimeQuoteFormatedDate()));
                // qid
                nvps.add(new BasicNameValuePair("qid", quoteId));
                // id
                nvps.add(new BasicNameValuePair("id", quoteLabourVdata.getId().trim()));
                // imei
                nvps.add(new BasicNameValuePair("imei", MyClass.getImei(context)));
                // app_version
                nvps.add(new BasicNameValuePair("app_version", MyClass.getAppVersion(context)));
                // app_device
                nvps.add(new BasicNameValuePair("app_device", "Android"));
                nvps.add(new BasicNameValuePair("token", MyClass.getToken(context)));

                String uid = myClass.getUserId(context);
                // The user's location and user id travel in the URL's query string, while the form
                // fields above travel in nvps.
                url = myClass.getBaseUrl(context) + "/app-api/put-info.php?lat=" + MyClass.lat + "&lon=" + MyClass.lon + "&uid=" + uid;
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... param) {
            try {
                xmlFunctions = new XMLfunctions(QuoteInfo.this);
                xml = XMLfunctions.getXML(nvps, url);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The task's result type is not used; the reply text is passed to onPostExecute
            // through the xml field.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // Wrapped in try because progressDialog is null when the connectivity check
                // returned early or ProgressDialog.show failed.
                progressDialog.dismiss();
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            try {
                // A null xml means no reply arrived, so nothing is deleted locally and the table
                // is left as it is.
                if (xml == null)
                    return;

                try {
                    Document document = XMLfunctions.XMLfromString(xml);
                    try {
                        // Expects a Responses element with a Response child. Any reply text
                        // containing "Success" counts as success; anything else is shown to the
                        // user through errorMsg.
                        Element elements = (Element) document.getElementsByTagName("Responses").item(0);
                        String response = XMLfunctions.getValue(elements, "Response");
                        if (response.contains("Success")) {
                            SQLiteDatabase db = OpenHelper.getDataHelper(context);
                            // Deletes by server id rather than rowid, so every local quote_lines
                            // row sharing that id is removed, then setLabour rebuilds the table
                            // and the totals.
                            db.delete("quote_lines", "id = ?", new String[]{quoteLabourVdata.getId().trim()});
                            setLabour();
                        } else {
                            errorMsg(response);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

// ====================================  DELETE MATERIAL   ======================================= \\

    public Dialog getDeleteMaterial(final QuoteMaterialVList materialVList) {
        // Like getDeleteLabour: it only builds the dialog, YES runs deleteMaterial for the
        // captured entry, and NO just closes it.
        return new AlertDialog.Builder(activity)
                .setTitle("torderex")
                .setMessage("Are you sure?")
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteMaterial(materialVList);
                    }
                })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialoginterface, int i) {
                    }
                })
                .create();
    }

    /**
     * Mirrors AsynkDeleteLabour for materials. It sends UpdateType quote_delete_material with the
     * material's iid as the id field, and on a success reply deletes the local quote_materials
     * rows with that iid, then rebuilds the table.
     */
    public class AsynkDeleteMaterial extends AsyncTask<String, String, String> {

        private ProgressDialog progressDialog;
        private XMLfunctions xmlFunctions;
        private ArrayList<NameValuePair> nvps;
        private String xml = null, url;

        private QuoteMaterialVList quoteMaterialVdata;

        public AsynkDeleteMaterial(QuoteMaterialVList quoteMaterialVdata) {
            this.quoteMaterialVdata = quoteMaterialVdata;
        }

        @Override
        protected void onPreExecute() {
            try {
                // As in the labour task, this return ends only onPreExecute; doInBackground still
                // runs with nvps and url unset.
                if (!ConnectivityDetector.isConnectingToInternet(context)) {
                    DialogueManager.showDialogue(context, "Internet connection is not available.");
                    return;
                }

                try {
                    progressDialog = ProgressDialog.show(context, "", "Please Wait...", true, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The "id" field sent below carries the material's trimmed iid, which is also the
                // key used for the local delete on success.
                nvps = new ArrayList<>();
                // UpdateType
                nvps.add(new BasicNameValuePair("UpdateType", "quote_delete_material"));
                // tstamp
                nvps.add(new BasicNameValuePair("tstamp", MyClass.getCurrentTimeQuoteFormatedDate()));
                // qid
                nvps.add(new BasicNameValuePair("qid", quoteId));
                // id
                nvps.add(new BasicNameValuePair("id", quoteMaterialVdata.getIid().trim()));
                // imei
                nvps.add(new BasicNameValuePair("imei", MyClass.getImei(context)));
                // app_version
                nvps.add(new BasicNameValuePair("app_version", MyClass.getAppVersion(context)));
                // app_device
                nvps.add(new BasicNameValuePair("app_device", "Android"));
                nvps.add(new BasicNameValuePair("token", MyClass.getToken(context)));

                String uid = myClass.getUserId(context);
                url = myClass.getBaseUrl(context) + "/app-api/put-info.php?lat=" + MyClass.lat + "&lon=" + MyClass.lon + "&uid=" + uid;
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... param) {
            try {
                xmlFunctions = new XMLfunctions(QuoteInfo.this);
                xml = XMLfunctions.getXML(nvps, url);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // Guarded because progressDialog is null when the offline branch returned early or
                // ProgressDialog.show threw.
                progressDialog.dismiss();
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            try {
                if (xml == null)
                    return;

                try {
                    Document document = XMLfunctions.XMLfromString(xml);
                    try {
                        // Success is a substring test on the Response text, matching the labour
                        // task's reply handling.
                        Element elements = (Element) document.getElementsByTagName("Responses").item(0);
                        String response = XMLfunctions.getValue(elements, "Response");
                        if (response.contains("Success")) {
                            SQLiteDatabase db = OpenHelper.getDataHelper(context);
                            // Removes every local quote_materials row with this iid, then
                            // setMaterial recomputes costMaterial and rewrites the combined total.
                            db.delete("quote_materials", "iid = ?", new String[]{quoteMaterialVdata.getIid().trim()});
                            setMaterial();
                        } else {
                            errorMsg(response);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 777 is the request code used when the Complete tile starts QuoteComplete; results for
        // any other request or result code just pass to the superclass.
        if (resultCode == RESULT_OK && requestCode == 777) {
            try {
                setResult(RESULT_OK); // quote completed: close this screen too
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
