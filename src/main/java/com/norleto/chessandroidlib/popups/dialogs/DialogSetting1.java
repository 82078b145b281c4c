/*
 * Builds the general settings tab. Each toggle shows and saves one boolean preference, and radio
 * buttons show the stored control position, notation and move-marking mode. A Google Play games
 * section shows the link status and can start an account link. Toggles write to PreferenceMng as
 * soon as they are clicked; the radio buttons only get their starting state here, and the notation
 * group is shown only when the dialog is built for xiangqi.
 */
package com.norleto.chessandroidlib.popups.dialogs;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.games.Player;
import com.velberel.element.common.Cmd;
import com.velberel.element.common.CmdType;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.coc.ChessMng;
import com.norleto.chessandroidlib.coc.PreferenceMng;
import com.norleto.chessandroidlib.events.InternalEvent;
import com.norleto.chessandroidlib.events.InternalEventMng;
import com.norleto.chessandroidlib.games.AndroidGameMng;
import com.norleto.chessandroidlib.popups.PopupMng;
import com.norleto.chessandroidlib.popups.dialogs.profile.DialogFbBaseTabFrag;

public class DialogSetting1 extends DialogFbBaseTabFrag {
	
	private boolean forXiangqi = false;

	public DialogSetting1(boolean forXiangqi) {
		super();
		this.forXiangqi = forXiangqi;
	}


	/**
	 * Parallel to prefKeys: the button at index i edits the preference at the same index, so both
	 * arrays must keep the same order and length.
	 */
	private static final int[] ToggleButtonIds = { 
		R.id.soundToggleButton, 
		R.id.inviteToggleButton,
		R.id.coordToggleButton,
		R.id.targgetToggleButton
	};

	private static final PreferenceMng.PrefKey[] prefKeys = {
		PreferenceMng.PrefKey.SOUND,
		PreferenceMng.PrefKey.INVITE,
		PreferenceMng.PrefKey.COORD,
		PreferenceMng.PrefKey.MOVETARGET
	};
	
	@Override
	protected void init(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		
		mainView = inflater.inflate(R.layout.dialog_settings,container,false);

		for (int i=0; i<ToggleButtonIds.length; ++i) {

			int btnId = ToggleButtonIds[i];
			ToggleButton toggleButton = (ToggleButton)mainView.findViewById(btnId);
			// The index is stored as the tag so the shared listener can find the matching
			// preference key.
			toggleButton.setTag(i);
			Boolean checked = (Boolean) PreferenceMng.getInstance().get(prefKeys[i]);
			toggleButton.setChecked(checked.booleanValue());
			toggleButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Integer tag = (Integer)v.getTag();
					ToggleButton toggleButton  = (ToggleButton) v;
					PreferenceMng.getInstance().save(prefKeys[tag], toggleButton.isChecked());
					// Only the coordinate setting changes board drawing, so only it broadcasts a
					// graphics-changed event.
					if (prefKeys[tag] == PreferenceMng.PrefKey.COORD) {
						InternalEventMng.getInstance().propagada(InternalEvent.EventType.BOARD_CHANGED_GRAPHICS);
					}
				}
			});
		}

		// Stored true checks the below-board control radio, false the left-side one.
		boolean bellow = (Boolean) PreferenceMng.getInstance().get(PreferenceMng.PrefKey.CONTROL_BELLOW);
		RadioButton radioButton = (RadioButton)mainView.findViewById(
				bellow ? R.id.bellowRadioButton : R.id.leftSideRadioButton);
		radioButton.setChecked(true);


		TextView gcAccountTextView = (TextView)mainView.findViewById(R.id.gcAccountTextView); 
		TextView gcAccountDescTextView = (TextView)mainView.findViewById(R.id.gcAccountDescTextView);

		Player googlePlayer = BasicActivity.getInstance().getGooglePlayer();
		// Three cases: if already linked, the linked message shows, and the name too if linked to
		// this account. A signed-in but unlinked player gets the name and a black not-linked
		// message. With no player, neither view is filled.
		if ( BasicActivity.getInstance().isGooglePlayerLinked() )
		{
			gcAccountDescTextView.setText(R.string.has_linked_already);
			
			if ( BasicActivity.getInstance().isGooglePlayerLinkedToCurrentAcc() )
			{
				gcAccountTextView.setText(googlePlayer.getDisplayName());
				gcAccountTextView.setVisibility(View.VISIBLE);
			}
		}
		else if ( googlePlayer != null ) 
		{
			gcAccountTextView.setText(googlePlayer.getDisplayName());
			gcAccountTextView.setVisibility(View.VISIBLE);
			gcAccountDescTextView.setText(R.string.has_not_link_yet);
			gcAccountDescTextView.setTextColor(Color.BLACK);

			// Linking is offered only to a logged-in, non-guest user; otherwise the button keeps
			// its layout state.
			if ( ( AndroidGameMng.getInstance().me != null ) &&
				 !AndroidGameMng.getInstance().me.isGuest()  ) {

				Button linkToGoogleAccButton = (Button)mainView.findViewById(R.id.linkToGoogleAccButton);
				linkToGoogleAccButton.setEnabled(true);
				linkToGoogleAccButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {

						// close all dialog first
						PopupMng.getInstance().closeAllDialogAndPopups();
						
						Player googlePlayer = BasicActivity.getInstance().getGooglePlayer();
						if ( googlePlayer != null ) {
							
							String playerId = googlePlayer.getPlayerId();
							Cmd cmd = new Cmd(CmdType.LOGIN);
					        // Sends a LOGIN command with the Google player id under gcid and prp
					        // set to shr; all dialogs are closed both before and after sending.
					        cmd.add("gcid", playerId);
					        cmd.add( "prp", "shr");
							ChessMng.getInstance().sendToServer(cmd);
							
							PopupMng.getInstance().closeAllDialogAndPopups();
						}
					}
				});
			}
		}
		
		
		View notationLayout = mainView.findViewById(R.id.notationLayout);
		notationLayout.setVisibility(this.forXiangqi ? View.VISIBLE : View.GONE);
		if ( this.forXiangqi ) {
			boolean notationPGN = (Boolean) PreferenceMng.getInstance().get(PreferenceMng.PrefKey.NOTATION);
			RadioButton notationButton = (RadioButton)mainView.findViewById(
					notationPGN ? R.id.pgnRadioButton : R.id.wxfRadioButton);
			notationButton.setChecked(true);
		}

		// Mode 0 checks no marking, 1 squares, and any other value arrows.
		long markMode = (Integer) PreferenceMng.getInstance().get(PreferenceMng.PrefKey.MARKMOVE);
		RadioButton markModeButton = (RadioButton)mainView.findViewById(
				markMode == 0 ? R.id.noMarkMoveRadioButton : 
					markMode == 1 ? R.id.squareMarkMoveRadioButton : R.id.arrowMarkMoveRadioButton);
		markModeButton.setChecked(true);

		
		// Parent setup runs last, once mainView is inflated and every control above is filled in.
		super.init(inflater, container, savedInstanceState);
	}

	@Override
	public String getName() {
		// The tab title is a fixed string, not a string resource.
		return "Generals";
	}	
}
