/*
 * Tracks a list of users and the device on a map. A polling thread posts all user codes to a
 * server every five seconds and hands the reply to showUpdate on the UI thread, which turns
 * eight-field rows into user markers. A bound service sends the device fix as message 5; this
 * redraws the own marker, recenters or zooms, and half a second later starts or stops the distance
 * alarm from flags in the Global object. onResume restores settings, rebuilds overlays unless only
 * paused, starts and binds the service, takes locks and starts the polling thread and a one-second
 * status timer. onPause stops the timer and thread and saves settings.
 */
package fr.welnora.localllight;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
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
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Fields are read and written on the UI thread, except that the polling thread reads demandeinfo
 * and listuser and writes result, which showUpdate reads after the thread posts it.
 */
public class TrackMap extends MapActivity {
	/**
	 * Tags label the locks made in onResume; all three wake locks share the first tag.
	 */
	private static final String WAKE_LOCK_TAG = "MyLightLockTag";
	private static final String WIFI_LOCK_TAG = "MyWifitLockTag";
	
    TapControlledMapView mapView; 
    /**
     * Screen density read in onCreate, used to turn 25 dp into pixels for the balloon offset; at
     * density 2.0, 25 dp is 50 px.
     */
    float SCALE;
    
    Drawable drawable;
    /**
     * Holds at most one item, the device marker, because refreshoverlayitem_myposition empties it
     * before adding each new fix.
     */
    SimpleItemizedOverlay itemizedOverlay_myposition;
    /**
     * Circle overlay, rebuilt on each full resume with whatever balloon offset is current at that
     * moment.
     */
    SimpleItemizedOverlaycercle itemizedOverlay_cercle;
    /**
     * Drawing view placed in the radar frame, which is shown or hidden by the grid toggle.
     */
    SimpleItemizedOverlayradar itemizedOverlay_radar;
    /**
     * Markers for the users in the last server reply; the overlay is also handed to appState.
     */
    SimpleItemizedOverlay itemizedOverlay_userposition;
    
    
    TextView textViewInfogenerale;
    TextView TextViewInfouseractif;
    LinearLayout layoutparametrestrackmap;
    
    //Button alerte
    Button buttonstopalerte;
    Button button_alerte;
    
    SeekBar SeekBarconsignedistance;
    SeekBar SeekBarconsignedistancekm;
    TextView textViewconsignedistance; 
    ToggleButton ToggleButtonWakeLock;
    ToggleButton ToggleButtonalertedistance;
    EditText editTextdistance;
    
    
    private PowerManager.WakeLock dimWakeLock;
    private PowerManager.WakeLock screenWakeLock;
    private PowerManager.WakeLock partial_wake_lock;   
    private WifiManager.WifiLock wifilock = null;
    
    Global appState;
    /**
     * Polling thread, recreated by initthread on each resume because a finished Thread cannot be
     * started again.
     */
    private Thread FindallpositionInBDD;
    
    /**
     * Status timer; onResume replaces it and onPause cancels it, since a cancelled Timer cannot
     * schedule new tasks.
     */
    private Timer timer = new Timer();
    
    
    List <Overlay> mapOverlays;
    
    /**
     * Loop flag for the polling thread and guard in showUpdate; onPause clears it so the loop ends
     * and updates posted after the pause are ignored.
     */
    boolean demandeinfo=true;  
    /**
     * Last server reply; the thread sets "-2" before each request and leaves it when the request
     * fails, and showUpdate treats "-2" as no reply.
     */
    String result="";
    /**
     * Code from the launching intent, sent to the service right after it connects.
     */
    String mon_code="";
    ArrayList<String> listuser=new ArrayList<String>();
    /**
     * Rows kept from the last reply; each row holds the eight fields listed in showUpdate.
     */
    ArrayList<String[]> listelocation_user_returned_from_db; 
    /**
     * Consecutive polls without a reply; the fifth one clears the user markers and resets the
     * count.
     */
    int erreurcount=0; 

    /**
     * Set as soon as bindService is called, before the connection exists; mService stays null
     * until onServiceConnected.
     */
    boolean mIsBound;
    Messenger mService = null;
    
    /**
     * Alarm player, created on demand in play_alarme and set back to null by stop_play_alarm and
     * onPause.
     */
    MediaPlayer mp;
    
    /**
     * Follows the alert toggle for the alarm check; show_itemizedOverlay_myposition copies the
     * toggle into it on each shown fix.
     */
    boolean Affiche_alerte_distance=false;
    
    private Handler mHandler;
    
    /**
     * Pixel distance between a marker point and its balloon; starts at 65 and is recomputed from
     * the marker height when the position overlays are created.
     */
    private int offsetbaloon=65;
    
    /**
     * Follows the show-my-position toggle; message 5 reads it to decide whether to draw the device
     * marker.
     */
    boolean affichermaposition;
    
    
    ToggleButton ToggleButtonAffichermaposition;

    ToggleButton ToggleButtoncarteplan;
    ToggleButton ToggleButtoncartesatelite;
    ToggleButton ToggleButtoncartegrille;
    ToggleButton toggleButtonzoomtoall;
    ToggleButton toggleButtoncentertome;
    
    
    //parametres son alarme
    ArrayList<Integer> songIds;
    Spinner spinner_choix_son;
    int typealarmesonore =1;
    
    
    /**
     * True between onPause and onStop, so a resume after a mere pause keeps the existing overlays
     * while a resume after onStop rebuilds them.
     */
    boolean pause_only=false;
    
    
    /**
     * Whether the last fix from the service was non-zero; reset on resume, and the status timer
     * shows the searching text while it is false.
     */
    boolean localisation_gps_ok=false;
    
    /**
     * Lets the looping alarm start once per alert episode; cleared when the alarm starts and set
     * again when the alert ends.
     */
    boolean firstalarm=true;
    

