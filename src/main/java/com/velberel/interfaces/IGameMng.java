/*
 * Game list manager over games of type T, with user type U and board type B; it adds no members.
 */
package com.velberel.interfaces;

import com.velberel.element.board.Board;
import com.velberel.element.game.Game;
import com.velberel.element.user.User;

public interface IGameMng<U extends User, B extends Board, T extends Game<U, B>> extends IListMng<T>,IJSon {

}
