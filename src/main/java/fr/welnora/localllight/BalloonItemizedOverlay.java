package fr.welnora.localllight;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * ItemizedOverlay whose focused item shows a BalloonOverlayView, laid out on the map at the item's
 * point and lifted by the bottom offset. One balloon at a time on the map; while it is open
 * Global.getAffichageInfoEnCours() is true.
 */
public abstract class BalloonItemizedOverlay<Item extends MyOverlayItem> extends ItemizedOverlay<Item> {

	private MapView mapView;
	private BalloonOverlayView<Item> balloonView;
	protected View closeRegion;
	private int viewOffset;
	private Global appState;
	private boolean showClose = true;
	private boolean showDisclosure = false;
	private boolean snapToCenter = true;

	/**
	 * The bottom offset is only read when the balloon view is first built; appStatepass receives
	 * the open-balloon flag.
	 */
	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView, int balloonBottomOffset, Global appStatepass) {
		super(defaultMarker);
		this.mapView = mapView;
		viewOffset = balloonBottomOffset;
		appState = appStatepass;
	}

	public void setShowClose(boolean showClose) {
		this.showClose = showClose;
	}

	public void setShowDisclosure(boolean showDisclosure) {
		this.showDisclosure = showDisclosure;
	}

	public void setSnapToCenter(boolean snapToCenter) {
		this.snapToCenter = snapToCenter;
	}

	/** A tap on the open balloon of item index, at (x, y) in the balloon. */
	protected abstract boolean onBalloonTap(int index, int x, int y);

	@Override
	protected boolean onTap(int index) {
		Item item = getItem(index);
		setFocus(item);
		if (snapToCenter) mapView.getController().animateTo(item.getPoint());
		return true;
	}

	/** The focused item shows its balloon with its current data; no focus, no balloon. */
	@Override
	public void setFocus(Item item) {
		super.setFocus(item);
		// The focused index decides, not the item: hideBalloon passes null and relies on a
		// negative index to close.
		if (getLastFocusedIndex() >= 0) {
			showBalloon(item);
		} else {
			removeBalloon();
		}
	}

	// the focused item gone from the list closes its balloon
	@Override
	protected void populate() {
		super.populate();
		if (getLastFocusedIndex() < 0) removeBalloon();
	}

	public void hideBalloon() {
		setFocus(null);
	}

	/**
	 * This overlay is also in getOverlays when added to the map, so its own hideBalloon can run
	 * twice; the second removeBalloon finds no parent and does nothing.
	 */
	public void hideAllBalloons() {
		hideBalloon();
		for (Overlay overlay : mapView.getOverlays()) {
			if (overlay instanceof BalloonItemizedOverlay) ((BalloonItemizedOverlay<?>) overlay).hideBalloon();
		}
	}

	private void showBalloon(Item item) {
		// Only one balloon on the map: other balloon overlays are closed first, skipping this one
		// so its new focus is kept.
		for (Overlay overlay : mapView.getOverlays()) {
			if (overlay != this && overlay instanceof BalloonItemizedOverlay) ((BalloonItemizedOverlay<?>) overlay).hideBalloon();
		}
		// The view and its listeners are built once and reused; later calls only refresh data,
		// visibility and position.
		if (balloonView == null) {
			balloonView = new BalloonOverlayView<Item>(mapView.getContext(), viewOffset, appState);
			closeRegion = balloonView.findViewById(R.id.balloon_close);
			closeRegion.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					hideBalloon();
				}
			});
			balloonView.findViewById(R.id.balloon_main_layout).setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						// Only ACTION_UP reports a tap; every other action also returns true, so
						// the gesture stays with the balloon and does not reach the map.
						return onBalloonTap(getLastFocusedIndex(), (int) event.getX(), (int) event.getY());
					}
					return true;
				}
			});
		}
		// Reapplied on every show, so a setter called while a balloon is open takes effect at the
		// next show.
		closeRegion.setVisibility(showClose ? View.VISIBLE : View.GONE);
		balloonView.findViewById(R.id.balloon_disclosure).setVisibility(showDisclosure ? View.VISIBLE : View.GONE);
		balloonView.setData(item);
		MapView.LayoutParams params = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint());
		// Added only once; when already on the map, new layout params move it to the new item's
		// point.
		if (balloonView.getParent() == null) {
			mapView.addView(balloonView, params);
		} else {
			balloonView.setLayoutParams(params);
		}
		appState.setAffichageInfoEnCours(true);
	}

	private void removeBalloon() {
		// The flag is cleared only when the view was on the map, so a second removal, or one
		// before any balloon was built, leaves it unchanged.
		if (balloonView != null && balloonView.getParent() != null) {
			mapView.removeView(balloonView);
			appState.setAffichageInfoEnCours(false);
		}
	}
}
