/*
 * Shows a purchase popup for taking back a move, buying game time or leaving a ladder game, and
 * sends the purchase to the server as a MOVE command. When the clan switch is on, updateStatus
 * turns the price into clan coins and a remaining coin charge and stores it in payRequirement. The
 * purchase handler then checks that charge against the user's coins before building the command.
 * If there is no opening game, the layout is returned with none of its buttons wired.
 */
package com.norleto.chessandroidlib.popups;

import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velberel.element.common.Cmd;
import com.velberel.element.common.CmdType;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.coc.ChessMng;
import com.norleto.chessandroidlib.coc.ValueMng;
import com.norleto.chessandroidlib.games.AndroidGameMng;

public class PopupSpendCoins extends PopupBaseFrag {
  public PopupSpendCoins(ChessMng.SpendType eType) { 
  	super(new ThePopupFrag(eType), 
						new Point((int)(ValueMng.getInstance().screenSize.x * 0.5f), 
						           (int)(ValueMng.getInstance().screenSize.y * 0.4f)),
						PopupBaseFrag.PointAnchor.Middle);
  	clickOutsideToClose = false;
  	bkProperty = PopupBkView.Property_WhiteBk|PopupBkView.Property_HalfTransOuterBk;
  }
  
  public static class ThePopupFrag extends Fragment {
  	private final ChessMng.SpendType spendType;
  	private View mainView;
  	/**
  	 * Used to convert a price into clan coins by rounding up, and clan coins back into normal
  	 * coins.
  	 */
  	private static final int clanPayFactor = 4;   // Each clan coins = 4 normal coins. (used for pay)
  	/**
  	 * Written by updateStatus and read by purchaseBtnTouchUpInside, so updateStatus must run
  	 * before a purchase.
  	 */
  	private int payRequirement = 0;
  	
  	public ThePopupFrag(ChessMng.SpendType eType) {
  	  spendType = eType;
  	}
  	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      mainView = inflater.inflate(R.layout.popup_spend_coins, container, false);
      
      // Without an opening game the popup shows only the bare layout, and none of the buttons
      // respond.
      if (AndroidGameMng.getInstance() == null || AndroidGameMng.getInstance().openingGame == null) 
        return mainView;
      
      Button purchaseBtn = (Button) mainView.findViewById(R.id.purchaseBtn);
      purchaseBtn.setOnClickListener(new android.view.View.OnClickListener() {
      	@Override
      	public void onClick(View v) {
      		purchaseBtnTouchUpInside();
      	}
      });
    	
      Button cancelBtn = (Button) mainView.findViewById(R.id.cancelBtn);
      cancelBtn.setOnClickListener(new android.view.View.OnClickListener() {
      	@Override
      	public void onClick(View v) {
      		PopupSpendCoins.closePopup();
      	}
      });
      
