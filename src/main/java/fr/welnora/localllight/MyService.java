/*
 * Tracks the GPS while running, under an ongoing notification, and forwards each fix two ways: as
 * message 5 to every screen that registered through the bound Messenger, and as a form POST to the
 * server on its own thread. Screens register and unregister with messages 1 and 2, and set with
 * message 4 the user code that the uploads carry. isRunning() reports whether an instance sits
 * between onCreate and onDestroy.
 */
package fr.welnora.localllight;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Service de géolocalisation : écoute le GPS, envoie chaque position aux écrans liés (message 5)
 * et au serveur sous le code reçu par le message 4.
 */
public class MyService extends Service {

	/**
	 * The same id is used to post the notification in onCreate and to cancel it in onDestroy.
	 */
	private static final int NOTIFICATION_ID = 1;
	private static final String CANAL = "localllight_service";

	/**
	 * Static, so it answers for the service as a whole without a bound instance.
	 */
	private static boolean isRunning = false;

	Global appState;
	LocationManager locationManager;
	NotificationManager nm;

	// Ecrans enregistrés par le message 1
	ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	/**
	 * Read at each fix, so a message 4 changes the code from the next upload on.
	 */
	String mon_code = "";

	/**
	 * Its binder is what onBind hands out, so every bound client talks to this one handler.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	public static boolean isRunning() {
		return isRunning;
	}

	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Message 5 is only sent by the service, never handled here; it and any other code
			// fall to the default branch.
			switch (msg.what) {
			case 1:
				mClients.add(msg.replyTo);
				break;
			case 2:
				mClients.remove(msg.replyTo);
				break;
			case 4:
				// code utilisateur sous lequel les positions sont envoyées
				mon_code = (String) msg.obj;
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Both the screens and the server get each fix, in that order, from the same Location object.
	 */
	LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			sendPositionToUI(location);
			sendPositionToBDD(mon_code, location);
		}
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		public void onProviderEnabled(String provider) {
		}
		public void onProviderDisabled(String provider) {
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appState = ((Global) getApplicationContext());
		isRunning = true;

		// Notification affichée tant que le service tourne
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.service_label))
				.setContentText(getString(R.string.service_started))
				.setOngoing(true);
		// NotificationChannel and setChannelId exist only from Android O, so older systems skip
		// both.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(CANAL, getString(R.string.service_label), NotificationManager.IMPORTANCE_LOW));
			builder.setChannelId(CANAL);
		}
		nm.notify(NOTIFICATION_ID, builder.build());

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// A minimum time and distance of 0 ask for every fix the GPS provider produces.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Without this the listener would keep receiving fixes after the service is gone.
		locationManager.removeUpdates(locationListener);
		nm.cancel(NOTIFICATION_ID);
		isRunning = false;
	}

	// Message 5 à chaque écran enregistré ; un écran disparu est retiré de la liste
	private void sendPositionToUI(Location location) {
		// Walking from the end lets remove(i) drop a dead client without shifting the ones still
		// to visit: with three clients and index 1 failing, the loop goes on to index 0 unchanged.
		for (int i = mClients.size() - 1; i >= 0; i--) {
			Bundle b = new Bundle();
			b.putDouble("Latitude", location.getLatitude());
			b.putDouble("Longitude", location.getLongitude());
			b.putDouble("Altitude", location.getAltitude());
			b.putFloat("Precision", location.getAccuracy());
			// A new Message and Bundle are built for each client rather than sending one object to
			// all of them.
			Message msg = Message.obtain(null, 5);
			msg.setData(b);
			try {
				mClients.get(i).send(msg);
			} catch (RemoteException e) {
				mClients.remove(i);
			}
		}
	}

	// Envoi de la position au serveur, hors du thread de l'interface
	private void sendPositionToBDD(final String code, final Location location) {
		// A new thread per fix keeps network time off the thread that delivers locations; code and
		// location are final copies taken when the fix arrived.
		new Thread() {
			@Override
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpPost request = new HttpPost(appState.APP_SERVER_URL + appState.UPDATE_URI);
				try {
					ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("mon_code", code));
					nameValuePairs.add(new BasicNameValuePair("longitude", String.valueOf(location.getLongitude())));
					nameValuePairs.add(new BasicNameValuePair("latitude", String.valueOf(location.getLatitude())));
					nameValuePairs.add(new BasicNameValuePair("altitude", String.valueOf(location.getAltitude())));
					nameValuePairs.add(new BasicNameValuePair("precision", String.valueOf(location.getAccuracy())));
					request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					HttpResponse response = client.execute(request);
					// The answer body is not read, only closed.
					response.getEntity().getContent().close();
				} catch (IOException e) {
					// pas de réseau : la position suivante sera envoyée
				}
			}
		}.start();
	}
}
