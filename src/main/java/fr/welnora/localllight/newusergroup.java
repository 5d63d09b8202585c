/*
 * Holds the data for one list row: a title, a subtitle, a badge URI and a preloaded badge bitmap,
 * all read by newusergroupAdaptater.getView; the empty constructor leaves all four null.
 */
package fr.welnora.localllight;

import android.graphics.Bitmap;
import android.net.Uri;

public class newusergroup {
	   public String title;
       public String subtitle;
       public Uri Uribadge;
       public Bitmap badgeBitmap;
       public newusergroup() {}
       public newusergroup(String title, String subtitle, Uri Uribadge,Bitmap badgebitmap) {
               super();
               this.title = title;
               this.subtitle = subtitle;
               this.Uribadge= Uribadge;
               this.badgeBitmap= badgebitmap;
       }
}
