/*
 * Main screen that shows three status icons (network, GPS, service) and a toggle that starts,
 * binds, unbinds and stops MyService. A Timer task refreshes the icons and the status text once
 * per second on the UI thread. The activity talks to the service through Messengers: on connection
 * it sends a what=1 message with its reply Messenger, then the user code as what=4, and what=5
 * replies set the localisation_gps_ok flag that the timer reads. A partial wake lock and a WiFi
 * lock are taken in onResume and released only when the toggle is off, either in onStop or by the
 * toggle itself. The user's code, id, names and photo URI are loaded from the "My_id_user"
 * preferences into the Global object in onCreate and written back in onStop.
 */
package fr.welnora.localllight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity
{	
	/**
	 * Tags passed to newWakeLock and createWifiLock; they only label the locks.
	 */
	private static final String WAKE_LOCK_TAG = "MyLightLockTag";
	private static final String WIFI_LOCK_TAG = "MyWifitLockTag";

	/**
	 * Set in onCreate from getApplicationContext(); it holds the user fields read by onResume, the
	 * button listeners, the service connection and onStop.
	 */
	Global appState;
	
	/**
	 * Looked up in onCreate and updated only on the UI thread, through the actualise_* methods and
	 * the timer task.
	 */
	public ImageView ImageViewEtatReseau;
	public ImageView ImageViewEtatGPS;
	public ImageView ImageViewEtatService;
	public TextView textViewInfoEtat;
	
	/**
	 * Checked means the service should keep running after this screen goes away: onStop and
	 * onDestroy stop the service only when it is unchecked, and onResume syncs it with
	 * MyService.isRunning().
	 */
	ToggleButton ButtonOnOffService;
	
	/**
	 * Its top drawable is orange when no user code is stored and green otherwise; onResume sets
	 * it.
	 */
	Button Buttonmoncompte;
	
	/**
	 * Messenger to the service's handler, set in onServiceConnected and cleared in
	 * onServiceDisconnected; it stays null between bindService and the connection callback.
	 */
	Messenger mService = null;
    /**
     * Becomes true as soon as bindService is called, before the connection arrives, and false in
     * doUnbindService; it keeps bind and unbind from being issued twice.
     */
    boolean mIsBound;
    /**
     * Attached as replyTo to outgoing messages so the service can send replies to IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    
    /**
     * Created on the first onResume and reused afterwards; released when the toggle is turned off,
     * or in onStop while the toggle is off.
     */
    private PowerManager.WakeLock partial_wake_lock;
    
    //WiFi lock
    private WifiManager.WifiLock wifilock=null;

    /**
     * Set true in onResume and never set back to false in this class; other classes read it
     * through isRunning().
     */
    private static boolean isRunning = false;
    
    /**
     * Cancelled in onPause and onStop and replaced in every onResume, because a cancelled Timer
     * cannot schedule new tasks.
     */
    private Timer timer = new Timer();
    
    /**
     * Written by IncomingHandler on what=5 and read by the timer task; it stays false until the
     * service reports a non-zero position.
     */
    boolean localisation_gps_ok = false;
    
    // Envoie le code utilisateur au service (message 4)
    private void sendMessageToService(String strvaluetosend) {
        // Between doBindService and onServiceConnected, mIsBound is true but mService is still
        // null, so the code is silently dropped; a RemoteException is swallowed as well.
        if (mIsBound) {
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null, 4);
                    msg.obj = strvaluetosend;
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                }
            }
        }
    }
    
    /**
     * When the activity returns while the service still runs, this reattaches to it; the mIsBound
     * check prevents a second binding.
     */
    private void CheckIfServiceIsRunning() {
        // If the service is running when the activity starts, we want to automatically bind to it.

        if (MyService.isRunning() && !mIsBound) {
            doBindService();
        }
    }

    /**
     * Receives the service's replies on the main thread, because it is created with the activity.
     * Messages 3 and 4 are accepted and ignored, and unknown codes go to the default Handler.
     */
    class IncomingHandler extends Handler 
    {
        @Override
        public void handleMessage(Message msg) 
        {
        	
            switch (msg.what) 
            {
                case 3:
                case 4:

                	break;
                case 5:
                	// position GPS envoyée par le service
                	float latitude = (float) msg.getData().getDouble("Latitude");
                	float longitude = (float) msg.getData().getDouble("Longitude");
                	
                	// Only the exact pair (0, 0) counts as no fix: (0, 0) gives false, while
                	// (48.85, 2.35) or (0, 2.35) gives true.
                	if ((latitude==0) && (longitude==0))
                		localisation_gps_ok = false;
                	else
                		localisation_gps_ok = true;
                	
                    break;
                default:
                	super.handleMessage(msg);
            }
        }
    }
    
    private ServiceConnection mConnection = new ServiceConnection() 
    {
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
            // Wraps the service's binder so messages can be sent to its handler.
            mService = new Messenger(service);
            try 
            {
                // enregistrement de l'activité
                Message msg = Message.obtain(null, 1);
                // The what=1 message carries the reply Messenger so the service knows where to
                // send its what=5 position messages.
                msg.replyTo = mMessenger;
                mService.send(msg);
                
                // Sent right after registration. This reaches the service because mIsBound was
                // already set by doBindService and mService was just assigned.
                sendMessageToService(appState.getmycodeuser());
            	
            } 
            catch (RemoteException e) {
                // Dans ce cas, le service a planté : il n'y a rien à faire.
            }
        }

        // mIsBound stays true here, so a later doUnbindService still calls unbindService, and
        // CheckIfServiceIsRunning does not bind a second time.
        public void onServiceDisconnected(ComponentName className) 
        {
            // Le service s'est déconnecté de façon inattendue.
            mService = null;
            
        }
    };
    
    void doBindService() 
    {
        // BIND_AUTO_CREATE creates the service if it is not running. Binding is asynchronous: the
        // Messenger arrives later through mConnection.
        bindService(new Intent(MainActivity.this, MyService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;

    }
    
    void doUnbindService() 
    {
        // Unregistering with what=2 happens before unbindService, and only if the connection
        // arrived, so the service stops replying to this Messenger.
        if (mIsBound) 
        {
            // Si nous avons reçu le service, et enregistré avec lui, puis maintenant nous avons besoin de le nettoyer.
            if (mService != null) 
            {
                try {
                    // désenregistrement de l'activité
                    Message msg = Message.obtain(null, 2);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                   
                } 
                catch (RemoteException e) 
                {
                    // Dans ce cas, le service a planté : il n'y a rien à faire.
                }
            }

            // On détache l'existance de la connexion.
            unbindService(mConnection);
            mIsBound = false;

        }
    }
    
    @Override
    public void onResume() 
    {
        super.onResume();
        
        // An empty code means no account yet, which selects the orange drawable; any other value
        // selects the green one.
        if ((appState.getmycodeuser().equals("")))
    	{
        	Drawable img = getBaseContext().getResources().getDrawable(R.drawable.button_my_account_orange);
        	Buttonmoncompte.setCompoundDrawablesWithIntrinsicBounds(null, img, null, null);
    	}
        else
        {
        	Drawable img = getBaseContext().getResources().getDrawable(R.drawable.button_my_account_green);
        	Buttonmoncompte.setCompoundDrawablesWithIntrinsicBounds(null, img, null, null);
        }
        
        // First run is immediate, then every 1000 ms, so the icons are correct as soon as the
        // screen appears.
        timer = new Timer();
        timer.schedule(new MyTimerTask(), 0, 1000);
        isRunning = true;
        
        // Syncs the toggle with the service's actual state, for example after the service stopped
        // while this screen was hidden.
        if (MyService.isRunning())
        	ButtonOnOffService.setChecked(true);
        else
        	ButtonOnOffService.setChecked(false);
        CheckIfServiceIsRunning();
        
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The wake lock is created once and taken here only when not held, so a resume after a
        // pause, or with the toggle on, keeps the lock that onStop and the toggle release.
        if (this.partial_wake_lock == null)
        	this.partial_wake_lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
        if (!this.partial_wake_lock.isHeld())
        	this.partial_wake_lock.acquire(); // this will keep the CPU ON until we tell it to stop.
        
        
        // Get a handle to the WifiManager 
        WifiManager wifiManager =(WifiManager) getSystemService(Context.WIFI_SERVICE);
        // The WiFi lock is skipped when no WifiManager is available, and it is created only once.
        if (wifiManager != null) {
            if (wifilock == null)
            	wifilock = wifiManager.createWifiLock(WIFI_LOCK_TAG);
            // Now aquire the lock, unless a previous resume still holds it
            if (!wifilock.isHeld())
            	wifilock.acquire();
        }
        
    }

    @Override
    public void onPause() 
    {
        super.onPause();
        
        // Stops the per-second UI updates while the activity is not in the foreground.
        if (timer !=null)
        	timer.cancel();
        
    }
    
    @Override
    protected void onStop() 
    {
       super.onStop();
       
       if (timer !=null)
       	timer.cancel();
       
       // Whatever Global holds at this point is written to the preferences, so the next onCreate
       // reloads the same user data.
       MainActivity.saveArrayiduser(MainActivity.this, appState.getmycodeuser(),appState.getmyiduser(),appState.getmyusernom(),appState.getmyuserprenom(),appState.getmyuserphotoUri());
       
       // With the toggle off, the locks are released and the service is unregistered, unbound and
       // stopped; with it on, everything keeps running.
       if (!ButtonOnOffService.isChecked())
       {
	       if (this.partial_wake_lock.isHeld()) 
	        this.partial_wake_lock.release(); // we're finished with the wake lock.
	       if (this.wifilock.isHeld())
	    	this.wifilock.release();
	       
	       doUnbindService();
	       // On détruit le service.
	       stopService(new Intent(MainActivity.this, MyService.class));
       }
       
    }

    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        try 
        {
        	// Same rule as onStop: a service the user switched on outlives the activity; only an
        	// unchecked toggle stops it. The binding ends either way.
        	doUnbindService();
        	if (!ButtonOnOffService.isChecked())
            {
        		// On détruit le service.
        		stopService(new Intent(MainActivity.this, MyService.class));
            }
        } 
        catch (Throwable t) 
        {
            // A failure during unbind or stop is logged instead of crashing the app while it is
            // being destroyed.
            Log.e("MainActivity", "Failed to unbind from the service", t);
        }
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main);
        
        // Global must be filled before the first onResume reads getmycodeuser().
        appState = ((Global)getApplicationContext());
        // Each loader returns "" for a missing key, so on a first launch every field is empty.
        appState.setmyiduser(loadMycodeUser(this),loadMyidUser(this),loadMyNomeuser(this),loadMyPrenomUser(this));
        Uri tempuri = Uri.parse(loadMyUriPhoto(this));
        // saveArrayiduser stores a null photo as "", and this maps it back to null, so a missing
        // photo survives a save and reload.
        if (tempuri.toString().equals(""))
        	appState.setmyuserphotoUri(null);
        else
        	appState.setmyuserphotoUri(tempuri);
        
        ImageViewEtatReseau = (ImageView) findViewById(R.id.ImageViewEtatReseau);
        ImageViewEtatGPS = (ImageView) findViewById(R.id.ImageViewEtatGPS);
        ImageViewEtatService = (ImageView) findViewById(R.id.ImageViewEtatService);
        textViewInfoEtat = (TextView) findViewById(R.id.textViewInfoEtat);
        
       
        Button ButtonAide = (Button) findViewById(R.id.buttonaide);
        ButtonAide.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {

            Intent myIntent;
            
            // Uses the current locale's language code: en, fr and es each pick their help screen,
            // and any other language falls back to the English one.
            String locale = getResources().getConfiguration().locale.getLanguage();
            
            if (locale.equals("en"))
           		myIntent = new Intent(v.getContext(),helpeng.class);
            else if (locale.equals("fr"))
            	myIntent = new Intent(v.getContext(),help.class);
            else if (locale.equals("es"))
            	myIntent = new Intent(v.getContext(),helpes.class);
            else
           		myIntent = new Intent(v.getContext(),helpeng.class);
           
            startActivityForResult(myIntent, 0);
            
            }
          });
        
        Button Buttonparametrereseau = (Button) findViewById(R.id.Buttonparametrereseau);
        Buttonparametrereseau.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {

        	   // Opens the system wireless settings so the user can turn the network on when the
        	   // network icon shows a warning.
        	   startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS)); 
               
            }
          });
        
        
        
        Button buttonparametregps = (Button) findViewById(R.id.buttonparametregps);
        buttonparametregps.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {

               // Opens the location source settings so the user can enable GPS, which is what
               // CheckGPS tests.
               startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
               
            }
          });
        
       
        Buttonmoncompte = (Button) findViewById(R.id.imageButtonmoncompte);
        Buttonmoncompte.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
               // Without a stored code this opens account creation; with one it opens the account
               // screen.
               if ((appState.getmycodeuser().equals("")))
               {
                  Intent myIntent = new Intent(v.getContext(),IntroCreermoncompte.class);
                  startActivity(myIntent);
               }
               else
               {
                   Intent myIntent = new Intent(v.getContext(),Moncompte.class);
                   startActivity(myIntent);
               }
               
            }
          });
        
        Button ButtonGroupe = (Button) findViewById(R.id.ButtonGroupe);
        ButtonGroupe.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
               // Opens the Groupe screen; this needs no user code and does not touch the service.
               startActivity(new Intent(v.getContext(),Groupe.class));
            }
          });
        
        ButtonOnOffService = (ToggleButton) findViewById(R.id.ButtonOnOffService);
        ButtonOnOffService.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
               // When this listener runs, the click has already flipped the checked state, so
               // checked means the user just switched it on.
               if (ButtonOnOffService.isChecked())
               {
            	  // Without an account the service is not started: an alert that keeps the app
            	  // open is shown and the toggle is reverted.
            	  if ((appState.getmycodeuser().equals("")))
                  {
            		  showAlert(getString(R.string.vousdevezcreeruncompte),getString(R.string.vousdevezcreeruncomptetitre), false);
            		  ButtonOnOffService.setChecked(false);
                  }
            	  else
            	  {
            		  // The locks are taken before starting and binding, so the CPU and WiFi stay
            		  // awake while the service runs in the background.
            		  partial_wake_lock.acquire();
            		  wifilock.acquire();
	            	  
            		  // On démarre le service
	            	  startService(new Intent(MainActivity.this, MyService.class));
	                  
	            	  // Liaison au service qui vient d'être démarré.
	            	  doBindService();
            	  }
               }
               else
               {
            	   // Each lock is released only if it is held, and Throwable is caught so a
            	   // failing unbind still leaves the toggle usable.
            	   try 
            	   {
            		   if (partial_wake_lock.isHeld()) 
            			   partial_wake_lock.release(); // we're finished with the wake lock.
            		   if (wifilock.isHeld())
            			   wifilock.release();
            		   
                   doUnbindService();
                   // On détruit le service.
                   stopService(new Intent(MainActivity.this, MyService.class));
                	   
            	   } 
                   catch (Throwable t) 
                   {
                       Log.e("MainActivity", "Failed to unbind from the service", t);
                   }
            	   
            
               }
            }
          });
        
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {

        boolean result = true;
  
        // Back while the service runs asks for confirmation: "yes" finishes the activity and "no"
        // keeps it. Returning true consumes the key, and other keys get the default behaviour.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && MyService.isRunning()) 
        {
        	showAlert2(getString(R.string.fermeappsiservicerunning), getString(R.string.Attention),true);
        }
        else 
        {
               //user pressed some other key we don't care about
               result = super.onKeyDown(keyCode, event);
        }    

        return result;
    }
   

    /**
     * Writes the five user fields under fixed keys in the private "My_id_user" file and stores a
     * null photo as "". commit() writes synchronously and returns whether the write succeeded.
     */
    public static boolean saveArrayiduser(Context mContext,  String mycodeuser,String myuserid, String nom, String prenom,Uri myphoto) 
    {
        // declare the SharedPreferences
        SharedPreferences prefs;
        // obtain the shared Preferences
        prefs = mContext.getSharedPreferences("My_id_user", Context.MODE_PRIVATE);
 
        // obtain the Editor
        SharedPreferences.Editor mEdit1 = prefs.edit();
       
        // set the new values
        mEdit1.putString("my_code_user", mycodeuser);
        mEdit1.putString("my_id_user", myuserid);
        mEdit1.putString("my_nom_user", nom);
        mEdit1.putString("my_prenom_user", prenom);
        
        if (myphoto!=null)
         mEdit1.putString("my_photo_user", myphoto.toString());
        else
         mEdit1.putString("my_photo_user", "");
        
        // commit the edits!
        return mEdit1.commit();
    }

    /**
     * Returns "" when nothing has been saved yet. The four loaders below follow the same pattern
     * with their own keys.
     */
    public static String loadMycodeUser(Context mContext) 
    {
    
        // obtain the shared Preferences
       
        return mContext.getSharedPreferences("My_id_user", Context.MODE_PRIVATE).getString("my_code_user", "");

    }

    public static String loadMyidUser(Context mContext) 
    {
    
        // obtain the shared Preferences
       
        return mContext.getSharedPreferences("My_id_user", Context.MODE_PRIVATE).getString("my_id_user", "");

    }
    
    public static String loadMyNomeuser(Context mContext) 
    {
    
        // obtain the shared Preferences
       
        return mContext.getSharedPreferences("My_id_user", Context.MODE_PRIVATE).getString("my_nom_user", "");

    }
    
    public static String loadMyPrenomUser(Context mContext) 
    {
    
        // obtain the shared Preferences
       
        return mContext.getSharedPreferences("My_id_user", Context.MODE_PRIVATE).getString("my_prenom_user", "");

    }
    
    public static String loadMyUriPhoto(Context mContext) 
    {
    
        // obtain the shared Preferences
       
        return mContext.getSharedPreferences("My_id_user", Context.MODE_PRIVATE).getString("my_photo_user", "");

    }
    
	/**
	 * Single-button alert that cannot be cancelled, so the user must press OK. When fermer_app is
	 * true, OK also finishes the activity.
	 */
	private void showAlert(String message, String title, final boolean fermer_app)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setTitle(title);
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
				if (fermer_app)
				   finish();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}
    
	/**
	 * Yes/no version of showAlert: "yes" dismisses and finishes if fermer_app is set, while "no"
	 * only dismisses.
	 */
	private void showAlert2(String message, String title, final boolean fermer_app)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setTitle(title);
		builder.setPositiveButton(getString(R.string.oui), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
				if (fermer_app)
				  finish();
			}
		});
		builder.setNegativeButton(getString(R.string.non), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	// Met à jour chaque seconde les indicateurs réseau, GPS et service
	private class MyTimerTask extends TimerTask 
	{
	    /**
	     * Runs on the Timer's thread, so all view updates are posted to the UI thread.
	     */
	    @Override
	    public void run() 
	    {
	      runOnUiThread(new Runnable() 
	      {
	          public void run() 
	          {
	              
	            // The text calls below overwrite each other, so the last one that applies wins.
	            // Network down and GPS up leaves the network message; network up and GPS down
	            // shows the GPS message; both down shows the combined message.
	            boolean checkinternet = CheckInternetConnection(MainActivity.this);
	            
	            if (checkinternet) 
		        {
		        	actualise_etatreseau(true);
		        }
		        else
		        {
		        	actualise_etatreseau(false);
		        	String temp2 = getString(R.string.pbconnexioninternet);
		        	// The "searching" suffix appears only while the service runs and has not yet
		        	// reported a non-zero position.
		        	if (!localisation_gps_ok)
		        		if (MyService.isRunning())
		        	        temp2 = temp2 + " - " + getString(R.string.gpsenrecherche);
		        	textViewInfoEtat.setText(temp2);
		        }
	          
		        boolean checkgps = CheckGPS(MainActivity.this);
		        
		        if (checkgps) 
		        {
		        	actualise_etatgps(true);
		        }
		        else
		        {
		        	actualise_etatgps(false);
		        	textViewInfoEtat.setText(getString(R.string.pbconnexiongps));
		        }
		        
		        if ((!checkgps) && (!checkinternet))
		        	textViewInfoEtat.setText(getString(R.string.pbconnexioninternetetgps));  
		        
		        // Both checks passing shows the system-OK text, plus the same "searching" suffix
		        // rule as above.
		        if (checkgps && checkinternet)
		        {
		        	String temp2 = getString(R.string.systemeok);
		        	if (!localisation_gps_ok)
		        		if (MyService.isRunning())
		        	        temp2 = temp2 + " - " + getString(R.string.gpsenrecherche);
		        	textViewInfoEtat.setText(temp2);
		        }
		    	
		        // The service icon follows MyService.isRunning() on every tick, whatever the
		        // toggle shows.
		        if (MyService.isRunning())
		        	actualise_etatservice(true);
		        else
		        	actualise_etatservice(false);
		        
	          }
	      });
	    }
	}
   
	/**
	 * Returns false for a null context, a missing ConnectivityManager or no active network. A
	 * network that is still connecting counts as connected.
	 */
	public static boolean CheckInternetConnection(Context context) 
    { 
	    boolean retour = false;

        if (context != null) 
        { 
         // Récupération du service permettant de manipuler les paramètres de la couche réseau de l'appareil 
         ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
         
         if (cm != null) 
         { 
          // Récupération des informations via ce service
          final NetworkInfo netInfo = cm.getActiveNetworkInfo();
            
          // Si les informations sont intactes ... 
          if (netInfo != null) 
          { 
           // Et celui-ci est connecté ou en cours de connexion
           retour = netInfo.isConnectedOrConnecting();
          } 
         } 
        }

        return retour;  
    }
	
	/**
	 * Returns true only when the GPS provider is enabled, which is a settings check and not a
	 * position fix. A null context returns false.
	 */
	public boolean CheckGPS(Context context) 
    { 
	    boolean retour = false;

        if (context != null) 
        { 
         // Récupération du service 
         LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE); 

         if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) 
         { 
          retour = true; 
         } 
         else
         { 
          retour = false; 
         } 
        }   
        return retour;   
    }
	
	// Permet de savoir depuis une autre classe si l'activité a déjà été affichée :
	public static boolean isRunning() {
	    return isRunning;
	}
    
	
	/**
	 * The network, GPS and service icons all use this rule: a green star when the state is true, a
	 * warning icon otherwise.
	 */
	private void actualise_etatreseau(boolean etat)
	{
		
		if (etat)
		{
			ImageViewEtatReseau.setImageResource(R.drawable.star_green);
		}
		else
		{
			ImageViewEtatReseau.setImageResource(R.drawable.warning);
		}
		
	}
	
	
	private void actualise_etatgps(boolean etat)
	{
		
		if (etat)
		{
			ImageViewEtatGPS.setImageResource(R.drawable.star_green);
		}
		else
		{
			ImageViewEtatGPS.setImageResource(R.drawable.warning);
		}
		
		
	}
	
	private void actualise_etatservice(boolean etat)
	{
		
		if (etat)
		{
			ImageViewEtatService.setImageResource(R.drawable.star_green);
		}
		else
		{
			ImageViewEtatService.setImageResource(R.drawable.warning);
		}
		
	}
	
}
