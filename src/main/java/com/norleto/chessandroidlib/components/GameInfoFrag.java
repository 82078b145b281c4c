/*
 * Shows the two players of a ClientGame and, once the game has one, its result line, inside the
 * frag_gameinfo layout. init inflates the layout and either wires the two info buttons through
 * GraphicBtnMng or hides them; guiReady then calls setupGame, which wires the buttons again and
 * hands off to the static setupGame that fills both player rows and the result text. The static
 * overload works on any view holding the same ids, so other screens can fill it with their own
 * UserPurpose. Tapping an info button opens a profile tab for the white or the black player.
 */
package com.norleto.chessandroidlib.components;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velberel.element.board.Side;
import com.velberel.element.game.GameResult;
import com.velberel.element.game.GameResultReason;
import com.velberel.net.client.ClientGame;
import com.velberel.net.client.ClientUser;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.boardfrag.BasicFragment;
import com.norleto.chessandroidlib.coc.GuiLib;
import com.norleto.chessandroidlib.facade.IButtonClick;
import com.norleto.chessandroidlib.popups.DialogBaseFrag;
import com.norleto.chessandroidlib.popups.dialogs.profile.DialogUserProfile;

public class GameInfoFrag extends BasicFragment implements IButtonClick {
	
	/**
	 * Tags put on the two info buttons by GraphicBtnMng; buttonClicked turns BTN_TAG_INFO0 into
	 * the white side and any other tag into black.
	 */
	private static final int BTN_TAG_INFO0 = 200;
	private static final int BTN_TAG_INFO1 = 201;

	/**
	 * Rows follow GraphicBtnMng.BtnMeaning order; the fourth column is what makes GraphicBtnMng
	 * set the tag and the starting image on each button.
	 */
	private static final int[][] btnIds = {
        // BTN_ID, BTN_NORMAL, BTN_PRESSED, BTN_TAG
        {R.id.logPlayerInfoBtn0, R.drawable.info, R.drawable.info2, BTN_TAG_INFO0},
        {R.id.logPlayerInfoBtn1, R.drawable.info, R.drawable.info2, BTN_TAG_INFO1},
    };
	
	/**
	 * Indexed by Side ordinal, so row 0 must hold the white player's views and row 1 the black
	 * player's. The badgeUnit and badgeNum columns share one id in each row, and the badgeImg and
	 * Country columns hold -1.
	 */
	private static final int[][] userViewIds = {
        // badge, badgeTen, badgeUnit, badgeNum, badgeImg, Country, name, clanLayout, clanBadge, clanName
		{R.id.logBadge00, R.id.logBadgeNum00, R.id.logBadgeNum01, R.id.logBadgeNum01, -1, -1,
		R.id.logPlayerName0, R.id.logClanLayout0, R.id.logClanBadge0, R.id.logClanName0 },
		{R.id.logBadge10, R.id.logBadgeNum10, R.id.logBadgeNum11, R.id.logBadgeNum11, -1, -1,
		R.id.logPlayerName1, R.id.logClanLayout1, R.id.logClanBadge1, R.id.logClanName1 },
	};
	
    private ClientGame game = null;
    private boolean showInfoBtn = true;

	public GameInfoFrag(ClientGame game, boolean showInfoBtn) {
		super();
		this.game = game;
		this.showInfoBtn = showInfoBtn;
        needInternalEvent = false;
	}
	
	@Override
	protected void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.frag_gameinfo, container, false);
		// Hidden buttons get no touch listener, so they can never reach buttonClicked.
		if (showInfoBtn) {
            new GraphicBtnMng(this, btnIds);
		}
        else {
            View logPlayerInfoBtn0 = mainView.findViewById(R.id.logPlayerInfoBtn0);
            logPlayerInfoBtn0.setVisibility(View.GONE);
            View logPlayerInfoBtn1 = mainView.findViewById(R.id.logPlayerInfoBtn1);
            logPlayerInfoBtn1.setVisibility(View.GONE);
        }
	}
	
	@Override
	public void guiReady() {
		setupGame(game);
	}

	@Override
	public ImageButton getButtonById(int id) {
		return (ImageButton)mainView.findViewById(id);
	}

	@Override
	public void buttonClicked(View btn, int tag) {
        if (game != null) {
            // Only tag 200 selects white; 201, or -1 for an untagged button, selects black. The
            // cast expects getPlaying to hand back a ClientUser.
            ClientUser player = (ClientUser)game.getPlaying(tag == BTN_TAG_INFO0 ? Side.WHITE : Side.BLACK);
            DialogUserProfile dialogUserProfile = new DialogUserProfile(player);
            DialogBaseFrag.getDialogBaseFrag().addExtraTab(dialogUserProfile);
        }
	}

	public void setupGame(ClientGame game) {
		this.game = game;
		if (showInfoBtn) {
            // Each call builds a new manager, which attaches a fresh listener to both buttons and
            // resets them to the normal info image.
            new GraphicBtnMng(this, btnIds);
        }
        setupGame(mainView, game, showInfoBtn, GuiLib.UserPurpose.BOARDLOG);
	}

    public static void setupGame(View mainView, ClientGame game, boolean showInfoBtn, GuiLib.UserPurpose userPurpose) {
        // Does nothing until the layout is inflated and a game is set, so a call made before init
        // changes no views.
        if ((mainView == null) || (game == null)) {
            return;
        }

        // Repeated here because callers of the static overload never run init, which is where the
        // fragment hides the buttons.
        if (!showInfoBtn) {
            View logPlayerInfoBtn0 = mainView.findViewById(R.id.logPlayerInfoBtn0);
            logPlayerInfoBtn0.setVisibility(View.GONE);
            View logPlayerInfoBtn1 = mainView.findViewById(R.id.logPlayerInfoBtn1);
            logPlayerInfoBtn1.setVisibility(View.GONE);
        }

        GuiLib.setUser(game.getPlaying(Side.WHITE), mainView, userViewIds[Side.WHITE.ordinal()], userPurpose);
        GuiLib.setUser(game.getPlaying(Side.BLACK), mainView, userViewIds[Side.BLACK.ordinal()], userPurpose);
        
        GameResult gameResult = game.getGameResult();

        // With no result the text view keeps whatever it already shows. Otherwise a result named
        // "X" with reason "Y" reads "X (Y)", and a null or None reason leaves just "X".
        if (gameResult != null) {
            String resultString = gameResult.getName();
            GameResultReason gameReason = game.getGameResultReason();
            if ((gameReason != null) && (gameReason != GameResultReason.None)) {
                resultString += " (" + gameReason.getName() + ")";
            }

            TextView logResultTextView = (TextView) mainView.findViewById(R.id.logResultTextView);
            logResultTextView.setText(resultString);
            // The two chat list purposes draw the result in white; every other purpose keeps the
            // layout's text colour.
            if (userPurpose == GuiLib.UserPurpose.CHATLIST || userPurpose == GuiLib.UserPurpose.CHATINCLANLIST) {
                logResultTextView.setTextColor(Color.WHITE);
            }
        }
    }
	
}
