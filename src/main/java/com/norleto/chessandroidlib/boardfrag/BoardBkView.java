/*
 * Draws the board background through a GraphicHelper kept in a static field shared by every
 * instance. On a BOARD_CHANGED_GRAPHICS event, and on setFlip, it updates the helper and redraws.
 * While the helper is null, drawing, events and flipping do nothing.
 */
package com.norleto.chessandroidlib.boardfrag;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.norleto.chessandroidlib.events.InternalEvent;
import com.norleto.chessandroidlib.events.InternalEventMng;
import com.norleto.chessandroidlib.facade.IProcessEvent;

public class BoardBkView extends View implements IProcessEvent {
    public static GraphicHelper graphicHelper = null;

	public BoardBkView(Context context, AttributeSet attrs) {
		super(context, attrs);
		InternalEventMng.getInstance().addDelegator(this);
	}

	// Events reach the view only while it is in a window, so a view left behind is let go.
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		InternalEventMng.getInstance().addDelegator(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		InternalEventMng.getInstance().removeDelegator(this);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until other code sets the shared static helper.
		if (graphicHelper != null) {
			graphicHelper.draw(canvas);	
		}
	}
	
    @Override 
    public boolean processEvent(InternalEvent event) {
    	if (event.eventType == InternalEvent.EventType.BOARD_CHANGED_GRAPHICS) {
    		if (graphicHelper != null) {
    			graphicHelper.updateGraphics();
		    	// invalidate schedules onDraw, so the updated graphics show on the next frame.
		    	invalidate();
    		}
    	}    	
    	return true;
    }
    
	public void setFlip(boolean flip) {
		if (graphicHelper != null) {
			graphicHelper.setFlip(flip);
			invalidate();
		}
	}

}
