/*
 * Keeps the app-wide session state that activities share through the Application object: the
 * signed-in user's code, id and names, a photo Uri, alert settings and flags, the map overlay for
 * the user's position, and the list of users shown on the map. Activities reach it by casting
 * getApplicationContext(), and non-activity code can reach it through the static getContext(). It
 * also loads a gallery image as a small, upright bitmap: one pass reads only the bounds, a second
 * decodes at a reduced sample size, then the MediaStore orientation is applied.
 * Enregistrerfichiergroupe saves a group as a count line followed by one line per entry, which
 * Groupe lists and reads back.
 */
package fr.welnora.localllight;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.android.maps.OverlayItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Global extends Application {
		/**
		 * Host only; each path below starts with a slash and carries no host.
		 */
		public String APP_SERVER_URL = "https://www.app-server.example";
		public String REGISTER_URI = "/dev/loc_all_code/creat_customer.php";
		public String UPDATEUSER_URI = "/dev/loc_all_code/updateuser_customer.php";
		public String UPDATE_URI = "/dev/loc_all_code/update_customer.php";
		public String FINDUSER_URI =  "/dev/loc_all_code/find_customer.php";
		public String DELETEUSER_URI =  "/dev/loc_all_code/delete_customer.php";
		public String INFOUSER_URI =  "/dev/loc_all_code/info_customer.php";
		public String LOCATIONUSER_URI =  "/dev/loc_all_code/location_customer.php";
		
		
	    /**
	     * Identity fields stay empty strings, and the photo Uri stays null, until the setters run.
	     */
	    private String My_user_ID = "";
	    private String My_user_nom = "";
	    private String My_user_prenom = "";
	    private String My_code_user = "";
		private Uri My_user_photoUri = null;
		private int distance_alerte = 0;
		private boolean Affichealertedistance = false;
		private boolean en_alerte = false;
		private boolean AffichageInfoEnCours = false;
		/**
		 * Both lists are null until setUserlist or setEnAlerte runs, and the getters return null
		 * before that; the setters keep the caller's list object, not a copy.
		 */
		private ArrayList<String[]> Userlistaffichesurmap;
		private ArrayList<Integer> en_alerte_array;

		private SimpleItemizedOverlay itemizedOverlay_userposition ;
		private static Global instance;
		
	    /**
	     * The user code comes first here, although the fields are declared in another order, so
	     * callers must pass code, id, last name, first name in that order.
	     */
	    public void setmyiduser(String codeuser,String myuserid,String monnom,String monprenom) {
	    	this.My_user_ID = myuserid;
	    	this.My_user_nom = monnom;
	    	this.My_user_prenom = monprenom;
	    	this.My_code_user = codeuser;
	    }
	    public String getmycodeuser() {
	    	return this.My_code_user;
	    }
	    public String getmyiduser() {
	    	return this.My_user_ID;
	    }
	    public String getmyusernom() {
	    	return this.My_user_nom;
	    }
	    public String getmyuserprenom() {
	    	return this.My_user_prenom;
	    }
	    public Uri getmyuserphotoUri() {
	    	return this.My_user_photoUri;
	    }
	    public void setmyuserphotoUri(Uri myuserphotouri) {
	    	this.My_user_photoUri = myuserphotouri;
	    }
	    
	    public void setMyPositionOverlayItem(OverlayItem pass){
	    	this.MyPositionOverlayItem = pass;
	    }
	    public OverlayItem getMyPositionOverlayItem(){
           return this.MyPositionOverlayItem;
	    }
	    private OverlayItem MyPositionOverlayItem;
	    
	    public void setdistance_alerte(int pass){
		    this.distance_alerte = pass;
		 }
	    public int getdistance_alerte(){
	    	return distance_alerte;
	    }
	    
	    public void setAffichealertedistance(boolean pass){
	    	this.Affichealertedistance = pass;
	    	 }
	    public boolean getAffichealertedistance(){
	        	return Affichealertedistance;
	        }
	    
	    public void setitemizedOverlay_userposition(SimpleItemizedOverlay pass){
		    this.itemizedOverlay_userposition = pass;
		    	 }
	    public SimpleItemizedOverlay getitemizedOverlay_userposition(){
		      return itemizedOverlay_userposition;
		    }
	    
	    /**
	     * The alert flag and the list of items in alert are always replaced together, so they
	     * cannot disagree after one call.
	     */
	    public void setEnAlerte(boolean enalerte, ArrayList<Integer> itemenalerte){
		    this.en_alerte = enalerte;
		    this.en_alerte_array = itemenalerte;
		    	 }
	    public boolean getEnAlerte(){
		      return en_alerte;
		    }
	    public ArrayList<Integer> getEnAlerteArray(){
		      return en_alerte_array;
		    }
	    
		 public void setUserlist(ArrayList<String[]> userlistaffichesurmap){
			 this.Userlistaffichesurmap = userlistaffichesurmap;
			 }
		 public ArrayList<String[]> getUserlist(){
			 return Userlistaffichesurmap;
		 }
	    
		 public void setAffichageInfoEnCours(boolean affichageInfoEnCours)
		 {
			 this.AffichageInfoEnCours = affichageInfoEnCours;
		 }
		 
		 public boolean getAffichageInfoEnCours()
		 {
			 return AffichageInfoEnCours;
		 }
	    
	    public Global()
	    {
	      // The framework creates the Application once per process, so this static field points to
	      // it once that happens; getContext returns null if called before.
	      instance = this;
	    }

	    public static Context getContext()
	    {
	      return instance;
	    }
	    
		/**
		 * Returns null when the Uri cannot be opened; otherwise returns a bitmap cut down so its
		 * shorter side is near 100 px, already rotated by rotatebm.
		 */
		public Bitmap readBitmap(Uri selectedImage) { 
			   Bitmap bm = null; 
			   BitmapFactory.Options options = new BitmapFactory.Options();
			   AssetFileDescriptor fileDescriptor = null; 
			   boolean filenotfound = false;
			   try { 
				   
				   // A FileNotFoundException sets the flag, and the finally block then skips both
				   // decodes.
				   fileDescriptor = 
			               this.getContentResolver().openAssetFileDescriptor(selectedImage,"r"); 
			       } catch (FileNotFoundException e) { 
			           e.printStackTrace(); 
			           filenotfound = true;
			       } finally { 
			           try { 
			               if (!filenotfound) {
			            	   // With inJustDecodeBounds set, the first decode fills only outWidth
			            	   // and outHeight, without allocating pixels, so the sample size can
			            	   // be chosen before the real decode.
			            	   options.inJustDecodeBounds = true;
			            	   BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(),null, options);
			            	   options.inSampleSize = this.calculateInSampleSize(options, 100, 100);
			            	   options.inJustDecodeBounds = false;
			                   bm = BitmapFactory.decodeFileDescriptor( 
			                           fileDescriptor.getFileDescriptor(),null,options); 
			               } 
			               // The descriptor is closed after both decodes, because both read
			               // through it.
			               if (fileDescriptor != null) { 
			                   fileDescriptor.close(); 
			               } 
			           } catch (IOException e) { 
			               e.printStackTrace(); 
			           }
			           
			           
			       }
			   // Rotation runs only on a successful decode, since rotatebm reads the bitmap's
			   // width and height.
			   if (bm != null) {
				   bm = rotatebm(bm,selectedImage); 
			   }
			  return bm; 
		}
		
		/**
		 * Reads the image's ORIENTATION column from MediaStore; a null or empty cursor means 0
		 * degrees, which still returns a new bitmap with the same pixels.
		 */
		public Bitmap rotatebm(Bitmap bm,Uri imageUri) {
		   int orientation; 
		   String[] orientationColumn = { MediaStore.Images.Media.ORIENTATION }; 
		   Cursor cur = this.getContentResolver().query(imageUri, orientationColumn, null, null, null); 
		    if (cur != null && cur.moveToFirst()) { 
		    	orientation = cur.getInt(cur.getColumnIndex(orientationColumn[0])); 
		    }
		    else {
		    	orientation = 0;
		    }
		    if (cur != null) cur.close();
		Matrix matrix = new Matrix(); 
		matrix.postRotate(orientation); 
		// The true flag turns on filtering, which smooths the result for angles that are not
		// multiples of 90.
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true); 
		}

		/**
		 * Picks the sample size from the shorter side. For 3000x2000 with 100x100 requested, width
		 * is larger, so height is used: round(2000/100) = 20, giving a 150x100 bitmap.
		 */
		public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		    // Calculer par défaut les tailles image
		    final int height = options.outHeight;
		    final int width = options.outWidth;
		    int inSampleSize = 1;

		    // Images no larger than the request in both sides keep a sample size of 1, so they are
		    // never enlarged.
		    if (height > reqHeight || width > reqWidth) {

		        // Calculer les rapports de réalisation de la hauteur et la largeur de la hauteur et de la largeur demandée
		    	if (width > height) {
		    		// Rounding can yield 1 even when a side is over the limit: for 150x120,
		    		// round(120/100) = 1.
		    		inSampleSize = Math.round((float) height / (float) reqHeight);
		    	}
		    	else {
		    		inSampleSize = Math.round((float) width / (float) reqWidth);
		    	}

		    }

		    return inSampleSize;
		}
		
		/**
		 * Returns false only if the content file cannot be opened or written; an error making the
		 * empty entry is just printed.
		 */
		public boolean Enregistrerfichiergroupe(String nomfichier,ArrayList<String> listasauvegarder){
			/* Création d'un répertoire */
			
			File mydir = this.getDir("groupe",Context.MODE_PRIVATE);
			/* récupération ou création d'un fichier dans le répertoire */
			File fileWithinMyDir = new File(mydir, nomfichier);
			/* Ouverture du flux en écriture */
			try{
			// Opening and closing the stream at once leaves an empty file in the "groupe"
			// directory; that directory listing is what Groupe shows as the groups.
			FileOutputStream fcout = new FileOutputStream(fileWithinMyDir); 
			fcout.close();
			}
			catch(
					IOException e){
				e.printStackTrace();
			}
			FileOutputStream out;
			try {
				// openFileOutput writes to the app's private files area, a different place from
				// the "groupe" directory, under the same name; Groupe reads it back with
				// openFileInput.
				out = openFileOutput(nomfichier, Context.MODE_PRIVATE);
			} catch (FileNotFoundException e) {
				return false;
			}
			/* Ecriture dans le fichier */
			try {
			    int i;
			    // The first line holds the entry count as text, which Groupe.readfilenbuser parses
			    // and Groupe.readfile skips.
			    out.write((listasauvegarder.size()+"\n").getBytes());
			    for (i=0;i<listasauvegarder.size();i++) {
			    	out.write((listasauvegarder.get(i)+"\n").getBytes());
			    }
				out.close();
				return true;
			} catch (IOException e) {
				return false;
			}
		}
}
