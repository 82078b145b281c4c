package com.norleto.chessandroidlib.coc;

import android.content.Intent;
import android.util.Log;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;
import com.velberel.element.common.Cmd;
import com.velberel.element.common.CmdType;
import com.norleto.chessandroidlib.events.InternalEvent;
import com.norleto.chessandroidlib.events.InternalEventMng;
import com.norleto.chessandroidlib.games.AndroidGameMng;
import com.norleto.chessandroidlib.popups.PopupMng;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Runs in-app coin purchases through IabHelper and forwards each completed purchase to the game
 * server, keeping the record in preferences while offline.
 */
public class PurchaseActivity extends CoreActivity {
	// The helper object
	private IabHelper mHelper;
	protected String base64EncodedPublicKey = null;
	String TAG = "PurchaseActivity";
	private final HashMap<String, SkuDetails> skuDetailsMap = new HashMap<String, SkuDetails>();
	private static final SecureRandom PAYLOAD_RANDOM = new SecureRandom();

	@Override
	protected void initData() {
		super.initData();
		// Create the helper, passing it our context and the public key
		// to verify signatures with
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null)
					return;

				// IAB is fully set up. Now, let's get an inventory of stuff we own.

				// This is the array list of skus that we will query for
				ArrayList<String> moreSkus = new ArrayList<String>();	
				// Queries the four SKUs SKU_PREFIX plus 0 to 3, e.g. "com.norleto.goldcoin2". The
				// count must match coinProductValues, which is indexed by the same suffix.
				for (int i=0;i<4;i++) {
					String skuString = SKU_PREFIX + i;

					moreSkus.add(skuString);
				}

