/*
 * Draws a popup's background: a shadow, a border and a filled panel as rounded rectangles around
 * the frame given to setup, optionally over a translucent black wash across the whole view.
 * Nothing is drawn until setup supplies a frame.
 */
package com.norleto.chessandroidlib.popups;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class PopupBkView extends View {
	public static final float roundedRadius=12f;
	public static final float BorderWidth=10.f;
	private static final float ShadowGap=24f;
	private Paint borderPaint,popupBkPaint,shadownPaint;
	private RectF popupFrame=null;
	private RectF borderFrame=null;
	private RectF shadowFrame=null;
	private int property=0;
	/**
	 * Bit flags that are ORed together into the property passed to setup.
	 */
	public static int Property_WhiteBk=1;
	public static int Property_HalfTransOuterBk=2;
	
	/**
	 * Shared by all instances and created by the first one.
	 */
	private static Paint dialogOuterPaint=null;
	
	public PopupBkView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initData();
	}
	
	public void initData() {
		borderPaint=new Paint();
		borderPaint.setStyle(Paint.Style.FILL);
		borderPaint.setColor(Color.parseColor("#000077"));
		
		popupBkPaint=new Paint();
		popupBkPaint.setStyle(Paint.Style.FILL);

		shadownPaint=new Paint();
		shadownPaint.setColor(Color.BLACK);
		shadownPaint.setAlpha(150);
		
		if (dialogOuterPaint==null) {
			dialogOuterPaint=new Paint();			
			dialogOuterPaint.setColor(Color.BLACK);
			dialogOuterPaint.setAlpha(90);
		}
	}
		
	/**
	 * Example: frame (100,100,500,300) gives border (90,90,510,310) and shadow (114,114,534,334).
	 * The panel is white when the WhiteBk bit is set, otherwise light grey.
	 */
	public void setup(int property, RectF popupFrame) {
		this.property=property;
		this.popupFrame=popupFrame;
		borderFrame=new RectF(popupFrame);
		borderFrame.inset(-BorderWidth,-BorderWidth);
		shadowFrame=new RectF(borderFrame);
		shadowFrame.offset(ShadowGap, ShadowGap);
		
		
		popupBkPaint.setColor((Property_WhiteBk&property)!=0?Color.WHITE:Color.LTGRAY);
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Each shape covers the one before it, so the shadow shows only where its offset reaches
		// past the border.
		if (popupFrame!=null) {
			if ((property&Property_HalfTransOuterBk)!=0) {
				canvas.drawPaint(dialogOuterPaint);
			}
			canvas.drawRoundRect(shadowFrame, roundedRadius, roundedRadius, shadownPaint);
			canvas.drawRoundRect(borderFrame, roundedRadius, roundedRadius, borderPaint);			
			canvas.drawRoundRect(popupFrame, roundedRadius, roundedRadius, popupBkPaint);	
			
			Log.v("PopupDebug", "PopupBkView onDraw, shadowFrame="+shadowFrame+", view sz="+getWidth()+", "+getHeight() );
		}
	}
}
