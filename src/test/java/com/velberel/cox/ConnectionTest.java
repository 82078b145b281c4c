package com.velberel.cox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.coc.ChessMng;
import com.norleto.chessandroidlib.coc.PreferenceMng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.GameServer;

public class ConnectionTest extends AppTestBase {

	@Test
	public void unreachableHostIsPassedOverForTheNext() throws Exception {
		hosts = new String[] {"offline.invalid", "chess-server.example"};
		login();
	}

	@Test
	public void lostServerIsRetriedWithBackoffThenRetryReconnects() throws Exception {
		login();
		Object guest = gameMng().me;
		ChessMng<?> cm = ChessMng.getInstance();
		int port = server.getPort();
		server.stop();
		while (cm.isConnected()) Thread.sleep(5);

		// The clock's seconds, run one by one: each try waits 3 s longer than the last; after five comes the alert.
		List<Long> tries = new ArrayList<Long>();
		long end = seconds(cm, tries);
		assertEquals(Arrays.asList(1L, 4L, 10L, 19L, 31L), tries);
		assertEquals(46, end);
		assertTrue(cm.isTerminated());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.networkerror), shadowOf(alert).getTitle().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.reConnectBtn).getVisibility());

		// The server is back on its port; Retry lets the next second connect, and the client logs in afresh.
		server = new GameServer(port);
		server.start();
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(10, () -> cm.isConnected() && gameMng().me != guest && gameMng().openingGame != null);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.badgeCoinLayout).getVisibility());
	}

	@Test
	public void noticesOtherLoginAndLeaving() throws Exception {
		login();
		createAccount("Carol");
		long me = gameMng().me.getId();
		String code = (String) PreferenceMng.getInstance().get(PreferenceMng.PrefKey.LOGIN_CODE);
		// Maintenance ahead: a warning with the minutes left.
		// Every text the message bar shows is kept, so a later message cannot hide this one.
		List<String> shownTexts = new ArrayList<String>();
		((TextView) activity.findViewById(R.id.systemMessageText)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence t, int start, int count, int after) { }
			public void onTextChanged(CharSequence t, int start, int before, int count) { }
			public void afterTextChanged(Editable t) {
				shownTexts.add(t.toString());
			}
		});
		server.maintenance(300);
		waitFor(5, () -> shownTexts.contains(activity.getString(R.string.maintenance_in, "5 minutes")));

		// The same login code elsewhere: the connection ends and an alert offers to log in again here.
		try (ProtocolClient elsewhere = connect(code)) {
			waitFor(5, () -> ChessMng.getInstance().isTerminated() && showing() != null);
			assertEquals(activity.getString(R.string.want_to_relogin), shadowOf(showing()).getMessage().toString());
			Object before = gameMng().me;
			showing().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor(10, () -> ChessMng.getInstance().isConnected() && gameMng().me != before);
			elsewhere.await("sm", m -> m.get("m").equals(10L));
		}

		// Maintenance now: the server ends the connection; the alert asks to come back later, MyInfo offers Reconnect.
		server.maintenance(0);
		waitFor(5, () -> ChessMng.getInstance().isTerminated() && showing() != null);
		assertEquals(activity.getString(R.string.come_back_later), shadowOf(showing()).getMessage().toString());
		showing().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Object was = gameMng().me;
		tap(activity.findViewById(R.id.reConnectBtn));
		waitFor(10, () -> ChessMng.getInstance().isConnected() && gameMng().me != was);
		assertEquals("Carol", gameMng().me.getName());

		// Away and back before the connection has ended: the client connects and logs in afresh.
		Object away = gameMng().me;
		controller.pause().stop().restart().resume();
		waitFor(10, () -> ChessMng.getInstance().isConnected() && gameMng().me != away);

		// Leaving the app (onStop): QUIT, and the others see the user go.
		try (ProtocolClient watcher = connect(null)) {
			controller.pause().stop();
			controller = null;
			waitFor(5, () -> watcher.find("qu", m -> m.get("i").equals(me)) != null);
		}
	}

	/** Runs the client's seconds (after the real clock's) until it gives up; records the seconds that start a try ("N. connecting"). */
	private long seconds(ChessMng<?> cm, List<Long> tries) throws InterruptedException {
		TextView indicator = (TextView) activity.findViewById(R.id.indicatorMessageText);
		long t0 = BasicActivity.tickCount / 4, t = 0;
		while (!cm.isTerminated()) {
			String shown = indicator.getText().toString();
			cm.tickSecond(t0 + ++t);
			if (!shown.equals(indicator.getText().toString())) tries.add(t);
			while (cm.isConnecting()) Thread.sleep(5);
		}
		return t;
	}

	private static AlertDialog showing() {
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		return a != null && a.isShowing() ? a : null;
	}
}
