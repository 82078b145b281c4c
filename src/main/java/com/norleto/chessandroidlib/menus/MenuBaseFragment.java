/*
 * Base for a sliding side menu: the whole mainView moves sideways so that, when closed, only the
 * open/close button stays on screen at the left or right edge. Subclasses fill openCloseButton and
 * the tab lists in setupButtons. init then wires the button's touch handling and the tab clicks,
 * and selects tab 0. guiReady records the laid-out x and snaps the panel to its current state.
 * Later taps flip openMode and animate the slide, broadcasting MENUS_CHANGED_POS when the slide
 * ends.
 */
package com.norleto.chessandroidlib.menus;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.boardfrag.BasicFragment;
import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.events.InternalEvent;
import com.norleto.chessandroidlib.events.InternalEventMng;

import java.util.ArrayList;
import java.util.List;

public class MenuBaseFragment extends BasicFragment {
	protected enum MenuSide {LEFT,RIGHT}

	protected MenuSide menuSide = MenuSide.LEFT;
	protected boolean openMode = false;
	protected ImageButton openCloseButton;

	/**
	 * Reports openMode, which flips when the tap is released, before the slide finishes.
	 */
	public boolean isOpening(){
		return openMode;
	}



	protected ListView mainListView;
	protected List<ImageButton> tabButtonList = new ArrayList<>();
	protected List<View> textTabButtonList = new ArrayList<>();

	/**
	 * Null until guiReady reads the laid-out position. The RIGHT-side branches unbox it, so they
	 * need guiReady to have run first.
	 */
	private Float startX = null;
	/**
	 * Index of the selected tab, or -1 before init selects tab 0.
	 */
	protected int activeTag = -1;

	private Handler mHandler = new Handler();
	private Runnable mStatusChecker = null;
	private float xxx = 0;
	private int count = 0;


	public float getWidth(){
		return this.mainView.getWidth();
	}

	@Override
	protected void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// setupButtons must assign openCloseButton and the tab lists, because the lines below use
		// them directly.
		this.setupButtons(inflater, container);

		this.openCloseButton.setImageResource(openMode ? R.drawable.menuclose : R.drawable.menuopen);
		// DOWN shows the pressed image and UP toggles and animates. CANCEL re-applies the current
		// state without toggling, which restores the unpressed image. Returning true consumes
		// every event.
		this.openCloseButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){
				case MotionEvent.ACTION_DOWN:
					openCloseButton.setImageResource(openMode ? R.drawable.menuclose_d : R.drawable.menuopen_d);
					break;
				case MotionEvent.ACTION_UP:
					flipOpenCloseMenu();
					break;
				case MotionEvent.ACTION_CANCEL:
					flipOpenCloseMenu(false);
					break;
				default: break;
				}
				return true;
			}
		});

		View.OnClickListener tabClick = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int tag = (int) view.getTag();
                activeTab(tag);
			}
		};

		for (int i = 0; i < this.tabButtonList.size(); i++) {
			ImageButton tabBtn = this.tabButtonList.get(i);
			// Each tab's tag is its list index. activeTab matches that index and also uses it to
			// pick the parallel text view.
			tabBtn.setTag(i);
			tabBtn.setOnClickListener(tabClick);
		}

		this.activeTab(0);
	}

	@Override
	public void guiReady(){
		if (this.mainView != null) {
			this.startX = this.mainView.getX();

			// openMode starts false, so this places the panel closed at once, with no animation
			// and no MENUS_CHANGED_POS event.
			this.flipOpenCloseMenu(false);
		}
	}

	/**
	 * Hook for subclasses. The base version adds nothing, which leaves the lists empty and
	 * openCloseButton null.
	 */
	protected void setupButtons(LayoutInflater inflater, ViewGroup container){

	}

	protected void activeTab(int activeTag){
        this.activeTag = activeTag;
		View mnTabLineImageView = this.mainView.findViewById(R.id.mnTabLineImageView);
		// The tab line is raised first, so the active tab and its label, raised after it, are
		// drawn above it.
		mnTabLineImageView.bringToFront();

		for (int i = 0; i < this.tabButtonList.size(); i++) {
			ImageButton tabBtn = this.tabButtonList.get(i);
			boolean isActive = ((int)tabBtn.getTag()) == activeTag;

			tabBtn.setImageResource(isActive ?  R.drawable.tab_d : R.drawable.tab );
			if (isActive ) {
				tabBtn.bringToFront();
				// textTabButtonList needs an entry for each tab index, or this get throws.
				View text = this.textTabButtonList.get(i);
				text.bringToFront();
			}

		}

		BasicActivity.resetIdleTime();
	}

	private void flipOpenCloseMenu(){
		BasicActivity.hideKeyboard();

		// The flag flips before the move, so the target below is computed for the new state.
		this.openMode = !this.openMode;
		this.flipOpenCloseMenu(true);


	}

	protected void flipOpenCloseMenu(boolean animate){
		// When closed, only the open/close button stays visible at the screen edge
		float newX;
		if (menuSide == MenuSide.LEFT) {
			// Example: with mainView 400 px wide and the button 60 px wide, the closed x is -340,
			// which leaves 60 px visible. The open x is 0.
			newX = this.openMode ? 0 : -(this.mainView.getWidth() - this.openCloseButton.getWidth());
		} else if (this.openMode) {
			newX = this.startX;
		} else {
			// The right side mirrors this from startX: with startX 600 and the same sizes, the
			// closed x is 940.
			newX = this.startX + this.mainView.getWidth() - this.openCloseButton.getWidth();
		}

		if (!animate) {
			this.openCloseButton.setImageResource(openMode ? R.drawable.menuclose : R.drawable.menuopen);

			this.mainView.setX(newX);
			return;
		}

		// The animator runs from 0 to the needed offset, and each frame adds that value to the
		// starting x. Going from -340 to 0, for example, animates 0 to 340.
		float amountToMoveX = newX - this.mainView.getX();
		ValueAnimator anim = ValueAnimator.ofFloat(0,  amountToMoveX);
		anim.setDuration(300);
		final float initialX = this.mainView.getX();
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mainView.setX((float) animation.getAnimatedValue() + initialX);
			}
		});
		anim.addListener(new Animator.AnimatorListener(){
			@Override
			public void onAnimationStart(Animator animation) {
			}
			@Override
			public void onAnimationEnd(Animator animation) {

				// Only the animated path sets the final icon and broadcasts MENUS_CHANGED_POS,
				// once the panel reaches its place.
				openCloseButton.setImageResource(openMode ? R.drawable.menuclose : R.drawable.menuopen);
				InternalEventMng.getInstance().propagada(InternalEvent.EventType.MENUS_CHANGED_POS);
			}
			@Override
			public void onAnimationCancel(Animator animation) {
			}
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
		anim.start();

		BasicActivity.resetIdleTime();
	}
}
