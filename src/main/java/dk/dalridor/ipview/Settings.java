/*
 * Shows the device's site-local addresses, its public IP and reverse DNS name, and a list of
 * public IPs kept through DatabaseHandler. Tapping a value copies it to the clipboard. onCreate
 * builds the screen and calls getInformation, which fills in the local address at once and starts
 * DownloadWebPageTask. When that task finishes, its onPostExecute hands the server answer to
 * setWanIP and setRDNS, which update the views, store the IP and rebuild the list. The log switch
 * saves its state through DatabaseHandler and, when turned off, offers to delete every stored IP.
 * The static preference helpers are also used by UpdateWidgetService, which reads the title
 * through loadTitlePref.
 */
package dk.dalridor.ipview;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;

public class Settings extends Activity {
	static final String TAG = "com.example.ipview";
	EditText mAppWidgetPrefix;
	/**
	 * Stays INVALID_APPWIDGET_ID unless the launching intent carries an EXTRA_APPWIDGET_ID extra,
	 * which onCreate reads.
	 */
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Last public IP passed to setWanIP.
	 */
	String wanIP;

	/**
	 * Runs from onPostExecute on the UI thread, so it may touch views. It depends on the context
	 * field, which onCreate sets before any download is started.
	 */
	public void setWanIP(String WanIP) {
		this.wanIP = WanIP;
		// Called when page has been downloaded
		TextView tx = (TextView) findViewById(R.id.WanIP);
		tx.setText(WanIP);

		DatabaseHandler db = new DatabaseHandler(context);
		// The handler actually used is the one getInstance returns; the one built on the line
		// above only serves to make this call.
		db = db.getInstance(context);
		ip newip = new ip();
		ArrayAdapter<String> ipAdapter;
		newip.setIP(WanIP);
		db.saveIP(newip, context);
		// The adapter is rebuilt from a fresh getIPs call so that the list includes the entry just
		// saved.
		ipAdapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_1, db.getIPs());
		ListView ipList = (ListView) findViewById(R.id.ipList);
		ipList.setAdapter(ipAdapter);

	}

	public void setRDNS(String Rdns) {
		TextView tx = (TextView) findViewById(R.id.rdns);
		tx.setText(Rdns);

	}

	/**
	 * Built at the end of onCreate. onStart and onStop rely on it already existing, which holds
	 * because the activity lifecycle calls onCreate before onStart.
	 */
	private GoogleApiClient client;
	
	/**
	 * Application context set in onCreate and used for the database and list adapters. The alert
	 * dialog uses Settings.this instead, because a dialog needs an activity window.
	 */
	private Context context;
	@Override
	public void onStart() {
		super.onStart();

		// The client must be connected before the view action starts. onStop ends the action first
		// and disconnects afterwards, the reverse of this order.
		client.connect();
		Action viewAction = Action.newAction(
				Action.TYPE_VIEW,
				"Settings Page",
				Uri.parse("http://host/path"),
				Uri.parse("android-app://com.example.ipview/http/host/path")
		);
		AppIndex.AppIndexApi.start(client, viewAction);
	}

	@Override
	public void onStop() {
		super.onStop();

		Action viewAction = Action.newAction(
				Action.TYPE_VIEW,
				"Settings Page",
				Uri.parse("http://host/path"),
				Uri.parse("android-app://com.example.ipview/http/host/path")
		);
		AppIndex.AppIndexApi.end(client, viewAction);
		client.disconnect();
	}

	/**
	 * getLocalIpAddress returns null only after an exception inside it; that null becomes "no
	 * network!" here.
	 */
	public String getLocalIP() {
		String LocalIP = getLocalIpAddress();
		if (LocalIP != null && LocalIP != "")
			return LocalIP;
		else
			return "no network!";

	}

	private String getLocalIpAddress() {
		try {
			StringBuilder IFCONFIG = new StringBuilder();
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& !inetAddress.isLinkLocalAddress()
							&& inetAddress.isSiteLocalAddress()) {
						IFCONFIG.append(inetAddress.getHostAddress()
								+ "\n");
					}
				}
			}
			// With no matching address, a fixed text is returned instead of an empty string.
			if (!IFCONFIG.toString().isEmpty())
				return IFCONFIG.toString();
			else
				return "WIFI not connected.";

		} catch (Exception ex) {
			// Any failure, such as getNetworkInterfaces throwing, is logged and falls through to
			// the null return below.
			Log.e("get ip error", ex.toString());
		}
		return null;
	}

	/**
	 * The local address is filled in synchronously; the public IP and reverse DNS arrive later
	 * through DownloadWebPageTask. The server base comes from the ipview.server system property,
	 * with a built-in default when it is unset.
	 */
	private void getInformation() {

		TextView localip = (TextView) findViewById(R.id.LocalIP);
		localip.setText(getLocalIP());
		new DownloadWebPageTask().execute(System.getProperty("ipview.server", "https://ipview.example") + "/rdns.php");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		// Must be set before getInformation, because the download started there later reaches
		// setWanIP, which builds database and adapter objects from this field.
		context = getApplicationContext();

		setContentView(R.layout.settings_layout);
		// Runs after setContentView because it looks up the LocalIP view.
		getInformation();

		findViewById(R.id.LocalIP).setOnClickListener(LocalIPOnClickListener);

		findViewById(R.id.WanIP).setOnClickListener(WanIPOnClickListener);
		Button help = (Button) findViewById(R.id.helpButton);
		help.setOnClickListener(HelpOnClickListener);
		Button refresh = (Button) findViewById(R.id.refreshButton);
		refresh.setOnClickListener(RefreshOnClickListener);
		final Switch logswitch = (Switch) findViewById(R.id.logSwitch);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Without extras, the widget id keeps its invalid default.
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		DatabaseHandler db = new DatabaseHandler(context);
		db = db.getInstance(context);
		ArrayAdapter<String> ipAdapter;
		db.getIPs();
		ipAdapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_1, db.getIPs());

		final ListView ipList = (ListView) findViewById(R.id.ipList);
		ipList.setAdapter(ipAdapter);
		// The tapped row's text is copied to the clipboard.
		ipList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(
					AdapterView<?> parent,
					View view,
					int position,
					long id) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(ipList.getItemAtPosition(position)
						.toString());
				Toast.makeText(Settings.this, "Copied to clipboard!",
						Toast.LENGTH_SHORT).show();

			}
		});
		// The stored flag is applied before the listener is attached, so this setChecked neither
		// saves the flag again nor opens the delete dialog.
		logswitch.setChecked(db.getLog(context));
		logswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(
					CompoundButton buttonView,
					boolean isChecked) {
				DatabaseHandler db = new DatabaseHandler(context);
				db = db.getInstance(context);

				// Turning logging off saves false first and then asks whether to delete the stored
				// IPs; answering No keeps them. Turning it on only saves true.
				if (isChecked == false)

				{
					db.saveLog(false, context);
					try {

						AlertDialog.Builder alert = new AlertDialog.Builder(Settings.this);
						alert.setTitle("Clear log");
						alert.setMessage("Do you want to delete the log?");

						alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								try {
									DatabaseHandler db = new DatabaseHandler(context);
									db = db.getInstance(context);
									// After deleteAll, the list is rebuilt from getIPs so the
									// screen shows the emptied log.
									db.deleteAll();
									ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
											android.R.layout.simple_list_item_1, db.getIPs());

									ListView ipList = (ListView) findViewById(R.id.ipList);
									ipList.setAdapter(adapter);
								} catch (Exception e) {
									Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show();
								}
							}

						});

						alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Canceled.
							}
						});
						alert.show();
					} catch (Exception e) {
					}

				} else
					db.saveLog(true, context);

			}
		});
		// Created last in onCreate, before onStart uses it.
		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	}

	/**
	 * Opens the project web page in a browser. If no app can handle the view intent, a toast is
	 * shown instead.
	 */
	View.OnClickListener HelpOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Context context = Settings.this;
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://ipview.example"));

			try {
				browserIntent.setData(Uri.parse("https://ipview.example"));
				startActivity(browserIntent);
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(context, "Browser not found.", Toast.LENGTH_SHORT).show();
			}

		}

	};
	/**
	 * Each press starts a new download, and each successful download stores another IP through
	 * setWanIP.
	 */
	View.OnClickListener RefreshOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			getInformation();
		}

	};
	/**
	 * Copies the text currently shown, not the wanIP field, so before the first download finishes
	 * it copies whatever the layout holds.
	 */
	View.OnClickListener WanIPOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			Context context = Settings.this;
			TextView wanip = (TextView) findViewById(R.id.WanIP);
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(wanip.getText());
			Toast.makeText(context, "Copied to clipboard!",
					Toast.LENGTH_SHORT).show();
		}
	};
	View.OnClickListener LocalIPOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			Context context = Settings.this;
			TextView localip = (TextView) findViewById(R.id.LocalIP);
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(localip.getText());
			Toast.makeText(context, "Copied to clipboard!",
					Toast.LENGTH_SHORT).show();

		}

	};
	View.OnClickListener IMEIOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			Context context = Settings.this;

			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			Toast.makeText(context, "Copied to clipboard!",
					Toast.LENGTH_SHORT).show();
		}
	};
	View.OnClickListener MACOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			Context context = Settings.this;

			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			Toast.makeText(context, "Copied to clipboard!",
					Toast.LENGTH_SHORT).show();
		}
	};

	public String getImeiNumber() {
		String imei = "Not supported on device";
		return imei;
	}

	public String GetMACAddress() {

		String MACAddress = "Not supported by device";
		return MACAddress;

	}

	// Write the prefix to the SharedPreferences object
	static void saveTitlePref(Context context, int appWidgetId, String text) {
		// The text is stored under one fixed key, prefix_1, whatever appWidgetId is, so
		// loadTitlePref can read it without an id. commit writes synchronously.
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putString(
				PREF_PREFIX_KEY + "1", text);
		prefs.commit();
	}

	// Read the prefix from the SharedPreferences object.
	// If there is no preference saved, get the default from a resource
	static String loadTitlePref(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A null default tells an unset key apart from a stored value; an unset key falls back to
		// the username string resource.
		String titleValue = prefs.getString(PREF_PREFIX_KEY + "1", null);
		if (titleValue != null) {
			return titleValue;
		} else {
			return context.getString(R.string.username);
		}
	}

	static void deleteTitlePref(Context context, int appWidgetId) {
		// Removes the key formed from the widget id, for example prefix_7 for id 7.
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.remove(PREF_PREFIX_KEY + appWidgetId);
		prefs.commit();
	}

	static void loadAllTitlePrefs(Context context, ArrayList<Integer> appWidgetIds,
			ArrayList<String> texts) {
	}

	/**
	 * Name of the private SharedPreferences file used by the title helpers.
	 */
	private static final String PREFS_NAME = "com.example.ipview";

	private static final String PREF_PREFIX_KEY = "prefix_";

	/**
	 * Runs the GET off the UI thread and hands the body to onPostExecute on the UI thread. The
	 * expected body is a public IP and a reverse DNS name joined by a vertical bar.
	 */
	private class DownloadWebPageTask extends AsyncTask<String, Void, String> {
		public DownloadWebPageTask() {
		}

		@Override
		protected String doInBackground(String... urls) {
			// Starts empty, so a failed request returns "" or whatever was read before the
			// failure. "".split gives one element, so splitVal[1] throws and the reverse DNS view
			// shows "Error!".
			String page = "";
			for (String url : urls) {
				try {
					URL pageUrl = new URL(url);
					HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
					connection.setRequestMethod("GET");

					InputStream in = connection.getInputStream();
					BufferedReader rd = new BufferedReader(new InputStreamReader(in));
					String inputLine;

					while ((inputLine = rd.readLine()) != null) {
						// Lines are joined with no separator, so a body of "a|b" split over two
						// lines still arrives as one string.
						page += inputLine;

					}
					rd.close();

				} catch (Exception e) {

					e.printStackTrace();
				}
			}

			return page;
		}

		@Override
		protected void onPostExecute(String result) {
			// Response format: "<wan ip>|<reverse dns>"
			try {
				// split takes a regex, so "|" must be escaped. An unescaped "|" would split
				// between every character. splitVal[1] is read first, so an answer without the
				// separator fails before anything is shown or stored.
				String[] splitVal = result.split("\\|");
				String rdns = splitVal[1];

				setWanIP(splitVal[0]);
				setRDNS(rdns);
			}

			catch (Exception e) {
				// On failure only the reverse DNS view changes; the public IP view keeps its old
				// text and nothing is stored.
				setRDNS("Error!");

			}
		}
	}

}
