/*
 * Shows the members of one group, loaded from a private file whose name arrives in the launching
 * intent, lets the user add or delete members, and marks each member's server status with an icon.
 * Each member is held in listItems as one string of three lines: display name, member code and a
 * "Uri=" line for the badge picture. createlistview turns those strings into list rows, and every
 * change is written back through appState.Enregistrerfichiergroupe. While the activity is resumed,
 * a worker thread posts all member codes to the server every 5 s and hands the reply to
 * showUpdateitem on the UI thread. Adding a member runs a second thread that looks the code up and
 * hands its reply to showUpdate.
 */
package fr.welnora.localllight;

import android.app.Activity;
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
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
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

public class DetailGroupe extends ListActivity {
	
	
	
	private Thread FindInBDD;
	private Handler mHandler;
	Global appState;
	private static final int CONTACT_PICKER_RESULT = 1001;
	private static final int GALERIE_PICKER_RESULT = 1002;
	public QuickContactBadge badge;
	String Nameoffile="";
	/**
	 * Shared by the UI thread and the polling thread, so the code that changes it, and the copy
	 * the poller takes, are synchronized on it.
	 */
	ArrayList<String> listItems = new ArrayList<String>();
	newusergroupAdaptater adapter;
	List<newusergroup> newusergroupList;
	EditText input;
	/**
	 * Reply of the member lookup, with its lines joined by the two characters "/n" rather than a
	 * newline; reset to "" before each request, so a failed request leaves it empty.
	 */
	String result="";
	/**
	 * Code being looked up, kept so that showUpdate can put it in the new entry.
	 */
	String codeapasser="";
	LinearLayout loadingview;
	/**
	 * Uri last chosen in the add dialog from the gallery or the contacts, or null; showUpdate
	 * stores it after "Uri=".
	 */
	Uri result_end;
	private Thread refresh_info;
	private Handler mHandler2;
	/**
	 * Set in onResume and cleared in onPause; the polling loop stops and showUpdateitem does
	 * nothing once it is false.
	 */
	boolean demandeinfo=true;
	/**
	 * Latest status reply, or "-2" when a request failed before any reply was read.
	 */
	String resultinfo="";
	/**
	 * Counts consecutive "-1" replies and goes back to zero on the fifth or on any usable reply.
	 */
	int erreurcount=0;

	/**
	 * Runs on the UI thread and applies resultinfo to the rows on screen. The reply has one line
	 * per member, with fields separated by "><": code, status, longitude, latitude.
	 */
	private Runnable showUpdateitem = new Runnable() {
		public void run() {
			if (demandeinfo==true){
				String reponse=resultinfo;
				// "-2" means the request failed, so the icons are left as they are.
				if (reponse.equals("-2")){
					//erreur envoie serveur
				}else if(reponse.equals("-1\n")){
					//return dans le code html
					erreurcount++;
					if (erreurcount==5){
						erreurcount=0;

					}
				}else{
					erreurcount=0;
					// For example, "abc><actif><2.35><48.85" splits into code abc, status actif
					// and two non-zero coordinates, which gives the green star.
					String[] trame =reponse.split("\n");
					String[] code=new String[trame.length];
					String[] statut=new String[trame.length];
					String[] longitude=new String[trame.length];
					String[] latitude=new String[trame.length];
					for (int i =0;i<trame.length;i++){
						String[] temp=trame[i].split("><");
						// A line with fewer than four fields leaves its slot null;
						// matraiter.equals(null) is false, so that slot never matches.
						if (temp.length<4){
							continue;
						}
						code[i]=temp[0];
						statut[i]=temp[1];
						longitude[i]=temp[2];
						latitude[i]=temp[3];
					}
					ListView lvItems = DetailGroupe.this.getListView();
					for (int i=0;i<lvItems.getCount();i++){
						// getChildAt returns null for positions that have no view laid out, and
						// those rows are skipped.
						LinearLayout vwParentRow = (LinearLayout) lvItems.getChildAt(i);
						if (vwParentRow !=null){
							// The row layout is expected to be a LinearLayout whose second child
							// holds the code TextView at index 1 and whose third child is the
							// status image.
							LinearLayout vwParentRowbase = (LinearLayout) vwParentRow.getChildAt(0);
							LinearLayout vwParentRow2 = (LinearLayout) vwParentRowbase.getChildAt(1);
							TextView child = (TextView) vwParentRow2.getChildAt(1);
							ImageView imageinfo=(ImageView) vwParentRowbase.getChildAt(2);
							String matraiter=child.getText().toString();
							boolean trouve=false;
							for (int j=0;j<code.length;j++){
								if (matraiter.equals(code[j])){
									trouve=true;
									// An inactif status, or an actif status at 0,0, gets the
									// warning icon; any other status leaves the icon unchanged.
									if (statut[j].equals("inactif")){
										imageinfo.setImageResource(R.drawable.warning);
									}else if (statut[j].equals("actif")){
										if (longitude[j].equals("0")&&latitude[j].equals("0")){
											imageinfo.setImageResource(R.drawable.warning);
										}else{
											imageinfo.setImageResource(R.drawable.star_green);
										}
									}
								}
							}
							// A code missing from the reply gets the help icon.
							if (trouve==false){
								imageinfo.setImageResource(R.drawable.help);
							}
						}

					}
				}
			}
		}
	};




