package com.norleto.chessandroidlib.facade;

import com.norleto.chessandroidlib.events.InternalEvent;

public interface IProcessEvent {
	// This method returns true when the processing of this event should stop here
	// (it means that the event has been consumed)
	boolean processEvent(InternalEvent event);
}
