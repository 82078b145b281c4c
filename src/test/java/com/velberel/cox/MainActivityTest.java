package com.velberel.cox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.boardfrag.BoardFragment;
import com.norleto.chessandroidlib.boardfrag.BoardPaneFragment;
import com.velberel.gui.panel.board.GuiDualBoard;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppTestBase {

	private BoardFragment boardFragment() {
		return (BoardFragment) activity.getFragmentManager().findFragmentByTag(BoardPaneFragment.TAG_BOARD_FRAG);
	}

	@Test
	public void startsWithBoardInStartPositionThenNetworkErrorWithoutServer() {
		startApp();
		waitFor(5, () -> boardFragment() != null && boardFragment().getGuiDualBoard() != null);
		GuiDualBoard board = boardFragment().getGuiDualBoard();
		assertTrue(board.getCurrentBoardFen().startsWith("rheakaehr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RHEAKAEHR"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.indicatorLayout).getVisibility());

		// No server: the retries with their back-off end in the network-error alert.
		waitFor(90, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.networkerror), org.robolectric.Shadows.shadowOf(alert).getTitle().toString());
		assertTrue(activity.findViewById(R.id.indicatorLayout).getVisibility() != View.VISIBLE);
	}
}
