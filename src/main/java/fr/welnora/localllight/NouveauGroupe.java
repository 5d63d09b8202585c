/*
 * Builds and saves a group of users for the name passed in the "nomdufichier" extra, using the
 * application-wide Global object for the user's own code, the server address and file saving.
 * Adding a user opens a dialog for a code. After local checks, initthread builds a worker thread
 * that posts the code to the server, and showUpdate, posted back through mHandler, parses the
 * reply and appends a newusergroup to the list the adapter displays. Contact and gallery pickers
 * set result_end and the dialog badge's image, and that URI is attached to the next user added.
 * Saving, deleting and the back key all turn the list into title, code and "Uri=" lines before
 * calling Enregistrerfichiergroupe.
 */
package fr.welnora.localllight;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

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

public class NouveauGroupe extends ListActivity {
	/**
	 * Created by initthread and started from the add dialog; a new Thread is built for each lookup
	 * because a Thread can be started only once.
	 */
	private Thread FindInBDD ;
	newusergroupAdaptater adapter;
	/**
	 * Same list instance the adapter displays, so every change here must be followed by
	 * adapter.notifyDataSetChanged().
	 */
	List<newusergroup> newusergroupList;
	ArrayList<String> listItems ;
	/**
	 * Raw server reply, reset to empty before each request and read by showUpdate after the
	 * request ends.
	 */
	String result ="";
	/**
	 * Code being looked up, kept so showUpdate can store it as the new member's subtitle once the
	 * reply arrives.
	 */
	String codeapasser="";
	private Handler mHandler;
	public QuickContactBadge badge;
	EditText input;
	/**
	 * Request codes that let onActivityResult tell which picker returned.
	 */
	private static final int CONTACT_PICKER_RESULT = 1001;
	private static final int GALERIE_PICKER_RESULT = 1002;
	/**
	 * Row position chosen for deletion; it is a field because the dialog's OK listener reads it
	 * later.
	 */
	int indexclicked;
	LinearLayout  loadingview;
	Global appState;
	/**
	 * URI picked for the badge of the user being added; the add dialog clears it, so a user added
	 * without a pick gets a null Uribadge.
	 */
	Uri result_end;
	 /**
	  * Group name from the extras, also used as the file name given to Enregistrerfichiergroupe.
	  */
	 String Nameoffile="";
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nouveaugroupe);
      
      
         // The cast requires the manifest's application class to be Global.
         appState = ((Global)getApplicationContext());
        
         loadingview = (LinearLayout)this.findViewById(R.id.loadingview);
         // Hidden until a server lookup is running.
         loadingview.setVisibility(View.GONE);
     	//recuperation des donnees passees
        Bundle extras = getIntent().getExtras();
        Nameoffile = "";
        // If the extras lack the key, Bundle.getString returns null and the title shows "null".
        if(extras !=null)
        {
            Nameoffile = extras.getString("nomdufichier");
     
        }
       TextView textViewnomnouveaugroupe = (TextView) findViewById(R.id.textViewnomnouveaugroupe);
       textViewnomnouveaugroupe.setText(this.getString(R.string.groupe) + " : "+Nameoffile);
       newusergroupList = new ArrayList<newusergroup>();
       // The adapter receives newusergroupList itself, not a copy, so later edits to the list
       // appear after a notify.
       adapter = new newusergroupAdaptater(this, appState, R.layout.list_item_detail_new, newusergroupList);
       
       final ListView lv = getListView();
       lv.setAdapter(adapter);
       lv.setTextFilterEnabled(true);
       
       Button buttonajouterutilisateur = (Button) findViewById(R.id.buttonAjouterUtilisateur);
       buttonajouterutilisateur.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
        	   gereajoututilisateur();
               
           }
       });
       
       Button buttonenregistrergroupe = (Button) findViewById(R.id.buttonenregistrergroupe);
       buttonenregistrergroupe.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
        	   sauvegroupe();
               
           }
       });
       
       Button ButtonHome = (Button) findViewById(R.id.ButtonHome);
	     ButtonHome.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	        	 finish();
	         }
	     });
    }
	/**
	 * Each member becomes one entry of three newline-separated lines; for example title "Ann Lee",
	 * code "x1" and no URI give "Ann Lee\nx1\nUri=". An empty list shows an error and writes
	 * nothing.
	 */
	public void sauvegroupe()
	{
		
		if(newusergroupList.size()>0)
		 {
			 listItems = new ArrayList<String>();
			 for (int i=0; i<newusergroupList.size();i++)
          	{
          		if(newusergroupList.get(i).Uribadge != null)
          		listItems.add(newusergroupList.get(i).title+"\n"+newusergroupList.get(i).subtitle+"\n"+"Uri="+newusergroupList.get(i).Uribadge.toString());
          		else 
          			listItems.add(newusergroupList.get(i).title+"\n"+newusergroupList.get(i).subtitle+"\n"+"Uri=");
          	}
         	 // The activity closes only when the save reports success; otherwise it stays open
         	 // with the list intact.
         	 if(appState.Enregistrerfichiergroupe(Nameoffile, listItems))  
         	 {
         		 finish();
         	 }
         	 else showAlert(getString(R.string.enregistrementimpossiblepbtechnique),getString(R.string.error),false);
		 }
        else
        	showAlert(getString(R.string.enregistrementimpossiblepasutilisateur),getString(R.string.error),false);
		
	}
	 /**
	  * Matches the whole sequence, not a part of it, against Android's email address pattern.
	  */
	 boolean isEmailValid(CharSequence email) {
	       return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
	  }
   /**
    * The badge and input are kept in fields so that the picker results and the OK listener can
    * reach them after the builder returns.
    */
   private void gereajoututilisateur() {
		
 
		// Clears any earlier pick so its picture is not attached to this new user.
		result_end =null;
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        
            
          

            alert.setTitle(getString(R.string.nouveauutlisateur));
            alert.setMessage(getString(R.string.textajoutmailgroupe));

            LayoutInflater inflater = getLayoutInflater();
            View dialoglayout = inflater.inflate(R.layout.alertebuildernewuser, null);
            badge = (QuickContactBadge) dialoglayout.findViewById(R.id.quickContactBadgenewuser);
           input = (EditText) dialoglayout.findViewById(R.id.input);
            alert.setView(dialoglayout);

            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	          String code =input.getText().toString();
	          boolean valide = true; 
	          /*Interdit de rajouter soit meme*/
			if(appState.getmycodeuser().equals(code))
			{
				valide = false;
				showAlert(getString(R.string.impossibleinserersonmail),getString(R.string.error),false);	
				
			}
	          if(valide)
	          {
	        	 boolean exist=false;
	        	 // Checks the subtitle, which holds the code, of each existing member for an exact
	        	 // duplicate.
	        	 for (int i=0;i< newusergroupList.size();i++)
	        	{
	        		String myitem = newusergroupList.get(i).subtitle;
	        			if(myitem.equals(code))
	        			{
	        					exist =true;	
	        				
	        			}
	        		
	        	}
	        	 	if(exist)
	        	 	{
	        	 		showAlert(getString(R.string.utilisateurdejadansgroupe),getString(R.string.error),false);
	        	 	}
	        		else
	        		{
			            	// The code is stored for the worker thread and for showUpdate. The
			            	// Handler is created here on the UI thread, so the Runnables posted to
			            	// it run on that thread.
			            	codeapasser=code;
			            	 mHandler = new Handler();

			    			loadingview.setVisibility(View.VISIBLE);

			    			// initthread only builds the thread, so it must be followed by
			    			// start().
			    			initthread();
			    		     
			    			FindInBDD.start();
	        		}
	          }
	        }
	        });

            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	      
	            // Canceled.
	        }
	        });

            alert.show();
		
	}
	   /**
	    * Its public void signature with a View parameter fits a layout onClick handler; the chosen
	    * image comes back to onActivityResult under GALERIE_PICKER_RESULT.
	    */
	   public void doLaunchGalleriepicker(View view) {

		    Intent i = new Intent(Intent.ACTION_PICK,
		            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		    startActivityForResult(i, GALERIE_PICKER_RESULT);
		}
	  public void doLaunchContactPicker(View view) {
		    Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
		            ContactsContract.Contacts.CONTENT_URI);
		    startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
		}
	  /**
	   * A contact pick links the badge to that contact and loads the contact's photo. A gallery
	   * pick shows the image and removes the contact link. A result that is not OK is only logged
	   * and leaves result_end unchanged.
	   */
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		    if (resultCode == RESULT_OK) {
		        switch (requestCode) {
		        case CONTACT_PICKER_RESULT:
		         result_end = data.getData();
		            //this is the result URI you'll need for the contact badge
		            badge.assignContactUri(result_end);
		            // Any failure while loading the photo is printed and leaves the badge image
		            // unchanged.
		            try {
		            	// on ne loade que la photo du contact
						badge.setImageBitmap(getPhoto(result_end));
							
					} catch (Exception e) {
						e.printStackTrace();
					}
		            break;

		        case GALERIE_PICKER_RESULT:
		         result_end = data.getData();
		      
		       badge.setImageBitmap(appState.readBitmap(result_end));
		       badge.assignContactUri(null);
		        
		          break;
		        }
		    } else {
		        //gracefully handle failure
		        Log.w("DEBUG_TAG", "Warning: activity result not ok");
		    }
		}
	  
	  /**
	   * Runs two queries: the first reads the contact's PHOTO_ID, the second finds the Data row
	   * with that _ID and decodes its PHOTO blob. It returns null when the contact has no row, no
	   * photo id or no matching data row.
	   */
	  public Bitmap getPhoto(Uri contactUri)
	  {
	    Bitmap photo = null;

	    String[] photoProjection = new String[] {   
	    ContactsContract.Contacts.PHOTO_ID
	   }; 
	    // executing the query will return the photo id of the photo associated with the contactUri      
	      
	    Cursor cc = getContentResolver().query(contactUri,photoProjection, null, null, null);
	    // use a handy method of Cursor to try to move to the first row.
	    // It will return false if there are no rows returned.
	    if(cc.moveToFirst()){

	    // get the photoId
	    String photoId = cc.getString(cc.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));

	    // if the photoId is not null then query the contact's photo
	    if(photoId !=null){
	    // The photo id is bound as a selection argument instead of being placed in the SQL text.
	    String selection = ContactsContract.Data._ID + "=?";

	    String[] selectionArgs = {photoId};

	    String[] projection = {ContactsContract.CommonDataKinds.Photo.PHOTO};
	   
	      Cursor c = managedQuery(ContactsContract.Data.CONTENT_URI, 
	        projection,  selection, selectionArgs, null);
	      
	      if (c.moveToFirst()){
	    byte[] imageBytes = c.getBlob(c.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
	    photo = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
	      }
	    // startManagingCursor hands the cursor to the activity, which closes it according to its
	    // lifecycle.
	    startManagingCursor(c);
	    }
	    }
	    startManagingCursor(cc);

	    return photo;
	    }

	  /**
	   * If the back key is pressed while the list has members, the user is asked whether to save,
	   * and returning true consumes the key so the activity stays open. With an empty list the
	   * default handling applies.
	   */
	  public boolean onKeyDown(int keyCode, KeyEvent event)	 {
		    boolean flag=false;
			if (keyCode == KeyEvent.KEYCODE_BACK && newusergroupList.size()>0) {
				showAlert2(getString(R.string.quittezsansenregistrer),getString(R.string.Attention));	
				
				
				flag = true;
	            
			
				} else flag= super.onKeyDown(keyCode, event);
			return flag;
		}
		

