/*
 * Refreshes the app's home-screen widgets with the device's local addresses and its public IP.
 * updateAppWidget starts this service with every widget id of MyWidgetProvider. For each id in the
 * intent, onStart builds fresh RemoteViews, starts DownloadWebPageTask, attaches a tap intent and
 * pushes the views. When a download ends, setWanIP writes the combined text into that widget's
 * views, pushes them again and stores the public IP through DatabaseHandler. The service stops
 * itself right after scheduling, and the download tasks finish later.
 */
package dk.dalridor.ipview;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Enumeration;

public class UpdateWidgetService extends Service {

	Bitmap bmImg;
	private Context context;

	/**
	 * Decodes the response body into bmImg; BitmapFactory.decodeStream gives null when the data is
	 * not an image.
	 */
	void downloadFile(String fileUrl) {
		URL myFileUrl = null;
		try {
			myFileUrl = new URL(fileUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		try {
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bmImg = BitmapFactory.decodeStream(is);

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reassigned for every widget in onStart. Each download task keeps its own reference, so later
	 * iterations do not change the views an earlier task will update.
	 */
	RemoteViews remoteViews;
	String wanIP;

	/**
	 * Runs from onPostExecute on the UI thread, and the local part is read again here. With one
	 * local address the text reads "WIFI IP: <address>\n\n Public IP: <ip>"; the extra newline
	 * comes from getLocalIpAddress. updateAppWidget replaces the whole view set, which still holds
	 * the tap intent set in onStart.
	 */
	public void setWanIP(String WanIP, RemoteViews views, int appWidgetId) {
		this.wanIP = WanIP;
		// Called when page has been downloaded
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		views.setTextViewText(R.id.update, "WIFI IP: " + getLocalIP() + "\n Public IP: "
				+ wanIP);
		appWidgetManager.updateAppWidget(appWidgetId, views);
		// Assigned here because this class sets context nowhere else, and the database calls below
		// need it.
		context = getApplicationContext();

		DatabaseHandler db = new DatabaseHandler(context);
		db = db.getInstance(context);
		ip newip = new ip();
		newip.setIP(WanIP);
		db.saveIP(newip, context);
	}

	public void getWanIP(RemoteViews remoteViews, int appWidgetId) {

		new DownloadWebPageTask(remoteViews, appWidgetId).execute(System.getProperty("ipview.server", "https://ipview.example") + "/ip.php");
	}

	public String getLocalIP() {
		String LocalIP = getLocalIpAddress();
		// Unlike in Settings, getLocalIpAddress here returns an empty string when nothing matches,
		// so both empty and null map to "no network!".
		if (LocalIP != null && !LocalIP.isEmpty())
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
			return IFCONFIG.toString();

		} catch (Exception ex) {
			Log.e("get ip error", ex.toString());
		}
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {

		final String LOG = "com.example.ipview";

		Log.i(LOG, "Called");

		ComponentName thisWidget;
		AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());

		int[] intentWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

		thisWidget = new ComponentName(getApplicationContext(), MyWidgetProvider.class);

		int[] allWidgetIds = manager.getAppWidgetIds(thisWidget);

		Log.w(LOG, "From Intent" + String.valueOf(intentWidgetIds.length));

		Log.w(LOG, "Direct" + String.valueOf(allWidgetIds.length));

		try {

			String prefix = Settings.loadTitlePref(getApplicationContext());

			// The download starts before the first push, so each widget first shows the plain
			// layout and gets its IP text when its task finishes.
			for (int widgetId : intentWidgetIds) {

				remoteViews = new RemoteViews(getApplicationContext().getPackageName(),
						R.layout.widget_layout);

				Log.w("ipaddress", "");
				getWanIP(remoteViews, widgetId);

				// Tapping the widget triggers another update broadcast
				Intent taskService = new Intent(getApplicationContext(), MyWidgetProvider.class);

				taskService.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

				taskService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intentWidgetIds);

				// Request code 0 with FLAG_UPDATE_CURRENT makes every widget share one
				// PendingIntent whose extras are replaced on each pass. All of them carry the same
				// id array, so a tap on any widget refreshes the whole set.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
						taskService,
						PendingIntent.FLAG_UPDATE_CURRENT);

				remoteViews.setOnClickPendingIntent(R.id.update, pendingIntent);

				manager.updateAppWidget(widgetId, remoteViews);
			}

		} catch (Exception e) {
			Log.w(LOG, "exception in load" + e.getMessage());
		}
		// Stopping here does not cancel the AsyncTasks already started; they keep running and use
		// the application context.
		stopSelf();
		super.onStart(intent, startId);
	}

	/**
	 * appWidgetId and titlePrefix are only logged. The service is started with every id of the
	 * provider, so one call refreshes all widgets.
	 */
	static void updateAppWidget(
			Context context,
			AppWidgetManager appWidgetManager,
			int appWidgetId,
			String titlePrefix) {
		Log.d("com.example.ipview", "updateAppWidget appWidgetId=" + appWidgetId
				+ " titlePrefix="
				+ titlePrefix);

		Log.w("com.example.ipview", "updateAppWidget method called");
		ComponentName thisWidget;
		thisWidget = new ComponentName(context, MyWidgetProvider.class);

		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		Intent intent = new Intent(context.getApplicationContext(), UpdateWidgetService.class);

		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);

		context.startService(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Performs the same GET as in Settings but keeps the RemoteViews and widget id, so the result
	 * reaches the right widget. The raw body, or "" on failure, is passed on unparsed.
	 */
	private class DownloadWebPageTask extends AsyncTask<String, Void, String> {

		private RemoteViews views;
		private int widgetId;

		public DownloadWebPageTask(RemoteViews views, int widgetId) {
			this.views = views;
			this.widgetId = widgetId;
		}

		@Override
		protected String doInBackground(String... urls) {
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

			setWanIP(result, views, widgetId);
		}
	}

}