 /** Called when the activity is first created. */
 @Override
 public void onCreate(Bundle savedInstanceState) {
 super.onCreate(savedInstanceState);
 
    setContentView(R.layout.trackmap);
    
    // The cast relies on Global being the application class; appState carries state shared with
    // the overlay classes.
    appState = ((Global)getApplicationContext());
    
    // restoreMe has an empty body, so nothing is restored from the bundle; initParameter commits
    // an empty edit, leaving the stored settings unchanged.
    restoreMe(savedInstanceState);
    initParameter(this);
    
    // A fresh activity must build its overlays on its first onResume.
    pause_only=false;
    
    //recupere la densite d'écran
    SCALE = this.getBaseContext().getResources().getDisplayMetrics().density;
    

  textViewInfogenerale = (TextView) findViewById(R.id.textViewInfogenerale);
  TextViewInfouseractif = (TextView) findViewById(R.id.TextViewInfouseractif);
  
  
  //button alerte
  button_alerte = (Button) findViewById(R.id.ButtonAlerte);
  // Hidden until the distance alarm fires in refreshoverlayitem_myposition.
  button_alerte.setVisibility(View.GONE);
  
  //Button Home
  Button ButtonHome = (Button) findViewById(R.id.buttonHome);
  // Returns to the main screen and finishes this one; the service is not stopped here.
  ButtonHome.setOnClickListener(
    new View.OnClickListener() {
        public void onClick(View v) { 
            Intent myIntent = new Intent(v.getContext(), MainActivity.class);
            startActivity(myIntent);
            finish();
        }
    });  
  
  //Stop alerte
  buttonstopalerte = (Button) findViewById(R.id.buttonstopalerte);
  // Shown by play_alarme when a sound starts and hidden again by stop_play_alarm.
  buttonstopalerte.setVisibility(View.GONE);
  buttonstopalerte.setOnClickListener(
	      new View.OnClickListener() {
	          public void onClick(View v) {
          	stop_play_alarm();
            }
          });
  
  
  //Acces aux parametres
  layoutparametrestrackmap =(LinearLayout) findViewById(R.id.layoutparametrestrackmap);
  // The panel starts hidden; this button opens it, and the return button or the back key closes
  // it.
  layoutparametrestrackmap.setVisibility(View.GONE);
  Button Buttonparametres = (Button) findViewById(R.id.ButtonParametres);
  Buttonparametres.setOnClickListener(
          new View.OnClickListener() {
              public void onClick(View v) {
                  layoutparametrestrackmap =(LinearLayout) findViewById(R.id.layoutparametrestrackmap);
                  if (layoutparametrestrackmap.getVisibility()==View.GONE) {
                      layoutparametrestrackmap.setVisibility(View.VISIBLE);
                  }
               }
          });
  
  Button Buttonretourparametres = (Button) findViewById(R.id.ButtonRetourParametres);
  Buttonretourparametres.setOnClickListener(
          new View.OnClickListener() {
              public void onClick(View v) {
                  layoutparametrestrackmap =(LinearLayout) findViewById(R.id.layoutparametrestrackmap);
                  if (layoutparametrestrackmap.getVisibility()==View.VISIBLE) {
                      layoutparametrestrackmap.setVisibility(View.GONE);
                  }
               }
          });
  
  

  ////affichage / mon position
  ToggleButtonAffichermaposition = (ToggleButton) findViewById(R.id.ToggleButtonAffichermaposition);
  // Unchecking hides the device marker at once and turns the alert off; checking only sets the
  // flag, and the marker returns with the next fix message from the service.
  ToggleButtonAffichermaposition.setOnClickListener(
          new View.OnClickListener() {
              public void onClick(View v) {
            	  if (!ToggleButtonAffichermaposition.isChecked()) {
            		  affichermaposition=false;
            		  hide_itemizedOverlay_myposition();
            	  } else {
            		  affichermaposition=true;
            	  }
              }
           });
  
  
  
  
  /////affichage/zoom tout
   toggleButtonzoomtoall = (ToggleButton) findViewById(R.id.toggleButtonzoomtoall);
   // Zoom-to-all and center-on-me exclude each other: clicking either one unchecks the other.
   toggleButtonzoomtoall.setOnClickListener(
           new View.OnClickListener() {
               public void onClick(View v) {
              	 toggleButtoncentertome.setChecked(false);
               }
            });
  
  
   /////affichage/centre sur moi
   toggleButtoncentertome = (ToggleButton) findViewById(R.id.toggleButtoncentertome);
   toggleButtoncentertome.setOnClickListener(
           new View.OnClickListener() {
               public void onClick(View v) {
              	 toggleButtonzoomtoall.setChecked(false);
               }
            });
  
  
  ////affichage / cartes plan /satelite /grille
   ToggleButtoncarteplan = (ToggleButton) findViewById(R.id.toggleButtoncarteplan);
   // The map mode follows the button that was clicked, not its new checked state, and the other
   // button is unchecked.
   ToggleButtoncarteplan.setOnClickListener(
          new View.OnClickListener() {
              public void onClick(View v) {
               ToggleButtoncartesatelite.setChecked(false);
               mapView.setSatellite(false);
              }
          });
   
   
   ToggleButtoncartesatelite = (ToggleButton) findViewById(R.id.ToggleButtoncartesatelite);
   ToggleButtoncartesatelite.setOnClickListener(
           new View.OnClickListener() {
               public void onClick(View v) {
                ToggleButtoncarteplan.setChecked(false);  
                mapView.setSatellite(true);
               }
           });
  
  
   // The grid is the radar frame, shown or hidden with the toggle state.
   ToggleButtoncartegrille = (ToggleButton) findViewById(R.id.ToggleButtonGrille);
   ToggleButtoncartegrille.setOnClickListener(
          new View.OnClickListener() {
              public void onClick(View v) {
            	  if (ToggleButtoncartegrille.isChecked()) {
            		  toggle_grille(true);
            	  } else {
            		  toggle_grille(false);
            	  }
             }
          });
   
   
   
  //Wakelock ecran 
  ToggleButtonWakeLock = (ToggleButton) findViewById(R.id.ToggleButtonWakeLock);
  //mantien l'ecran allume si  ToggleButtonWakeLock is checked 
  ToggleButtonWakeLock.setOnClickListener(
          new View.OnClickListener() {
              // The two locks are created in onResume, which runs before any click. Release checks
              // isHeld because the locks may never have been acquired, for example when the toggle
              // was restored unchecked.
              public void onClick(View v) {
                  if (ToggleButtonWakeLock.isChecked())
                  {
                      // Lock the wakelocks to keep the device powered on.
                      dimWakeLock.acquire();
                      screenWakeLock.acquire();
                  } else { 
                	  if (dimWakeLock.isHeld()) {
                		  dimWakeLock.release();
                	  }
                	  if (screenWakeLock.isHeld()) {
                		  screenWakeLock.release();
                	  }
                  }
              }
          });
  
  
  
 
   

   ////recupere la liste des utilisateurs
   Bundle extras = getIntent().getExtras();
   // The polling thread reads the last entry of listuser, so the caller is expected to pass at
   // least one user.
   if(extras !=null) {
	    mon_code= extras.getString("mon_code");
	    listuser=extras.getStringArrayList("listeuser");
	} 
   
   //alarme seuil distance
   Affiche_alerte_distance=false;
   // Alerts start off. restoreParameter may check the toggle later, but the flags follow it only
   // on the next shown fix or on a click.
   appState.setAffichealertedistance(false);
   ToggleButtonalertedistance = (ToggleButton) findViewById(R.id.ToggleButtonalertedistance);
   ToggleButtonalertedistance.setOnClickListener(
          new View.OnClickListener() {
              public void onClick(View v) {
                  // Unchecking also silences a running alarm at once, without waiting for the next
                  // fix.
                  if (ToggleButtonalertedistance.isChecked()) {
                	  Affiche_alerte_distance=true;
                          appState.setAffichealertedistance(true);
                  } else {
                	  Affiche_alerte_distance=false;
                      appState.setAffichealertedistance(false);
                      stop_play_alarm();
                  }
              }
           });
   
   ////EditText distance en metre
   editTextdistance = (EditText) findViewById(R.id.editTextdistance);
	   editTextdistance.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // On Done, empty text is stored as 0 and shown as "0"; other text goes through
		        // Integer.parseInt, which throws on anything that is not a whole number in int
		        // range, such as "2147483648". Returning false lets the default Done handling run
		        // as well.
		        if ((actionId == EditorInfo.IME_ACTION_DONE) && (v == editTextdistance)){
		        	String temp= editTextdistance.getText().toString();
		        	if (temp.equals("")) {
		        		appState.setdistance_alerte(0);
		        		editTextdistance.setText("0");
		        	} else {
		        		appState.setdistance_alerte(Integer.parseInt(editTextdistance.getText().toString()));
		        	}
		        }
		        return false;
		    }
		});
   
   
   
   editTextdistance.setOnFocusChangeListener(new View.OnFocusChangeListener() {
           public void onFocusChange(View v, boolean hasFocus) {
                // Same rule when the field loses focus, so a value typed without pressing Done is
                // still stored.
                if (!hasFocus) {
                    if (v == editTextdistance) {
                    	String temp= editTextdistance.getText().toString();
    		        	if (temp.equals("")) {
    		        		editTextdistance.setText("0");
    		        		appState.setdistance_alerte(0);
    		        	} else {
    		        		appState.setdistance_alerte(Integer.parseInt(editTextdistance.getText().toString()));
    		        	}
                    }
                }
            }
        });
   
   //Initilise la liste des sons d'alarme
   songIds = new ArrayList<Integer>();
   // Spinner position p plays songIds.get(p - 1) and position 0 means no sound, so position 1
   // plays alarme1 and position 6 plays alarme6.
   songIds.add( R.raw.alarme1 );
   songIds.add( R.raw.alarme2 );
   songIds.add( R.raw.alarme3 );
   songIds.add( R.raw.alarme4 );
   songIds.add( R.raw.alarme5 );
   songIds.add( R.raw.alarme6 );
   
   //son d'alerte
   spinner_choix_son = (Spinner) findViewById(R.id.spinnerChoixson);
   ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.song_array, android.R.layout.simple_spinner_item);
   adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
   spinner_choix_son.setAdapter(adapter);
   // Default choice; onResume replaces it with the saved position.
   spinner_choix_son.setSelection(1);

   
   //test son
   Button buttonplayson = (Button) findViewById(R.id.buttonPlaySon);
   buttonplayson.setOnClickListener(
           new View.OnClickListener() {
               public void onClick(View v) {
            	   // The test stops any current sound first, then plays once without looping.
            	   stop_play_alarm();
            	   play_alarme(false);
               }
            });
   
   