/**
 * Finds the row holding the clicked view by comparing the view's parent with the visible children.
 * Child index i maps to adapter position firstVisible + i; for example, first visible 5 and child
 * 2 give position 7. The cast requires the clicked view's direct parent to be a LinearLayout.
 */
public void myClickHandlerEfface(View v) {
	indexclicked =-1;
	LinearLayout vwParentRow = (LinearLayout)v.getParent();
	ListView lvItems = getListView();
	for(int i = 0; i < lvItems.getChildCount(); i++)
	{
		if(vwParentRow == lvItems.getChildAt(i))
		{
			// les enfants visibles commencent a la premiere position affichee
			indexclicked = lvItems.getFirstVisiblePosition() + i;
		}
	
	}
	// A value of -1 means no visible row matched, so no dialog is shown.
	if(indexclicked>=0)
	{
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false); // This blocks the 'BACK' button
		ad.setTitle(getString(R.string.Attention));
		ad.setMessage(getString(R.string.utilisateurefface));
		ad.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
						
				// The member is removed and the list is written at once, so the deletion is kept
				// without pressing the save button.
				newusergroupList.remove(indexclicked);
				adapter.notifyDataSetChanged();
				
				/*sauvegarde*/
				listItems = new ArrayList<String>();
		        
		          for (int i=0; i<newusergroupList.size();i++)
		          	{
		          		if(newusergroupList.get(i).Uribadge != null)
		          			listItems.add(newusergroupList.get(i).title+"\n"+newusergroupList.get(i).subtitle+"\n"+"Uri="+newusergroupList.get(i).Uribadge.toString());
		          		else 
		          			listItems.add(newusergroupList.get(i).title+"\n"+newusergroupList.get(i).subtitle+"\n"+"Uri=");	
		          		
		          	}
		          appState.Enregistrerfichiergroupe(Nameoffile, listItems);  
		             
		      	dialog.dismiss();
				
			}
		});

		ad.setButton2("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		ad.show();
	}
}
/**
 * Shows a non-cancelable message whose single button only closes it.
 */