	/**
	 * Runs on the UI thread once the lookup ends. For a reply of lines "x", "Jean" and "Dupont",
	 * result is "x/nJean/nDupont/n", which splits into three parts and adds "Jean
	 * Dupont\n<code>\nUri=...".
	 */
	private Runnable showUpdate = new Runnable(){
		public void run(){
			loadingview.setVisibility(View.GONE);
			String reponse=result;
			if (reponse.equals("-1/n")){
				showAlert(getString(R.string.compteinvalide),getString(R.string.error),false);
			}else if (reponse.equals("") || reponse.split("/n").length<3){
				showAlert(getString(R.string.erreurreseau),getString(R.string.error),false);
			}else{
				showAlert(getString(R.string.utilisateurajoute),getString(R.string.succes),false);
				String[] separated=reponse.split("/n");
				synchronized (listItems){
					if (result_end!=null)
					{
						listItems.add(separated[1]+" "+separated[2]+"\n"+codeapasser+"\n"+"Uri="+result_end.toString());
					}else{
						listItems.add(separated[1]+" "+separated[2]+"\n"+codeapasser+"\n"+"Uri=");
					}
				}


				// Rebuilds the rows from listItems and then writes the updated list to the group
				// file.
				createlistview();
				appState.Enregistrerfichiergroupe(Nameoffile, listItems);
			}

		}
	};





	/**
	 * Reads the group file before the views are set up; the list itself is built in onResume,
	 * which runs after onCreate.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detailgroupe);
		appState = ((Global)getApplicationContext());
		Bundle extras = getIntent().getExtras();
		//recupere nom fichier
		Nameoffile="";
		if (extras != null) {
			Nameoffile = extras.getString("nomdufichier");
		}
		//lecture du fichier
		readfile(Nameoffile);
		//progressdialogue
		loadingview=(LinearLayout)findViewById(R.id.loadingview);
		loadingview.setVisibility(View.GONE);
		//titre du grouope
		Button textViewtitredetailgroupe=(Button) findViewById(R.id.ButtontextViewtitredetailgroupe);
		textViewtitredetailgroupe.setText(getString(R.string.groupe)+" : "+Nameoffile);
		//bouton de track le groupe
		Button buttontraquergroupe=(Button)findViewById(R.id.buttontraquergroupe);
		buttontraquergroupe.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// newusergroupList is filled by createlistview in onResume, so it exists by the
				// time a button can be pressed; TrackMap receives the raw three-line entries.
				if (newusergroupList.size()>0){
					Intent myIntent = new Intent(v.getContext(), TrackMap.class);
					myIntent.putExtra("mon_code",appState.getmycodeuser() );
					myIntent.putStringArrayListExtra("listeuser",listItems);
					startActivity(myIntent);
				}
			}
		});
		//bouton de d'ajout utilisateur
		Button buttonajouterutilisateur=(Button)findViewById(R.id.buttonajouterutilisateur);
		buttonajouterutilisateur.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				gereajoututilisateur();
			}
		});
		//bouton de retour
		Button ButtonHome=(Button)findViewById(R.id.buttonHome);
		ButtonHome.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				DetailGroupe.this.finish();
			}
		});
	}

	/**
	 * A new Handler made here is bound to the UI thread, so the runnables the poller posts run on
	 * that thread.
	 */
	@Override
	public void onResume() {
		super.onResume();
		createlistview();
		demandeinfo=true;
		mHandler2 = new Handler();
		// refresh_info must be assigned before start, because the loop keeps running only while
		// refresh_info is the running thread.
		initthread_info();
		refresh_info.start();
		erreurcount=0;
	}