///////////////// parametre maps ////////////////////////////////////////////////   
   
    mapView = (TapControlledMapView) findViewById(R.id.mapview);  // use the custom MapView class
    this.mapView.setBuiltInZoomControls(false);
    // Satellite is only the starting mode; restoreParameter sets the saved one on resume.
    mapView.setSatellite(true);
    
    mapView.setOnSingleTapListener(new OnSingleTapListener(){
    
    @Override
    public boolean onSingleTap(MotionEvent e) {
        // A tap on the map closes the balloons of both marker overlays; returning true consumes
        // the tap.
        if (itemizedOverlay_myposition!=null) {
        	itemizedOverlay_myposition.hideAllBalloons();
        }
        if (itemizedOverlay_userposition!=null) {
        	itemizedOverlay_userposition.hideAllBalloons();
        }
    return true;
    }
    });
    
    mapView.setOnLongPressListener(new OnLongPressListener(){
        
        @Override
        public boolean onLongPress(MotionEvent p) {
        // Long presses are consumed and do nothing.
        return true;
        }
    });
    
    
    firstalarm=true;

   }
 
 @Override
 public boolean onKeyDown(int keyCode, KeyEvent event) 
 {
     // With the service running, back asks whether to stop it; the key is consumed so the screen
     // stays until the user answers, and the dialog buttons close the activity.
     if ((keyCode == KeyEvent.KEYCODE_BACK) && MyService.isRunning() && layoutparametrestrackmap.getVisibility()==View.GONE)
     {
	   showAlert(getString(R.string.fermetracksiservicerunning),getString(R.string.Attention));
	   return true;
   } else  if ((keyCode == KeyEvent.KEYCODE_BACK) && layoutparametrestrackmap.getVisibility()==View.VISIBLE)
   {
	   // With the panel open, back only closes the panel, even while the service is running.
	   layoutparametrestrackmap.setVisibility(View.GONE);
	   return true; 
   } else {
    return super.onKeyDown(keyCode, event);
   }
 }


 
 
 
 
 /**
  * Looks up the contact's PHOTO_ID, then reads that row's photo blob from the Data table and
  * decodes it. Returns null for a null URI, a contact without a photo, an empty cursor or any
  * exception. managedQuery ties the cursors to the activity lifecycle. It is called for each
  * marker on every refresh, so each poll repeats these queries.
  */
 public Bitmap getPhoto(Uri uri) {
	    if (uri == null) return null;
	    Bitmap photobitmap = null;
	    try {

	        Cursor cc = managedQuery(uri, new String[]{ android.provider.ContactsContract.Contacts.Photo.PHOTO_ID }, null, null, null);

	        if(cc.moveToFirst()){
	            String photoId = cc.getString(cc.getColumnIndex(android.provider.ContactsContract.Contacts.Photo.PHOTO_ID));

	            if(photoId != null){
	                Cursor photo = managedQuery(
	            	android.provider.ContactsContract.Data.CONTENT_URI,
	            	new String[] {
	            		android.provider.ContactsContract.CommonDataKinds.Photo.PHOTO
	            	},
	            	android.provider.ContactsContract.Data._ID + "=?",
	            	new String[] {
	            		photoId
	            	},
	            	null
	                );

	                if (photo.moveToFirst()) {
	                byte[] photoBlob = photo.getBlob(photo.getColumnIndex(
	            	android.provider.ContactsContract.CommonDataKinds.Photo.PHOTO
	                ));
	                photobitmap = BitmapFactory.decodeByteArray(photoBlob, 0, photoBlob.length);
	                }
	                startManagingCursor(photo);
	            }
	        }
	    }
	    catch (Exception e) {
	    	photobitmap = null;
	     }
	    

	    return photobitmap;

	    
	}
 

