/*
 * Shows the signed-in user's account details, held in the shared Global application object, and
 * lets the user delete that account on a remote server. onResume refreshes the text views and the
 * badge picture from Global each time the screen appears. Deleting starts with a confirmation
 * dialog in showAlert2, which builds a background thread with initthread and starts it. That
 * thread posts the user code to the server, writes the outcome into the shared result field and
 * posts showUpdate to the UI thread. showUpdate then hides the overlay, clears Global on success
 * and reports the outcome through showAlert.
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
import android.view.View;
import android.widget.Button;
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

public class Moncompte extends Activity{
	
	/**
	 * Created in the confirm click on the UI thread, before the delete thread starts, so that the
	 * thread's posts of showUpdate run on the UI thread.
	 */
	private Handler mHandler;
	TextView mon_nom;
	TextView mon_prenom;
	TextView mon_mail;
	Global appState;
	/**
	 * Written by the delete thread and read by showUpdate: "-1" means a network or HTTP failure,
	 * "ok" a deleted account, and any other text an invalid account.
	 */
	String result="";
	/**
	 * Copied from Global when the user confirms, so the thread sends the code that was current at
	 * that moment.
	 */
	String codeapasser="";
	TextView TextViewmoncode;
	LinearLayout loadingview;
	/**
	 * Rebuilt by initthread for each deletion, because a Thread object can be started only once.
	 */
	private Thread DeleteInBDD;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.moncompte);
        appState = ((Global)getApplicationContext());  
        loadingview = (LinearLayout) findViewById(R.id.loadingview);        
        // The loading overlay stays hidden until a deletion request is sent.
        loadingview.setVisibility(View.GONE);
        mon_nom = (TextView) findViewById(R.id.textnom);
        mon_prenom = (TextView) findViewById(R.id.textprenom);
        mon_mail = (TextView) findViewById(R.id.textmail);
        TextViewmoncode =(TextView) findViewById(R.id.TextViewmoncode);
        Button Buttonsupprimercompte = (Button) findViewById(R.id.buttonsupprimercompte);
        Buttonsupprimercompte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	   // One request at a time: its thread and showUpdate share result.
            	   if (loadingview.getVisibility() == View.VISIBLE) return;
            	   showAlert2(getString(R.string.confirmesupprimercompte),getString(R.string.Attention));
            }});
        Button ButtonModifier = (Button) findViewById(R.id.ButtonModifier);
        ButtonModifier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent myIntent = new Intent(v.getContext(), modifiercompte.class);
                startActivity(myIntent);
            }
        });
        Button ButtonHome = (Button) findViewById(R.id.buttonHome);
        ButtonHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	finish();
            }
        });
	}
	@Override
	public void onResume() {
	  super.onResume();
	  mon_nom.setText(appState.getmyusernom());
	  mon_prenom.setText(appState.getmyuserprenom());
	  mon_mail.setText(appState.getmyiduser());
	  TextViewmoncode.setText(getString(R.string.moncode)+" : "+appState.getmycodeuser());
	  Uri my_uri= appState.getmyuserphotoUri();
	  Bitmap bm;
	  QuickContactBadge badge;	 
 	   //Mon alias utilisateur	 
 	  badge = (QuickContactBadge)findViewById(R.id.quickContactBadge2);  	  
 	  // Three cases. A Uri whose bitmap readBitmap can load shows that bitmap with no contact
 	  // link. A Uri it cannot load links the badge to the contact and shows the contact's photo.
 	  // No Uri shows the default badge.
 	  if(my_uri!=null)
 	  {
 		 // Clears any contact link left from an earlier resume before the stored bitmap is shown.
 		 badge.assignContactUri(null);
 	    //Je commence par voir si la photo est sur le téléphone
 	     bm=appState.readBitmap(my_uri);
 	     if (bm!=null)
 	     {
 	    	 badge.setImageBitmap(bm); 	    	 
	     }
 	     else
 	     {
 	     //Sinon on récupère la photo depuis le contact
 	    	badge.assignContactUri(my_uri);  	
 			Bitmap mybmphoto=null;
 	 	  	
 			// Display contact's photo
 		  	try {
 		  		 // A null result from getPhoto clears the badge image. A thrown exception is only
 		  		 // printed, and the badge keeps its previous picture.
 		  		 mybmphoto = getPhoto(my_uri);		  		     		 
 				 badge.setImageBitmap(mybmphoto);
 		  	
 		  	} catch (Exception e1) {
 				e1.printStackTrace();
 			}
 	    }
 	  }else
 	  {
 		 badge.assignContactUri(null);
 		 Bitmap defautbadge= BitmapFactory.decodeResource(getResources(), R.drawable.defaut_badge);	
 		 badge.setImageBitmap(defautbadge); 	    	 
 	  }
	}
	
	/**
	 * Reads the contact's PHOTO_ID through the given contact Uri, then fetches that Photo row from
	 * ContactsContract.Data and decodes its blob. Returns null when there is no photo id, no
	 * matching row or no blob.
	 */
	public Bitmap getPhoto(Uri my_uri1) {
	    Bitmap photoBitmap = null;
	    String[] projection = new String[] {
	        ContactsContract.Contacts.PHOTO_ID
	    };
	    Cursor cc = getContentResolver().query(my_uri1, projection, null, null, null);

	    // An empty cursor skips the lookup and still reaches the close below, so null is
	    // returned.
	    if (cc.moveToFirst()){
		    String photoId = cc.getString(cc.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));

		    if (photoId != null) {
		        // Matches the row by Photo._ID, passing the id as a bind argument rather than
		        // pasting it into the selection.
		        Cursor photo = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
		            new String[] 
		            {   ContactsContract.CommonDataKinds.Photo.PHOTO
		            },
		            ContactsContract.CommonDataKinds.Photo._ID + "=?",
		            new String[] {photoId},
		            null
		        );

		        if (photo.moveToFirst()) {
		            byte[] photoBlob = photo.getBlob(
		                    photo.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO)
		            );
		            // getBlob may return null for a photo row without data; the contact then has no
		            // photo, as one without PHOTO_ID.
		            if (photoBlob != null)
		                photoBitmap = BitmapFactory.decodeByteArray(photoBlob, 0, photoBlob.length);
		        }
		        // Both cursors are closed here, so each resume leaves none open.
		        photo.close();
		    }
	    }
	    cc.close();

	    return photoBitmap;
	}
	
	/**
	 * Shows a non-cancelable dialog with one OK button; when fini is true, OK also closes the
	 * activity. It is skipped if the activity is already finishing, since the thread's reply can
	 * arrive after the user has left.
	 */
	private void showAlert(String myTexte, String titre,boolean fini) {
	   if (isFinishing()) return;
	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   builder.setMessage(myTexte);
	   builder.setCancelable(false);	   
	   builder.setTitle(titre);
	   
	   builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   if(fini)
	        		   finish();
	           }
	       });
	   AlertDialog alert = builder.create();
	   alert.show();
	}
	
	public void Myretour(View v) {
		  finish();
	}
	

	/**
	 * Only builds the thread; the caller must start it. Each exception path it catches posts
	 * showUpdate once, and the finally block shuts the client down on every exit, including the
	 * early return.
	 */
	public void initthread(){
		DeleteInBDD= new Thread(){
			@Override
			public void run() {
				
				HttpClient client = new DefaultHttpClient(); 
				HttpPost request = new HttpPost(appState.APP_SERVER_URL + appState.DELETEUSER_URI);
				
				
				try {
				 
				  ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				  nameValuePairs.add(new BasicNameValuePair("mon_code",codeapasser));
				  request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				  // Set before execute, so a failed request, a missing status line or a non-200
				  // status all report as a network error; only a 200 body overwrites it.
				  result="-1";
					// Execution de la requête
					HttpResponse response = client.execute(request);	
					HttpEntity entity = response.getEntity();
					InputStream is = entity.getContent();
					StatusLine statusLine = response.getStatusLine();
					
					if(statusLine==null)
					{	
						mHandler.post(showUpdate);
						return;
					}				
					
					if(statusLine.getStatusCode() == 200)
					{
						BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
						StringBuilder sb = new StringBuilder();
						String line = null;
						
						// Lines are joined without separators, so a reply of "ok" followed by a
						// newline becomes "ok", which showUpdate compares exactly.
						while ((line = reader.readLine()) != null)  {
						 	 sb.append(line);
						}		
						is.close();										
						result= sb.toString();
						mHandler.post(showUpdate);
					}else{
						mHandler.post(showUpdate);
					}
					
				} catch (ClientProtocolException e) {
					mHandler.post(showUpdate);
				} catch (IOException e) {
					mHandler.post(showUpdate);
				} finally {
					client.getConnectionManager().shutdown();
				}
			}
		};
		
	}
	
	/**
	 * Shows a cancelable yes/no confirmation; "no" and cancel leave everything unchanged.
	 */
	private void showAlert2(String myTexte, String titre) {
		   AlertDialog.Builder builder = new AlertDialog.Builder(this);
		   builder.setMessage(myTexte);
		   builder.setCancelable(true);
		   builder.setTitle(titre);
		   builder.setPositiveButton(getString(R.string.oui), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // The yes handler runs on the UI thread, so the Handler created next is
		        	   // bound to it, and the thread is built only after codeapasser is set.
		        	   codeapasser=appState.getmycodeuser();
		        	   mHandler = new Handler();
		        	   // The overlay stays up until showUpdate hides it.
		        	   loadingview.setVisibility(View.VISIBLE);
		        	   initthread();
		        	   DeleteInBDD.start();
		        	   
		           }
		       });
		   builder.setNegativeButton(getString(R.string.non), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		               
		           }
		       });
		   AlertDialog alert = builder.create();
		   alert.show();
		}


	/**
	 * Posted by the delete thread through mHandler, so it runs on the UI thread, where touching
	 * views is allowed.
	 */
	private Runnable showUpdate = new Runnable(){
		public void run(){		
			//Ferme la dialogue de chargement
			loadingview.setVisibility(View.GONE);	
			if(result.equals("ok"))
			{								
				//supprimer nos infos de l'utilisateur
				appState.setmyiduser("","", "", "");
				appState.setmyuserphotoUri(null);
				showAlert(getString(R.string.comptesupprimer),getString(R.string.succes),true);
				mon_nom.setText(appState.getmyusernom());
				mon_prenom.setText(appState.getmyuserprenom());
				mon_mail.setText(appState.getmyiduser());
				TextViewmoncode.setText(appState.getmycodeuser());
			}	
			else if(result.equals("-1")){
				showAlert(getString(R.string.erreurreseau),getString(R.string.error),false);
			}else{
				showAlert(getString(R.string.compteinvalide),getString(R.string.error),false);
			}
		}
		};
		
	
}
