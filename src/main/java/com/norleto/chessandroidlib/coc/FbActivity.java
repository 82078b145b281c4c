/*
 * Ties the game-services helper and app event logging into the activity lifecycle, on top of the
 * purchase activity it extends. onCreate builds the helper once through getGameHelper, using the
 * client set and debug flag held at that moment, and registers this activity as its listener.
 * Later lifecycle calls and activity results are passed to the same helper, and the protected
 * utility methods simply delegate to it. When sign-in succeeds, the player id is compared with the
 * linked id kept in preferences under GGP_KEY, and a LOGIN command is sent to the server when they
 * differ.
 */
package com.norleto.chessandroidlib.coc;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.example.games.basegameutils.GameHelper;
import com.velberel.element.common.Cmd;
import com.velberel.element.common.CmdType;

public class FbActivity extends PurchaseActivity implements GameHelper.GameHelperListener {

	public static final int CLIENT_GAMES = 1; //play games
	public static final int CLIENT_PLUS = 2;   //google+
	public static final int CLIENT_ALL = 11;     //all

	protected GameHelper gameHelper = null;
	protected int mRequestedClients = CLIENT_GAMES;
	protected boolean mDebugLog = false;

    @Override
    protected void initData() {
        super.initData();
        Log.v("ROBIN", "FbActivity, initData");
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v("ROBIN", "FbActivity, onActivityResult requestCode="+requestCode+", resultCode="+resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// gameHelper is only assigned through getGameHelper from onCreate, so this relies on
		// onCreate having run; every result is seen by the parent class first, then by the helper.
		gameHelper.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Logs 'install' and 'app activate' App Events.
        AppEventsLogger.activateApp(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Logs 'app deactivate' App Event.
        AppEventsLogger.deactivateApp(this);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Only has an effect before onCreate builds the helper; an existing helper keeps the clients
	 * it was created with.
	 */
	protected void setRequestedClients(int requestedClients) {
		mRequestedClients = requestedClients;
	}

	/**
	 * Creates the helper lazily and only once, reading mRequestedClients and mDebugLog at that
	 * moment; later calls return the same instance.
	 */
	public GameHelper getGameHelper() {
		if (gameHelper == null) {
			gameHelper = new GameHelper(this, mRequestedClients);
			gameHelper.enableDebugLog(mDebugLog);
		}
		return gameHelper;
	}

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		if (gameHelper == null) {
			getGameHelper();
		}
		// Passing this activity registers it as the GameHelperListener, so onSignInSucceeded and
		// onSignInFailed below are the callbacks the helper will invoke.
		gameHelper.setup(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		gameHelper.onStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		gameHelper.onStop();
	}

	// Utility methods
	protected GoogleApiClient getApiClient() {
		return gameHelper.getApiClient();
	}

	protected boolean isSignedIn() {
		return gameHelper.isSignedIn();
	}

	protected void beginUserInitiatedSignIn() {
		gameHelper.beginUserInitiatedSignIn();
	}

	protected void signOut() {
		gameHelper.signOut();
	}

	protected void showAlert(String message) {
		gameHelper.makeSimpleDialog(message).show();
	}

	protected void showAlert(String title, String message) {
		gameHelper.makeSimpleDialog(title, message).show();
	}

	protected void enableDebugLog(boolean enabled) {
		// The flag is kept so that a helper created later by getGameHelper starts with the same
		// setting.
		mDebugLog = enabled;
		if (gameHelper != null) {
			gameHelper.enableDebugLog(enabled);
		}
	}

	@Deprecated
	protected void enableDebugLog(boolean enabled, String tag) {
		Log.w(TAG,  "FbActivity .enabledDebugLog(bool,String) is deprecated. Use enableDebugLog(boolean)");
		enableDebugLog(enabled);
	}

	protected String getInvitationId() {
		return gameHelper.getInvitationId();
	}

	protected void reconnectClient() {
		gameHelper.reconnectClient();
	}

	protected boolean hasSignInError() {
		return gameHelper.hasSignInError();
	}

	protected GameHelper.SignInFailureReason getSignInError() {
		return gameHelper.getSignInError();
	}

	//MARK: GameHelperListener interface
	//Redefined by Child
	@Override
	public void onSignInFailed() {
		Log.w(TAG,  "FbActivity, onSignInFailed, mHelper="+gameHelper);
	}

	@Override
	public void onSignInSucceeded() {
		Log.w(TAG,  "FbActivity, onSignInSucceeded, mHelper="+gameHelper+", "+gameHelper.getApiClient());
		
		// The LOGIN command with property gcid is sent only when no linked id is stored or it
		// differs from the signed-in player's id; the id is not saved locally here.
		if (isGooglePlayerLinkedToCurrentAcc() == false) {
			Player player = getGooglePlayer();
			if (player != null) {
				Cmd cm = new Cmd(CmdType.LOGIN);
				cm.add("prp", "gcid");
				cm.add("gcid", player.getPlayerId());
				ChessMng.getInstance().sendToServer(cm);
			}
		}
	}
	
	//When not link to server, should be "getGooglePlayer().getPlayerId()==getLinkedGooglePlayerId";
	public Player getGooglePlayer() {
		Player player = null;
		// Yields null when there is no helper or the user is not signed in, so every caller must
		// handle null.
		if (gameHelper != null && gameHelper.isSignedIn()) {
			player = Games.Players.getCurrentPlayer(gameHelper.getApiClient());
		}
		return player;
	}
	
	public void saveLinkedGooglePlayerId(String id) {
		PreferenceMng.getInstance().save(PreferenceMng.PrefKey.GGP_KEY, id);
	}
	
	public boolean isGooglePlayerLinked() {
		String ggpId = (String)PreferenceMng.getInstance().get(PreferenceMng.PrefKey.GGP_KEY);
		// A stored empty string counts as not linked, the same as no value at all.
		return ggpId != null && ggpId.isEmpty() == false;
	}
	
	public boolean isGooglePlayerLinkedToCurrentAcc() {
		String ggpId = (String)PreferenceMng.getInstance().get(PreferenceMng.PrefKey.GGP_KEY);
		Player player = getGooglePlayer();
		// False when nothing is stored or no player is signed in, so a signed-out user is never
		// reported as linked.
		return ggpId != null && player != null && ggpId.equals(player.getPlayerId());
	}
	
	public String getLinkedGooglePlayerId() {
		return (String)PreferenceMng.getInstance().get(PreferenceMng.PrefKey.GGP_KEY);
	}
}
