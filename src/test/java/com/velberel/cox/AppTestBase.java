package com.velberel.cox;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.boardfrag.BoardFragment;
import com.norleto.chessandroidlib.boardfrag.BoardPaneFragment;
import com.norleto.chessandroidlib.coc.ChessMng;
import com.norleto.chessandroidlib.coc.CoreActivity;
import com.norleto.chessandroidlib.coc.PreferenceMng;
import com.norleto.chessandroidlib.coc.ValueMng;
import com.norleto.chessandroidlib.games.AndroidGameMng;
import com.norleto.chessandroidlib.popups.DialogBaseFrag;
import com.velberel.net.client.ClientGame;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.GameServer;

/** Starts the stand-in server (when asked) and MainActivity as the program does, on a landscape tablet screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
	protected GameServer server;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;
	/** Server host names to try in turn, when a test sets them before the app starts. */
	protected String[] hosts;

	/** Each test's server takes a free port, so runs never clash; startApp points the client at it. */
	protected void startServer() throws Exception {
		server = new GameServer(0);
		server.start();
	}

	protected void startApp() {
		// A new process: the connection manager of an earlier run (a static) must not reconnect at onStart and log in twice,
		// nor an earlier run's pending end of its connection run.
		try {
			java.lang.reflect.Field f = ChessMng.class.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
			f = CoreActivity.class.getDeclaredField("terminateLater");
			f.setAccessible(true);
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		// As on a device, the initData posted 10 ms after onCreate runs before the first layout pass.
		controller = Robolectric.buildActivity(MainActivity.class).create();
		if (server != null) ValueMng.getInstance().PORT = server.getPort();
		if (hosts != null) ValueMng.getInstance().HOSTS = hosts;
		controller.start().postCreate(null).resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		controller.visible();
		activity = controller.get();
	}

	/** Server and app, then waits until the client has logged in and sits at a table. */
	protected void login() throws Exception {
		startServer();
		startAndLogIn();
	}

	/** Starts the app and waits until the client has logged in and sits at a table. */
	protected void startAndLogIn() {
		startApp();
		waitFor(20, () -> gameMng() != null && gameMng().me != null && gameMng().openingGame != null);
	}

	/** Starts the app with a saved login code, as after an earlier account creation. */
	protected void loginAs(String code) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(PreferenceMng.PrefKey.LOGIN_CODE.getKey(), code).commit();
		startAndLogIn();
	}

	/** The text of the message bar. */
	protected String systemMessage() {
		return ((TextView) activity.findViewById(R.id.systemMessageText)).getText().toString();
	}

	/** Closes the app (onStop's QUIT and disconnect run) and starts it again against the same server; waits for the login. */
	protected void restartApp() {
		controller.pause().stop().destroy();
		idle(300);
		startAndLogIn();
	}

	/** A second user: a plain protocol connection to this test's server. */
	protected ProtocolClient connect(String loginCode) throws Exception {
		return new ProtocolClient(server.getPort(), loginCode);
	}

	protected AndroidGameMng<?> gameMng() {
		return ChessMng.getInstance() == null ? null : ChessMng.getInstance().gameMng;
	}

	/** Runs the main looper, in step with real time, until the condition holds. */
	protected void waitFor(int seconds, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + Math.max(seconds, 20) * 1000L; // a loaded machine gets slack
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("condition not reached in " + seconds + " s");
			idle(50);
		}
	}

	protected void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		try {
			Thread.sleep(millis / 2);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** The position of a table's row in the tables list. */
	protected static int row(ListView list, long tableId) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((ClientGame<?>) list.getAdapter().getItem(i)).getId() == tableId) return i;
		throw new AssertionError("no row for table " + tableId);
	}

	/** The main board (BoardFragment.getInstance() keeps the first one made in this JVM). */
	protected BoardFragment<?> boardFrag() {
		return (BoardFragment<?>) activity.getFragmentManager().findFragmentByTag(BoardPaneFragment.TAG_BOARD_FRAG);
	}

	/** A finger on a board square, at the screen point the board fragment's geometry gives it. */
	protected void touch(int action, int pos) {
		View board = boardFrag().getMainView();
		int[] loc = new int[2];
		board.getLocationOnScreen(loc);
		int i = boardFrag().isFlip() ? 89 - pos : pos;
		float s = board.getScaleX();
		float x = loc[0] + ValueMng.BoardMargin + (i % 9 + 0.5f) * ValueMng.cellWidth * s, y = loc[1] + ValueMng.BoardMargin + (i / 9 + 0.5f) * ValueMng.cellHeight * s;
		long t = SystemClock.uptimeMillis();
		((View) activity.findViewById(R.id.boardLinearLayout).getParent()).dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** A finger's tap: down and up, as the touch listeners of the image buttons expect. */
	protected void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		idle(50);
	}

	protected void tap(int id) {
		tap(activity.findViewById(id));
	}

	/** The texts of the visible views under a root, one per line. */
	protected static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	protected String screenTexts() {
		return texts(activity.getWindow().getDecorView());
	}

	/** The view with this id that is on show (dialog tabs share ids; hidden tabs are skipped), or null. */
	@SuppressWarnings("unchecked")
	protected <T extends View> T shown(int id) {
		List<View> found = new ArrayList<View>();
		collect(activity.getWindow().getDecorView(), id, found);
		return found.isEmpty() ? null : (T) found.get(found.size() - 1);
	}

	private static void collect(View v, int id, List<View> found) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v.getId() == id) found.add(v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, found);
	}

	/** The buttons of the open PopupMultiButtons, in order. */
	protected List<String> popupButtons() {
		List<String> l = new ArrayList<String>();
		for (int id : new int[] {R.id.popupBtn0, R.id.popupBtn1, R.id.popupBtn2, R.id.popupBtn3, R.id.popupBtn4})
			if (shown(id) != null) l.add(((TextView) shown(id)).getText().toString());
		return l;
	}

	/** Presses the open popup's button with this text. */
	protected void press(int text) {
		for (int id : new int[] {R.id.popupBtn0, R.id.popupBtn1, R.id.popupBtn2, R.id.popupBtn3, R.id.popupBtn4})
			if (shown(id) != null && activity.getString(text).equals(((TextView) shown(id)).getText().toString())) shown(id).performClick();
		idle(300);
	}

	/** A second user with an account of this name (CREATE r, as the create-user tab sends it). */
	protected ProtocolClient account(String name) throws Exception {
		ProtocolClient c = connect(null);
		c.createAccount(name);
		return c;
	}

	/** Turns the logged-in guest into an account as a user does: Profile dialog, create-user tab, Create. */
	protected void createAccount(String name) {
		tap(R.id.myInfoBtn);
		waitFor(5, () -> shown(R.id.accountEditText) != null);
		((EditText) shown(R.id.accountEditText)).setText(name);
		shown(R.id.createButton).performClick();
		waitFor(5, () -> !gameMng().me.isGuest() && !DialogBaseFrag.isADialogOpening());
	}

	protected void savePng(String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@After
	public void tearDown() {
		if (controller != null) controller.pause().stop();
		idle(200);
		if (server != null) server.stop();
	}
}