/**
 * Gere le marker perso
 * @param latitude
 * @param longitude
 * @param precision
 * @param altitude
*/  
 public void refreshoverlayitem_myposition(float latitude,float longitude,String precision,String altitude)
 {
  // Focus is read before removeOverlayAll so the balloon can be reopened on the replacement item.
  boolean itemfocused=false;
  if (itemizedOverlay_myposition.getLastFocusedIndex()>=0) itemfocused=true;
  // Degrees become integer microdegrees, e.g. 48.8566 becomes about 48856600; the float argument
  // limits precision to roughly seven significant digits.
  GeoPoint point = new GeoPoint((int)(latitude * 1E6),(int)(longitude * 1E6));
  itemizedOverlay_myposition.removeOverlayAll(); 
  MyOverlayItem overlayItem = new MyOverlayItem(point, getString(R.string.moi), null, "Long : "+point.getLongitudeE6()/1E6,"Lat : "+point.getLatitudeE6()/1E6,getString(R.string.precision)+" "+precision,getString(R.string.altitude)+" "+altitude,null,appState.getmyuserphotoUri(),getPhoto(appState.getmyuserphotoUri()));
  // Stored in appState so getdistance can measure user distances from it.
  appState.setMyPositionOverlayItem(overlayItem);
  itemizedOverlay_myposition.addOverlay(overlayItem);
  if (itemfocused) itemizedOverlay_myposition.setFocus(overlayItem);
  // Recentering happens only with center-on-me checked, zoom-to-all unchecked and no info display
  // in progress according to appState.
  if (!toggleButtonzoomtoall.isChecked() && toggleButtoncentertome.isChecked() && !appState.getAffichageInfoEnCours()) {
   goToMyLocation(overlayItem.getPoint());
  }
  mapView.postInvalidate();
  
  // A separate local Timer, not the status timer field, so onPause does not cancel it. After 500
  // ms it checks the alert on the UI thread, where the widgets may be touched.
  Timer timer = new Timer();
 	 timer.schedule(new TimerTask() {
    			@Override
    			public void run() {
    				runOnUiThread(new Runnable() {
    					@Override
    					public void run() {
    						// The looping alarm and its button start once per alert episode. The
    						// else branch runs whenever the alert is off or not enabled; it stops
    						// any sound, including one from the test button, and re-arms
    						// firstalarm.
    						if (appState.getEnAlerte() && Affiche_alerte_distance) {
    							if (firstalarm) {
    								play_alarme(true);
    								button_alerte.setVisibility(View.VISIBLE);
    								firstalarm=false;
    							}
    							
    						} else {
    							stop_play_alarm();
    							button_alerte.setVisibility(View.GONE);
    							firstalarm=true;
    						}
    					}
    				});
    			}
		}, 500);
  
 }
 
 public void play_alarme(boolean loop) {	    
	    // The player is made on first use with the sound selected at that moment; spinner position
	    // 0 returns without sound.
	    if (mp==null) {
	    	int typealarmesonore=spinner_choix_son.getSelectedItemPosition(); 
	    	if (typealarmesonore==0) return;
			mp = MediaPlayer.create(this, songIds.get(typealarmesonore-1));
	    }	
	    // A player that is already playing keeps its current looping mode; one that has finished a
	    // single pass is started again with the new mode.
	    if (!mp.isPlaying()) {
	      mp.setOnCompletionListener(
	    		    new MediaPlayer.OnCompletionListener() {
	    		      public void onCompletion(MediaPlayer mp) {
	    		      }
	    		    });
	      mp.setLooping(loop);
	      mp.start();
	      buttonstopalerte.setVisibility(View.VISIBLE);
	    }
	    
 }
 
 public void stop_play_alarm() {
	 // Hides the stop button too; with no player, only the button changes.
	 buttonstopalerte.setVisibility(View.GONE);
	 if (mp!=null) {
	     mp.stop();
		 mp.release();
		 mp=null; //permet de recharger le son au prochain play_alarme
	 }
 }
 
 
 /**
  * Returns metres from the device item in appState to the given point using Location.distanceTo,
  * or 0 when there is no device marker. Points 0.001 degree of latitude apart give about 111 m.
  */
 public double getdistance(GeoPoint point) {
	 double distance=0;
	 if (itemizedOverlay_myposition.size()>0) {
		 if (appState.getMyPositionOverlayItem()!=null) {
			 GeoPoint myposition=appState.getMyPositionOverlayItem().getPoint();
			 Location locationA = new Location("point A");
			 locationA.setLatitude(Double.valueOf(myposition.getLatitudeE6())/1E6);
			 locationA.setLongitude(Double.valueOf(myposition.getLongitudeE6())/1E6);
			 Location locationB = new Location("point B");
			 locationB.setLatitude(Double.valueOf(point.getLatitudeE6())/1E6);
			 locationB.setLongitude(Double.valueOf(point.getLongitudeE6())/1E6);
			 distance = locationA.distanceTo(locationB);
			 return distance;
		 } 
	 }
	return distance;
 }
 
 
 
 
/**
 * Gere les markers de la liste des utilisateurs
 * 
 * @param userlist0
 */  
 public void refreshoverlayitem_userposition(ArrayList<String[]> userlist0)
 {
  

  //Se souvient du dernier item que l'on a cliqué
  int overlayindextempfocused=itemizedOverlay_userposition.getLastFocusedIndex();
  // The focused item is remembered by its title, "name firstname", because its index changes when
  // the overlay is refilled; with an empty new list no focus is restored.
  String tempnomprenomfocused = null;
  if (overlayindextempfocused>=0 && userlist0.size()>0) {
	  OverlayItem item=itemizedOverlay_userposition.getItem(overlayindextempfocused);
	  tempnomprenomfocused=item.getTitle();
  }
  
  itemizedOverlay_userposition.removeOverlayAll();
  //Place les markers
  for (int i = 0; i < userlist0.size(); i++) { 
   
   //Coordonnées du markers suivant
   float latitude = Float.parseFloat(userlist0.get(i)[4]);
   // Field 4 is latitude and field 3 is longitude; parseFloat throws on text that is not a number.
   float longitude = Float.parseFloat(userlist0.get(i)[3]);
   GeoPoint point = new GeoPoint((int)(latitude * 1E6),(int)(longitude * 1E6));
   String code_a_chercher=userlist0.get(i)[0];
   Uri Uribadge = null;
   for (int j=0;j<listuser.size();j++)
   {
	   String [] code_listuser = listuser.get(j).split("\n");
	   if (code_a_chercher.equals(code_listuser[1])) {
		   //Charge l'image
		   if (code_listuser[2] != null) {
			   String [] trouveuri=code_listuser[2].split("=");
			   if (trouveuri.length>1) {
				   Uribadge=Uri.parse(trouveuri[1]);
			   } else {
				   Uribadge=null;
			   }
		   } else {
			   Uribadge=null;
		   }
	   }
	   
   }
   
   //calcule et formate la distance par rapport à ma derniere position
   String distance;
   double distance_double=getdistance(point);
   
   // A distance of 0, which getdistance also returns when there is no device marker, is shown as
   // "-"; otherwise it is rounded to whole metres, e.g. 123.6 becomes "124".
   if (distance_double>0){
	   distance=String.format("%1.0f",distance_double);
   } else {
	   distance="-";
   }
   
   //Place un overlayitem sur la carte
   MyOverlayItem overlayItem = new MyOverlayItem(point,userlist0.get(i)[1]+" "+userlist0.get(i)[2],null,"Long : "+point.getLongitudeE6()/1E6,"Lat : "+point.getLatitudeE6()/1E6,getString(R.string.precision)+" "+userlist0.get(i)[6],getString(R.string.altitude)+" "+userlist0.get(i)[5],getString(R.string.distancepp)+" "+distance,Uribadge,getPhoto(Uribadge));
   itemizedOverlay_userposition.addOverlay(overlayItem);
  }
  
  //replace le focus sur le tempnomprenomfocused precedemment trouvé
  if (tempnomprenomfocused != null) {
	  // Focus is set on every item whose title matches, so with two users of the same name the
	  // last one ends up focused.
	  for (int i = 0; i < itemizedOverlay_userposition.size(); i++) { 
		  MyOverlayItem overlayItem = itemizedOverlay_userposition.getItem(i);
		  if (overlayItem.getTitle().equals(tempnomprenomfocused)) {
			  itemizedOverlay_userposition.setFocus(overlayItem);
		  }  
	  }
  }
  //enregistre le userlist dans l'appstate
  appState.setUserlist(userlist0);
  
  mapView.postInvalidate(); 
  
  //verification utilisateur inactif
  String info_user_actif="";
  // Lists each tracked user whose code is absent from this reply, e.g. "A : inactif - B :
  // inactif"; an empty list names them all. Rows that showUpdate dropped as not "actif" or at 0,0
  // count as absent too.
  for (int j=0;j<listuser.size();j++)
  {
	   String [] code_listuser = listuser.get(j).split("\n");
	   boolean item_actif=false;
	   for (int i = 0; i < userlist0.size(); i++) { 
		   String code_a_chercher=userlist0.get(i)[0];
		   if (code_a_chercher.equals(code_listuser[1])) {
			   item_actif=true;
		   }
	   }
	   if (!item_actif) {
		   if (info_user_actif.equals("")) {
			   info_user_actif=info_user_actif+code_listuser[0]+" : inactif";
		   } else {
			   info_user_actif=info_user_actif+" - "+code_listuser[0]+" : inactif";
		   }
	   }
  }
  TextViewInfouseractif.setText(info_user_actif);

 }
 
 
 //Affiche une iformation
 public void donneInfo(int i){
  // Debug toast showing the number passed in.
  Toast.makeText(TrackMap.this, "i="+i,Toast.LENGTH_LONG).show();
 }
 
 
 //Place le marker sur la position de l'utilisateur
 public void goToMyLocation(GeoPoint myLocationGeoPoint)
 {
  // A null point is ignored; animateTo pans without changing the zoom.
  if (myLocationGeoPoint != null) {
   mapView.getController().animateTo(myLocationGeoPoint); 
  }
 }
 
 
 /**
 * Dessine une grille dans le frame radar
 */ 
