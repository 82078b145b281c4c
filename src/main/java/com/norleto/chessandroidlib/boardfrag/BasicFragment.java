/*
 * A base fragment for the board screens. Subclasses build the view in init, and then onCreateView
 * hooks a one-shot layout listener that sets isGuiReady and calls guiReady. When needInternalEvent
 * is true, the fragment registers with InternalEventMng here and unregisters in onDestroy.
 */
package com.norleto.chessandroidlib.boardfrag;

import android.app.Fragment;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;

import com.norleto.chessandroidlib.events.InternalEvent;
import com.norleto.chessandroidlib.events.InternalEventMng;
import com.norleto.chessandroidlib.facade.IProcessEvent;

public class BasicFragment extends Fragment implements IProcessEvent {
	protected boolean needInternalEvent = true;
	protected View mainView = null;
	protected boolean isGuiReady = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// init must assign mainView, because the default does nothing and the next line would then
		// fail on null.
		init(inflater, container, savedInstanceState);
		
	    ViewTreeObserver observer = mainView.getViewTreeObserver();
        if (observer.isAlive()) {
        	observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	            @Override
	            public void onGlobalLayout() {
	                // The removal method was renamed at Jelly Bean, so this picks by version.
	                // Removing the listener makes guiReady run only once, after the first layout
	                // when view sizes are known.
	                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
	                	mainView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	                else
	                	mainView.getViewTreeObserver().removeGlobalOnLayoutListener(this);                
	                isGuiReady = true;
	                guiReady();
	            }
	        });
        }
        
        // onDestroy checks the same flag, so subclasses should set it before onCreateView and
        // leave it unchanged, or the add and remove calls won't pair up.
        if (needInternalEvent) {
        	InternalEventMng.getInstance().addDelegator(this);
        }
        
		return mainView;
	}
	
	public View getMainView() {
		return mainView;
	}
	
	/**
	 * The bounds are in parent coordinates and are all zero until the first layout, so callers
	 * should wait for guiReady.
	 */
	public RectF getMainViewRect() {
		return new RectF(mainView.getLeft(), mainView.getTop(), mainView.getRight(), mainView.getBottom());
	}
	
	protected void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
	}
	
	public void guiReady() {
		
	}
	
	@Override
	public void onDestroy() {
 		if (needInternalEvent) {
			InternalEventMng.getInstance().removeDelegator(this);
		}
		super.onDestroy();
	}
	
    @Override 
    public boolean processEvent(InternalEvent event) {
    	// By default the fragment accepts every event and ignores it.
    	return true;
    }
    
	public String getName() {
		return null;
	}
	
	public ImageButton getButtonById(int id) {
		return (ImageButton)mainView.findViewById(id);
	}

}
