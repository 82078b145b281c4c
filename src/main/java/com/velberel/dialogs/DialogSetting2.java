/*
 * Styles tab of a settings dialog with four groups of buttons: piece symbol, piece background,
 * board cells and screen background. setupBtns tags each button with its index in its group array,
 * gives each group one shared touch listener, then highlights the choice already saved in
 * preferences. A touch passes the tag to the group's handler, which highlights that button, saves
 * the tag as the group's preference and propagates a graphics or background change event. Some
 * board-cell and background choices also store a color read from a swatch image.
 */
package com.velberel.dialogs;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.velberel.cox.R;
import com.norleto.chessandroidlib.coc.PreferenceMng;
import com.norleto.chessandroidlib.coc.PreferenceMng.PrefKey;
import com.norleto.chessandroidlib.events.InternalEvent.EventType;
import com.norleto.chessandroidlib.events.InternalEventMng;
import com.norleto.chessandroidlib.popups.DialogBaseTabFrag;

public class DialogSetting2 extends DialogBaseTabFrag {
	
	/**
	 * The index in each of these arrays becomes the button's tag and the value saved to
	 * preferences, so reordering an array changes what the stored values mean.
	 */
	private static final int[] symbolBtnIds = new int[] {
		R.id.stSymbol0, R.id.stSymbol1, R.id.stSymbol2, R.id.stSymbol3,
	};
	private static final int[] pieceBtnIds = new int[] {
		R.id.stPieceBk0, R.id.stPieceBk1, R.id.stPieceBk2, R.id.stPieceBk3, R.id.stPieceBk4, R.id.stPieceBk5, R.id.stPieceBk6,
	};
	private static final int[] boardBkBtnIds = new int[] {
		R.id.stBoardBk0, R.id.stBoardBk1, R.id.stBoardBk2, R.id.stBoardBk3, R.id.stBoardBk4, R.id.stBoardBk5, R.id.stBoardBk6,
	};
	private static final int[] bkBtnIds = new int[] {
		R.id.stBk1, R.id.stBk2, R.id.stBk3, R.id.stBk4, R.id.stBk5, R.id.stBk6, R.id.stBk7,
	};
	/**
	 * Highlight for the chosen button; every other button in the group gets a fully transparent
	 * 0x00000000 background.
	 */
	private static final int selectedColor = Color.parseColor("#229922");
	
	/**
	 * Runs parallel to boardBkBtnIds by index; -1 marks choices with no color swatch, so only tags
	 * 5 and 6 save a color.
	 */
	private static final int[] colorPieceBkIds = new int[] {-1, -1, -1, -1, -1,
		R.id.stBoardImgBk5, R.id.stBoardImgBk6,
	};
	/**
	 * Runs parallel to bkBtnIds by index; tags 3 to 6 read a color from their swatch image, and
	 * tags 0 to 2 do not.
	 */
	private static final int[] colorBkIds = new int[] {-1, -1, -1, R.id.stImgBk4, R.id.stImgBk5,
		R.id.stImgBk6, R.id.stImgBk7,
	};
	private Intent photoPickerIntent;
	
