/*
 * List adapter for player rows that reads users from AndroidGameMng's userMng rather than from the
 * ArrayAdapter's own storage. getCount, getItem and getPosition query that manager while holding a
 * lock on its list. getView fills each row through GuiLib.setUser and tags the info button with
 * its row position. buttonClicked reads that tag back to fetch the user and open the profile
 * dialog.
 */
package com.norleto.chessandroidlib.menus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;

import com.velberel.net.client.ClientUser;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.coc.GuiLib;
import com.norleto.chessandroidlib.components.GraphicBtnMng;
import com.norleto.chessandroidlib.facade.IButtonClick;
import com.norleto.chessandroidlib.games.AndroidGameMng;
import com.norleto.chessandroidlib.popups.PopupMng;

public class MenuPlayerAdaptor extends ArrayAdapter<ClientUser> implements IButtonClick {

  private static final int[][] btnIds = new int[][]{
    {R.id.userPlayerInfoBtn, R.drawable.info, R.drawable.info2},
  };

  private static final int[] viewIds = new int[]{
    R.id.userBadge0,
    R.id.userBadge0num,
    R.id.userBadge1,
    R.id.userBadge1num,
    -1,
    -1,
    R.id.userPlayerName,
    R.id.userClanLayout,
    R.id.userClanBadge,
    R.id.userClanName,
  };

  private GraphicBtnMng graphicBtnMng;
  private final Context context;

  public MenuPlayerAdaptor(Context context) {
    super(context, R.layout.rowmenu_player);

    this.context = context;

    // No button ids are given here; each row's info button is wired in getView through setup.
    graphicBtnMng = new GraphicBtnMng(this, null);
  }

  public View getView(int position, View convertView, ViewGroup parent) {
    // has the normal row been created: if not, build one
    if (convertView == null) {
      convertView = LayoutInflater.from(getContext()).inflate(R.layout.rowmenu_player, parent, false);
      // Setup runs only when a row is freshly inflated, so a recycled row keeps the wiring it
      // already has.
      graphicBtnMng.setup(this, btnIds, convertView);
    }

    View infoBtn = convertView.findViewById(R.id.userPlayerInfoBtn);
    // The tag is reset on every call because a recycled row may now show a different position.
    infoBtn.setTag(position);

    ClientUser user;
    synchronized (AndroidGameMng.getInstance().userMng.getList()) {
      user = getItem(position);
    }
    GuiLib.setUser(user, convertView, viewIds, GuiLib.UserPurpose.PLAYERLIST);
    return convertView;
  }

  public int getCount() {
    // Returns 0 when there is no manager instance; the other lookups do not make this check.
    if (AndroidGameMng.getInstance() == null)
      return 0;

    synchronized (AndroidGameMng.getInstance().userMng.getList()) {
      return AndroidGameMng.getInstance().userMng.size();
    }
  }

  public ClientUser getItem(int position) {
    synchronized (AndroidGameMng.getInstance().userMng.getList()) {
      return AndroidGameMng.getInstance().userMng.getWithRow(position);
    }
  }

  public int getPosition(ClientUser user) {
    synchronized (AndroidGameMng.getInstance().userMng.getList()) {
      return AndroidGameMng.getInstance().userMng.getRowWithId(user.getId());
    }
  }

  /**
   * The id equals the position, so it does not stay with a user when the list changes.
   */
  public long getItemId(int position) {
    return position;
  }

  public ImageButton getButtonById(int id) { return null; }
  public void buttonClicked(View btn, int tag) {
    ClientUser user = getItem(tag);
    PopupMng.getInstance().showDialog(PopupMng.DialogType.Profile, user);
  }
}
