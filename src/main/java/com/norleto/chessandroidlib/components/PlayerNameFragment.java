/*
 * Shows a user's name, Blitz and Ladder badges and clan name in a small panel whose info button
 * does nothing when clicked. setUser stores the user and, once mainView exists, fills the views;
 * init calls it again after inflating, so a user set earlier is still shown. A null user gives the
 * name "*", the no-badge image on both badges and a hidden clan row.
 */
package com.norleto.chessandroidlib.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velberel.element.user.User;
import com.velberel.element.user.UserProfile;
import com.velberel.element.user.UserScore;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.boardfrag.BasicFragment;
import com.norleto.chessandroidlib.facade.IButtonClick;

public class PlayerNameFragment extends BasicFragment implements IButtonClick {

	/**
	 * Kept so that a user given before the view is inflated can be applied in init.
	 */
	private User user = null;

	/**
	 * Rows carry only the id, normal and disabled drawables, with no function column, since
	 * buttonClicked ignores the tag.
	 */
	private static final int[][] btnIds = { { R.id.playerInfoBtn, R.drawable.info, R.drawable.info2 }, };// id, normal, dis

	@Override
	protected void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// init with the layout file
		mainView = inflater.inflate(R.layout.frag_playername, container, false);
		new GraphicBtnMng(this, btnIds);
		// Applies any user stored by an earlier setUser call, which could not touch views while
		// mainView was null.
		setUser(user);
	}

	@Override
	public void guiReady() {
	}

	@Override
	public ImageButton getButtonById(int id) {
		return (ImageButton) mainView.findViewById(id);
	}

	@Override
	public void buttonClicked(View btn, int tag) {
	}

	/**
	 * Indexed by UserScore.Badge ordinal at the badge lines below, so it needs an entry for every
	 * Badge value, in enum order.
	 */
	int[] playerBadges = { R.drawable.badgenone, R.drawable.badgebronze, R.drawable.badgebronze, R.drawable.badgesilver,
			R.drawable.badgesilver, R.drawable.badgegold, R.drawable.badgegold, R.drawable.badgemaster,
			R.drawable.badgemaster, R.drawable.badgechamp, };

	// note: setUser can be called at arbitrary time, even before guiReady so all functions should be "safe"
	public void setUser(User user) {
		this.user = user;
		// Before init mainView is null, so only the field is updated and the views are filled
		// later.
		if (mainView != null) {
			String userName = (user != null) ? user.getName() : "*";
			ImageView badgeImageView0 = (ImageView) mainView.findViewById(R.id.badge0);
			ImageView badgeImageView1 = (ImageView) mainView.findViewById(R.id.badge1);
			TextView playerName = (TextView) mainView.findViewById(R.id.playerName);
			/* Set user name */
			playerName.setText(userName);

			/* Set Blitz(badge0) and Ladder(badge1) badges */
			UserScore.Badge badge0 = (user != null)
					? user.getUserProfile().getScore(UserProfile.ScoreCategory.Blitz).badge : UserScore.Badge.None;
			UserScore.Badge badge1 = (user != null)
					? user.getUserProfile().getScore(UserProfile.ScoreCategory.Ladder).badge : UserScore.Badge.None;
			// Blitz goes to badge0 and Ladder to badge1.
			badgeImageView0.setImageResource(playerBadges[badge0.ordinal()]);
			badgeImageView1.setImageResource(playerBadges[badge1.ordinal()]);
			/* Set clan pictures */
			LinearLayout clanLayout = (LinearLayout) mainView.findViewById(R.id.clanLayout);
			// The clan row is shown only when there is a user with a clan, and its name is filled
			// under the same test.
			clanLayout.setVisibility((user != null && user.getClan() != null) ? View.VISIBLE : View.GONE);
			if (user != null && user.getClan() != null) {
				ImageView view = (ImageView) mainView.findViewById(R.id.clanbadge);
				TextView clanName = (TextView) mainView.findViewById(R.id.clanName);
				clanName.setText(user.getClan().getName());
			}
		}
	}
}
