/*
 * Adapts the shared chess activity to XqBoard games by supplying the board fragment, settings
 * tabs, value manager and move notation. onCreate registers this activity and an XqValueMng before
 * the parent's creation runs. initData builds the client factory, game manager and chess manager,
 * then sets the board graphic helper and notation before calling the parent initData. The notation
 * preference is pushed into XqBoard at start-up and again after every OPTIONS_CHANGED event.
 */
package com.velberel.cox;

import android.os.Bundle;

import com.velberel.boardfrag.XqBoardFragment;
import com.velberel.boardfrag.XqGraphicHelper;
import com.velberel.dialogs.DialogAsiaRuleHelp;
import com.velberel.dialogs.DialogSetting2;
import com.velberel.xq.chess.XqBoard;
import com.velberel.xq.client.XqClientFactory;
import com.norleto.chessandroidlib.boardfrag.BoardBkView;
import com.norleto.chessandroidlib.boardfrag.BoardFragment;
import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.coc.ChessMng;
import com.norleto.chessandroidlib.coc.PreferenceMng;
import com.norleto.chessandroidlib.events.InternalEvent;
import com.norleto.chessandroidlib.games.AndroidGameMng;
import com.norleto.chessandroidlib.popups.DialogBaseTabFrag;
import com.norleto.chessandroidlib.popups.dialogs.DialogHelp;
import com.norleto.chessandroidlib.popups.dialogs.DialogSetting1;

import java.util.Arrays;
import java.util.List;

public class MainActivity extends BasicActivity {

	@Override
	public BoardFragment createBoardFragment(boolean isModeWorkMode) {
		return new XqBoardFragment(isModeWorkMode);
	}
	
	// Public key stored with every character shifted up by 3
	private static final String theBase64EncodedPublicKey =
			"PLLELmDQEjntknlJ<z3EDTHIDDRFDT;DPLLEFjNFDTHDjXHgj\\RO\\5Kg2OQNRW9;"
		  + "ug6vYzUghkv;4kkeY{}dmdSR8{es|H[g:<IFp{EdTSjktWmfyPgUjFnpuPrDsimJizQG"
		  + "ogESzsL5nW88ffsX}D{TMUp]llT.sKdKU.FUI:TxIt}:\\jvOz9ZP\\2Rqfp}}zg:drD"
		  + ".556wm{trI;m9xqzF3HgsgrUld9z[H[wOihWH8Y4X4<s99jKlU:IWXe.q6wxD9Vok\\r"
		  + "gMShdtZ]YQvrnXrV}qvgzn.sHqxf4FXh:.<DZp9HXhU{oq3iWg<]|R}83WK4\\Re}fQE"
		  + "R.[VgJXL[hMn[PT]}huUwtjhFDrvwFTfEJ}4VRuxrT2Gnmi7Eu8|WzLGDTDE";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both values are assigned before super.onCreate, so the parent's creation code already
		// sees this activity and its value manager.
		mainActivity= this;
		valueMng= new XqValueMng(this);
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void initData() {
    	// Rebuilds base64EncodedPublicKey by subtracting 3 from each character code of the stored
    	// constant; resetting it first stops a repeated initData call from appending to an earlier
    	// result.
    	base64EncodedPublicKey = "";
    	for (int i= 0; i < theBase64EncodedPublicKey.length(); ++i)
    		base64EncodedPublicKey += (char)(theBase64EncodedPublicKey.charAt(i) - 3);
    	
		XqClientFactory clientFactory= new XqClientFactory();
		AndroidGameMng<XqBoard> xqGameMng= new AndroidGameMng<XqBoard>(clientFactory);
		// The ChessMng is not kept in a local; its constructor receives the game manager built on
		// the client factory.
		new ChessMng<XqBoard>(xqGameMng);
		
		// The helper and notation are set before super.initData runs.
		BoardBkView.graphicHelper= new XqGraphicHelper();
		setupNotation();
		
		super.initData();
	}
	
	@Override
	public List<DialogBaseTabFrag> getSettingTabList() {
		// Tabs appear in array order; Arrays.asList gives a fixed-size list, so adding or removing
		// tabs throws.
		return Arrays.asList(new DialogBaseTabFrag[]{
				new DialogSetting2(),
		        new DialogSetting1(true),
		        new DialogHelp(),
		        new DialogAsiaRuleHelp()
		});
	}
	
    @Override
    public boolean processEvent(InternalEvent event) {
    	switch (event.eventType) {
    	// No break is needed because every event, including OPTIONS_CHANGED, still falls through
    	// to the superclass handler.
    	case OPTIONS_CHANGED:
    		setupNotation();
    	}
    	return super.processEvent(event);
    }

	private void setupNotation() {
		final boolean notationOfChinese= (Boolean) PreferenceMng.getInstance().get(PreferenceMng.PrefKey.NOTATION);
		// A true preference selects notation 0 and false selects 1.
		XqBoard.setMoveNotation(notationOfChinese ? 0 : 1);
	}
}
