/*
 * Fixes user join, leave, login and logout actions to ClientUser.
 */
package com.velberel.interfaces;

import com.velberel.net.client.ClientUser;

public interface IClientUI extends IUserAction<ClientUser> {
}
