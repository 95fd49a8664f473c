/*
 * The Pad view collects the finger strokes into one Path. Save renders the pad into a bitmap and
 * stores it before marking the point, Clear empties the path, and Unable asks for confirmation.
 * Both outcomes end in markPoint, which writes the point and returns the result.
 */
package uk.co.torderex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.torderex.common.MenuActivity;
import com.torderex.common.MyClass;

/**
 * Signature point of a patrol: the signature drawn is saved as the point's image (type "S", as Photo saves
 * a patrol photo) and the point is marked complete; "Unable" marks it not complete. Either way
 * the caller gets RESULT_OK with jid and isLastRecord.
 */
public class Signature extends MenuActivity {
	private String jid, isLastRecord, schedule_id, point_id, sort, require_type;
	private MyClass myClass;
	private Pad pad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Signature");
		setContentView(R.layout.signature);
		myClass = new MyClass();
		Intent intent = getIntent();
		jid = intent.getStringExtra("jid");
		isLastRecord = intent.getStringExtra("isLastRecord");
		schedule_id = intent.getStringExtra("schedule_id");
		point_id = intent.getStringExtra("point_id");
		sort = intent.getStringExtra("sort");
		require_type = intent.getStringExtra("require_type");
		pad = new Pad(this);
		((FrameLayout) findViewById(R.id.signature_pad)).addView(pad);

		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty path means nothing was drawn, or Clear was pressed since. Nothing is
				// saved and the screen stays open.
				if (pad.path.isEmpty()) {
					Toast.makeText(Signature.this, "Please sign first.", Toast.LENGTH_LONG).show();
					return;
				}
				// Sized to the pad on screen. Drawing through View.draw paints the white
				// background first, so the image is black strokes on white.
				Bitmap bm = Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888);
				pad.draw(new Canvas(bm));
				// The first file name joins the current time stamp, jid, an underscore and
				// point_id; the second joins today's date and the current time. Both end in .png.
				myClass.saveImage_Barcode(bm, Signature.this, "jobs", jid, "S", MyClass.getCurrentTimeStamp() + jid + "_" + point_id + ".png",
						myClass.getTodaysDate() + myClass.getCurrentTime() + ".png", schedule_id, point_id, sort, require_type, "", "");
				markPoint("N", "COMPLETE");
			}
		});
		findViewById(R.id.btnClear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resetting makes path.isEmpty() true again, so Save refuses until a new stroke is
				// drawn.
				pad.path.reset();
				pad.invalidate();
			}
		});
		findViewById(R.id.btnUnable).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(Signature.this).setTitle("TordeRex").setMessage("Are you sure?")
						.setCancelable(false)
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								markPoint("Y", "NOT_COMPLETE");
							}
						}).setNegativeButton("No", null).show();
			}
		});
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing without setResult leaves RESULT_CANCELED, and this screen has written
				// nothing to the point.
				finish();
			}
		});
	}

	/**
	 * Shared by Save ("N", COMPLETE) and a confirmed Unable ("Y", NOT_COMPLETE). It updates the
	 * point by its three-part key before setting the result and finishing.
	 */
	private void markPoint(String unable, String status) {
		myClass.update_job_patrol_schedule_points(this, unable, status, schedule_id, point_id, sort);
		Intent resultIntent = new Intent();
		resultIntent.putExtra("jid", jid);
		resultIntent.putExtra("isLastRecord", isLastRecord);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	/** White pad that draws the finger's strokes in black. */
	static class Pad extends View {
		final Path path = new Path();
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		Pad(Context context) {
			super(context);
			setBackgroundColor(Color.WHITE);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(6);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Each ACTION_DOWN starts a new subpath, so separate strokes are not joined. Every
			// other action adds a straight segment to the touch point.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				path.moveTo(event.getX(), event.getY());
			else
				path.lineTo(event.getX(), event.getY());
			invalidate();
			// Returning true claims the gesture, so the view keeps getting the moves that follow
			// the down event.
			return true;
		}
	}
}
