/*
 * Shows a two-cell grid whose cells open AttendanceReader with the extra "Attendance" set to
 * "SignIn" or "SignOut". onCreate reads the screen width into x before it attaches the adapter,
 * because getView sizes every cell from x. The position of a cell is stored as a string tag on its
 * layout, and the click listener parses it back to choose the extra.
 */
package uk.co.torderex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderex.common.MenuActivity;

public class Attendance extends MenuActivity {
	/**
	 * Screen width in pixels. It is set in onCreate before the adapter exists, and getView divides
	 * it to size each cell.
	 */
	int x;
	/**
	 * This array and title_two are parallel and indexed by grid position. getCount uses only this
	 * array's length, so the two must stay the same size.
	 */
	Integer[] images_two = { R.drawable.sign_in, R.drawable.sign_out };
	String[] title_two = { "Sign in", "Sign out" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.attendance);
		setTitle("Attendance");

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		x = metrics.widthPixels;

		GridView myGridView = (GridView) findViewById(R.id.gridView1);
		HomeGridAdapterTwo homeGridAdapter = new HomeGridAdapterTwo();
		myGridView.setAdapter(homeGridAdapter);

	}

	class ViewHolder {
		ImageView img;
		TextView title;
		LinearLayout ll;
		RelativeLayout rl;
		RelativeLayout rl2;
	}

	class HomeGridAdapterTwo extends BaseAdapter {

		@Override
		public int getCount() {
			return images_two.length;
		}

		@Override
		public Object getItem(int position) {
			// The item is the position itself, because all cell data comes from the two arrays.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater infalt = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View myView = convertView;
			ViewHolder holder;
			// A recycled cell keeps its ViewHolder in its tag, so the child views are looked up
			// only when a new cell is inflated.
			if (myView == null) {
				myView = infalt.inflate(R.layout.style_home, null);
				holder = new ViewHolder();
				holder.img = (ImageView) myView.findViewById(R.id.imageView1);
				holder.title = (TextView) myView.findViewById(R.id.textView1);
				holder.ll = (LinearLayout) myView.findViewById(R.id.ll);
				holder.rl = (RelativeLayout) myView.findViewById(R.id.rl);
				holder.rl2 = (RelativeLayout) myView.findViewById(R.id.rl2);
				myView.setTag(holder);
			} else {
				holder = (ViewHolder) myView.getTag();
			}

			// The arithmetic is integer and runs left to right. For x = 1080, ll is 540x540, rl is
			// 528 wide and (540*8/10)-5 = 427 high, and rl2 is 528 wide and 108-5 = 103 high.
			RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(x / 2, x / 2);
			holder.ll.setLayoutParams(parms);

			LinearLayout.LayoutParams parms_rl = new LinearLayout.LayoutParams(x / 2 - 12, x / 2 * 8 / 10 - 5);
			holder.rl.setLayoutParams(parms_rl);

			LinearLayout.LayoutParams parms_rl2 = new LinearLayout.LayoutParams(x / 2 - 12, x / 2 * 2 / 10 - 5);
			holder.rl2.setLayoutParams(parms_rl2);

			holder.title.setText(title_two[position]);
			holder.img.setImageResource(images_two[position]);
			// The listener reads this tag rather than capturing position, and it parses the tag
			// back with Integer.parseInt.
			holder.ll.setTag("" + position);

			holder.ll.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int pos = Integer.parseInt(v.getTag().toString());

					switch (pos) {

					case 0: {
						Intent i = new Intent(Attendance.this, AttendanceReader.class);
						i.putExtra("Attendance", "SignIn");
						startActivity(i);
					}
						break;

					case 1: {
						Intent i = new Intent(Attendance.this, AttendanceReader.class);
						i.putExtra("Attendance", "SignOut");
						startActivity(i);
					}
						break;

					// Only the two array positions exist, so any other value does nothing.
					default:
						break;
					}

				}

			});

			return myView;
		}

	}
}