private void create_itemizedoverlay_radar()
{
	// The radar frame is emptied and given a fresh drawing view, then shown or hidden to match the
	// grid toggle that restoreParameter has just set.
	FrameLayout Radar = (FrameLayout) findViewById(R.id.radar);
	Radar.removeAllViews();
	itemizedOverlay_radar = new SimpleItemizedOverlayradar(this,Radar);
	Radar.addView(itemizedOverlay_radar);
	
   if (ToggleButtoncartegrille.isChecked()) {
	   toggle_grille(true);
   } else {
	   toggle_grille(false);
   }
   
}

private void toggle_grille(boolean b) {
	FrameLayout Radar = (FrameLayout) findViewById(R.id.radar);
	if (b) {
		Radar.setVisibility(View.VISIBLE);
	} else {
		Radar.setVisibility(View.GONE);
	}
}



 
 
 /**
 * Cree l'overlay des cercles autour des positions
 */ 
private void create_itemizedoverlay_cercle()
{
      
 // Uses offsetbaloon as it stands, which is 65 on the first resume, since onResume creates this
 // overlay before the position overlays recompute it.
 drawable = this.getResources().getDrawable(R.drawable.marker_parent);
 itemizedOverlay_cercle = new SimpleItemizedOverlaycercle(drawable,mapView,offsetbaloon,appState);
 
 itemizedOverlay_cercle.setShowClose(true);
 itemizedOverlay_cercle.setShowDisclosure(true);
 itemizedOverlay_cercle.setSnapToCenter(false);

}	


 

 
 
/**
 * Gère le marker de la position de l'utilisateur
 */  

 private void create_itemizedoverlay_myposition()
 {
	  drawable = this.getResources().getDrawable(R.drawable.marker_parent);
	  int markerrec =drawable.getIntrinsicHeight();
	  // The balloon offset is the marker height plus 25 dp, rounded by the added 0.5; a 40 px
	  // marker at density 2.0 gives (int)(40 + 50 + 0.5) = 90.
	  offsetbaloon=(int) (markerrec + (25 * SCALE)+0.5f);
	  itemizedOverlay_myposition = new SimpleItemizedOverlay(drawable,mapView,offsetbaloon,appState,TrackMap.this);
	  itemizedOverlay_myposition.setShowClose(true);
	  itemizedOverlay_myposition.setShowDisclosure(true);
	  itemizedOverlay_myposition.setSnapToCenter(true);
 }
 
/* Gère les markers des autres utilisateurs */
private void create_itemizedoverlay_userposition()
{
 
	 // Same offset rule with the other users' marker; this overlay is also registered in appState.
	 drawable = this.getResources().getDrawable(R.drawable.marker_enfant);
	 int markerrec =drawable.getIntrinsicHeight();
	 offsetbaloon=(int) (markerrec + (25 * SCALE)+0.5f);
	 itemizedOverlay_userposition = new SimpleItemizedOverlay(drawable,mapView,offsetbaloon,appState,TrackMap.this);
	 itemizedOverlay_userposition.setShowClose(true);
	 itemizedOverlay_userposition.setShowDisclosure(true);
	 itemizedOverlay_userposition.setSnapToCenter(true);
     appState.setitemizedOverlay_userposition(itemizedOverlay_userposition);
}



private void hide_itemizedOverlay_myposition() {
    // Turns the alert flags off and clears the shared device item, so getdistance returns 0 and
    // the user distances read "-". It then removes the overlay from the map list and silences the
    // alarm. It is called on every fix while the marker is hidden.
    appState.setAffichealertedistance(false);
	appState.setMyPositionOverlayItem(null);
	itemizedOverlay_myposition.hideBalloon();
	itemizedOverlay_myposition.removeOverlayAll();
	
	   
	mapOverlays.remove(itemizedOverlay_myposition);
	Affiche_alerte_distance=false;
	mapView.postInvalidate();
	
	stop_play_alarm();
}


private void show_itemizedOverlay_myposition() {
	// Resyncs the alert flags with the toggle on each shown fix, which is how a restored toggle
	// takes effect.
	if (ToggleButtonalertedistance.isChecked()) {
  	  Affiche_alerte_distance=true;
            appState.setAffichealertedistance(true);
    } else {
  	  Affiche_alerte_distance=false;
        appState.setAffichealertedistance(false);
         stop_play_alarm();
       }

	// The map list is rebuilt in a fixed order; overlays are drawn in list order, so the circles
	// sit under the device and user markers.
	mapOverlays.removeAll(mapOverlays);
	mapOverlays.add(itemizedOverlay_cercle);
	mapOverlays.add(itemizedOverlay_myposition);
	mapOverlays.add(itemizedOverlay_userposition);
	mapView.postInvalidate();
}

