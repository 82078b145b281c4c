package com.norleto.chessandroidlib.facade;

/**
 * This interface defines a method that will be called when the GUI has been constructed with real sizes. This is when
 * code can ask for the SIZES of GUI elements.
 *
 */
public interface IGuiReady {
	void guiReady();
}