      ToggleButton clanSwitch = (ToggleButton) mainView.findViewById(R.id.clanSwitch);
      // Switching between clan and normal payment recomputes the price, the clan share and the
      // button label.
      clanSwitch.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateStatus();
			}
      });
      
      TextView purchaseTextView = (TextView) mainView.findViewById(R.id.purchaseTextView);
      switch (spendType) {
	      case ForTakingBack:
	        purchaseTextView.setText(R.string.purchasing_takeback); 
	        break;
	      case ForTime:
		    {
		    	// A tenth of the game time, but never less than 1: 300 gives 30, and 9 gives 0
		    	// raised to 1.
		    	int secondToBuy = Math.max(1, AndroidGameMng.getInstance().openingGame.getGameTimer().getGameTime() / 10);
		      String s = BasicActivity.getResourceString(R.string.purchasing_gametime);
		      purchaseTextView.setText(String.format(s, secondToBuy));
		      break;
		    }
	      case ForLeavingLadderGame:
	        purchaseTextView.setText(R.string.purchasing_leave); 
	        break;
        default: 
        	break;
      }
      
      // Fills in prices and sets payRequirement for the initial switch state.
      updateStatus();
      return mainView;
    }

	  final void updateStatus() {
      ToggleButton clanSwitch = (ToggleButton) mainView.findViewById(R.id.clanSwitch);
      TextView priceTextView = (TextView) mainView.findViewById(R.id.priceTextView);
      TextView switchTextView = (TextView) mainView.findViewById(R.id.switchTextView);
      Button purchaseBtn = (Button) mainView.findViewById(R.id.purchaseBtn);

      // The price may differ with the clan switch state, so it is looked up again on each refresh.
      AndroidGameMng.Price prices = AndroidGameMng.getInstance().pricesFor(spendType, clanSwitch.isSelected());
    	if (prices != null) {
    		// A price of 0 means nothing more can be bought: purchase and the clan switch are both
    		// disabled.
    		if (prices.price == 0) {
          priceTextView.setText(R.string.purchasing_nomore);
          purchaseBtn.setText(R.string.purchasing_nomore_explain);
          purchaseBtn.setEnabled(false);

          clanSwitch.setEnabled(false);
          switchTextView.setText(R.string.purchasing_donate_noneed);
        }
        else {
        	int clanCoin = 0;
        	
		      // Clan coins are offered only when the user has received coins; otherwise the switch
		      // is disabled and clanCoin stays 0.
		      if (AndroidGameMng.getInstance().me != null && AndroidGameMng.getInstance().me.getUserProfile().getCurrentReceived() > 0) {
		      	if (clanSwitch.isSelected()) {
		      		// Rounds up and is capped by the received amount: a price of 10 gives (10+3)/4
		      		// = 3, or 2 if only 2 were received.
		      		clanCoin = Math.min((prices.price + clanPayFactor - 1) / clanPayFactor, AndroidGameMng.getInstance().me.getUserProfile().getCurrentReceived());
		        }
		      	clanSwitch.setEnabled(true);
		      	String str = BasicActivity.getResourceString(R.string.purchasing_donate);
        	  switchTextView.setText(String.format(str, clanCoin, clanPayFactor, clanCoin * clanPayFactor));
		      }
		      else {
		      	clanSwitch.setEnabled(false);
	          switchTextView.setText(R.string.purchasing_donate_empty);
		      }
		      
		      String str = BasicActivity.getResourceString(R.string.purchasing_price);
		      priceTextView.setText(String.format(str, prices.price));
		      
		      // The remaining charge never goes below zero: price 10 with 3 clan coins gives
		      // max(0, 10-12) = 0, and with 2 clan coins it gives 2.
		      payRequirement = (clanCoin == 0) ? prices.price : Math.max(0, prices.price - clanCoin * clanPayFactor);
		      // The label reads as a full payment when no clan coins are used, and as an extra
		      // payment otherwise.
		      str = BasicActivity.getResourceString((clanCoin == 0) ? R.string.purchasing_pay_full : R.string.purchasing_pay_extra);
		      String title = String.format(str, payRequirement);
		      purchaseBtn.setText(title);
		    }
	    }
	  }
	  
	  final void  purchaseBtnTouchUpInside() {
	    ToggleButton clanSwitch = (ToggleButton) mainView.findViewById(R.id.clanSwitch);
      TextView priceTextView = (TextView) mainView.findViewById(R.id.priceTextView);
      TextView switchTextView = (TextView) mainView.findViewById(R.id.switchTextView);
      Button purchaseBtn = (Button) mainView.findViewById(R.id.purchaseBtn);

      AndroidGameMng.Price prices = AndroidGameMng.getInstance().pricesFor(spendType, clanSwitch.isSelected());
      // Does nothing, and leaves the popup open, without a game id, a positive price or a spend
      // type.
      if (AndroidGameMng.getInstance().openingGame.getId() == null || prices.price <= 0 || spendType == null) {
      	return;
      }
      
      // Closes before the coin check, so the popup is gone even when the purchase stops for lack
      // of coins.
      PopupSpendCoins.closePopup();
      // Stop here if the user does not have enough coins.
      if (BasicActivity.getInstance().alertIfNotEnoughCoins(payRequirement)) {
      	return;
      }
      
      Cmd cmd = new Cmd(CmdType.MOVE);
      cmd.add("it", AndroidGameMng.getInstance().openingGame.getId());
      // Marks clan payment only when the switch is usable, selected and the user still has
      // received coins.
      if (clanSwitch.isEnabled() && clanSwitch.isSelected() && AndroidGameMng.getInstance().me.getUserProfile().getCurrentReceived() > 0) {
        cmd.add("sprp", "cpd");
  	  }
  	  
      // Adds a purpose code for each spend type; the default case adds none.
      switch (spendType) {
	      case ForTakingBack:
	      	cmd.add("prp", "mb");
	        break;
	      case ForTime:
	      	cmd.add("prp", "mat");
	        break;
	      case ForLeavingLadderGame:
	      	cmd.add("prp", "mle");
	        break;
        default: 
        	break;
      }
      
      ChessMng.getInstance().sendToServer(cmd);
    }
  }
}
