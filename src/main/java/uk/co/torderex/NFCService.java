/*
 * A started service that looks up the device's NFC adapter and, when NFC is switched off, offers
 * to open the wireless settings. It then requests foreground dispatch of NFC intents to a
 * PendingIntent aimed at this class with SINGLE_TOP. The prompt appears only while the stored
 * "remember me" value is "0", and the checkbox image in the dialog toggles that value. onDestroy
 * starts the service again.
 */
package uk.co.torderex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.IBinder;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.torderex.common.MyClass;

@SuppressLint("NewApi")
public class NFCService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}

	private NfcAdapter mAdapter;

	private PendingIntent mPendingIntent;

	@Override
	public void onStart(Intent intent, int startId) {
		mAdapter = NfcAdapter.getDefaultAdapter(this);
		mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

		// On devices without NFC the adapter is null and nothing further is done.
		if (mAdapter != null) {
			if (!mAdapter.isEnabled()) {
				showWirelessSettingsDialog();
			}
			mAdapter.enableForegroundDispatch((Activity) getApplicationContext(), mPendingIntent,
					null, null);
		}
	}

	private void showWirelessSettingsDialog() {
		// The prompt is shown only while the stored flag is "0"; once the checkbox sets it to "1",
		// later starts skip the dialog.
		if (MyClass.getNFCRememberMe(getApplicationContext()).trim().equals("0")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.nfc_disabled);
			View dView = LayoutInflater.from(this).inflate(R.layout.gps_dialog_view, null);
			ImageView imgRememberMe = (ImageView) dView.findViewById(R.id.imgRememberMe);
			imgRememberMe.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The checkbox state lives in the image's tag as "0" or "1". Each tap flips
					// the image, the tag and the stored flag together.
					int id = Integer.parseInt(imgRememberMe.getTag().toString());
					if (id == 0) {
						imgRememberMe.setImageResource(R.drawable.checkbox_checked);
						imgRememberMe.setTag("1");
						MyClass.setNFCRememberMe(getApplicationContext(), "1");
					} else {
						imgRememberMe.setImageResource(R.drawable.checkbox);
						imgRememberMe.setTag("0");
						MyClass.setNFCRememberMe(getApplicationContext(), "0");
					}
				}
			});
			builder.setView(dView);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// OK opens the system wireless settings screen; cancel just closes the
							// dialog.
							Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
							startActivity(intent);
						}
					});
			builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Nothing to do
						}
					});
			builder.create().show();
		}
	}

	@Override
	public void onDestroy() {
		// Starts a new instance of this service before finishing its own teardown.
		Intent pushIntent = new Intent(getApplicationContext(),NFCService.class);
		startService(pushIntent);
		super.onDestroy();
	}
}