private void zoomtofill() {
	// The 1.5 fit factor widens the span to leave a margin, e.g. a latitude span of 20000
	// microdegrees is requested as 30000.
	double fitFactor=1.5;
	
	 // Acts only with zoom-to-all checked and no info display in progress. The device item and all
	 // user items are copied into a temporary overlay only to get their common span and center.
	 if (toggleButtonzoomtoall.isChecked() && !appState.getAffichageInfoEnCours()) {
		 //Gère le ZooToSpan
		 SimpleItemizedOverlay itemizedOverlay_temp=null;
		 drawable = this.getResources().getDrawable(R.drawable.marker_parent);
		 itemizedOverlay_temp = new SimpleItemizedOverlay(drawable,mapView,offsetbaloon,appState,TrackMap.this);
		//Rempli itemizedOverlay_temp
		if (itemizedOverlay_myposition!=null) 
		{
			if (itemizedOverlay_myposition.size()>0)
	 		{
				itemizedOverlay_temp.addOverlay(itemizedOverlay_myposition.getItem(0));
	 		}
		}
		if (itemizedOverlay_userposition!=null) 
		{
			for(int i = 0; i < itemizedOverlay_userposition.size(); i++) { 	
				itemizedOverlay_temp.addOverlay(itemizedOverlay_userposition.getItem(i));
			}
		}
			
	// With no marker at all, the map is left as it is.
	if (itemizedOverlay_temp.size()>0) {	
		MapController controller = mapView.getController();
		controller.zoomToSpan((int)(itemizedOverlay_temp.getLatSpanE6()*fitFactor),
		 						(int)(itemizedOverlay_temp.getLonSpanE6()*fitFactor));
		controller.animateTo(itemizedOverlay_temp.getCenter());
	 
		mapView.postInvalidate();
	}
 } 
}
 
 
@Override
protected void onSaveInstanceState(Bundle outState) {
     // Nothing extra goes into the bundle; onPause keeps the settings in preferences instead.
     super.onSaveInstanceState(outState);
}

private void restoreMe(Bundle state) {
}



/**
* Check if the service is running.  If the service is running when the
* activity starts, we want to automatically bind to it.
*/
private void CheckIfServiceIsRunning() {
 // Binds when the service already runs; onResume then starts the service and binds again either
 // way.
 if (MyService.isRunning()) {
   doBindService();
 }
}

/** Methods for clients */
private void sendMessageToService(String strvaluetosend) {
 // Sends the string as what 4 with replyTo set so the service can answer. The message is dropped
 // when not bound or not yet connected, and a RemoteException is ignored.
 if (mIsBound) {
	 if (mService != null) {
		 try {
			 //4 : envoi du code au service
			 Message msg = Message.obtain(null, 4, strvaluetosend); 
			 	msg.replyTo = mMessenger;
			 	mService.send(msg);
		 } catch (RemoteException e) { 
			 // Here, the service has crashed even before we were able to connect
		 }
	 }
 }
}  
 
/**
 * Connect to the mService() service implemented in MyService.java
 */
  private ServiceConnection mConnection = new ServiceConnection()
 {
  // On connection the client first registers with what 1, then sends mon_code with what 4, so the
  // registration reaches the service before the code.
  public void onServiceConnected(ComponentName className, IBinder service)
  {
   mService = new Messenger( service);

   try
   {
    //1 : enregistrement du client
    Message msg = Message.obtain(null, 1);
    msg.replyTo = mMessenger;
    mService.send(msg);
    sendMessageToService(mon_code);
   }
   catch (RemoteException e)
   {
    // Here, the service has crashed even before we were able to connect
   }
  }
 public void onServiceDisconnected(ComponentName className)
  {
   // This is called when the connection with the service has been
   // unexpectedly disconnected -- that is, its process crashed.
   mService = null;
  }
 };
  
 /** Use to receive messages from the server (our service) */
 class IncomingHandler extends Handler {
  @Override
  public void handleMessage(Message msg)
  {
   // Runs on the UI thread because mMessenger's handler is created there while the activity is
   // constructed.
   switch (msg.what)
   {
    
   //Position GPS transmise par le service
   case 5:   
	   // Fix data from the service: latitude, longitude and altitude come as doubles and precision
	   // as a float; the last two are turned into text for the balloon.
	   double latitude = msg.getData().getDouble("Latitude");
	   double longitude = msg.getData().getDouble("Longitude");
	   String Altitude = String.valueOf(msg.getData().getDouble("Altitude"));
	   String Precision = String.valueOf(msg.getData().getFloat("Precision"));
	   if (affichermaposition) {
		   // A fix of exactly 0,0 after float conversion means no position yet. show runs before
		   // refresh so the overlay is back in the map list when its item is added, and zoomtofill
		   // runs last so the span includes the item.
		   if (((float) latitude!=0) || ((float) longitude!=0)) {
			   show_itemizedOverlay_myposition();
			   refreshoverlayitem_myposition((float) latitude, (float) longitude,Precision,Altitude);
			   zoomtofill();
			   localisation_gps_ok = true;
		   } else {
			   hide_itemizedOverlay_myposition();
			   localisation_gps_ok = false;
		   }
	   } else {
		   // With the marker turned off, the overlay is hidden on every fix, but the fix still
		   // sets localisation_gps_ok for the status line.
		   hide_itemizedOverlay_myposition(); 
		   if (((float) latitude!=0) || ((float) longitude!=0)) {
			   localisation_gps_ok = true;
		   } else {
			   localisation_gps_ok = false;
		   }   
	   }
	   break;
     
   // Messages 3 and 4 are accepted and ignored.
   case 3:
        break;
   
   case 4:
	   break;

   default:
    super.handleMessage(msg);
   }
  }
 }
 /** Local Handler and Messenger for receiving messages from the mService() Service */
 final Messenger mMessenger = new Messenger(new IncomingHandler());

 
 void doBindService() {
   bindService(new Intent(this, MyService.class), mConnection, Context.BIND_AUTO_CREATE);  
   mIsBound = true;
 }
 void doUnbindService() {
   // Unregisters with what 2 when connected, then unbinds. The flag makes a second call do
   // nothing, which matters because the dialog buttons and onDestroy both call it.
   if (mIsBound) {
	   // If we have received the service, and hence registered with it, then now is the time to unregister. 
	   if (mService != null) { 
		   try
		   {
				   //2 : desenregistrement du client
				   Message msg = Message.obtain(null, 2);
				   msg.replyTo = mMessenger;
				   mService.send(msg);
		   }
		   catch (RemoteException e)
		   {
		   }
	   }   
	   // Detach our existing connection.
	   unbindService(mConnection);
	   mIsBound = false;
   }
 }
 
@Override
protected boolean isRouteDisplayed() 
{
    // MapActivity requires this override; no route is shown.
    return false;
}


