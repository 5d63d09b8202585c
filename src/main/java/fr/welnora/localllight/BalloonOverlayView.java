/*
 * A map balloon view that inflates the balloon_overlay layout into an inner LinearLayout whose
 * width is capped, then fills its text fields and contact badge from an item. The constructor
 * builds the inner layout and calls setupView, which looks up the child views. After that, setData
 * is called for each item and goes through setBalloonData, which fills the texts and ends with
 * setQB to choose the badge image. Title, snippet and distance are hidden when null, while
 * longitude, latitude, precision and altitude are always shown. The Global instance passed in is
 * used only to read badge images from a URI.
 */
package fr.welnora.localllight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.TextView;

public class BalloonOverlayView<Item extends MyOverlayItem> extends FrameLayout {

	
	
	/**
	 * Inner container that holds the inflated balloon content; it is a LimitLinearLayout, so its
	 * width cannot exceed 280 dp.
	 */
	private LinearLayout layout;
	public TextView title;
	private TextView snippet;
	private TextView longitude;
	private TextView latitude;
	private TextView precision;
	private TextView altitude;
	private TextView distance;
	
	
	public QuickContactBadge quickContactBadgeRegion;
	private Context ct;
	
	
	
	Global appState;
	

	public BalloonOverlayView(Context context, int balloonBottomOffset, Global appstate) {
		super(context);

		ct=context;
		
		appState=appstate;
		// The bottom padding keeps the balloon content balloonBottomOffset pixels above the bottom
		// edge of this view.
		setPadding(10, 0, 10, balloonBottomOffset);

		layout = new LimitLinearLayout(context);
		layout.setVisibility(VISIBLE);

		setupView(context, layout);
		
		

		FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY;
		addView(layout, params);

	}

	protected void setupView(Context context, final ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a non-null parent, inflate attaches the layout to it and returns the parent, so the
		// lookups below search inside the attached content.
		View v = inflater.inflate(R.layout.balloon_overlay, parent);
		title = (TextView)v.findViewById(R.id.balloon_item_title);
		snippet = (TextView)v.findViewById(R.id.balloon_item_snippet);
		longitude = (TextView)v.findViewById(R.id.balloon_item_longitude);
		latitude = (TextView)v.findViewById(R.id.balloon_item_latitude);
		precision = (TextView)v.findViewById(R.id.balloon_item_precision);
		altitude= (TextView)v.findViewById(R.id.balloon_item_altitude);
		distance = (TextView)v.findViewById(R.id.balloon_item_distance);
		
		quickContactBadgeRegion = (QuickContactBadge)v.findViewById(R.id.quickContactBadge3);
		

	}

	
	public void setData(Item item) {
		layout.setVisibility(VISIBLE);

		
		
		setBalloonData(item, layout);
	}
	
	
	
	/**
	 * With a URI, the image read through appState.readBitmap is shown with no contact link; if
	 * that read gives null, the URI is linked as a contact and badgeBitmap is shown instead. With
	 * no URI, the bundled default badge is used.
	 */
	public void setQB(Uri uribadge, Bitmap badgeBitmap ){
		if (uribadge !=null){
			
			// The contact link is cleared first so the badge does not keep the contact of an item
			// shown earlier.
			quickContactBadgeRegion.assignContactUri(null);
			Bitmap bm = appState.readBitmap(uribadge);
			if (bm!=null){
				quickContactBadgeRegion.setImageBitmap(bm);
			}
			else{
				quickContactBadgeRegion.assignContactUri(uribadge);
				quickContactBadgeRegion.setImageBitmap(badgeBitmap);
			}
				
		}
		else{
			quickContactBadgeRegion.assignContactUri(null);
			
			Bitmap defautbadge = BitmapFactory.decodeResource(getResources(), R.drawable.defaut_badge);
			quickContactBadgeRegion.setImageBitmap(defautbadge);
			
		}
		
	}

	protected void setBalloonData(Item item, ViewGroup parent) {

		
		
		if(item.getTitle() != null){
			title.setVisibility(TextView.VISIBLE);
			title.setText(item.getTitle());
		} else {
			// The text is emptied before hiding so no stale value from the previous item remains
			// in the view.
			title.setText("");
			title.setVisibility(TextView.GONE);
		}
		
		
		
		if(item.getSnippet() != null){
			snippet.setVisibility(TextView.VISIBLE);
			snippet.setText(item.getSnippet());
		} else {
			snippet.setText("");
			snippet.setVisibility(TextView.GONE);
		}
		
		
		longitude.setText(item.getLongitude());
		latitude.setText(item.getLatitude());
		// The metre suffix is added by string concatenation to whatever value the item returns.
		precision.setText(item.getPrecision() + " m");
		altitude.setText(item.getAltitude() + " m");

		if(item.getDistance() != null){
			distance.setVisibility(TextView.VISIBLE);
			distance.setText(item.getDistance() + " m");
		} else {
			distance.setText("");
			distance.setVisibility(TextView.GONE);
		}
		
		

		// The badge is set last, from the item's URI and its fallback bitmap.
		setQB(item.getUriBadge(), item.getBitmapBadge());

	}
	
	private class LimitLinearLayout extends LinearLayout {

        private static final int MAX_WIDTH_DP = 280;

        final float SCALE = getContext().getResources().getDisplayMetrics().density;

        public LimitLinearLayout(Context context) {
            super(context);
        }

        public LimitLinearLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            int mode = MeasureSpec.getMode(widthMeasureSpec);

            int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);

            // Converts dp to pixels with rounding; for example, at density 1.5 this gives 280 *
            // 1.5 + 0.5 = 420.5, which becomes 420 px.
            int adjustedMaxWidth = (int) (MAX_WIDTH_DP * SCALE + 0.5f);

            // If the parent offers 600 px, 420 is used; if it offers 300 px, 300 is kept. The
            // parent's measure mode is passed on unchanged.
            int adjustedWidth = Math.min(measuredWidth, adjustedMaxWidth);

            int adjustedWidthMeasureSpec = MeasureSpec.makeMeasureSpec(adjustedWidth, mode);

            super.onMeasure(adjustedWidthMeasureSpec, heightMeasureSpec);
        }

    }
}