				Log.d(TAG, "Setup successful. Querying inventory.");
				mHelper.queryInventoryAsync(true, moreSkus, mGotInventoryListener);		
			}
		});
	}

	/**
	 * Product ids are this prefix followed by an index from 0 to 3. Purchase handling strips the
	 * prefix and parses the rest, so the suffix must stay a plain integer.
	 */
	protected static final String SKU_PREFIX = "com.norleto.goldcoin";

	@Override
	public boolean processEvent(InternalEvent event) {
		super.processEvent(event);

		// A new player or a connection change is the point where a purchase saved while offline
		// can be delivered.
		switch (event.eventType) {
		case NEW_ME:
		case CONNECTION_STATE:
			sendPurchaseInfoToServer();
			break;
		}

		return true;
	}

	/**
	 * Returns null until the inventory query has stored details for that index.
	 */
	public SkuDetails getSkuDetails(int idx) {
		String skuString = SKU_PREFIX + idx;
		return skuDetailsMap.containsKey(skuString)?skuDetailsMap.get(skuString):null;
	}

	@Override
	public void buyProduct(int idx) {
		// Does nothing while there is no game manager or no player yet.
		if (AndroidGameMng.getInstance() != null && AndroidGameMng.getInstance().me != null) {
			if (AndroidGameMng.getInstance().me.isGuest()) {
				alertSimple("Sorry, guest cannot purchase coins"
						, "Since purchased coins should be stored in a permanent account, please create an account first!");
			} else {
				// Only one purchase flow runs at a time. The purchase callback or the consume
				// callback clears the flag.
				if (!purchasing) {
					purchasing = true;
					purchasingSkuString = SKU_PREFIX + idx;
					// The random payload is kept with the SKU so that verifyDeveloperPayload can
					// match the returned purchase to this request.
					purchasingPayload = "" + PAYLOAD_RANDOM.nextDouble();

					Log.d(TAG, "PurchaseActiviy, buyProduct, START skuString="+purchasingSkuString+", purchasingPayload="+purchasingPayload);

					mHelper.launchPurchaseFlow(this, purchasingSkuString, RC_REQUEST, mPurchaseFinishedListener, purchasingPayload);
				}
			}
		}
	}

	/**
	 * Request code passed to launchPurchaseFlow, which lets handleActivityResult recognise its own
	 * result.
	 */
	private static final int RC_REQUEST = 10123; // some arbitrary number to
	// identify the request

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode
				+ "," + data);
		// Once onDestroy has cleared mHelper, results are not passed to super either.
		if (mHelper != null) {
			// Pass on the activity result to the helper for handling
			if (!mHelper.handleActivityResult(requestCode, resultCode, data))
			{
				// not handled, so handle it ourselves (here's where you'd
				// perform any handling of activity results not related to
				// in-app
				// billing...
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				Log.d(TAG, "onActivityResult handled by IABUtil.");
			}
		}
	}

	private boolean purchasing = false;
	private String purchasingPayload = null;
	private String purchasingSkuString = null;

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			}

			// Owned purchases are consumed only when their payload and SKU match the purchase
			// started by this activity instance. Others stay owned.
			for (int i=0;i<4;i++) {
				final String skuString = SKU_PREFIX + i;
				SkuDetails skuDetails = inventory.getSkuDetails(skuString);
				if (skuDetails != null) {
					skuDetailsMap.put(skuString, skuDetails);
				}

				Purchase gasPurchase = inventory.getPurchase(skuString);
				if (gasPurchase != null && verifyDeveloperPayload(gasPurchase)) {
					mHelper.consumeAsync(inventory.getPurchase(skuString),
							mConsumeFinishedListener);
				}
			}
		}
	};

	/** Verifies the developer payload of a purchase. */
	boolean verifyDeveloperPayload(Purchase purchase) {
		String payload = purchase.getDeveloperPayload();
		final String skuString = purchase.getSku();

		Log.d(TAG, "PurchaseActiviy, verifyDeveloperPayload, skuString="+purchasingSkuString+", payload="+payload);

		// Matches only when both payload and SKU equal the pending ones. A null on either side
		// fails.
		boolean x  = payload!=null && payload.equals(purchasingPayload)
				&& skuString!=null && skuString.equals(purchasingSkuString);

		return x;
	}
	
	/**
	 * Coins granted per product index 0 to 3. For example, index 2 grants 2600.
	 */
	private final int[] coinProductValues =  {500, 1200, 2600, 7000};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);
			// Cleared before any early return, so a failed or cancelled purchase does not block
			// the next buyProduct.
			purchasing = false;

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			if (result.isFailure()) {
				complain("Error purchasing: " + result.getMessage());
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				return;
			}

			Log.d(TAG, "Purchase successful.");

			// Consumption starts before the server is told. For example, "com.norleto.goldcoin1"
			// gives index 1, which grants 1200 coins.
			String sku = purchase.getSku();
			if (sku != null && sku.startsWith(SKU_PREFIX)) {
				// coins are consumable, so consume them right away
				Log.d(TAG, "Starting consumption.");
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);

				String idxStr = sku.substring(SKU_PREFIX.length());
				purchasedProduct(Integer.parseInt(idxStr), result, purchase);
			}
		}
	};

	protected void purchasedProduct(int productIdx, IabResult result, Purchase purchase) {
		Log.d(TAG, "PurchaseActiviy, purchasedProduct BEGIN, productIdx="+productIdx
				+", result="+result+", purchase="+purchase);
		try {
			int boughtCoins =coinProductValues[productIdx]; 
			final SkuDetails skuDetails = skuDetailsMap.get(purchase.getSku());
			String price = skuDetails!=null?skuDetails.getPrice():"";
			String currency = skuDetails!=null?skuDetails.getCurrency():"";
			// Semicolon-separated record: "x", price, coins, order id, original purchase JSON,
			// currency. Price and currency are empty when no SKU details were fetched.
			String infoStr = "x;"+price+";"+boughtCoins+";"+purchase.getOrderId()+";"+purchase.getOriginalJson()+";"+currency;
			Log.d(TAG, "PurchaseActiviy, purchasedProduct boughtCoins="+boughtCoins+", skuDetails="
					+skuDetails+", price="+price+", infoStr="+infoStr);
			sendPurchaseInfoToServer(boughtCoins, infoStr);
			
			PopupMng.getInstance().closeAllDialogAndPopups();
		} catch (Exception e) {}
	}

	/**
	 * Resends a purchase record saved while offline. Returns true only if it was sent.
	 */
	private boolean sendPurchaseInfoToServer() {
		boolean sent = false;
		if (ChessMng.getInstance().isConnected() && AndroidGameMng.getInstance().me != null) {
			String infoStr = (String) PreferenceMng.getInstance().get(PreferenceMng.PrefKey.PURCHASE_DATA);
			Log.d(TAG, "PurchaseActiviy, sendPurchaseInfoToServer(), infoStr="+infoStr);
			if (infoStr != null && !infoStr.isEmpty()) {
				// Saved together with PURCHASE_DATA, so it is set whenever that data is non-empty.
				int boughtCoins = (Integer) PreferenceMng.getInstance().get(PreferenceMng.PrefKey.PURCHASE_BOUGHT_COINS);
				sent = sendPurchaseInfoToServer(boughtCoins, infoStr);
			}
		}

		return sent;
	}

	private boolean sendPurchaseInfoToServer(int boughtCoins, String infoStr) {
		boolean sent = false;
		Log.d(TAG, "PurchaseActiviy, sendPurchaseInfoToServer BEGIN, boughtCoins="+boughtCoins+", infoStr="+infoStr
				+", connected="+ChessMng.getInstance().isConnected());
		// Offline: the record is kept in preferences so the no-argument overload can resend it on
		// the next NEW_ME or CONNECTION_STATE event.
		if (!ChessMng.getInstance().isConnected()) {
			//save to preferences and retry later.
			if (infoStr != null && !infoStr.isEmpty()) {
				PreferenceMng.getInstance().save(PreferenceMng.PrefKey.PURCHASE_DATA, infoStr);
				PreferenceMng.getInstance().save(PreferenceMng.PrefKey.PURCHASE_BOUGHT_COINS, boughtCoins);
			}

			Log.d(TAG, "PurchaseActiviy, sendPurchaseInfoToServer END BY NOT CONNECTING, boughtCoins="+boughtCoins+", infoStr="+infoStr);
		} else {
			Log.d(TAG, "PurchaseActiviy, sendPurchaseInfoToServer 06, boughtCoins="+boughtCoins+", infoStr="+infoStr);
			final Cmd cmd = new Cmd(CmdType.PURCHASE);
			cmd.add("prp", "coi");
			cmd.add("coi", boughtCoins);
			cmd.add("dt", infoStr);
			ChessMng.getInstance().sendToServer(cmd);

			// Clearing the saved record stops it being sent again on the next event. The empty
			// string marks that nothing is pending.
			PreferenceMng.getInstance().save(PreferenceMng.PrefKey.PURCHASE_DATA, "");
			PreferenceMng.getInstance().save(PreferenceMng.PrefKey.PURCHASE_BOUGHT_COINS, 0);
			Log.d(TAG, "PurchaseActiviy, sendPurchaseInfoToServer END, boughtCoins="+boughtCoins+", infoStr="+infoStr);
			sent = true;
		}
		return sent;
	}

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase
					+ ", result: " + result);
			// Also cleared here because the inventory path consumes without going through the
			// purchase callback.
			purchasing = false;

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			if (result.isSuccess()) {
				Log.d(TAG, "Consumption successful. Provisioning.");
			} else {
				complain("Error while consuming: " + result.getMessage());
			}
			Log.d(TAG, "End consumption flow.");
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();

		// very important:
		Log.d(TAG, "Destroying helper.");
		// The callbacks check for a null mHelper to stop work after destruction.
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	// User feedback:
	void complain(String message) {
		// Errors reach the user as an MSG_ERROR internal event.
		InternalEventMng.getInstance().propagada(InternalEvent.EventType.MSG_ERROR, message);
	}

}
