/*
 * Binds ListMng to users for IUserMng without adding any members.
 */
package com.velberel.element.user;

import com.velberel.element.common.ListMng;
import com.velberel.interfaces.IUserMng;

public class UserMng<U extends User> extends ListMng<U> implements IUserMng<U> {
}
