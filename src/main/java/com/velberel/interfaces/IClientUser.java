/*
 * Client-side user type that adds nothing to IUser.
 */
package com.velberel.interfaces;

public interface IClientUser extends IUser {
}
