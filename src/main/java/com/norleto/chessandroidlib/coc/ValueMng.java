/*
 * Gathers fixed layout and connection settings together with the screen size, which is measured
 * once in the constructor. getInstance returns the protected static valueMng, which the
 * constructor does not assign.
 */
package com.norleto.chessandroidlib.coc;

import android.app.Activity;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.norleto.chessandroidlib.R;

public class ValueMng {

	public static final String TAG = "APPLOG";
	
	public static final int BoardMargin = 16;
	
	public static float cellWidth = 180;
	public static float cellHeight = 180;
	
	protected static ValueMng valueMng = null;

	public static  ValueMng getInstance() {
		return valueMng;
	}

	public String programName = "Chess Clans";
	
	public String getProgramName() {
		return programName;
	}
	public int PORT = 8110;

	
	public String[] HOSTS = {"chess-server.example" 
	};
	
	public Point screenSize;
	public float dpWidth, dpHeight;
	
	public ValueMng(Activity activity) {
		final Display display = activity.getWindowManager().getDefaultDisplay();

		screenSize = new Point();
		// Fills screenSize with the display's width and height in pixels.
		display.getSize(screenSize);
		
		DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
	    
	    // Converts pixels to density-independent units, so 1080 pixels at a density of 3.0 gives
	    // 360 dp.
	    dpHeight = displayMetrics.heightPixels / displayMetrics.density;
	    dpWidth = displayMetrics.widthPixels / displayMetrics.density;
	    
	    Log.v(ValueMng.TAG, "ValueMng, screenSize="+screenSize + ", x="+screenSize.x
				+", displayMetrics.density="+displayMetrics.density
				+", dpWidth/dpHeight="+dpWidth+", "+dpHeight);
	}
	
	public String getGcmProjectId() {
		return BasicActivity.getResourceString(R.string.app_id);
	}

}