	@Override
	protected void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.dialog_setting_graphics, container, false);
		setupBtns();
	}
	
	@Override
	public String getName() {
		return "Styles";
	}
	
	
	private void setupBtns() {
		setupBtns(symbolBtnIds, new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The listener returns true, consuming the touch, and runs its handler for each
				// motion event it receives.
				int tag = (Integer) v.getTag();
				buttonClickedGroupSymbol(tag);
				return true;
			}
        });
		setupBtns(pieceBtnIds, new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int tag = (Integer) v.getTag();
				buttonClickedGroupPieceBks(tag);
				return true;
			}
        });
		setupBtns(boardBkBtnIds, new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int tag = (Integer) v.getTag();
				buttonClickedGroupBoardBk(tag);
				return true;
			}
        });
		setupBtns(bkBtnIds, new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int tag = (Integer) v.getTag();
				buttonClickedGroupBk(tag);
				return true;
			}
        });
		
		// Preferences come back as Object and are unboxed into setSelected, so each key must hold
		// an Integer. This runs after the loops above because setSelected compares against the
		// tags they set.
		Integer styleSymbol = (Integer) PreferenceMng.getInstance().get(PrefKey.STYLE_PIECE);
		Integer stylePieceBk = (Integer) PreferenceMng.getInstance().get(PrefKey.STYLE_PIECE_BK);
		Integer styleCell = (Integer) PreferenceMng.getInstance().get(PrefKey.STYLE_CELL);
		Integer styleBk = (Integer) PreferenceMng.getInstance().get(PrefKey.STYLE_BK);
		setSelected(symbolBtnIds, styleSymbol);
		setSelected(pieceBtnIds, stylePieceBk);
		setSelected(boardBkBtnIds, styleCell);
		setSelected(bkBtnIds, styleBk);
	}


	private void setupBtns(int[] btnIds,
			View.OnTouchListener touchListener) {
		for(int i = 0; i < btnIds.length; ++i) {
			Button btn = (Button) mainView.findViewById(btnIds[i]);
			// The tag is the button's index in btnIds; the listener and setSelected both read it
			// later.
			btn.setTag(i);
			btn.setOnTouchListener(touchListener);
		}
	}

	private void buttonClickedGroupSymbol(int tag) {
		setSelected(symbolBtnIds, tag);
		PreferenceMng.getInstance().save(PrefKey.STYLE_PIECE, tag);
		InternalEventMng.getInstance().propagada(EventType.BOARD_CHANGED_GRAPHICS);
	}
	
	private void buttonClickedGroupPieceBks(int tag) {
		setSelected(pieceBtnIds, tag);
		PreferenceMng.getInstance().save(PrefKey.STYLE_PIECE_BK, tag);
		InternalEventMng.getInstance().propagada(EventType.BOARD_CHANGED_GRAPHICS);
	}
	
	private void buttonClickedGroupBoardBk(int tag) {
		setSelected(boardBkBtnIds, tag);
		PreferenceMng.getInstance().save(PrefKey.STYLE_CELL, tag);

		// Example: tag 5 looks up stBoardImgBk5, casts its background to ColorDrawable and stores
		// that color. Tag 2 hits -1 and saves nothing, which leaves the previous color in place.
		if (colorPieceBkIds[tag] > 0) {
			ImageView view = (ImageView) mainView.findViewById(colorPieceBkIds[tag]);
			int color = ((ColorDrawable) view.getBackground()).getColor();
			PreferenceMng.getInstance().save(PrefKey.STYLE_PIECE_BK_COLOR, color);
		}
		
		InternalEventMng.getInstance().propagada(EventType.BOARD_CHANGED_GRAPHICS);
	}
	
	private void buttonClickedGroupBk(int tag) {
		System.out.println("buttonClickedGroupBk tag=" + tag);
		setSelected(bkBtnIds, tag);
		
		int styleBkIdx = (Integer) PreferenceMng.getInstance().get(PrefKey.STYLE_BK);
		PreferenceMng.getInstance().save(PrefKey.STYLE_BK, tag);
		
		if (colorBkIds[tag] > 0) {
			ImageView view = (ImageView) mainView.findViewById(colorBkIds[tag]);
			int color = ((ColorDrawable) view.getBackground()).getColor();
			PreferenceMng.getInstance().save(PrefKey.STYLE_BK_COLOR, color);
		}

		// Background changes raise BK_CHANGED instead of BOARD_CHANGED_GRAPHICS.
		InternalEventMng.getInstance().propagada(EventType.BK_CHANGED);
	}

	private void setSelected(int[] btnIds, int tag) {
		for (int i = 0; i < btnIds.length; ++i) {
			Button btn = (Button) mainView.findViewById(btnIds[i]);
			// getTag returns a boxed Integer; == against the int tag unboxes it, so the values
			// compare numerically.
			boolean selected = ((Integer) btn.getTag() == tag);
			btn.setBackgroundColor(selected ? selectedColor : 0x00000000);
		}
	}
	
}