@Override
public void onResume() {
    super.onResume();
    
    // Settings are restored first, so create_itemizedoverlay_radar sees the restored grid toggle.
    restoreParameter(this);
    // Shows the alert distance that restoreParameter just put in appState.
    editTextdistance.setText(String.valueOf(appState.getdistance_alerte()));
    
    // A full rebuild clears open balloons, the shared user list and the device item, then makes
    // new overlays and attaches them in the drawing order also used by
    // show_itemizedOverlay_myposition.
    if (!pause_only) {
		if (itemizedOverlay_myposition!=null) itemizedOverlay_myposition.hideAllBalloons();
		if (itemizedOverlay_userposition!=null) itemizedOverlay_userposition.hideAllBalloons();
		appState.setUserlist(null);
		appState.setMyPositionOverlayItem(null);
	    create_itemizedoverlay_radar();
		create_itemizedoverlay_cercle();
		create_itemizedoverlay_myposition();
	    create_itemizedoverlay_userposition();
	    
		
		// Get a reference to the map's overlays
		mapOverlays = mapView.getOverlays();
		// removeAll with the list itself empties it, dropping the previous overlays before the new
		// ones are added.
		mapOverlays.removeAll(mapOverlays);
		//Add overlay to the map
		mapOverlays.add(itemizedOverlay_cercle);
		mapOverlays.add(itemizedOverlay_myposition);
		mapOverlays.add(itemizedOverlay_userposition);
		mapView.postInvalidate();
    }
	
	// The flag follows the restored toggle, since restoreParameter sets the toggle without running
	// its click listener.
	if (!ToggleButtonAffichermaposition.isChecked()) {
		  affichermaposition=false;
	} else {
		  affichermaposition=true;
	}
	  
	CheckIfServiceIsRunning();
	startService(new Intent(this, MyService.class));
	doBindService();
	//manage wake lock
	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	// The screen wake locks are recreated on each resume and released in onPause; the partial
	// lock and wifi lock are made once, taken again only when not held, and released only when
	// the user confirms closing in showAlert.
	dimWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, WAKE_LOCK_TAG);
	screenWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, WAKE_LOCK_TAG);
	if (partial_wake_lock == null) partial_wake_lock = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG );
	if (ToggleButtonWakeLock.isChecked())
	{
		// Lock the wakelocks to keep the device powered on.
		dimWakeLock.acquire();
		screenWakeLock.acquire();
	}
	if (!partial_wake_lock.isHeld()) partial_wake_lock.acquire();
	
	WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	if (wifiManager != null) {
		if (wifilock == null) wifilock = wifiManager.createWifiLock(WIFI_LOCK_TAG);
		if (!wifilock.isHeld()) wifilock.acquire();
	}
	
	
	//demarre le thread du rafraichissement des markers
	demandeinfo=true;
	//demarre le handler
	mHandler = new Handler();
    initthread();
    FindallpositionInBDD.start();
    erreurcount=0;
    mapView.postInvalidate(); 
    
    
    //Info systeme
	localisation_gps_ok = false;
    timer = new Timer();
	timer.schedule(new MyTimerTask(), 0, 1000);
    
}


@Override
public void onPause() {
	super.onPause();	
	
	if (timer!=null) {
		timer.cancel();
	}
	
	pause_only=true;
	saveParameter(this);
	if (dimWakeLock.isHeld()) dimWakeLock.release();
	if (screenWakeLock.isHeld()) screenWakeLock.release();
	
	//arrete le thread
    demandeinfo=false;
    // Clearing demandeinfo ends the loop at its next check, and interrupt breaks the five-second
    // sleep. A request already under way finishes and posts an update that showUpdate then
    // ignores. The alarm player is released here as well.
    if (FindallpositionInBDD!=null) {
        if (mp!=null) {
            mp.stop();
            mp.release();
            mp=null;
        }
        FindallpositionInBDD.interrupt();
    }
		
}
 
@Override
public void onStop() 
{
    super.onStop();
    // The next resume follows a stop and must rebuild the overlays.
    pause_only=false;
}

@Override
protected void onDestroy() {
    super.onDestroy();  
    // Ends the binding made in onResume when the screen is left without the dialog.
    doUnbindService();
}

/**
 * The plan toggle is not stored, because restoreParameter derives it from the satellite toggle.
 * commit writes synchronously and returns whether it succeeded.
 */
public boolean saveParameter(Context mContext){

    SharedPreferences prefs = mContext.getSharedPreferences("Parameter", Context.MODE_PRIVATE);
    SharedPreferences.Editor mEdit1 = prefs.edit();
    
    mEdit1.putBoolean("zoomauto", toggleButtonzoomtoall.isChecked());
    mEdit1.putBoolean("centermyposition", toggleButtoncentertome.isChecked());
    mEdit1.putBoolean("displayalert", ToggleButtonalertedistance.isChecked());
    mEdit1.putBoolean("typedecartesatelite", ToggleButtoncartesatelite.isChecked());
    mEdit1.putBoolean("typedecartegrille", ToggleButtoncartegrille.isChecked());
    mEdit1.putBoolean("WakeLock", ToggleButtonWakeLock.isChecked());
    mEdit1.putBoolean("affmyposition", ToggleButtonAffichermaposition.isChecked());
    mEdit1.putInt("distancealert", appState.getdistance_alerte());
    mEdit1.putInt("typesonerie", spinner_choix_son.getSelectedItemPosition());
    return mEdit1.commit();
}

public boolean initParameter(Context mContext){
	
    SharedPreferences prefs = mContext.getSharedPreferences("Parameter", Context.MODE_PRIVATE);
    SharedPreferences.Editor mEdit1 = prefs.edit();
    
    return mEdit1.commit();
}
    



/**
 * Defaults apply when nothing is stored: zoom-to-all on, center off, alert off, satellite on, grid
 * off, screen lock on, my position shown, a 100 m alert distance and spinner position 1.
 * setChecked does not fire the click listeners, so the flags are synced elsewhere.
 */
public void restoreParameter(Context mContext){
	
    SharedPreferences prefs = mContext.getSharedPreferences("Parameter", Context.MODE_PRIVATE);
    
    toggleButtonzoomtoall.setChecked(prefs.getBoolean("zoomauto", true));
    toggleButtoncentertome.setChecked(prefs.getBoolean("centermyposition", false));
    ToggleButtonalertedistance.setChecked(prefs.getBoolean("displayalert", false));
    ToggleButtoncartesatelite.setChecked(prefs.getBoolean("typedecartesatelite", true));
    ToggleButtoncarteplan.setChecked(!ToggleButtoncartesatelite.isChecked());
    mapView.setSatellite(ToggleButtoncartesatelite.isChecked());
    ToggleButtoncartegrille.setChecked(prefs.getBoolean("typedecartegrille", false));
    ToggleButtonWakeLock.setChecked(prefs.getBoolean("WakeLock", true));
    ToggleButtonAffichermaposition.setChecked(prefs.getBoolean("affmyposition", true));
    appState.setdistance_alerte(prefs.getInt("distancealert", 100));
    spinner_choix_son.setSelection(prefs.getInt("typesonerie", 1));
}

 /**
 * Thread de rafraichissement des markers
 */ 
