/*
 * Builds and runs the main game screen. init inflates the layout, places the board, move list,
 * table name, two timers, control bar and two player bars as child fragments, and passes every
 * touch on the root view to the board fragment. processEvent sends internal events to the board
 * fragment and to helpers that refresh the control bar, show the game-result overlay and place
 * every component around the board's current frame. Placement reads measured view sizes, so it
 * runs from guiReady, on the UI thread, or 200 ms after posting.
 */
package com.norleto.chessandroidlib.boardfrag;

import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.velberel.element.board.Side;
import com.velberel.element.game.GameResult;
import com.velberel.element.game.GameResultReason;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.coc.PreferenceMng;
import com.norleto.chessandroidlib.coc.ValueMng;
import com.norleto.chessandroidlib.components.ControlBarFragment;
import com.norleto.chessandroidlib.components.MoveFragment;
import com.norleto.chessandroidlib.components.MyInfo;
import com.norleto.chessandroidlib.components.PlayerBarFragment;
import com.norleto.chessandroidlib.components.TableNameFragment;
import com.norleto.chessandroidlib.components.TimerFragment;
import com.norleto.chessandroidlib.events.InternalEvent;
import com.norleto.chessandroidlib.games.AndroidGameMng;

public class BoardPaneFragment extends BasicFragment {
	public static final String TAG_BOARD_FRAG = "MAIN_BOARD_FRAG";
	/**
	 * Set in init from the activity, not constructed here; processEvent and the layout helpers
	 * dereference it, so init must run first.
	 */
	private BoardFragment boardFragment = null;
	private final MoveFragment moveFragment = new MoveFragment();
	/**
	 * Entry 0 is built for WHITE and entry 1 for BLACK; code indexes them by Side ordinal and
	 * finds the other side with 1 - index, so exactly two entries are assumed.
	 */
	private final TimerFragment[] timerFragments = new TimerFragment[] {
			new TimerFragment(Side.WHITE), new TimerFragment(Side.BLACK) };
	private final TableNameFragment tableNameFragment = new TableNameFragment();
	/**
	 * Not final: OPTIONS_CHANGED swaps in a new instance when the below-mode preference no longer
	 * matches the current bar.
	 */
	private ControlBarFragment controllerFragment = new ControlBarFragment();
	private final PlayerBarFragment[] playerBarFragments = new PlayerBarFragment[] {
			new PlayerBarFragment(), new PlayerBarFragment() };

	@Override
	protected void init(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.fragment_main, container, false);

		FragmentManager fragmentManager = getFragmentManager();
		boardFragment = BasicActivity.getInstance().createBoardFragment(true);
		// Each child is added in its own transaction; commit only schedules the change, so child
		// views do not exist yet when init returns.
		fragmentManager.beginTransaction()
				.replace(R.id.myInfoFrame, new MyInfo()).commit();
		fragmentManager.beginTransaction()
				.replace(R.id.boardLinearLayout, boardFragment, TAG_BOARD_FRAG)
				.commit();
		fragmentManager.beginTransaction()
				.replace(R.id.moveFrag, moveFragment).commit();
		fragmentManager.beginTransaction()
				.replace(R.id.tableNameFrag, tableNameFragment).commit();
		fragmentManager
				.beginTransaction()
				.replace(R.id.whiteTimerFrag,
						timerFragments[Side.WHITE.ordinal()]).commit();
		fragmentManager
				.beginTransaction()
				.replace(R.id.blackTimerFrag,
						timerFragments[Side.BLACK.ordinal()]).commit();
		fragmentManager
				.beginTransaction()
				.replace(R.id.controllerFrag,
						controllerFragment).commit();
		fragmentManager
				.beginTransaction()
				.replace(R.id.whitePlayerFrag,
						playerBarFragments[Side.WHITE.ordinal()]).commit();
		fragmentManager
				.beginTransaction()
				.replace(R.id.blackPlayerFrag,
						playerBarFragments[Side.BLACK.ordinal()]).commit();
		// The bars are constructed without a side, so each is given the side matching its array
		// index.
		playerBarFragments[Side.WHITE.ordinal()].setSide(Side.WHITE);
		playerBarFragments[Side.BLACK.ordinal()].setSide(Side.BLACK);

