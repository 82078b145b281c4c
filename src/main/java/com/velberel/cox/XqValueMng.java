/*
 * Supplies the program name, server port and host list to ValueMng and registers itself as the
 * value manager.
 */
package com.velberel.cox;

import android.app.Activity;

import com.norleto.chessandroidlib.coc.ValueMng;

public class XqValueMng extends ValueMng {
    
    public XqValueMng(Activity activity) {
    	super(activity);
    	valueMng= this;
    	programName= "Xq Clans";
    	PORT= 7120;
    	HOSTS= myHosts;
	}

    /**
     * Field initializers run before the constructor body, so myHosts is filled when HOSTS is
     * assigned.
     */
    private final String[] myHosts= new String[] { "chess-server.example" };
}
