/*
 * Shows one popup at a time: a content fragment placed at a screen point, above a PopupBkView that
 * draws its frame. Building a popup closes any open one and records itself in the static
 * popupBaseFrag. show hands the popup to PopupMng, init adds the content fragment and a touch
 * handler on the root view, and guiReady positions the content once its size is known. closePopup
 * removes the recorded fragment and clears the reference.
 */
package com.norleto.chessandroidlib.popups;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.boardfrag.BasicFragment;
import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.coc.ValueMng;

public class PopupBaseFrag extends BasicFragment {
	/**
	 * Tag under which init adds the content fragment.
	 */
	private static final String ContentTag="ContentTag";
	
	private static PopupBaseFrag popupBaseFrag = null;

	/**
	 * Layout id shown by SimplePopupFrag; -1 when a ready-made content fragment is given.
	 */
	protected int popupId;
	public enum PointAnchor {Middle, TopLeft, TopRight};
	protected Point point;
	protected PointAnchor pointAnchor;
	protected int bkProperty = PopupBkView.Property_WhiteBk;
	private PopupBkView popupBkView=null;
	private Fragment contentFrag=null;
	/**
	 * When false, a touch outside the content only hides the keyboard.
	 */
	protected boolean clickOutsideToClose = true;
	
	/** Shows the layout whose id its arguments hold; static, as fragments must be to be added. */
	public static class SimplePopupFrag extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
			return inflater.inflate(getArguments().getInt("popupId"),container,false);
		}
	}
	
	/**
	 * Static and ignores exceptions from the transaction; the reference is cleared even if removal
	 * fails, and only the keyboard and idle reset happen when no popup is open.
	 */
	public static void closePopup() {
		BasicActivity.hideKeyboard();
		BasicActivity.resetIdleTime();
		if (popupBaseFrag!=null) {
			try {
				FragmentTransaction transaction=BasicActivity.getInstance().getFragmentManager().beginTransaction();
				transaction.remove(popupBaseFrag);
				transaction.commit();
			} catch(Exception e) {
			}
			popupBaseFrag=null;
		}
	}
	
	public static boolean isAPopupOpening() {
		return popupBaseFrag!=null;
	}

	public static PopupBaseFrag getPopupBaseFragOpening() {
		return popupBaseFrag;
	}

	public Fragment getContentFrag() {
		return contentFrag;
	}

	public PopupBaseFrag(int popupId, Point point, PointAnchor pointAnchor) {
		this(popupId, null, point, pointAnchor);
	}

	public PopupBaseFrag(Fragment contentFrag, Point point, PointAnchor pointAnchor) {
		this(-1, contentFrag, point, pointAnchor);
	}

	/**
	 * Because the old popup is closed here, merely constructing a popup closes the previous one,
	 * even if show is never called.
	 */
	protected PopupBaseFrag(int popupId, Fragment contentFrag, Point point, PointAnchor pointAnchor) {
		this.popupId = popupId;
		this.contentFrag = contentFrag;
		// The layout-id constructors get a content fragment that shows that layout.
		if (contentFrag == null) {
			this.contentFrag = new SimplePopupFrag();
			Bundle args = new Bundle();
			args.putInt("popupId", popupId);
			this.contentFrag.setArguments(args);
		}
		this.point = point;
		this.pointAnchor = pointAnchor;
		
		// This must come before the assignment below, or closePopup would remove and clear this
		// new instance.
		PopupBaseFrag.closePopup();
				
		PopupBaseFrag.popupBaseFrag=this;
		BasicActivity.resetIdleTime();
	}
	
	public void show() {
		PopupMng.getInstance().showPopup(this);
	}

	@Override
	protected void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.popup_base, container, false);
		popupBkView = (PopupBkView)mainView.findViewById(R.id.popupBkView);
		
		FragmentTransaction transaction=getFragmentManager().beginTransaction();
		transaction.add(R.id.popupContent, contentFrag, ContentTag);
		transaction.commit();
		
		// Compares the touch point with the content view's hit rectangle; returning true consumes
		// every touch, so nothing behind the popup receives it.
		mainView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				Rect _bounds = new Rect();
				contentFrag.getView().getHitRect(_bounds);
				
				if(!_bounds.contains((int)event.getX(),(int)event.getY())) {
					BasicActivity.hideKeyboard();
					if (clickOutsideToClose) {
						closePopup();
					}
				}

				return true;
			}
		});
	}

	@Override
	public void guiReady() {
		relocateViews();
	}

	/**
	 * Middle subtracts half the content size, TopRight subtracts its width, and TopLeft keeps the
	 * point. The result is then clamped so the content fits on screen. Example: a 1080 px wide
	 * screen, 400 px content and a Middle point at x 1000 give 800, which is clamped to
	 * 1080-400=680. Content wider than the screen is clamped to 0.
	 */
	private void relocateViews() {
		float x=point.x;
		float y=point.y;
		View contentView = contentFrag.getView();

		switch (pointAnchor) {
		case Middle:
			x -= (float) (contentView.getWidth()/2);
			y -= (float) (contentView.getHeight()/2);
			break;
		case TopRight:
			x -= (float) contentView.getWidth();
			break;
		default:
			break;
		}		

		int[] location=new int[2];
		popupBkView.getLocationOnScreen(location);
		
		x = Math.max(0, Math.min(x, ValueMng.getInstance().screenSize.x - contentView.getWidth()));
		y = Math.max(0, Math.min(y, ValueMng.getInstance().screenSize.y - contentView.getHeight()));

		contentView.setX(x);
		contentView.setY(y);
		
		// The same rectangle becomes the frame that the background draws around.
		RectF popupFrame = new RectF(x, y, x+contentView.getWidth(), y+contentView.getHeight());
		popupBkView.setup(bkProperty, popupFrame);
	}

	/**
	 * Re-runs relocateViews so the position and frame follow the content's current size, then
	 * invalidates and re-lays out the root and the background.
	 */
	public void requestLayout() {
		Log.v("PopupDebug", "PopupBaseFrag, requestLayout, contentFrag="+contentFrag);
		if(contentFrag != null) {
			contentFrag.getView().invalidate();
			contentFrag.getView().requestLayout();
		}
		
		relocateViews();
		
		mainView.invalidate();
		popupBkView.invalidate();

		mainView.requestLayout();
		popupBkView.requestLayout();
	}


}