		// Touches anywhere on the pane reach the board fragment, and its return value decides
		// whether the event is consumed.
		mainView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return boardFragment.onTouch(v, event);
			}
		});
	}

	@Override
	public void guiReady() {
		// Placement needs measured child views, so it waits until the GUI is ready.
		relocateComponents();
	}

	/**
	 * Leaves room for the control bar (height + 4) in below mode, or else for two player bars (2 *
	 * height + 8). Example: screen height 1200 and bars 80 tall give h = 168, 1032 px allowed, and
	 * scale 1032 / 800 = 1.29 for an original height of 800.
	 */
	private void scaleBoardToFitScreen() {
		float h = 0;
		if (controllerFragment.isBelowMode()) {
			h = controllerFragment.getMainView().getHeight() + 4;
		} else {
			h = playerBarFragments[0].getMainView().getHeight() * 2 + 8;
		}
		float allowBoardH = ValueMng.getInstance().screenSize.y - h;
		float newScale = allowBoardH / boardFragment.getOriginalHeight();
		boardFragment.scaleBoard(newScale);
	}

	@Override
	public boolean processEvent(InternalEvent event) {
		switch (event.eventType) {
		default:
			break;
		// No break, so a content update also runs the graphics refresh below.
		case UPDATE_BOARD:
			boardFragment.boardChanged();
		case BOARD_CHANGED_GRAPHICS:
			boardFragment.graphicsChanged();
			break;
		case BOARD_CHANGED_SIZE_LOCATION:
			// Delayed so the new board size and position have been applied before other views are
			// placed against its frame.
			relocateComponentsWithDelay();
			break;
		case OPTIONS_CHANGED:
			boolean controlBellowMode = (Boolean) PreferenceMng.getInstance()
					.get(PreferenceMng.PrefKey.CONTROL_BELLOW);
			// The bar is only replaced when the preference differs from its current mode; the old
			// one is removed before the new one takes the same frame. Marks are refreshed either
			// way.
			if (controlBellowMode != controllerFragment.isBelowMode()) {
				FragmentManager fragmentManager = getFragmentManager();
				fragmentManager.beginTransaction().remove(controllerFragment)
						.commit();
				controllerFragment = new ControlBarFragment();
				fragmentManager
						.beginTransaction()
						.replace(R.id.controllerFrag, controllerFragment)
						.commit();
			}
			boardFragment.showMarks();
			break;
		case MAKE_MOVE:
			// The move arrives as a Long and is narrowed to int for the board.
			Long move = (Long) event.object;
			boardFragment.serverMakeMove(move.intValue());
			break;
		case MADE_MOVE:
		case TOOKBACK:
		case GAME_STATUS_CHANGED:
		case MY_JOIN:
		case UPDATE_ALL_GAMES:
			updateControlBar();
			showGameResult();
			relocateComponentsWithDelay();
			break;
		case TAKEBACK:
			Log.v("DEV", "BoardPanelFragment, TAKEBACK");
			Long takeBackLen = (Long) event.object;
			Log.v("DEV", "BoardPanelFragment, TAKEBACK, takeBackLen="
					+ takeBackLen + ", boardFragment=" + boardFragment);
			// takeBackLen is the number passed to the board as an int.
			boardFragment.takeBack(takeBackLen.intValue());
			break;
		case REFUSE_MOVE:
			move = (Long) event.object;
			boardFragment.serverRefusesMove(move.intValue());
			break;
		case BOARD_READY:
			// Scaling comes first so getBoardFrame() returns the scaled width used to centre it.
			// Example: screen width 1080 and board width 900 give x = 90. y is 1 in below mode,
			// otherwise just below the black player bar.
			scaleBoardToFitScreen();
			float y = controllerFragment.isBelowMode() ? 1
					: playerBarFragments[Side.BLACK.ordinal()].getMainView()
							.getHeight() + 2;
			float w = boardFragment.getBoardFrame().width();
			float x = (ValueMng.getInstance().screenSize.x - w) / 2.0f;
			PointF point = getBoardXY(x, y);

			boardFragment.getMainView().setX(point.x);
			boardFragment.getMainView().setY(point.y);
			relocateComponentsWithDelay();
			showGameResult();
			break;
		case UPDATE_A_GAME:
			boardFragment.boardChanged();
			updateControlBar();
			showGameResult();
			boardFragment.graphicsChanged();
			break;
		case CONTROL:
			// Unknown codes map to null and are ignored; Flip swaps which side sits on top, so
			// layout is redone.
			if (event.object != null && event.object instanceof Integer) {
				ControlBarFragment.ControlBtnType type = ControlBarFragment.ControlBtnType
						.get((Integer) event.object);
				if (type != null) {
					boardFragment.control(type);
					if (type == ControlBarFragment.ControlBtnType.Flip) {
						relocateComponentsWithDelay();
					}
				}
			}
			break;
		case CONTROL_CHANGED_SIZE:
			updateControlBar();
			break;
		case AUTO_FLIPBOARD:
			// Only while entering a game: flips the board when the current user is the black
			// player of the opening game.
			if (AndroidGameMng.getInstance().amIEntering()) {
				boolean onBlackSide = AndroidGameMng.getInstance().me
						.sameId(AndroidGameMng.getInstance().openingGame
								.getPlaying(Side.BLACK));
				boardFragment.setFlip(onBlackSide);
				relocateComponents();
			}
			break;

		}
		// Every event, handled or not, is reported as consumed.
		return true;
	}

	private void updateControlBar() {
		// Runs on the UI thread because it changes views. The status update comes before
		// relocation because relocation reads the control bar's width and height.
		BasicActivity.getInstance().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				controllerFragment.updateStatus();
				relocateComponents();
			}
		});
	}

	/**
	 * Shows the overlay only when an opening game exists and is over, else hides it with
	 * INVISIBLE. The text is the result name, plus the reason unless None, plus the cup count when
	 * known. Example: white gained -12 and the game is not a draw, so the winner message shows 12.
	 * A draw shows white's signed value with the white message.
	 */
	private void showGameResult() {
		View gameResultLayout = mainView.findViewById(R.id.gameResultLayout);
		if (AndroidGameMng.getInstance().openingGame != null
				&& AndroidGameMng.getInstance().openingGame.isOver()) {
			GameResult gameResult = AndroidGameMng.getInstance().openingGame
					.getGameResult();
			String str = gameResult.getName();
			GameResultReason gameResultReason = AndroidGameMng.getInstance().openingGame
					.getGameResultReason();
			TextView gameResultTextView = (TextView) mainView
					.findViewById(R.id.gameResultTextView);
			if (gameResultReason != GameResultReason.None) {
				str += " (" + gameResultReason.getName() + ")";
				Long cup = AndroidGameMng.getInstance().openingGame
						.getWhitegainedcup();
				if (cup != null) {
					if (gameResult != GameResult.Draw) {
						cup = Math.abs(cup.longValue());
					}
					int msgId = R.string.white_achieved;
					if (gameResult != GameResult.Draw) {
						msgId = R.string.winner_achieved;
					}
					str += ", "
							+ String.format(BasicActivity
									.getResourceString(msgId), cup.intValue());
				}
			}
			gameResultTextView.setText(str);
			gameResultLayout.setVisibility(View.VISIBLE);
		} else {
			gameResultLayout.setVisibility(View.INVISIBLE);
		}
	}

	public void aniBoardToMiddle(float midX) {
		// Every component moves by the same dx as the board, so the layout keeps its shape while
		// the board centre lands on midX. Only point.x is used.
		float x = midX - boardFragment.getWidth() * 0.5f;
		PointF point = getBoardXY(x, 0);
		float dx = point.x - boardFragment.getMainView().getX();
		BasicFragment[] aniFrags = new BasicFragment[] { boardFragment,
				moveFragment, timerFragments[0], timerFragments[1],
				tableNameFragment, controllerFragment, playerBarFragments[0],
				playerBarFragments[1] };
		for (BasicFragment frag : aniFrags) {
			ani(frag.getMainView(), dx);
		}
	}

	/**
	 * Turns a screen position into setX/setY values by adding the offset between the view's X/Y
	 * and its on-screen location. Example: getX 100 and screen x 130 give dx = -30, so screen x
	 * 200 maps to 170.
	 */
	public PointF getBoardXY(float x, float y) {
		int location[] = new int[2];
		boardFragment.getMainView().getLocationOnScreen(location);
		float dx = boardFragment.getMainView().getX() - location[0];
		float dy = boardFragment.getMainView().getY() - location[1];
		return new PointF(x + dx, y + dy);
	}

	public void ani(final View view, float dx) {
		// TranslateAnimation only moves the drawing, so the target X is taken before it starts and
		// applied with setX when it ends.
		final float newX = view.getX() + dx;
		TranslateAnimation anim = new TranslateAnimation(0, dx, 0, 0);
		anim.setFillEnabled(true);
		anim.setDuration(300);
		anim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				view.setX(newX);
			}
		});
		view.startAnimation(anim);
	}

	private void relocateComponentsWithDelay() {
		// The Handler uses the calling thread's looper; the 200 ms delay lets layout settle first.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				relocateComponents();
			}
		}, 200);
	}

	private void relocateComponents() {
		RectF rect = boardFragment.getBoardFrame();
		float x = rect.right + 2;
		float midY = (rect.top + rect.bottom) * 0.5f;

		View moveView = moveFragment.getMainView();
		moveView.setX(x);
		moveView.setY(midY - moveView.getHeight() * 0.5f);

		View view;
		// The timer above the move list is black's, or white's when the board is flipped.
		int sideIndex = boardFragment.isFlip() ? Side.WHITE.ordinal() : Side.BLACK.ordinal();
		view = timerFragments[sideIndex].getMainView();
		view.setX(x);
		// A quarter of the board height minus half the move view, but at least half the move view
		// + 2 so timers never overlap it. Example: board 800, move view 200: max(100, 102) = 102.
		float h = Math.max((rect.bottom - rect.top) * 0.25f - moveView.getHeight() * 0.5f, moveView.getHeight() * 0.5f + 2);
		view.setY(midY - h - view.getHeight());

		view = timerFragments[1 - sideIndex].getMainView();
		view.setX(x);
		view.setY(midY + h);

		View tableNameView = tableNameFragment.getMainView();

		// relocate the player bars, table name and control bar
		View controllerView = controllerFragment.getMainView();
		// In below mode the bar order stays fixed even when the board is flipped.
		int sideIndex2 = (boardFragment.isFlip() && !controllerFragment.isBelowMode()) ? Side.WHITE.ordinal()
				: Side.BLACK.ordinal();
		View sideView0 = playerBarFragments[sideIndex2].getMainView();
		View sideView1 = playerBarFragments[1 - sideIndex2].getMainView();
		// With the pivot at the top-left, a -90 rotation stands each bar upright from its set
		// point at the board's bottom edge.
		sideView1.setPivotX(0);
		sideView1.setPivotY(0);
		sideView0.setPivotX(0);
		sideView0.setPivotY(0);
		// Rotated bars take their height as width. From the board's left edge, leftward: one bar,
		// the table name, then the other bar, each spaced by its height plus a gap. The control
		// bar is centred under the board.
		if (controllerFragment.isBelowMode()) {
			sideView1.setRotation(-90);
			sideView0.setRotation(-90);
			x = rect.left - sideView1.getHeight() - 5;
			sideView1.setX(x);
			sideView1.setY(rect.bottom);
			x -= tableNameView.getHeight() + 3;
			tableNameView.setX(x);
			tableNameView.setY(rect.bottom);
			x -= sideView0.getHeight() + 3;
			sideView0.setX(x);
			sideView0.setY(rect.bottom);
			controllerView
					.setX((rect.left + rect.right - controllerView.getWidth()) * 0.5f);
			controllerView.setY(rect.bottom + 2);
		} else {
			sideView1.setRotation(0);
			sideView0.setRotation(0);
			sideView0.setX(rect.left);
			sideView0.setY(rect.top - sideView0.getHeight() - 2);
			sideView1.setX(rect.left);
			sideView1.setY(rect.bottom + 2);
			tableNameView.setX(rect.left - tableNameView.getHeight() - 5);
			tableNameView.setY(rect.bottom);
			controllerView.setX(tableNameView.getX() - 2
					- controllerView.getWidth());
			// On large screens the control bar's bottom lines up with the board's bottom;
			// otherwise with the bottom of the lower player bar.
			float yy = rect.bottom
					+ (BasicActivity.getInstance().isLargeScreen() ? 0
							: sideView1.getHeight() + 2);
			controllerView.setY(yy - controllerView.getHeight());
		}
	}

	public Bitmap getCurrentBoardBitmap() {
		return boardFragment.getCurrentBoardBitmap();
	}
}
