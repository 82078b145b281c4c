/*
 * Declares user actions: join a game by id on a side, leave it by id, and log in or out.
 */
package com.velberel.interfaces;

import com.velberel.element.board.Side;

public interface IUserAction<U extends IUser> {
    public boolean userJoin(U user, Long gameId, Side side);

    public boolean userLeave(U user, Long gameId);

    public boolean userLogin(U user);

    public boolean userLogout(U user);
}
