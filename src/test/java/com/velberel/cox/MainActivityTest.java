/*
 * Drives MainActivity through AppTestBase: on start the board shows the Xiangqi opening and, with
 * no server, the connection attempts end in a network-error alert; after login and recreation, the
 * event manager's listeners must be the new activity and its views, and its buttons must still
 * answer.
 */
package com.velberel.cox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.boardfrag.BoardFragment;
import com.norleto.chessandroidlib.boardfrag.BoardPaneFragment;
import com.norleto.chessandroidlib.events.InternalEventMng;
import com.velberel.gui.panel.board.GuiDualBoard;

import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppTestBase {

	/**
	 * findFragmentByTag returns null until the fragment is added, so the wait below checks both
	 * the fragment and its board.
	 */
	private BoardFragment boardFragment() {
		return (BoardFragment) activity.getFragmentManager().findFragmentByTag(BoardPaneFragment.TAG_BOARD_FRAG);
	}

	@Test
	public void startsWithBoardInStartPositionThenNetworkErrorWithoutServer() {
		startApp();
		waitFor(5, () -> boardFragment() != null && boardFragment().getGuiDualBoard() != null);
		GuiDualBoard board = boardFragment().getGuiDualBoard();
		// Only the piece-placement part of the FEN is compared, so side to move and counters do
		// not matter.
		assertTrue(board.getCurrentBoardFen().startsWith("rheakaehr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RHEAKAEHR"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.indicatorLayout).getVisibility());

		// No server: the retries with their back-off end in the network-error alert.
		waitFor(90, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.networkerror), org.robolectric.Shadows.shadowOf(alert).getTitle().toString());
		// The indicator that was visible at start is hidden once the error alert is up.
		assertTrue(activity.findViewById(R.id.indicatorLayout).getVisibility() != View.VISIBLE);
	}

	@Test
	public void recreatedActivityHearsEventsAndItsButtonsAnswer() throws Exception {
		login();
		MainActivity old = activity;
		controller.recreate();
		// The activity field must follow the recreated instance, or the lookups below would reach
		// the old one's views.
		activity = controller.get();
		// Events go to the new activity and its views, no longer to the old ones.
		java.lang.reflect.Field f = InternalEventMng.class.getDeclaredField("set");
		f.setAccessible(true);
		Set<?> listeners = (Set<?>) f.get(InternalEventMng.getInstance());
		assertTrue(listeners.contains(activity));
		// A listener that is the old activity, or a view built on it, would mean events still
		// reach the destroyed screen.
		for (Object l : listeners) assertTrue(l != old && !(l instanceof View && ((View) l).getContext() == old));
		tap(activity.findViewById(R.id.settingButton));
		waitFor(5, () -> activity.findViewById(R.id.stSymbol0) != null);
	}
}
