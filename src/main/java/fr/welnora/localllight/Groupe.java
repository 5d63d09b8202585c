/*
 * Lists the saved groups and lets the user create, open, track or delete them. The list is rebuilt
 * on every resume from the files in the "groupe" directory; each row shows the file name, a member
 * count read from the first line of the content file with the same name, and the file's
 * last-modified date. A new name is passed to NouveauGroupe, and a row tap passes the name to
 * DetailGroupe, both under the extra "nomdufichier". The row buttons locate the group name in
 * their row's layout; tracking loads the members into listItems and hands them, with the user's
 * code, to TrackMap.
 */
package fr.welnora.localllight;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class Groupe extends ListActivity {
	 Global appState;
	 /**
	  * Reused across calls; readfile refills it, and TrackMap receives it as "listeuser".
	  */
	 ArrayList<String> listItems=new ArrayList<String>();

	 /** Called when the activity is first created. */
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	 super.onCreate(savedInstanceState);
	 setContentView(R.layout.groupe);
	 // The cast works only when the manifest names Global as the application class.
	 appState = ((Global)getApplicationContext());
	 final Button Buttoncreegroupe = (Button) findViewById(R.id.buttoncreergroupe);
     Buttoncreegroupe.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
     	 // Perform action on click
       	 displaymessagenomgroupe();
         }
     });
     final Button ButtonHome = (Button) findViewById(R.id.buttonHome);
     ButtonHome.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View v) {
	     	 // Perform action on click	
	     	 finish();
	      }
	  });
	}
	 @Override
	 public void onResume(){
	       super.onResume();
	       // Rebuilding in onResume makes a group saved in NouveauGroupe, or a deleted one, show
	       // correctly when the user comes back to this screen.
	       createlistview();
	 }
	private void displaymessagenomgroupe(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getString(R.string.nomnouveaugroupe));
		alert.setMessage(getString(R.string.entrezlenomdunouveaugroupe));

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		input.setSingleLine();
		alert.setView(input);
		
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			String value = input.getText().toString();
			// An empty name starts nothing and only shows a toast; any other text, spaces
			// included, becomes the file name.
			if (!value.equals("")) {
		       	Intent myIntent =  new Intent(getBaseContext(), NouveauGroupe.class);
		    	myIntent.putExtra("nomdufichier", value);
		    	startActivity(myIntent);
			}
			else {
				displaytoast(getString(R.string.toutleschamprenseignes));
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
	private void displaytoast(String mess){
		Toast.makeText(Groupe.this,mess,Toast.LENGTH_SHORT).show();
	}
	private void createlistview(){
        File dir = this.getDir("groupe",MODE_PRIVATE); 
        File[] filelist = dir.listFiles();
        final ListView lv = getListView();
        ArrayList<HashMap<String,String>> listItem = new ArrayList<HashMap<String,String>>();
		// Each file in the directory gives one row, in the order listFiles returns them.
		for (int i=0;i<filelist.length;i++)
        {
			 HashMap<String,String> map = new HashMap<String,String>();
		     map.put("titre", filelist[i].getName());
		     // The count is read by name from the private files area, where
		     // Global.Enregistrerfichiergroupe writes the content.
		     int nbuser = readfilenbuser(filelist[i].getName());
		     String descrip = getString(R.string.nbutilisateur)+" : "+nbuser+"\n"+
		             getString(R.string.datecreation)+" : "+new SimpleDateFormat("dd/MM/yyyy").format(new Date(filelist[i].lastModified()));
		     map.put("description", descrip);
		     listItem.add(map);
        }
		// The keys "titre" and "description" are mapped in order to the R.id.titre and
		// R.id.description views of each row.
		SimpleAdapter mSchedule = new SimpleAdapter (this,listItem, R.layout.list_item,
		                      new String[] {"titre", "description"}, new int[] {R.id.titre, R.id.description});
		lv.setAdapter(mSchedule);
		lv.setTextFilterEnabled(true);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// The cast is valid because every row added to the adapter is a HashMap built
				// above.
				HashMap<String,String> map=(HashMap<String,String>)lv.getItemAtPosition(position);
				
				Intent myIntent =  new Intent(getBaseContext(), DetailGroupe.class);
		    	myIntent.putExtra("nomdufichier", map.get("titre"));
		    	startActivity(myIntent);
		    	
			}
			} );
		
		
	}
	
	public void Commencergeo (View v){
		 // The group name is found by going up to the button's parent row, then into its first
		 // child layout, then into that layout's first TextView, so the row layout must keep that
		 // shape.
		 LinearLayout vwParentRow = (LinearLayout)v.getParent();
		 LinearLayout vwParentRow2 = (LinearLayout)vwParentRow.getChildAt(0);
		 TextView child = (TextView) vwParentRow2.getChildAt(0);
		 String fichieraouvrir = child.getText().toString();
		 readfile(fichieraouvrir);
		 // listItems is filled by readfile just above; it is empty if the file cannot be read.
		 // Tracking opens only when the group has at least one member.
		 if (listItems.size()>0){
			 Intent myIntent = new Intent(v.getContext(),TrackMap.class);
			 myIntent.putExtra("mon_code",appState.getmycodeuser()); 
			 // Each entry in the list is one member as three lines joined by newlines, as built by
			 // readfile.
			 myIntent.putStringArrayListExtra("listeuser", listItems);
			 startActivity(myIntent);
		 }
	}
	public void myClickHandlerEfface(View v)
	{
				 LinearLayout vwParentRow = (LinearLayout)v.getParent();
				 LinearLayout vwParentRow2 = (LinearLayout)vwParentRow.getChildAt(0);
				 TextView child = (TextView) vwParentRow2.getChildAt(0);
				 final String fichieraeffacer = child.getText().toString();
				 AlertDialog ad = new AlertDialog.Builder(this).create();
		         ad.setCancelable(false); // This blocks the 'BACK' button
		         ad.setTitle(getString(R.string.Attention));
		         ad.setMessage(getString(R.string.groupeefface));
		         ad.setButton("OK", new DialogInterface.OnClickListener() {
		             @Override
		             public void onClick(DialogInterface dialog, int which) {
		            	// The file is deleted, then the list is rebuilt so the row disappears
		            	// before the dialog closes.
		            	File dir = getDir("groupe",MODE_PRIVATE);
		       			File file = new File(dir, fichieraeffacer);
		       			file.delete();
		       			createlistview();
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
	
	/**
	 * Returns the count from the file's first line, or 0 if the file is missing, unreadable, empty
	 * or its first line is not a number.
	 */
	private int readfilenbuser(String nomdufichier){
		int nbuserint = 0;
		String nbuser = "0";
		try {
		    // openFileInput looks only in the private files area, not in the "groupe" directory
		    // shown in the list.
		    InputStream instream = this.openFileInput(nomdufichier);
		    if (instream != null) {
		      InputStreamReader inputreader = new InputStreamReader(instream);
		      BufferedReader buffreader = new BufferedReader(inputreader);
		      nbuser = buffreader.readLine();

		      }          
		    instream.close();
		    // An empty file (no first line) or a non-numeric first line leaves the count at 0.
		    nbuserint = Integer.parseInt(nbuser);
		  }
		  catch (FileNotFoundException e) {}
		  catch (IOException e) {} 
		  catch (NumberFormatException e) {}
		return nbuserint;
	}
	
	private void readfile(String nomdufichier){
		// The list is cleared first so members from an earlier group do not remain, even when
		// this file cannot be opened.
		listItems.removeAll(listItems);
		try {
		    InputStream instream = this.openFileInput(nomdufichier);
		    if (instream != null) {
		      InputStreamReader inputreader = new InputStreamReader(instream);
		      BufferedReader buffreader = new BufferedReader(inputreader);
		      String ligne = "";
		      StringBuilder text = new StringBuilder();
		      // The first line is the member count, so it is read and dropped.
		      buffreader.readLine();
		      // Each member takes three lines. For a file holding "2", "A", "B", "C", "D", "E",
		      // "F", the list ends up as "A\nB\nC" and "D\nE\nF".
		      while (( ligne = buffreader.readLine()) != null) {
		    	  ligne = ligne + "\n" + buffreader.readLine();
		    	  ligne = ligne + "\n" + buffreader.readLine();
		    	  listItems.add(ligne);
		      }

		      }          
		    instream.close();
		  }
		  catch (FileNotFoundException e) {}
		  catch (IOException e) {} 
	}
}
