/*
 * Shows one clan through the DialogUserList view and picks a tab title depending on whether it is
 * the player's own clan.
 */
package com.norleto.chessandroidlib.popups.dialogs.clan;

import com.velberel.elelement.clan.Clan;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.games.AndroidGameMng;

public class DialogClanProfile extends DialogUserList {

    public DialogClanProfile(Clan clan) {
        super(clan);
    }

    /**
     * The title is "my clan" only when obj and the current player both exist and obj has the same
     * id as the player's clan.
     */
    @Override
    public String getName() {
        return BasicActivity.getResourceString(
                (obj != null && AndroidGameMng.getInstance().me != null && obj.sameId(AndroidGameMng.getInstance().me.getClan()))
                        ? R.string.my_clan
                        : R.string.clan);
    }

}