public void initthread() {
	//Thread le rafaichissement
    FindallpositionInBDD = new Thread() {

	@Override
    public void run() {
	while (demandeinfo) {
	     String action;
	     String listofcode="";
	     
	     // Every entry but the last gets a trailing separator; the last one is added after the
	     // loop without one.
	     for (int i = 0; i < listuser.size()-1; i++) { 
	    	 String [] resultsplit = listuser.get(i).split("\n");
	    	 listofcode=listofcode+resultsplit[1]+"{}" ;   
     	 }
	     String[] resultsplit = listuser.get(listuser.size()-1).split("\n");
    	 listofcode=listofcode+resultsplit[1];
    	
	     result="-2";
	     action = appState.APP_SERVER_URL + appState.LOCATIONUSER_URI;
	     // A new client is created for every request.
	     HttpClient client = new DefaultHttpClient();
	     HttpPost request = new HttpPost(action);
	     try {
	       List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	       nameValuePairs.add(new BasicNameValuePair("mon_code",listofcode));
	       request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		 // Execute HTTP Post Request
		 HttpResponse response1 = client.execute(request);
		 HttpEntity resultEntity = response1.getEntity();
		 InputStream is = resultEntity.getContent();
		 StringBuilder sb = new StringBuilder();
		 try {
		 BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		 String line = null;
		 while ((line = reader.readLine()) != null)
		 {
		        sb.append(line + "\n");
		 }
		 } finally {
		 is.close();
		 }
		 result=sb.toString();
		 mHandler.post(showUpdate);
		     try
		     {
		   	  Thread.sleep(5000);
		     }
		     catch (InterruptedException e) 
		     {
		          e.printStackTrace();
		          // The interrupt from onPause lands here and ends the loop.
		          break;
		     }

	        } catch (ClientProtocolException e) {  
	        
	        	// On a failed request result is still "-2", so the posted update counts an error.
	        	// There is no sleep on this path, so the next request starts at once.
	        	mHandler.post(showUpdate);

	        } catch (IOException e) {
	        
	        	mHandler.post(showUpdate);
	        } 
    }
     
    } };
}

/**
 * True when the active network is connected or connecting; a null context or no active network
 * gives false.
 */
public static boolean CheckInternetConnection(Context context) {
	boolean isConnected = false;

	if (context != null) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm != null) {
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnectedOrConnecting())
				isConnected = true;
		}
	}
	return isConnected;
}

public boolean CheckGPS(Context context) {
	if (context != null) {
		// The activity's own system service is used; the context argument is only checked for
		// null.
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (manager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
		   	return true;
		} else {		   	
		   	return false;
		}
	} else {
		return false;
	}
}

 /**
 * Rafraichit les markers
 */
     
    private Runnable showUpdate = new Runnable()
     {
     public void run() {
       if (demandeinfo) {
    		 // Copying result once makes the value tested against "-2" the same one that is split,
    		 // even if the thread stores a new reply meanwhile.
    		 String reponse = result;
    		 if (!reponse.equals("-2")) {
       	  	 erreurcount=0;
       	  	 //Decoupe la trame
       	  	 //0> code
    		 //1> nom
    		 //2> prenom
    		 //3> longitude
       	  	 //4> latitude
       	  	 //5> altitude
       	  	 //6> precision
       	  	 //7> status
       	  	 String[] trame = reponse.split("\n");
       	  	 listelocation_user_returned_from_db = new ArrayList<String[]>();
       	  	 for (int i = 0; i < trame.length; i++) { 
       	  		 String [] finalement = new String[8] ;
       	  		 // Fields are separated by "><"; "c><n><p><2.35><48.85><35><10><actif" gives eight
       	  		 // fields with longitude 2.35 and latitude 48.85.
       	  		 String [] temp=trame[i].split("><");
       	  		 // A line with fewer than eight fields, such as an empty body, holds no member.
       	  		 if (temp.length<8) continue;
                 finalement[0]=temp[0];
                 finalement[1]=temp[1];
                 finalement[2]=temp[2];
                 finalement[3]=temp[3];
                 finalement[4]=temp[4];
                 finalement[5]=temp[5];
                 finalement[6]=temp[6];
                 finalement[7]=temp[7];
                		 
                 // Only "actif" rows with a position are kept. The check compares text, so "0" for
                 // both coordinates is dropped while "0.0" would pass. Users dropped here are
                 // listed as inactive.
                 if (finalement[7].equals("actif")) {
                	 if (!finalement[3].equals("0") || !finalement[4].equals("0")) {
                		 listelocation_user_returned_from_db.add(finalement);
                	 }
                 }
       	  	 }

       	  	 refreshoverlayitem_userposition(listelocation_user_returned_from_db);
       	  	 zoomtofill();
       	     
       	     
    		 } else {
          		// si pas de retour
              	erreurcount++;
              	// Five results in a row without a reply clear all user markers, so every tracked
              	// user is listed as inactive; any reply in between resets the count.
              	if (erreurcount==5) {
              		erreurcount=0;
              		listelocation_user_returned_from_db = new ArrayList<String[]>();
              		refreshoverlayitem_userposition(listelocation_user_returned_from_db);
              	}
    		 }
    	   }
     }
  };


private class MyTimerTask extends TimerTask  {
	@Override
	public void run() {  
	    	  // Every second, on the UI thread, the status line shows what is missing: no internet
	    	  // alone, no GPS alone, or both joined by " - ". With both present it shows the OK
	    	  // text, followed by the searching text while no non-zero fix has arrived.
	    	  runOnUiThread(new Runnable() {
				@Override
				public void run() {
					boolean checkinternet=CheckInternetConnection(TrackMap.this);
					
					String temp="";
					if (!checkinternet) {
						temp=getString(R.string.pbconnexioninternetcourt);
					}

					boolean checkgps=CheckGPS(TrackMap.this);
					if (!checkgps) {
						if (!checkinternet) {
							temp=temp + " - " + getString(R.string.pbconnexiongpscourt);
						} else {
							temp=getString(R.string.pbconnexiongpscourt);
						}
					}
					
					textViewInfogenerale.setText(temp);
					if (checkgps && checkinternet) {
						temp=getString(R.string.systemeok);
						if (!localisation_gps_ok) {
							temp=temp+ " - " + getString(R.string.gpsenrecherche);
						}
						textViewInfogenerale.setText(temp);
					}
					
				}
	    	   });
	                                 
	   }
}

private void showAlert(String message, String title) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message);
    builder.setCancelable(false);
    builder.setTitle(title);
    // The later setCancelable(true) wins, so back can dismiss the dialog and leave the activity
    // and service as they are.
    builder.setCancelable(true);
    //Close query
    builder.setPositiveButton(getString(R.string.oui), new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int id) {
            	 // Yes stops the service and releases the partial and wifi locks before finishing.
            	 doUnbindService();
            	 stopService(new Intent(TrackMap.this,MyService.class));
            	 if (partial_wake_lock.isHeld()) {
            		 partial_wake_lock.release();
            	 }
            	 if (wifilock.isHeld()) {
            		 wifilock.release();
            	 }  
            	 dialog.dismiss();
    			 finish();

        }
    });
    builder.setNegativeButton(getString(R.string.non), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        	// No unbinds and finishes, but leaves the service running and the partial and wifi
        	// locks held.
        	doUnbindService();
        	dialog.dismiss();
        	finish();
   }
    });
    AlertDialog alert = builder.create();
    alert.show();
    
}


}