private void showAlert( String message,String title,final boolean isfini ) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message);
    builder.setCancelable(false);
	 builder.setTitle(title);
    builder.setPositiveButton("Ok",
            new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
       }

            });

    AlertDialog alert = builder.create();
    alert.show();
}

/**
 * Yes calls sauvegroupe, which closes the activity only if the save succeeds; No closes without
 * saving.
 */
private void showAlert2( String message,String title ) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message);
    builder.setCancelable(false);
    builder.setTitle(title);
    builder.setPositiveButton(getString(R.string.oui),
            new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
            	sauvegroupe();
               
            }
            });
    builder.setNegativeButton(getString(R.string.non),
            new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
            		finish();
               
            }
            });
    AlertDialog alert = builder.create();
    alert.show();
}

/**
 * Runs on the UI thread after each handled request outcome. A reply of exactly "-1/n" shows the
 * compteinvalide message, and an empty reply or one with fewer than three lines shows a network
 * error. Otherwise the member is added; for example "ok/nAnn/nLee/n" splits into ok, Ann and Lee,
 * giving the title "Ann Lee".
 */
private Runnable showUpdate = new Runnable(){
    public void run(){		
    	
    	loadingview.setVisibility(View.GONE);
    	
    	
    	if(result.equals("-1/n"))
    	{
    		showAlert(getString(R.string.compteinvalide),getString(R.string.error),false);
    	}
    	else
    		if (result.equals("") || result.split("/n").length<3) {
    			
    			showAlert(getString(R.string.erreurreseau),getString(R.string.error),false);
    		}
    		else 
    		{
    			
    			/* occurence trouve*/
    			showAlert(getString(R.string.utilisateurajoute),getString(R.string.succes),false);
    			// Splitting on the literal "/n" gives one entry per response line; indexes 1 and 2
    			// are read for the title; a body with fewer than three lines is shown above as a
    			// network error.
    			final String[]  tabresultfinal =result.split("/n");
            	// on ajoute l'item maintenant
    			newusergroup Nug = new newusergroup();
	            Nug.title=tabresultfinal[1]+" "+ tabresultfinal[2];
	           	Nug.subtitle=codeapasser;
	             
	            // Attaches the URI from the last pick made in the add dialog, or null if there was
	            // none.
	            Nug.Uribadge = result_end;
	            // Any exception from getPhoto is printed and leaves badgeBitmap unset; the member
	            // is still added.
	            try {
					Nug.badgeBitmap = getPhoto(Nug.Uribadge);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
	      
	        	newusergroupList.add(Nug);	
    			
    			adapter.notifyDataSetChanged();
    		}
    	
    }
};
/**
 * Posts the code as the form field mon_code to APP_SERVER_URL + FINDUSER_URI. Each handled outcome
 * (status 200, another status, a protocol error or an I/O error) posts showUpdate, which hides the
 * loading view. Any outcome other than status 200 leaves result empty, so it shows as a network
 * error.
 */
public void initthread(){
    FindInBDD = new Thread() { 
   	 
	
	  @Override
	  public void run() {
		   HttpClient httpclient = new DefaultHttpClient();
	        HttpPost httppost = new HttpPost(appState.APP_SERVER_URL+appState.FINDUSER_URI);
   
	        // Reset so that a reply from an earlier lookup is not read again.
	        result ="";
	        try {
	        	
            	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	                nameValuePairs.add(new BasicNameValuePair("mon_code", codeapasser));
	                 
    				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
    		           
    		           HttpResponse response = httpclient.execute(httppost);
    		            // Get hold of the response entity
    		           HttpEntity entity = response.getEntity();
    		           
    		            InputStream is = entity.getContent();
    		     
    		       	    StatusLine statusLine = response.getStatusLine();
	    		 		if (statusLine == null) {
	    		 			mHandler.post(showUpdate);
	    		 			}
	    		 		else {
	    		 			if (statusLine.getStatusCode() == 200)
	    		 			{
	    		 				// chaque ligne de la reponse est suivie du marqueur "/n"
	    		 				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
	    		 				StringBuilder sb = new StringBuilder();
	    		 				String line = null;
	    		 				// readLine strips line terminators, so a body of "ok\nAnn\nLee"
	    		 				// becomes "ok/nAnn/nLee/n".
	    		 				while ((line = reader.readLine()) != null) {
	    		 					sb.append(line + "/n");
	    		 				}
	    		 				is.close();
	    		 				// result is assigned before showUpdate is posted, so showUpdate
	    		 				// reads the complete reply.
	    		 				result = sb.toString();
	    		       
			 		mHandler.post(showUpdate);
			
		        	
			    	 } 
	    		 			else
	    		 			{
	    		 				mHandler.post(showUpdate);
	    		 			}
			} 
            }
				 catch (ClientProtocolException e) {
					 mHandler.post(showUpdate);
				 } 
		         catch (IOException e) {
		        	 mHandler.post(showUpdate);
		         }
		         finally {
		        	 // Releases the connection and its stream on every outcome.
		        	 httpclient.getConnectionManager().shutdown();
		         }
	
	         
	  }
    		};
    } 

   
}
