/*
 * Gives a set of ImageButtons a pressed look and forwards their taps to an IButtonClick. Each row
 * of the int table describes one button, with columns in BtnMeaning order. setup finds every
 * button either in fromView or through the delegate, sets its tag and normal image, and attaches
 * one shared touch listener. That listener swaps to the pressed image or a grey filter on down,
 * restores the normal look on up or cancel, and calls the delegate only on up. remove detaches the
 * listeners and drops every reference, and updateEnabledStates redraws each button according to
 * whether it is clickable.
 */
package com.norleto.chessandroidlib.components;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.facade.IButtonClick;

public class GraphicBtnMng {
    /**
     * Each ordinal is a column index into a row of the button table.
     */
    public static enum BtnMeaning {
        BTN_ID,
        BTN_NORMAL,
        BTN_PRESSED,
        BTN_TAG,
        BTN_DISABLED
    }

    private IButtonClick delegate;
    private int[][] btnIds;
    /**
     * When non-null, buttons are looked up inside this view; otherwise the delegate's
     * getButtonById finds them.
     */
    private View fromView;

    /*
	 * btnIds: 0, the button id, 1, the image resource in normal status, 2, the image resource in pressed status (if -1, use a color filter instead)
	 */
    public GraphicBtnMng(IButtonClick delegate, int[][] btnIds) {
        this(delegate, btnIds, null);
    }

    public GraphicBtnMng(IButtonClick delegate, int[][] btnIds, View fromView) {
        this(delegate, btnIds, fromView, false);
    }

    public GraphicBtnMng(IButtonClick delegate, int[][] btnIds, View fromView, boolean resetStartImages) {
        setup(delegate, btnIds, fromView, resetStartImages);
    }

    public void setup(IButtonClick delegate, int[][] btnIds, View fromView) {
        setup(delegate, btnIds, fromView, false);
    }

    public void setup(IButtonClick delegate, int[][] btnIds, View fromView, boolean resetStartImages) {
        this.delegate = delegate;
        this.btnIds = btnIds;
        this.fromView = fromView;

        if (btnIds != null) {
            // A single listener serves every row and finds its row by matching the touched view's
            // id. It captures setup's parameters rather than the fields, so a later setup or
            // remove does not change what an already attached listener uses.
            View.OnTouchListener touchListener = new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    ImageButton btn = (ImageButton)v;

                    // A button that is not clickable still has the touch consumed by the final
                    // return, but gets no image change and no callback.
                    if (btn.isClickable()) {
                        int id = btn.getId();
                        int tag = -1;
                        // The tag may be a numeric String or the Integer set further down; any
                        // other tag, or none, leaves -1. A String that is not a number makes
                        // Integer.valueOf throw.
                        if (btn.getTag() instanceof String) {
                            tag = Integer.valueOf((String)btn.getTag());
                        }
                        else if (btn.getTag() instanceof Integer) {
                            tag = (Integer)btn.getTag();
                        }
                        // row stays -1 for a button whose id is not in the table. Image swaps are
                        // then skipped, but the click is still reported.
                        int row = -1;
                        for (int j = 0; j < btnIds.length; j++) {
                            if (id == btnIds[j][BtnMeaning.BTN_ID.ordinal()]) {
                                row = j;
                                break;
                            }
                        }

                        // ACTION_MOVE and all other actions fall out of the switch and are
                        // consumed, so the pressed look stays until up or cancel.
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                if (row >= 0) {
                                    int rs = btnIds[row][BtnMeaning.BTN_PRESSED.ordinal()];
                                    if (rs >= 0) {
                                        btn.setImageResource(rs);
                                    } else {
                                        // A pressed column below zero means no pressed image, so a
                                        // half-transparent grey overlay stands in for it.
                                        btn.setColorFilter(Color.argb(120, 120, 120, 120));
                                    }
                                }
                                BasicActivity.resetIdleTime();
                                return true;
                            case MotionEvent.ACTION_UP:
                                if (row >= 0) {
                                    btn.setImageResource(btnIds[row][BtnMeaning.BTN_NORMAL.ordinal()]);
                                    btn.setColorFilter(Color.argb(0, 0, 0, 0));
                                }
                                // Fires on every ACTION_UP of a clickable button, even if the
                                // finger has slid off it, because the touch position is never
                                // checked.
                                delegate.buttonClicked(btn, tag);
                                return true;
                            case MotionEvent.ACTION_CANCEL:
                                if (row >= 0) {
                                    btn.setImageResource(btnIds[row][BtnMeaning.BTN_NORMAL.ordinal()]);
                                    btn.setColorFilter(Color.argb(0, 0, 0, 0));
                                }
                                return true;
                        }
                    }
                    return true;
                }
            };

            for (int i = 0; i < btnIds.length; i++) {
                int btnId = btnIds[i][BtnMeaning.BTN_ID.ordinal()];
                ImageButton btn;
                if (fromView != null) {
                    btn = (ImageButton)fromView.findViewById(btnId);
                }
                else {
                    btn = delegate.getButtonById(btnId);
                }

                // Only rows with at least four columns get a tag and a starting image;
                // three-column rows keep the layout's image and only gain the listener. A negative
                // tag leaves any existing tag in place.
                if (btnIds[i].length > BtnMeaning.BTN_TAG.ordinal()) {
                    int tag = btnIds[i][BtnMeaning.BTN_TAG.ordinal()];
                    if (tag >= 0) {
                        btn.setTag(tag);
                    }

                    btn.setImageResource(btnIds[i][BtnMeaning.BTN_NORMAL.ordinal()]);
                    // Non-clickable buttons start dimmed by a black filter with alpha 50;
                    // clickable ones get a fully transparent filter.
                    btn.setColorFilter(Color.argb(btn.isClickable() ? 0 : 50, 0, 0, 0));
                }

                btn.setOnTouchListener(touchListener);
            }
        }
	}

    /**
     * A second call finds btnIds null and only clears the fields again.
     */
    public void remove() {
        if (btnIds != null) {
            for (int i = 0; i < btnIds.length; i++) {
                int btnId = btnIds[i][BtnMeaning.BTN_ID.ordinal()];
                ImageButton button;
                if (fromView != null) {
                    button = (ImageButton)fromView.findViewById(btnId);
                }
                else {
                    button = delegate.getButtonById(btnId);
                }
                if (button != null) {
                    button.setOnTouchListener(null);
                }
            }
        }

        delegate = null;
        btnIds = null;
        fromView = null;
    }

    /**
     * Call after changing a button's clickable flag. Unlike setup it resets the normal image on
     * every row whatever its length, and dims a disabled button with filter alpha 30 and view
     * alpha 0.55. After remove it does nothing.
     */
    public void updateEnabledStates() {
        if (btnIds != null) {
            for (int i = 0; i < btnIds.length; i++) {
                int btnId = btnIds[i][BtnMeaning.BTN_ID.ordinal()];
                ImageButton btn;
                if (fromView != null) {
                    btn = (ImageButton)fromView.findViewById(btnId);
                }
                else {
                    btn = delegate.getButtonById(btnId);
                }

                btn.setImageResource(btnIds[i][BtnMeaning.BTN_NORMAL.ordinal()]);
                btn.setColorFilter(Color.argb(btn.isClickable() ? 0 : 30, 0, 0, 0));
                btn.setAlpha(btn.isClickable() ? 1f : 0.55f);
            }
        }
    }
}
