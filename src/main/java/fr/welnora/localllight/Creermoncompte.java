/*
 * An account-creation screen that checks the name, first name and mail fields, posts them as a
 * form to the server's register address on a background thread, and reports the outcome in
 * dialogs. A valid click shows the loading view, builds a new thread with initthread and starts
 * it. The thread stores the server's reply in the shared result field. It posts showUpdate to a
 * main-thread Handler after a reply, a non-200 status or an I/O or protocol error. showUpdate
 * hides the loading view and reads the reply. On success, the returned code and the fields are
 * saved through Global together with user_uri, which the contact and gallery pickers set through
 * onActivityResult, and pressing OK then opens Moncompte.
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;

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

public class Creermoncompte extends Activity {

	 

	Global appState;
	

	
	 
	
	LinearLayout loadingview;

	/**
	 * A new thread is built for each submission by initthread, because a Thread object can be
	 * started only once.
	 */
	private Thread sendToBDD;
	/**
	 * Created in the click handler on the main thread, so the runnables posted from the worker run
	 * on the main thread.
	 */
	private Handler mHandler; 
	/**
	 * Written by the worker thread and read by showUpdate once it is posted.
	 */
	String result="";
	
	
	
	String mon_code_id="";
	
	private static final int CONTACT_PICKER_RESULT = 1001;
    private static final int GALERIE_PICKER_RESULT = 1002;
    
    
	
	/**
	 * URI of the last picked contact or gallery image, or null if nothing was picked; it is stored
	 * on success.
	 */
	Uri user_uri=null;
	
	EditText mon_nom;
	EditText mon_prenom;
	EditText mon_mail;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    
	    setContentView(R.layout.creeruncompte);
	    
	    appState = ((Global)getApplicationContext());
	 
		loadingview=(LinearLayout) findViewById(R.id.loadingview);
		loadingview.setVisibility(View.GONE);
		
		Button Buttoncreercompte = (Button) findViewById(R.id.buttonOk);
		Buttoncreercompte.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			// One request at a time: its thread and showUpdate share result.
			if (loadingview.getVisibility() == View.VISIBLE) return;
			// The field views are kept in members because the worker thread and showUpdate read
			// them later.
			mon_nom = (EditText)findViewById(R.id.editTextmonnom);
			mon_prenom = (EditText)findViewById(R.id.editTextmonprenom);
			mon_mail = (EditText)findViewById(R.id.editTextmonadressemail);
			
			// The mail must match first; then both names must be non-empty before a request is
			// sent.
			if (isEmailValid(mon_mail.getText().toString())){
				if (!mon_nom.getText().toString().equals("") && !mon_prenom.getText().toString().equals("")){
					mHandler = new Handler();
					loadingview.setVisibility(View.VISIBLE);
					initthread();
					sendToBDD.start();
				}
				else{
					showAlert(getString(R.string.toutleschamprenseignes),getString(R.string.error),false);
				}
			}
			else{
				
				showAlert(getString(R.string.emailinvalide),getString(R.string.error),false);
				}
		
			}
		});
		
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
	
	/**
	 * Opens the account screen and finishes this one, so going back does not return to the
	 * creation form.
	 */
	private void fermeactivity(){
		Intent myIntent = new Intent(this, Moncompte.class);
        startActivity(myIntent);
		finish();
	}
	
	@Override
    public void onStop() {
        super.onStop();
        // sendToBDD stays null until the first submission, so the check avoids interrupting a
        // thread that was never built.
        if (sendToBDD != null){
			  sendToBDD.interrupt();
        }
    }
	
	@Override
    public void onResume() {
        super.onResume();
     
    }
	
	
	
	
	
	 /**
	  * The dialog cannot be dismissed without pressing OK; when isfini is true, pressing OK moves
	  * on to Moncompte through fermeactivity.
	  */
	 private void showAlert(String message,String title,boolean isfini)
     {
                // Prevents showing a dialog on an activity that is already closing.
                if (isFinishing()) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setTitle(title);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                                            {
                      public void onClick(DialogInterface dialog, int id)
                      {
                    	  if (isfini){
                    		  fermeactivity();
                    		  }
                      }
                 });

                AlertDialog alert = builder.create();
                alert.show();
       }
	 
	 /**
	  * The picked image comes back to onActivityResult under GALERIE_PICKER_RESULT.
	  */
	 public void doLaunchGalleriepicker(View view) {
			Intent i = new Intent(Intent.ACTION_PICK,
			  android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

			startActivityForResult(i, GALERIE_PICKER_RESULT);
	    }
	 
	 /**
	  * The picked contact comes back to onActivityResult under CONTACT_PICKER_RESULT.
	  */
	 public void doLaunchContactPicker(View view) {
			Intent contactPickerIntent =
					new Intent(Intent.ACTION_PICK,
			  ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
	    }
	 
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	   // A cancelled pick leaves the badge and user_uri unchanged.
	   if (resultCode == RESULT_OK) {
	     switch (requestCode) {
	     case CONTACT_PICKER_RESULT:
	      Uri result_end = data.getData();
	       QuickContactBadge badge = (QuickContactBadge) findViewById(R.id.quickContactBadge1);
	       badge.assignContactUri(result_end);
	       
	       // Photo lookup errors are only printed; the badge keeps its contact link either way.
	       try {
		            badge.setImageBitmap(getPhoto(result_end));
		       } catch (Exception e) {
		            e.printStackTrace();
		       }
	       
	       user_uri=result_end;
	       break;
	     case GALERIE_PICKER_RESULT:
		      Uri result_end2 = data.getData();
		      QuickContactBadge badge2 = (QuickContactBadge) findViewById(R.id.quickContactBadge1);
		      // A gallery image is not a contact, so it is shown without a contact link.
		      badge2.setImageBitmap(appState.readBitmap(result_end2));
		      badge2.assignContactUri(null);
		      
		      user_uri=result_end2;
		      break;
	     }
	   } else {
	     Log.w("DEBUG_TAG", "Warning: activity result not ok");
	   }
	 }
	 
	 
	 /**
	  * Uses two queries: first the PHOTO_ID of the picked contact, then the DATA15 blob of the
	  * data row with that id, which is decoded into a bitmap. It returns null when there is no
	  * row, no photo id or no blob.
	  */
	 public Bitmap getPhoto(Uri uri) {

         Bitmap photoBitmap = null;
        
         String []projection = new String[] {ContactsContract.Data.PHOTO_ID};
         Cursor cc =  getContentResolver().query(uri, projection, null,null, null);
        
        
         if (cc.moveToFirst()) {
        	 String photoId = cc.getString(cc.getColumnIndex(ContactsContract.Data.PHOTO_ID));
                 if (photoId != null){
                 String slct2 = android.provider.BaseColumns._ID + " = ?";
                 Cursor photo = managedQuery(ContactsContract.Data.CONTENT_URI, new String []{ContactsContract.Data.DATA15},slct2 ,new String[] {photoId}, null);
                
                 if (photo.moveToFirst()) {
                       byte[] photoBlob = photo.getBlob(photo.getColumnIndex(ContactsContract.Data.DATA15));
                       if (photoBlob != null)
                           photoBitmap = BitmapFactory.decodeByteArray(photoBlob, 0, photoBlob.length);
                 }
                 // Both cursors are handed to the activity, which manages them for the rest of its
                 // life.
                 startManagingCursor(photo);
                        
            }
        }
         startManagingCursor(cc);
         return photoBitmap;
 }	
	 
	 /**
	  * The pattern must match the whole string, not just a part of it.
	  */
	 boolean isEmailValid(CharSequence email) {
		    return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
		}
	 
	 
		public void initthread(){
		sendToBDD = new Thread() { 
        @Override 
        public void run() {  
        	
        	HttpClient client = new DefaultHttpClient();
        	HttpPost request = new HttpPost(appState.APP_SERVER_URL+appState.REGISTER_URI);
        	    
        	try {
        		
        		
        		// The result is preset to "-2" so that any failure before a body is read is shown
        		// as a network error.
        		result="-2";
        		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        		nameValuePairs.add(new BasicNameValuePair("mon_nom",mon_nom.getText().toString()));
        		nameValuePairs.add(new BasicNameValuePair("mon_prenom",mon_prenom.getText().toString()));
        		nameValuePairs.add(new BasicNameValuePair("mon_mail",mon_mail.getText().toString()));
        		
        		
        		request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            
        		HttpResponse response = client.execute(request);
            
        		HttpEntity entity = response.getEntity();
            	InputStream is = entity.getContent();
            	 
            	StatusLine status = response.getStatusLine();
            	if (status!=null){
            		 // The body is read only on status 200; any other status leaves result as
            		 // "-2".
            		 if (status.getStatusCode() == 200) {
                     	
            		 	
            			// Lines are joined with no separator; for example, a body "ok-AB12"
            			// becomes result "ok-AB12".
            			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                        sb.append(line);
            			}
                        is.close();
                        result = sb.toString();
            	 		
            	 		mHandler.post(showUpdate);
                      } 
            		 else{
                     	mHandler.post(showUpdate);
                     }
            		
            		}
            	else{
            		mHandler.post(showUpdate);
            	}
        	
			} catch (ClientProtocolException e) {
				mHandler.post(showUpdate);
			} catch (IOException e) {
				mHandler.post(showUpdate);
				} finally {
					// The connection manager is shut down on every exit from the try block.
					client.getConnectionManager().shutdown();
				}
        	}
		};
	
		}
		
		
		private Runnable showUpdate = new Runnable(){
        public void run(){
        	
        	String myuserid=result;
        	loadingview.setVisibility(View.GONE);
        	
        	// "-1": mail refused, "-2": network error, otherwise "ok-<code>" on success
        	String[] reponse=myuserid.split("-");
        	
        	if (myuserid.equals("-1")) {
                showAlert(getString(R.string.creationcompteimpossiblemail),getString(R.string.error),false);
        		return;
        		}
        	if (myuserid.equals("-2")) {
                showAlert(getString(R.string.erreurreseau),getString(R.string.error),false);
        		return;
        		}
        	
        	// Any reply whose part before the first dash is not "ok" is treated as a general
        	// failure.
        	if (!reponse[0].equals("ok")) {
                showAlert(getString(R.string.creationcompteimpossible),getString(R.string.error),false);
        		return;
        		}
        	
        	
        	
        	
        	
        	String mon_code=reponse[1];
        	
        	// The code from the server is stored together with the values still in the form
        	// fields.
        	appState.setmyiduser(mon_code,mon_mail.getText().toString(),mon_nom.getText().toString(),mon_prenom.getText().toString());
        	
        	appState.setmyuserphotoUri(user_uri);
        	
        	
        	// The success dialog shows the new code, and its OK button leads on to the account
        	// screen.
        	showAlert(getString(R.string.creationcompteok)+'\n'+getString(R.string.moncode) +" : "+mon_code,getString(R.string.succes),true);
        	
        	
        }

		};
	
	
}
