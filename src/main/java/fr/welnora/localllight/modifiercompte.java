/*
 * Implements the account-edit screen: it fills the name, first-name and email fields from the
 * shared Global application object, shows the user's badge image, and lets the user replace the
 * badge from the gallery or the contacts. Pressing OK checks the email format and that both names
 * are filled in. It then creates a Handler on the UI thread, shows the loader and starts a fresh
 * worker thread from initthread. That thread POSTs the four fields to the server, leaves the reply
 * text in result and posts showUpdate back to the UI thread. showUpdate hides the loader, and
 * checkmycompte turns the reply into an error dialog or into an update of Global followed by a
 * success dialog that closes the screen.
 */
package fr.welnora.localllight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class modifiercompte  extends Activity{
	
	/**
	 * Application object cast to Global; it supplies the stored user fields, readBitmap and the
	 * server address pieces, and receives the new badge URI and the updated account fields.
	 */
	Global appState;
	/**
	 * Badge URI read once in onCreate; it may point to an image that readBitmap can decode or to a
	 * contact whose photo getPhoto looks up.
	 */
	Uri my_uri;
	
	/**
	 * Shown while a request runs; the OK handler also treats its visibility as the busy flag, so
	 * only one worker thread runs at a time.
	 */
	LinearLayout loadingview;
	
	// Handler pour MAJ du  thread
	private Handler mHandler;
	
	/**
	 * Reply from the server, written by the worker thread before it posts showUpdate and read by
	 * showUpdate on the UI thread; it is reset to "-2" at the start of every request.
	 */
	String result="";
	
	EditText mon_nom;
	EditText mon_prenom;
	EditText mon_mail;
	
	TextView TextViewmoncode; 
		
	

	   // Gestion des resultats de contactpicker
	   private static final int CONTACT_PICKER_RESULT = 1001;
	   // Gestion des resultats de Galeriepicker
	   private static final int GALERIE_PICKER_RESULT = 1002;	   
	   
	   /**
	    * Holds the most recent worker thread; initthread replaces it before each start and onStop
	    * interrupts it.
	    */
	   private Thread UpdateuserToBDD;
	   
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.modifiercompte);
	        
	        appState = ((Global)getApplicationContext());
	        
	        // Layout contenant le loader
			loadingview = (LinearLayout) findViewById(R.id.loadingview);
			// Hidden at start so that the busy check in the OK handler lets the first press
			// through.
			loadingview.setVisibility(View.GONE);
			
	        // EditText
	        mon_nom=(EditText)findViewById(R.id.editTextmonnom);
	        mon_prenom=(EditText)findViewById(R.id.editTextmonprenom);
	        mon_mail=(EditText)findViewById(R.id.editTextmonadressemail);
	        TextViewmoncode=(TextView)findViewById(R.id.TextViewMonCode);
	        // Recup "mon nom"
	        mon_nom.setText(appState.getmyusernom());
	        // Recup "mon prenom"
	        mon_prenom.setText(appState.getmyuserprenom());
	        // Recup "mon email"
	        mon_mail.setText(appState.getmyiduser());
	        
	        // Recup "mon badge"
	        my_uri=appState.getmyuserphotoUri();
	        
	        // Mon code
	        TextViewmoncode.setText(getString(R.string.moncode)+" : "+appState.getmycodeuser());
			// Recuperation du badge utilisateur initial
	        QuickContactBadge badge = (QuickContactBadge) findViewById(R.id.quickContactBadge1);
			// Picks one of three badge sources: an image file decoded by readBitmap, then the
			// contact photo for the same URI, then the bundled default drawable when no URI is
			// stored.
			if (my_uri!=null)
			{
				// Chargement du badge avec MON badge
				badge.assignContactUri(null);
				// A null bitmap here means the URI could not be read as an image, so the code
				// falls back to treating it as a contact URI.
				Bitmap bm=appState.readBitmap(my_uri);
				if (bm!=null)
				{
					badge.setImageBitmap(bm);
				}
				else
				{
					// Binds the badge to the contact. Any exception thrown while loading the photo
					// is only printed, so the badge keeps whatever image it already had.
					badge.assignContactUri(my_uri);
					try
					{
						// Mon badge
						Bitmap mybmphoto = getPhoto(my_uri);
						badge.setImageBitmap(mybmphoto); 
					} catch (Exception e1) {
						e1.printStackTrace();
					}	
				}
			}
			else 
			{
				//Ajout de l'image qui sera visible dans l'appli
				badge.assignContactUri(null);
				Bitmap defautbadge = BitmapFactory.decodeResource(getResources(), R.drawable.defaut_badge);
				badge.setImageBitmap(defautbadge);
			}

	        // The checks run in order: busy flag, email format, then non-empty names. The Handler
	        // is created inside the click so that it belongs to the UI thread, which is where
	        // showUpdate must run to touch the views.
	        Button ButtonOk = (Button) findViewById(R.id.buttonOk);
	        ButtonOk.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	// One request at a time: its thread and showUpdate share result.
	            	if (loadingview.getVisibility() == View.VISIBLE) return;
	            	// Si adresse email valide
	            	if (isEmailValid(mon_mail.getText().toString()))
	            	{
	            		// Si nom et prenons remplis
	            		if ( (!mon_nom.getText().toString().equals("")) && (!mon_prenom.getText().toString().equals(""))) 
	            		{
	            			// handler 
			              	mHandler = new Handler();

			              	// Affichage du loading
			              	loadingview.setVisibility(View.VISIBLE);
			             
			              	// A Java Thread can be started only once, so a new one is built for
			              	// every accepted press before start is called.
			              	initthread();
			              	// Lancement du thread
			              	UpdateuserToBDD.start();
	            			
	            		}
	            		else
	    	            {
	    	            	// false keeps the screen open so the user can correct the fields.
	    	            	showAlert(getString(R.string.toutleschamprenseignes),getString(R.string.error),false);
	    	            }
	            	}
	            	else
            		{
            			showAlert(getString(R.string.emailinvalide),getString(R.string.error),false);
            		}  		
	            }
	        });
	        
	        
	        // Leaves without sending anything. A badge picked earlier has already been written to
	        // appState by onActivityResult, so leaving does not undo it.
	        Button ButtonHome = (Button) findViewById(R.id.buttonHome);
	    	ButtonHome.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	finish();
	            }
	        });
	    	
	    	Button ButtonCancel = (Button) findViewById(R.id.buttonCancel);
	    	ButtonCancel.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	finish();
	            }
	        });
	    	
	    	
	    }
	    

	    private void fermeactivity()
	    {
	    	  // Et on quitte
	         modifiercompte.this.finish();
	    }
	    
		/**
		 * Interrupts the last started worker when the screen stops. The field is null until the
		 * first accepted OK press.
		 */
		@Override
		public void onStop(){
			super.onStop();
			if (UpdateuserToBDD!=null)
				UpdateuserToBDD.interrupt();
		}
	    
	    
	    /**
	     * The dialog is not cancelable, so only its OK button closes it; when isfini is true that
	     * button also finishes the activity. Nothing is shown once the activity is already
	     * finishing.
	     */
	    private void showAlert(String message, String titre, final boolean isfini)
	    {
	    	if (isFinishing()) return;
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message);
			builder.setCancelable(false);
			builder.setTitle(titre);
			builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (isfini )
								{
									fermeactivity();
								}
							}
			});
			
			AlertDialog alert = builder.create();
			alert.show();
	    }

	    /**
	     * Opens the system image picker on external media; the chosen URI comes back in
	     * onActivityResult under GALERIE_PICKER_RESULT.
	     */
	    public void doLaunchGalleriepicker(View view) {                                                       

			Intent i = new Intent( Intent.ACTION_PICK,
		android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI );

		startActivityForResult( i, GALERIE_PICKER_RESULT );

		}    
	    

	   public void doLaunchContactPicker(View view) {                                                       
	        Intent contactPickerIntent =                                                                                                         
	                new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);                                                       
	        startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);                                                                  
	  }                                                                                                                                          

	   /**
	    * Only RESULT_OK is handled, and unknown request codes fall through the switch untouched.
	    * In both cases the new URI is stored in appState at once, before OK is pressed.
	    */
	   @Override                                                                                                                                  
	   protected void onActivityResult(int requestCode, int resultCode, Intent data) {                                                            
		   if (resultCode == RESULT_OK) {                                                                                                         
			   switch (requestCode) {                                                                                                             
			   case CONTACT_PICKER_RESULT:                                                                                                      
			   {
				   // handle contact picker result                                                                                                    
				   Uri result_end = data.getData();                                                                                                   
				   
				   // Assign the contact the imageview                                                                                                              
				   QuickContactBadge badge = (QuickContactBadge) findViewById(R.id.quickContactBadge1);                                                             
				   // The contact URI both links the badge to the contact and is the source for
				   // getPhoto.
				   badge.assignContactUri(result_end);
				   try
				   {
					   badge.setImageBitmap(getPhoto(result_end));  
				   }
				   catch (Exception e)
				   {
					   	e.printStackTrace();
				   }
				   // Stockage de l'uri du badge
				   appState.setmyuserphotoUri(result_end);
				   break;
			   }
				   
			   case GALERIE_PICKER_RESULT:
			   {
				   // handle galery picker result                                                                                                    
				   Uri result_end2 = data.getData();                                                                                                   
				   
				   // Assign the contact the imageview                                                                                                              
				   QuickContactBadge badge = (QuickContactBadge) findViewById(R.id.quickContactBadge1);   
				   // Gallery images are decoded through readBitmap, and the contact link is
				   // cleared so the badge shows only the image.
				   badge.setImageBitmap(appState.readBitmap(result_end2));
				   badge.assignContactUri(null);                                                          				   				  
				   // Stockage de l'uri du badge
				   appState.setmyuserphotoUri(result_end2);
				   break;
			   }
			   }                                                                                                                                  
		   } else {                                                                                                                               
			   // A cancelled pick leaves both the badge and the stored URI as they were.
			   Log.w("DEBUG_TAG", "Warning: activity result not ok");                                                                              
		   }                                                                                                                                      
	   }                                                                                                                                          

	   /**
	    * Makes two lookups: it reads PHOTO_ID from the contact URI, then fetches the Data row with
	    * that _ID and decodes its PHOTO blob. It returns null when the contact has no rows, no
	    * photo id or no blob. Both cursors are handed to the activity through startManagingCursor
	    * instead of being closed here.
	    */
	   public Bitmap getPhoto(Uri uri)
	   {
	       Bitmap photoBitmap = null;
 
	       String[] projection = new String[] {
	               Contacts.Photo.PHOTO_ID
	       };
 
	       Cursor cc = getContentResolver().query(
	               uri, projection, null, null, null);
 
	       if(cc !=null)
	       {
	           if ( cc.moveToFirst()) 
	           {
	               String photoId = cc.getString(cc.getColumnIndex(Contacts.Photo.PHOTO_ID));
	               if(photoId!=null)
	               {
	                   Cursor photo = managedQuery(
	                           ContactsContract.Data.CONTENT_URI,
	                           new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO},  
	                           ContactsContract.Data._ID + "=?", 
	                           new String[] {photoId},   
	                           null);       
	                   if (photo.moveToFirst()) 
	                   {
	                       byte[] photoBlob = photo.getBlob(photo.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
	                       if (photoBlob != null)
	                           photoBitmap = BitmapFactory.decodeByteArray(photoBlob,0,photoBlob.length);
	                   }
	                   startManagingCursor(photo);
	               }
	           }
	           startManagingCursor(cc);
	       }
	       return photoBitmap;
	   }  
	   
	   
		boolean isEmailValid(CharSequence email) {
			return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
		}	   
		
		/**
		 * Runs on the UI thread through mHandler. It copies result first, then hides the loader,
		 * which also lets OK be pressed again.
		 */
		private Runnable showUpdate = new Runnable()
		{
			public void run()
			{
				String myuserid = result;
				// retour du traitement en asynchrone on cache le loader
		       	loadingview.setVisibility(View.GONE);
				checkmycompte(myuserid);
			}
		};
	   
		/**
		 * The reply is mapped as follows: "-1" gives the email-specific error, "-2" gives the
		 * network error, any other text except "ok" gives the generic error. For "ok", Global
		 * receives the current code, email, name and first name, and the success dialog then
		 * closes the screen.
		 */
		private void checkmycompte(String myuserid)
		{
	
			if (myuserid.equals("-1"))
			{
				// Afficher une popup d'erreur
				showAlert(getString(R.string.creationcompteimpossiblemail),getString(R.string.error),false);
			}
			else if (myuserid.equals("-2"))
			{
				// Afficher une popup d'erreur
				showAlert(getString(R.string.erreurreseau),getString(R.string.error),false);
			}
			else if (!myuserid.equals("ok"))
			{
				// Afficher une popup d'erreur
				showAlert(getString(R.string.creationcompteimpossible),getString(R.string.error),false);
			}
			else
			{       	
				// Mise à jour de l'id utilisateur
				appState.setmyiduser(appState.getmycodeuser(),mon_mail.getText().toString(),
	        			mon_nom.getText().toString(),mon_prenom.getText().toString());
				// Affichage d'une popup pour dire que c'est bon
				showAlert(getString(R.string.majcompteok),getString(R.string.succes),true);
	
			}
		}
	   
		/**
		 * Only builds the thread; the OK handler starts it right after.
		 */
		public void initthread()
		{
			// Creation du thread asynchrone de connection au service web
			UpdateuserToBDD = new Thread() {
				public void run() {
					HttpClient client;
					HttpPost  request;
	
					client = new DefaultHttpClient();
					// The endpoint is the plain concatenation of the two Global fields.
					request = new HttpPost(appState.APP_SERVER_URL + appState.UPDATEUSER_URI);
	
					try {
						// remise à zero du code retour
						result="-2";
						// Parametres de l'envoi
						ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						// The four fields are sent form-url-encoded; the text fields are read
						// again here, so they match what was validated only if unchanged since the
						// press.
						nameValuePairs.add(new BasicNameValuePair("mon_code", appState.getmycodeuser()));
						nameValuePairs.add(new BasicNameValuePair("mon_nom", mon_nom.getText().toString()));
						nameValuePairs.add(new BasicNameValuePair("mon_prenom", mon_prenom.getText().toString()));
						nameValuePairs.add(new BasicNameValuePair("mon_mail", mon_mail.getText().toString()));
	
						request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	
						// Execution du POST
						HttpResponse response = client.execute(request);
						HttpEntity entity = response.getEntity();
						InputStream is = entity.getContent();
	
						String line = null;
						// Verification du status
						StatusLine status = response.getStatusLine();
						// Si retour null (ko)
						if (status == null)
						{
							mHandler.post(showUpdate);
						}
						else
						{
							// Only a 200 reply has its body read; every other status keeps "-2".
							if (status.getStatusCode() == 200)
							{
								BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
								StringBuilder sb = new StringBuilder();
								// readLine drops line breaks, so a body of "ok\n" becomes "ok" and
								// still counts as success, while " ok" does not.
								while ((line = reader.readLine()) != null) 
								{
									sb.append(line);
								}
								// The stream is closed only on the 200 path; other paths leave it
								// to the client's shutdown below.
								is.close();
								result = sb.toString();
								mHandler.post(showUpdate);
							}
							else
							{
								mHandler.post(showUpdate);
							}		
						}	
	
					} catch (ClientProtocolException e)
					{
						mHandler.post(showUpdate);
					} catch (IOException e)
					{
						mHandler.post(showUpdate);
					} finally
					{
						// Runs on every path, including the caught exceptions, and releases the
						// client's connections.
						client.getConnectionManager().shutdown();
					}
				}
			};
		}	    
	   
}
