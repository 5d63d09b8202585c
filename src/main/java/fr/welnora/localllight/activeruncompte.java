/*
 * Activates an account from a code the user types in. A button sends the code to the app server on
 * a background thread, and the reply decides whether an error or a success dialog appears. The
 * worker thread writes the reply into result and posts showUpdate through a Handler made on the UI
 * thread, so parsing and dialogs run on the main thread. The loading view stays visible from the
 * click until that callback. On success, the user id and two further fields are stored in Global,
 * and confirming the dialog replaces this screen with Moncompte.
 */
package fr.welnora.localllight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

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

public class activeruncompte extends Activity {
	
	Global appState;
    LinearLayout loadingview;
    private Thread FindInBDD; 
	private Handler mHandler;
	/**
	 * Reply body from the worker, with each line followed by the marker "/n"; it is reset to empty
	 * at the start of every request.
	 */
	String result ="";
	/**
	 * The code read from the text field on click; it is sent to the server and, on success, stored
	 * with the user id.
	 */
	String codeapasser = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activeruncompte);
		appState = ((Global)getApplicationContext());
		// load UI
		loadingview = (LinearLayout)findViewById(R.id.loadingview);
		loadingview.setVisibility(View.GONE);
		Button Buttonactiver = (Button)findViewById(R.id.ButtonActiver);
		Buttonactiver.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				// One request at a time: its thread and showUpdate share result and codeapasser.
				if (loadingview.getVisibility() == View.VISIBLE) return;
				EditText mon_mail_a_activer = (EditText)findViewById(R.id.editTextmonadressemailaactiver);
				codeapasser = mon_mail_a_activer.getText().toString();
				// Created here on the UI thread so that the runnables the worker posts run on the
				// main thread, where views may be touched.
				mHandler = new Handler();
				loadingview.setVisibility(View.VISIBLE);			
	    		initthread();
	    		FindInBDD.start();
			}
		});
			
		Button ButtonHome = (Button)findViewById(R.id.buttonHome);
		ButtonHome.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				finish();
			}
		});
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Clears any user photo URI kept in Global whenever this screen comes to the front.
		appState.setmyuserphotoUri(null);
	}
	
	private void fermeactivity()
	{
		// Calling finish and then startActivity replaces this screen with Moncompte, so Back does
		// not return here.
		finish();
		Intent myIntent = new Intent(getBaseContext(), Moncompte.class);
        startActivity(myIntent);
	}
	 
	 private void showAlert(String message, String title, final boolean isfini) 
	 {
			// Skips the dialog once the activity is finishing, so no dialog is attached to a
			// closing window.
			if (isFinishing()) return;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message);
			// The dialog cannot be cancelled, so only OK dismisses it; OK closes the screen only
			// when isfini is true, which is the success case.
			builder.setCancelable(false);
			builder.setTitle(title);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
			{
			           public void onClick(DialogInterface dialog, int id) 
			   		{
			        	if(isfini)fermeactivity();
			           }
			});
			AlertDialog alert = builder.create();
			alert.show();
	 }
		
	/**
	 * Builds a fresh worker before each start, because a Thread object can be started only once.
	 */
	public void initthread()
	{
		FindInBDD= new Thread() {
			@Override
			public void run() {

				HttpClient client = new DefaultHttpClient();
			    HttpPost request = new HttpPost(appState.APP_SERVER_URL+appState.FINDUSER_URI);
			     // Cleared before each request, so a failed request leaves an empty body that
			     // showUpdate reports as a network error.
			     result =""; 
			    try {
			         ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			         nameValuePairs.add(new BasicNameValuePair("mon_code", codeapasser));
			         request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			         HttpResponse response = client.execute(request);
			         HttpEntity entity = response.getEntity();
			         InputStream is = entity.getContent();
			   			 StatusLine statusLine = response.getStatusLine();
			   			 // A missing status line, a non-200 status, and a protocol or I/O failure
			   			 // each post showUpdate while result is still empty.
			   			 if(statusLine==null) {
						   	  mHandler.post(showUpdate);
			   			 }
			   			 else
			   		     {
			   		     int statusCode = statusLine.getStatusCode();
			   		     
			   		     if((statusCode==200))
			   		     {
					     	BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
							StringBuilder sb = new StringBuilder();
							String line = null;
							while ((line = reader.readLine()) != null) {
								sb.append(line + "/n");
							}
							is.close();
							result = sb.toString();
						      mHandler.post(showUpdate);	
			   		     }
			   		     else
				      	 {
				      		mHandler.post(showUpdate);
				      	 }
			         	}

			    } catch (ClientProtocolException e) {
			        mHandler.post(showUpdate);
			    } catch (IOException e) {
			    	mHandler.post(showUpdate);
			    } finally {
			    	// Releases the client's connections on both the success and the failure paths.
			    	client.getConnectionManager().shutdown();
			    }
			}
	 
	 private Runnable showUpdate = new Runnable() 
				{
		
					public void run() 
					{
						loadingview.setVisibility(View.GONE);
						String myuser = result;
						// An exact match on the server's one-line -1 reply, meaning the code
						// matches no account.
						if (myuser.equals("-1/n"))
						{
							showAlert(getString(R.string.compteinvalide), getString(R.string.error), false);
						}
						else
						if (myuser.equals("") || myuser.split("/n").length<3)
						{
							showAlert(getString(R.string.erreurreseau), getString(R.string.error), false);
						}
						else
						{
							// A success body has at least three "/n"-separated fields; fewer are
							// shown above as a network error.
							String[] separated = myuser.split("/n");
							appState.setmyiduser(codeapasser,separated[0], separated[1], separated[2] );
							showAlert(getString(R.string.compteactiver), getString(R.string.succes), true);
						}
						        	  
					}
				};
		
			};
		
	}
}
