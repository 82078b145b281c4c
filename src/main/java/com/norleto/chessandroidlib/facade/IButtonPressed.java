/*
 * Contract for a callback that receives a pressed button's name and id.
 */
package com.norleto.chessandroidlib.facade;

public interface IButtonPressed {
	void buttonPressed(String name, int id);
}
