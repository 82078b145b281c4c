/*
 * Gives a Long id and a String name, each with a getter and a setter.
 */
package com.velberel.interfaces;

public interface IHasId {
	public void setId(Long id);
	public Long getId();
	public void setName(String name);
	public String getName();
}
