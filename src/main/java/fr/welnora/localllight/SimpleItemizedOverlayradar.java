/*
 * Paints a radar-style grid: a horizontal and a vertical line through the centre, plus five
 * concentric circles. All of it is sized from the FrameLayout passed in, not from this view's own
 * size.
 */
package fr.welnora.localllight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;

public class SimpleItemizedOverlayradar extends View {
	
	int width_map = 0;
	int height_map = 0;
	int color_radar[] = {0, 0xFFFFFFFF};
	float tourne_radar =0;
	FrameLayout Radarview;
	public SimpleItemizedOverlayradar(Context mContext, FrameLayout radarview){
		super(mContext);
		Radarview = radarview;
	}
    
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The size is read again on every draw, so the grid follows layout changes of that frame.
        width_map = Radarview.getWidth();
        height_map =Radarview.getHeight();
        
        Paint paint_grille = new Paint();	
        paint_grille.setColor(0xFFFFFFFF);
        paint_grille.setStyle(Paint.Style.STROKE);
		paint_grille.setAntiAlias(true);
		
		canvas.drawLine(0,height_map/2,width_map,height_map/2,paint_grille);
		canvas.drawLine(width_map/2,0,width_map/2,height_map,paint_grille);
		for(int i=0; i<5;i++)
		{
			// The spacing comes from half the larger side: a 500 by 300 frame gives a step of 50
			// and radii of 250, 200, 150, 100 and 50.
			if(width_map>height_map)
			{
				int delta_radius = ((width_map/2)/5);
				int radius = (width_map/2)-(delta_radius*i);  
				canvas.drawCircle(width_map/2,height_map/2,radius,paint_grille); 
			}
			else
			{
				int delta_radius = ((height_map/2)/5);
				int radius = (height_map/2)-(delta_radius*i);  
				canvas.drawCircle(width_map/2,height_map/2,radius,paint_grille); 
			}
		}
		
		
    
    }
}
