/*
 * User list manager fixed to ClientUser, with no members of its own.
 */
package com.velberel.interfaces;

import com.velberel.net.client.ClientUser;

public interface IClientUserMng extends IUserMng<ClientUser>{

}
