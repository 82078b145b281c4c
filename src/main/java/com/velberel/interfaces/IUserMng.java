/*
 * List manager for users of type U, with no members of its own.
 */
package com.velberel.interfaces;

public interface IUserMng<U extends IUser> extends IListMng<U> {

}
