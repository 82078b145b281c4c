/*
 * Holds shared board-drawing state: board and shadow frames, light and dark bitmaps, and three
 * paints set up in the constructor (grey fill, white anti-aliased text, and translucent black with
 * alpha 0x78). draw, updateGraphics and setFlip have empty bodies here, so calling them on this
 * class does nothing.
 */
package com.norleto.chessandroidlib.boardfrag;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * This is a helper class for draw board
 */
public class GraphicHelper 
{
	/**
	 * Fixed shadow offset in pixels.
	 */
	protected static final float ShadowGap = 50f;
	protected RectF boardFrame = null;
	protected RectF shadowBoardFrame = null;
	protected Bitmap darkBm;
	protected Bitmap lightBm;
	protected Paint mBmpPaint = new Paint();
	protected Paint textPaint;
	protected Paint semitransparentPaint;

    public GraphicHelper()
    {
		mBmpPaint.setStyle(Paint.Style.FILL);
		mBmpPaint.setColor(Color.LTGRAY);
		mBmpPaint.setTextSize(100f);
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(80.0f);
		semitransparentPaint = new Paint();
		semitransparentPaint.setColor(Color.BLACK);
	    semitransparentPaint.setAlpha(0x78);
    }
    
    public void draw(Canvas canvas)
    {
    	
    }
    
    public void updateGraphics()
    {
    	
    }
    
    public void setFlip(boolean flip)
    {
    	
    }
}