	/**
	 * Clearing demandeinfo ends the polling loop at its next check, and the interrupts cut short
	 * any sleep in progress.
	 */
	@Override
	public void onPause() {
		super.onPause();
		demandeinfo=false;
		if (refresh_info!=null){
			refresh_info.interrupt();
		}
		if (FindInBDD!=null){
			FindInBDD.interrupt();
		}
	}

	/**
	 * result_end goes back to null so that a picture chosen for an earlier member is not stored
	 * with this one.
	 */
	private void gereajoututilisateur(){
		result_end=null;
		AlertDialog.Builder alert = new AlertDialog.Builder(DetailGroupe.this);

		alert.setTitle(getString(R.string.nouveauutlisateur));
		alert.setMessage(getString(R.string.textajoutmailgroupe));

		LayoutInflater inflater = getLayoutInflater();
		View dialoglayout = inflater.inflate(R.layout.alertebuildernewuser, null);

		badge = (QuickContactBadge) dialoglayout.findViewById(R.id.quickContactBadgenewuser);

		input = (EditText) dialoglayout.findViewById(R.id.input);
		alert.setView(dialoglayout);

		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String code=input.getText().toString();
				// Rejects the user's own code, then any code already in the second line of an
				// entry.
				if (appState.getmycodeuser().equals(code)){
					showAlert(getString(R.string.impossibleinserersonmail),getString(R.string.error),false);
				}else{
					boolean exist=false;
					for(int i=0;i<listItems.size();i++){
						String myitem=listItems.get(i).split("\n")[1];
						if (myitem.equals(code)){
							exist=true;
						}
					}
					if (exist){
						showAlert(getString(R.string.utilisateurdejadansgroupe),getString(R.string.error),false);
					}else{
						codeapasser=code;
						// The handler is made on the UI thread before the thread starts, so
						// showUpdate can be posted back to that thread.
						mHandler = new Handler();
						loadingview.setVisibility(View.VISIBLE);
						initthread();
						FindInBDD.start();
						dialog.dismiss();
					}
				}



			}
		});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		alert.show();
	}



	/**
	 * The request codes let onActivityResult tell a gallery pick from a contact pick.
	 */
	public void doLaunchGalleriepicker(View view) {
		Intent i = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(i, GALERIE_PICKER_RESULT);

	}

	public void doLaunchContactPicker(View view) {
		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
	}

	/**
	 * Both kinds of pick store the chosen Uri in result_end and show its picture in the dialog's
	 * badge.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// success
			switch (requestCode) {
			case GALERIE_PICKER_RESULT:
				result_end = data.getData();
				Bitmap galery_picture=appState.readBitmap(result_end);
				badge.setImageBitmap(galery_picture);
				// A gallery image has no contact, so any contact link left from an earlier pick is
				// removed.
				badge.assignContactUri(null);
				break;

			case CONTACT_PICKER_RESULT:
				result_end=data.getData();
				badge.assignContactUri(result_end);
				try {
					Bitmap photoBitmap = getPhoto(result_end);
					badge.setImageBitmap(photoBitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}

		} else {
			// fail
			Log.w("DEBUG_TAG", "Warning: activity result not ok");
		}
	}

	/**
	 * Gets the contact's photo in two steps: PHOTO_ID from the contact Uri, then the PHOTO blob of
	 * the Data row with that _ID. It returns null when either step finds nothing.
	 */
	public Bitmap getPhoto(Uri uri) {
		Bitmap photoBitmap=null;
		String[] projection = new String[] {Contacts.Photo.PHOTO_ID};
		Cursor cc = getContentResolver().query(uri, projection, null, null,null);
		if (cc.moveToFirst()) {
			String thumbnailPath =  cc.getString(cc.getColumnIndex(Contacts.Photo.PHOTO_ID));

			if (thumbnailPath != null) {

				Cursor photo = managedQuery(
						ContactsContract.Data.CONTENT_URI,
						new String[] {Contacts.Photo.PHOTO},
						ContactsContract.Data._ID + "=?",
						new String[] {thumbnailPath},
						null);

				if (photo.moveToFirst()) {

					byte[] thumbnailImageData = photo.getBlob(photo.getColumnIndex(Contacts.Photo.PHOTO));

					photoBitmap = BitmapFactory.decodeByteArray(thumbnailImageData,0,thumbnailImageData.length);

				}
				// Both cursors are left to the activity to manage instead of being closed here.
				startManagingCursor(photo);
			}
		}
		startManagingCursor(cc);
		return photoBitmap;
	}

	/**
	 * After the header, the file holds three lines per member: name, code and Uri line. A missing
	 * file leaves listItems as it was.
	 */
	private void readfile(String nomdufichier){
		try {
			InputStream instream = openFileInput(nomdufichier);

			if (instream != null) {
				InputStreamReader inputreader = new InputStreamReader(instream);
				BufferedReader buffreader = new BufferedReader(inputreader);
				String line = "";
				// Clears the entries so that reading the file again does not add them a second
				// time.
				listItems.removeAll(listItems);
				// skip the header line
				buffreader.readLine();
				while (( line = buffreader.readLine()) != null) {
					String code=buffreader.readLine();
					String theuri=buffreader.readLine();
					// If the file ends partway through a member, readLine returns null and the
					// text "null" is joined into the entry.
					line=line+"\n"+code;
					line=line+"\n"+theuri;
					listItems.add(line);
				}
			}
			instream.close();

		}catch (FileNotFoundException e) {

		}catch (IOException e){

		}
	}

	/**
	 * Builds a new list and adapter on each call, so every row and badge picture is rebuilt from
	 * listItems.
	 */
	private void createlistview(){
		ListView lv = this.getListView();
		newusergroupList = new ArrayList<newusergroup>();
		adapter = new newusergroupAdaptater(this,appState,R.layout.list_item_detail,newusergroupList);
		for(int i=0;i<listItems.size();i++){
			String[] tempsplit=listItems.get(i).split("\n");
			newusergroup Nug=new newusergroup();
			Nug.title=tempsplit[0];
			Nug.subtitle=tempsplit[1];
			if (tempsplit[2]!=null){
				String[] trouveuri=tempsplit[2].split("=");
				if (trouveuri.length>1)
				{
					Nug.Uribadge=Uri.parse(trouveuri[1]);
					try {
						Nug.badgeBitmap=getPhoto(Nug.Uribadge);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					Nug.badgeBitmap=null;
					Nug.Uribadge=null;
				}
			}else{
				Nug.badgeBitmap=null;
				Nug.Uribadge=null;
			}

			newusergroupList.add(Nug);
		}
		lv.setAdapter(adapter);
		lv.setTextFilterEnabled(true);
	}

	/**
	 * Kept as a field because the dialog's OK callback reads it after this method has returned.
	 */
	int indexclicked;
	public void myClickHandlerEfface(View v) {
		LinearLayout vwParentRow = (LinearLayout)v.getParent().getParent();
		indexclicked=-1;
		ListView lvItems = DetailGroupe.this.getListView();

		for (int i=0;i<lvItems.getChildCount();i++){
			// For example, if the first visible position is 4 and the row is child 2, the entry
			// removed is listItems index 6.
			if (vwParentRow==lvItems.getChildAt(i)){
				// child index is relative to the first visible row
				indexclicked=lvItems.getFirstVisiblePosition()+i;
			}
		}
		if (indexclicked>=0){
			AlertDialog ad = new AlertDialog.Builder(this).create();
			ad.setCancelable(false); // This blocks the 'BACK' button
			ad.setTitle(getString(R.string.Attention));
			ad.setMessage(getString(R.string.utilisateurefface));
			ad.setButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Removes the entry, then rebuilds the rows and saves the file in the same way
					// as an addition.
					synchronized (listItems){ listItems.remove(indexclicked); }

					createlistview();
					appState.Enregistrerfichiergroupe(Nameoffile, listItems);
					dialog.dismiss();
				}
			});
			ad.setButton2("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			ad.show();
		}



	}

	/**
	 * True only if the whole text matches Android's Patterns.EMAIL_ADDRESS.
	 */
	boolean isEmailValid(CharSequence email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Interrupts both workers again; demandeinfo was already cleared in onPause, so the polling
	 * loop ends.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (refresh_info!=null){
			refresh_info.interrupt();
		}
		if (FindInBDD!=null){
			FindInBDD.interrupt();
		}
	}

	/**
	 * Shows a dialog that cannot be cancelled and whose OK button only closes it.
	 */
	private void showAlert(String texte, String titre,boolean isfini) {
		AlertDialog.Builder builder = new AlertDialog.Builder(DetailGroupe.this);
		builder.setMessage(texte);
		builder.setCancelable(false);
		builder.setTitle(titre);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Polls the status of all members until stopped, one request at a time.
	 */
	public void initthread_info(){refresh_info=new Thread(){
		public void run(){
			// Runs until onPause clears demandeinfo or onResume replaces refresh_info with a new
			// thread; interrupt only cuts the 5 s sleep short, after which the check ends the loop.
			while(demandeinfo==true && refresh_info==this){

				// A copy taken under the lock, since the UI thread adds and removes members.
				ArrayList<String> liste;
				synchronized (listItems){ liste=new ArrayList<String>(listItems); }
				if (liste.size()>0){
					String listofcode= "";
					// Joins the codes with "{}", so codes a, b and c are sent as "a{}b{}c" in the
					// mon_code field.
					for (int i=0;i<liste.size()-1;i++){
						String[] resultsplit = liste.get(i).split("\n");
						listofcode=listofcode+resultsplit[1] + "{}";
					}

					String[] resultsplit = liste.get(liste.size()-1).split("\n");
					listofcode=listofcode+resultsplit[1];

					// Preset so that a request failing before the reply is read posts "-2", which
					// showUpdateitem ignores.
					resultinfo="-2";
					HttpClient client = new DefaultHttpClient();
					HttpPost request = new HttpPost(appState.APP_SERVER_URL + appState.INFOUSER_URI);
					try {
						ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						nameValuePairs.add(new BasicNameValuePair("mon_code",listofcode));
						request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
						HttpResponse response = client.execute(request);
						HttpEntity entity = response.getEntity();
						InputStream is = entity.getContent();
						//Read the server response line by line
						Reader reader;
						reader = new InputStreamReader(is, "UTF-8");

						String line="";
						StringBuilder sb = new StringBuilder();
						BufferedReader reader2 = new BufferedReader(reader);
						while((line = reader2.readLine()) != null){
							sb.append(line + "\n");
						}
						is.close();
						resultinfo=sb.toString();
						mHandler2.post(showUpdateitem);

						// The 5 s pause happens only after a successful read; after an exception,
						// the loop starts the next request at once.
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

					} catch (final ClientProtocolException e) {
						mHandler2.post(showUpdateitem);
					} catch (final IOException e) {
						mHandler2.post(showUpdateitem);
					} finally {
						client.getConnectionManager().shutdown();
					}			}
			}
		}
	};
	}

	/**
	 * Looks up codeapasser on the server and always posts showUpdate when it ends, whatever the
	 * outcome.
	 */
	public void initthread(){FindInBDD=new Thread(){
		public void run(){
			///recherche en base l'utilisateur
			HttpClient client = new DefaultHttpClient();
			HttpPost request = new HttpPost(appState.APP_SERVER_URL + appState.FINDUSER_URI);
			result="";
			try {
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("mon_code",codeapasser));
				request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = client.execute(request);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				//Read the server response line by line
				Reader reader;
				// A missing status or a code other than 200 posts showUpdate with result still "",
				// which shows the network error.
				StatusLine status = response.getStatusLine();
				if (status==null){
					mHandler.post(showUpdate);
				}else{
					if (status.getStatusCode()==200){
						reader = new InputStreamReader(is, "UTF-8");
						String line="";
						StringBuilder sb = new StringBuilder();
						BufferedReader reader2 = new BufferedReader(reader);
						while((line = reader2.readLine()) != null){
							// Lines are joined with the two characters "/n", which showUpdate
							// splits on; this is not the newline that the status poller uses.
							sb.append(line + "/n");
						}
						is.close();
						result=sb.toString();
						mHandler.post(showUpdate);
					}else{
						mHandler.post(showUpdate);
					}
				}
			} catch (final ClientProtocolException e) {
				mHandler.post(showUpdate);
			} catch (final IOException e) {
				mHandler.post(showUpdate);
			} finally {
				// Releases the connection and its stream on every outcome.
				client.getConnectionManager().shutdown();
			}
		}
	};
	}

}
