/*
 * An empty public class in the popups package, with no members.
 */
package com.norleto.chessandroidlib.popups;

public class PopupInviteJoiningClan {
}
