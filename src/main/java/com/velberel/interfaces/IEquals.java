/*
 * Generic equality check named isEqual, separate from Object.equals.
 */
package com.velberel.interfaces;

public interface IEquals<O> {
	public boolean isEqual(O o);
}
