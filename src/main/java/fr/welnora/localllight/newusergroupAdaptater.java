/*
 * An ArrayAdapter that draws newusergroup items into rows inflated from the layout id given to its
 * constructor. Count and items come straight from the list reference passed in. Each row shows the
 * title and subtitle and picks a badge the same way as the account screen: an image decoded by
 * Global.readBitmap, otherwise the item's contact URI with its preloaded bitmap, otherwise the
 * default drawable. getRemoveButton inflates a separate row, unrelated to the displayed ones, only
 * to return its remove image.
 */
package fr.welnora.localllight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class newusergroupAdaptater extends ArrayAdapter<newusergroup> 
{

        /**
         * These three view fields are reassigned on every getView call, so they only ever point at
         * the views of the row bound last.
         */
        private TextView Title;
           private TextView SubTitle;
           private QuickContactBadge badge;
           
           private static final String tag = "NewusergroupArrayAdapter";
           /**
            * The empty list is replaced by the constructor's list, which is the same reference
            * given to the superclass.
            */
           private List<newusergroup> Nug = new ArrayList<newusergroup>();

           private Context context;
           /**
            * Row layout resource, received through the constructor's textViewResourceId parameter
            * and used both by getView and by getRemoveButton.
            */
           private int layoutid;
           
           Global appState;
           

           public newusergroupAdaptater(Context context,Global appstate, int textViewResourceId, List<newusergroup> objects) {
                   super(context, textViewResourceId, objects);
                   appState=appstate;
                   this.context = context;
                   this.Nug=objects;
                   layoutid=textViewResourceId;
           }

           @Override
           public int getCount() {
                   // Reads the size of the caller's list at the moment of the call.
                   return this.Nug.size();
           }

           @Override
           public newusergroup getItem(int index) {
                   // An index outside the list makes the list's get throw.
                   return this.Nug.get(index);
           }
           
           /**
            * Each call inflates a new row with no parent and returns its RemoveButton view. The
            * result is null if the layout has no view with that id.
            */
           public ImageView getRemoveButton(){
        	   View row=null;
        	   
        	   Log.d(tag, "Starting XML Row Inflation ... ");
               LayoutInflater inflater = (LayoutInflater) getContext()
                       .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                       row = inflater.inflate(layoutid, null, false);
               
        	   Log.d(tag, "Successfully completed XML Row Inflation!");
        	   ImageView RemoveButton = (ImageView) row.findViewById(R.id.RemoveButton);
        	   
        	   return RemoveButton;
           }
           

           @Override
           public View getView(int position, View convertView, ViewGroup parent) {
                   View row = convertView;

                   // Recycled rows skip inflation, so every branch below must set the text, the
                   // contact link and the image again, or old values from another item would
                   // remain.
                   if (row == null) {
                           Log.d(tag, "Starting XML Row Inflation ... ");
                           LayoutInflater inflater = (LayoutInflater) getContext()
                                           .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                           row = inflater.inflate(layoutid, parent, false);
                           Log.d(tag, "Successfully completed XML Row Inflation!");                        
                   }

                   // Get item
                   newusergroup newusergroupItem = getItem(position);

                   // Get reference to TextView - Title
                   Title = (TextView) row.findViewById(R.id.titre);
                   
                   // Get reference to TextView - SubTitle
                   SubTitle = (TextView) row.findViewById(R.id.description);
                   // Get reference to QuickContactBadge
                   badge = (QuickContactBadge) row.findViewById(R.id.quickContactBadgedetail);
                   
                   
                   // Set title & subtitle
                   Title.setText(newusergroupItem.title);
                   SubTitle.setText(newusergroupItem.subtitle);
                   
                   // The same three-way choice as the account screen, except that the contact case
                   // uses the item's preloaded bitmap instead of querying the contact photo.
                   if (newusergroupItem.Uribadge!=null)
                   {
	                   // Supprime le badge initial
	                   badge.assignContactUri(null);
	
	                   // Lecture du fichier image
	                   Bitmap bm=appState.readBitmap(newusergroupItem.Uribadge);
	                   if (bm!=null)
	                   {
	                	   // Chargement de l'image pour l'utilisateur
	                	   badge.setImageBitmap(bm);
	                   }
	                   else
	                   {
	                	   // Chargement du badge utilisateur
	                       badge.assignContactUri(newusergroupItem.Uribadge);
	                       // badgeBitmap can be null when the item was built that way;
	                       // setImageBitmap then receives null.
	                       try
	                       {
	                    	   // Chargement de l'image pour l'utilisateur
	                    	   badge.setImageBitmap(newusergroupItem.badgeBitmap); 
	                       } catch (Exception e1) {
	                    	   e1.printStackTrace();
	                       }
	                   }
                   }
                   else 
                   {
            			//Ajout de l'image qui sera visible dans l'appli
                		badge.assignContactUri(null);
            			// The default drawable is decoded again each time such a row is bound.
            			Bitmap defautbadge = BitmapFactory.decodeResource(context.getResources(), R.drawable.defaut_badge);
            			badge.setImageBitmap(defautbadge);
            		}
                   return row;
           }

   }
