// Stand-in for the Play Games sign-in helper (GameHelper of the base game utilities): never signs in; onStart and
// beginUserInitiatedSignIn report onSignInFailed().
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {
	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	public static class SignInFailureReason {
	}

	private final Activity mActivity;
	private GameHelperListener mListener;

	public GameHelper(Activity activity, int clientsToUse) {
		mActivity = activity;
	}

	public void enableDebugLog(boolean enabled) {
	}

	public void setup(GameHelperListener listener) {
		mListener = listener;
	}

	/**
	 * Reports a failed sign-in at once, with no connection attempt; the real GameHelper connects
	 * its API client when started.
	 */
	public void onStart(Activity act) {
		mListener.onSignInFailed();
	}

	public void onStop() {
	}

	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
	}

	public GoogleApiClient getApiClient() {
		return null;
	}

	public boolean isSignedIn() {
		return false;
	}

	public void beginUserInitiatedSignIn() {
		mListener.onSignInFailed();
	}

	public void signOut() {
	}

	public Dialog makeSimpleDialog(String text) {
		return makeSimpleDialog(null, text);
	}

	public Dialog makeSimpleDialog(String title, String text) {
		return new AlertDialog.Builder(mActivity).setTitle(title).setMessage(text)
				.setNeutralButton(android.R.string.ok, null).create();
	}

	public String getInvitationId() {
		return null;
	}

	public void reconnectClient() {
	}

	public boolean hasSignInError() {
		return false;
	}

	public SignInFailureReason getSignInError() {
		return null;
	}
}
