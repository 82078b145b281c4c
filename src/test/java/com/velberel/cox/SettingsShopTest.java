/*
 * Robolectric tests drive the running app through AppTestBase helpers. The first test picks styles
 * and general options in the settings dialog and checks that each one takes effect on the board,
 * the window, the services and the server replies. It then restarts the app and checks that the
 * same state is restored and shown in the dialog. The second test checks the coin shop: the prices
 * IabHelper lists, the dialog a guest gets and the version tab. It then has a new account start a
 * purchase that IabHelper fails, and checks that no coins and no purchase record result.
 * assertApplied is the shared check, run before and after the restart.
 */
package com.velberel.cox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.boardfrag.BoardBkView;
import com.norleto.chessandroidlib.coc.PreferenceMng;
import com.norleto.chessandroidlib.coc.PreferenceMng.PrefKey;
import com.norleto.chessandroidlib.coc.SoundMng;
import com.norleto.chessandroidlib.coc.ValueMng;
import com.norleto.chessandroidlib.components.ControlBarFragment;
import com.velberel.xq.chess.XqBoard;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsShopTest extends AppTestBase {

	@Test
	public void settingsAreSavedAppliedAndKeptAfterRestart() throws Exception {
		login();
		tap(R.id.settingButton);
		// Waits for the first piece-set swatch to be shown before tapping anything in the dialog.
		waitFor(5, () -> shown(R.id.stSymbol0) != null);

		// Styles: piece set, piece background and board redraw the board; an app background colour fills the window's back.
		for (int id : new int[] {R.id.stSymbol2, R.id.stPieceBk3, R.id.stBoardBk2, R.id.stBoardBk5}) {
			// Each of the four picks must change the board's pixels: a snapshot is taken before
			// the tap and compared with sameAs after it, so a pick that redraws nothing fails.
			Bitmap before = activity.getCurrentBoardBitmap();
			tap(shown(id));
			idle(100);
			assertFalse(before.sameAs(activity.getCurrentBoardBitmap()));
		}
		tap(shown(R.id.stBk3));
		// The sand background is recognised by the resource id its drawable was created from, as
		// the Robolectric shadow records it.
		assertEquals(R.drawable.sand, shadowOf(((ImageView) activity.findViewById(R.id.bkImageView)).getDrawable()).getCreatedFromResId());
		tap(shown(R.id.stBk5));
		// The colour is read from the swatch itself, so the check holds whatever its value is; it
		// is checked again after the restart.
		int colour = ((ColorDrawable) shown(R.id.stImgBk5).getBackground()).getColor();
		assertEquals(colour, ((ColorDrawable) activity.findViewById(R.id.bkImageView).getBackground()).getColor());

		// Generals: sound, invitations, coordinates and move targets off, control bar left, WXF notation, square move marks.
		shown(R.id.dlTabButton1).performClick();
		waitFor(5, () -> shown(R.id.soundToggleButton) != null);
		shown(R.id.soundToggleButton).performClick();
		shown(R.id.inviteToggleButton).performClick();
		// Turning coordinates off must change the board bitmap, compared as above.
		Bitmap withCoordinates = activity.getCurrentBoardBitmap();
		shown(R.id.coordToggleButton).performClick();
		idle(100);
		assertFalse(withCoordinates.sameAs(activity.getCurrentBoardBitmap()));
		// The grid's thick border (8 px lines 3 and 4 px out): its left edge is drawn as the right one is.
		Bitmap grid = Bitmap.createBitmap(1400, 1400, Bitmap.Config.ARGB_8888);
		BoardBkView.graphicHelper.draw(new Canvas(grid));
		int left = (int) (ValueMng.BoardMargin + ValueMng.cellWidth / 2), right = (int) (left + 8 * ValueMng.cellWidth), y = (int) (left + 4.5f * ValueMng.cellWidth);
		assertEquals(grid.getPixel(right + 7, y), grid.getPixel(left - 7, y));
		assertNotEquals(grid.getPixel(left - 12, y), grid.getPixel(left - 7, y));
		shown(R.id.targgetToggleButton).performClick();
		shown(R.id.leftSideRadioButton).performClick();
		shown(R.id.wxfRadioButton).performClick();
		shown(R.id.squareMarkMoveRadioButton).performClick();
		idle(100);
		// Checks now that the choices took effect; the same check runs again after the restart.
		assertApplied();
		// A second client invites this user, and with invitations switched off the app must answer
		// with rs "no". try-with-resources closes the client whether or not the wait succeeds.
		try (ProtocolClient inviter = connect(null)) {
			inviter.send("req", "prp", "ivt", "o", gameMng().me.getId(), "frd", true, "gtr", 2L);
			waitFor(5, () -> inviter.find("req", m -> "no".equals(m.get("rs"))) != null);
		}

		// Help and the Asia rules show their pages.
		shown(R.id.dlTabButton2).performClick();
		waitFor(5, () -> shown(R.id.helpWebView) != null);
		// The Robolectric WebView shadow records only the last URL loaded, so the page content
		// itself is not checked.
		assertEquals("file:///android_asset/help.html", shadowOf((WebView) shown(R.id.helpWebView)).getLastLoadedUrl());
		shown(R.id.dlTabButton3).performClick();
		idle(100);
		assertEquals("file:///android_asset/asiarule/asiarule.htm", shadowOf((WebView) shown(R.id.helpWebView)).getLastLoadedUrl());
		// Opening both files proves that the URLs point at assets that exist, since
		// AssetManager.open throws when a file is missing.
		activity.getAssets().open("help.html").close();
		activity.getAssets().open("asiarule/asiarule.htm").close();

		// After a restart the choices still apply and the dialogs show them.
		restartApp();
		idle(200);
		assertApplied();
		// The plain colour picked from the swatch must survive the restart too.
		assertEquals(colour, ((ColorDrawable) activity.findViewById(R.id.bkImageView).getBackground()).getColor());
		tap(R.id.settingButton);
		waitFor(5, () -> shown(R.id.stSymbol0) != null);
		// The swatch picked before the restart carries the asserted background, which shows that
		// the dialog marks the saved choice.
		assertEquals(0xff229922, ((ColorDrawable) shown(R.id.stSymbol2).getBackground()).getColor());
		shown(R.id.dlTabButton1).performClick();
		waitFor(5, () -> shown(R.id.soundToggleButton) != null);
		for (int id : new int[] {R.id.leftSideRadioButton, R.id.wxfRadioButton, R.id.squareMarkMoveRadioButton})
			assertTrue(((CompoundButton) shown(id)).isChecked());
		// Sound and invitations were switched off, so their toggles must come back unchecked.
		assertFalse(((CompoundButton) shown(R.id.soundToggleButton)).isChecked());
		assertFalse(((CompoundButton) shown(R.id.inviteToggleButton)).isChecked());
	}

	/**
	 * Checks that each option took effect: sound muted, control bar beside the board rather than
	 * below it, WXF notation, square move marks and piece set 2. It then inspects the balls drawn
	 * while a piece is held.
	 */
	private void assertApplied() {
		assertFalse(SoundMng.getInstance().isPlaySound());
		assertFalse(((ControlBarFragment) activity.getFragmentManager().findFragmentById(R.id.controllerFrag)).isBelowMode());
		assertEquals(1, XqBoard.getMoveNotation());
		assertEquals(1, PreferenceMng.getInstance().get(PrefKey.MARKMOVE));
		assertEquals(2, PreferenceMng.getInstance().get(PrefKey.STYLE_PIECE));
		// Picking up the red cannon on square 64 shows the yellow ball on it and no green target balls.
		touch(MotionEvent.ACTION_DOWN, 64);
		ViewGroup frame = (ViewGroup) boardFrag().getMainView().findViewById(R.id.boardFrameLayout);
		List<Integer> balls = new ArrayList<Integer>();
		// Only visible image views that have a drawable count, so hidden markers left in the frame
		// are ignored. Each one is identified by the resource id its drawable came from.
		for (int i = 0; i < frame.getChildCount(); i++) {
			View v = frame.getChildAt(i);
			if (v.getVisibility() == View.VISIBLE && v instanceof ImageView && ((ImageView) v).getDrawable() != null)
				balls.add(shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId());
		}
		// The piece is released on the same square before the asserts run, so the pick ends even
		// when an assert then fails.
		touch(MotionEvent.ACTION_UP, 64);
		assertTrue(balls.contains(R.drawable.ballyellow));
		assertFalse(balls.contains(R.drawable.ballgreen));
	}

	@Test
	public void shopListsPacksRefusesGuestsAndBuysNothingUnpaid() throws Exception {
		login();
		tap(R.id.myCoinAddBtn);
		waitFor(5, () -> shown(R.id.shopPriceText3) != null);
		// IabHelper prices the i-th queried SKU as $(i+1).99, so these asserts also fix the order
		// in which the shop queries its packs: slot 0 shows $1.99 and slot 3 shows $4.99.
		for (int i = 0; i < 4; i++)
			assertEquals("$" + (i + 1) + ".99", ((TextView) shown(new int[] {R.id.shopPriceText0, R.id.shopPriceText1, R.id.shopPriceText2, R.id.shopPriceText3}[i])).getText().toString());
		tap(shown(R.id.shopButton0));
		// login() leaves a guest here, so buying opens a refusal dialog, which is closed with its
		// negative button before the test goes on.
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sorry, guest cannot purchase coins", shadowOf(refused).getTitle().toString());
		refused.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		shown(R.id.dlTabButton1).performClick();
		waitFor(5, () -> shown(R.id.versionTextView) != null);
		assertEquals("1.0.1", ((TextView) shown(R.id.versionTextView)).getText().toString());
		tap(R.id.closeDialogBtn);

		// An account: the unpaid billing stand-in ends the purchase with an error; no coins, nothing sent.
		createAccount("Dora");
		// Coins are read after the account exists, so only the purchase could change them.
		int coins = gameMng().me.getUserProfile().getCoin();
		tap(R.id.shopButton);
		waitFor(5, () -> shown(R.id.shopButton2) != null);
		// No order was set with IabHelper.setPurchase for this pack, so the purchase flow ends
		// with response 3 and no Purchase.
		tap(shown(R.id.shopButton2));
		TextView bar = (TextView) activity.findViewById(R.id.systemMessageText);
		waitFor(5, () -> bar.getText().toString().startsWith("Error purchasing"));
		// A further pause lets any late coin update arrive before the checks.
		idle(300);
		assertEquals(coins, gameMng().me.getUserProfile().getCoin());
		// Nothing may be stored as purchase data, since no purchase was handed out.
		assertNull(PreferenceMng.getInstance().get(PrefKey.PURCHASE_DATA));
	}
}
