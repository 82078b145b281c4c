/*
 * Builds the shop tab of four purchase buttons with a price under each. For slot i, init asks the
 * activity for SKU details i and shows its price; without details, the price turns grey and the
 * button is disabled. GraphicBtnMng is then given this dialog, the button table and the view, and
 * buttonClicked passes the clicked button's tag to the activity's buyProduct.
 */
package com.norleto.chessandroidlib.popups.dialogs.shop;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.example.android.trivialdrivesample.util.SkuDetails;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.components.GraphicBtnMng;
import com.norleto.chessandroidlib.facade.IButtonClick;
import com.norleto.chessandroidlib.popups.DialogBaseTabFrag;

public class DialogShop extends DialogBaseTabFrag implements IButtonClick {

	private enum BtnFuns 
	{
		PILE,
		BAG,
		BUCKET,
		CHEST,
	}

	/**
	 * Each row holds a button view id, two drawables and a tag. The tag is the BtnFuns ordinal, 0
	 * to 3, and buttonClicked forwards it as the product index.
	 */
	static private final int [][] btnIds = {
		{
			R.id.shopButton0, R.drawable.greenbtn, R.drawable.greenbtn_d, BtnFuns.PILE.ordinal()
		},
		{
			R.id.shopButton1, R.drawable.greenbtn, R.drawable.greenbtn_d, BtnFuns.BAG.ordinal()
		},
		{
			R.id.shopButton2, R.drawable.greenbtn, R.drawable.greenbtn_d, BtnFuns.BUCKET.ordinal()
		},
		{
			R.id.shopButton3, R.drawable.greenbtn, R.drawable.greenbtn_d, BtnFuns.CHEST.ordinal()
		},
	};

    
    /**
     * Index i here, row i of btnIds and getSkuDetails(i) must all refer to the same product.
     */
    private int [] priceTextIds = 
    {
    	R.id.shopPriceText0,
    	R.id.shopPriceText1,
    	R.id.shopPriceText2,
    	R.id.shopPriceText3,
    };
    
	@Override
	protected void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		mainView = inflater.inflate(R.layout.dialog_shop, container, false);
		
		// Runs before GraphicBtnMng is created, so each button is already disabled or priced when
		// it is handed over.
		for(int i = 0; i < 4; i ++)
		{
			SkuDetails skuDetails = BasicActivity.getInstance().getSkuDetails(i);
			
			ImageButton btn =  (ImageButton) mainView.findViewById( btnIds[i][0] );
			TextView priceTextView =  (TextView) mainView.findViewById( priceTextIds[i] );
			if( 	skuDetails != null )
			{
				priceTextView.setText(skuDetails.getPrice());
			}
			else
			{
				priceTextView.setTextColor( Color.GRAY);
				btn.setEnabled(false);
				btn.setClickable( false);
			}
		}
		
		new GraphicBtnMng(this, btnIds, mainView);
	
	}

	@Override
	public String getName() {
		return "Shop";
	}

	@Override
	public void buttonClicked(View btn, int tag) {
		BasicActivity.getInstance().buyProduct(tag);
	}

}
