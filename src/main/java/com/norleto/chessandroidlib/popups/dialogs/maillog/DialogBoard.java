/*
 * Shows a finished game fetched from the server by id and lets the user step through, auto-play,
 * copy, like or bookmark it. init builds a GuiDualBoard pairing a full board with a display board,
 * attaches the board and game-info fragments, then sends an INFO request. The reply arrives as an
 * INFO_PROFILE event, and processCmd replays its moves on the full board before calling
 * cloneToGuiBoard. TICK events drive auto-play, BOARD_READY fits the board to its frame, and every
 * state change ends in updateStatus, which refreshes buttons, speed text and like and bookmark
 * icons.
 */
package com.norleto.chessandroidlib.popups.dialogs.maillog;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velberel.element.board.Side;
import com.velberel.element.common.Cmd;
import com.velberel.element.common.CmdType;
import com.velberel.element.game.GameResult;
import com.velberel.element.game.GameResultReason;
import com.velberel.element.game.GameStatus;
import com.velberel.gui.panel.board.GuiDualBoard;
import com.velberel.interfaces.IBoard;
import com.velberel.net.client.ClientGame;
import com.velberel.net.client.ClientUser;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.boardfrag.BoardFragment;
import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.coc.ChessMng;
import com.norleto.chessandroidlib.coc.ValueMng;
import com.norleto.chessandroidlib.components.ControlBarFragment;
import com.norleto.chessandroidlib.components.GameInfoFrag;
import com.norleto.chessandroidlib.components.GraphicBtnMng;
import com.norleto.chessandroidlib.events.InternalEvent;
import com.norleto.chessandroidlib.facade.IButtonClick;
import com.norleto.chessandroidlib.popups.DialogBaseTabFrag;

import org.json.simple.JSONObject;

public class DialogBoard extends DialogBaseTabFrag implements IButtonClick{

	// ticks per auto-play step; a quarter second per tick is shown as the speed
	private final int []periods={1,2,4,8,12,16};
	/**
	 * Index into periods; starting at 3 means 8 ticks per auto step, which updateStatus shows as
	 * "2s". A lower index is faster.
	 */
	private int tickIdx=3;

	/**
	 * Sent in queryGame and used for like and bookmark requests; processCmd overwrites it with the
	 * reply's "it" value.
	 */
	private Long gameId;

	/**
	 * getBoard holds the whole replayed game and getGuiBoard the position on screen; navigation
	 * state compares their move-history lengths.
	 */
	private GuiDualBoard guiDualBoard;

	/**
	 * Each row holds a view id, two drawables and a ControlBtnType ordinal, the same kind of value
	 * buttonClicked turns back into a type with ControlBtnType.get. The three copy rows share the
	 * Copy type and are told apart by view id in copyBtnTouchUp.
	 */
	private static final int[][] btnIds={
		{R.id.copyFenBtn,R.drawable.copyfen,R.drawable.copyfen_d,ControlBarFragment.ControlBtnType.Copy.ordinal()},
		{R.id.copyPgnBtn,R.drawable.copypgn,R.drawable.copypgn_d,ControlBarFragment.ControlBtnType.Copy.ordinal()},
		{R.id.copyImgBtn,R.drawable.copyimg,R.drawable.copyimg_d,ControlBarFragment.ControlBtnType.Copy.ordinal()},
		{R.id.likeBtn,R.drawable.like,R.drawable.like_d,ControlBarFragment.ControlBtnType.Like.ordinal()},
		{R.id.bookMarkBtn,R.drawable.star,R.drawable.starholder,ControlBarFragment.ControlBtnType.Bookmark.ordinal()},
		{R.id.fasterBtn,R.drawable.faster,R.drawable.faster_d,ControlBarFragment.ControlBtnType.Faster.ordinal()},
		{R.id.slowerBtn,R.drawable.slower,R.drawable.slower_d,ControlBarFragment.ControlBtnType.Slower.ordinal()},
		{R.id.autoBtn,R.drawable.play,R.drawable.play_d,ControlBarFragment.ControlBtnType.Auto.ordinal()},
		{R.id.beginBtn,R.drawable.begin,R.drawable.begin_d,ControlBarFragment.ControlBtnType.Begin.ordinal()},
		{R.id.prevBtn,R.drawable.prev,R.drawable.prev_d,ControlBarFragment.ControlBtnType.Prev.ordinal()},
		{R.id.nextBtn,R.drawable.next,R.drawable.next_d,ControlBarFragment.ControlBtnType.Next.ordinal()},
		{R.id.endBtn,R.drawable.end,R.drawable.end_d,ControlBarFragment.ControlBtnType.End.ordinal()},
		{R.id.flipBtn,R.drawable.flip,R.drawable.flip_d,ControlBarFragment.ControlBtnType.Flip.ordinal()}
	};
	private GraphicBtnMng graphicBtnMng=null;
	/**
	 * Local state is handled first: copy, like, bookmark, speed index and the auto toggle. Then
	 * the type is passed to the BoardFragment for every button, which is how Begin, Prev, Next,
	 * End and Flip take effect. Faster and Slower keep tickIdx within 0 to 5.
	 */
	@Override
	public void buttonClicked(View btn,int tag) {
		BoardFragment boardFragment=(BoardFragment) getFragmentManager().findFragmentByTag(BoardTag);
		ControlBarFragment.ControlBtnType type=ControlBarFragment.ControlBtnType.get(tag);
		switch(type){
		case Copy:copyBtnTouchUp(btn.getId());break;
		case Like:likeBtnTouchup();break;
		case Bookmark:bookmarkBtnTouchup();break;
		case Faster:
			if(tickIdx>0){
				--tickIdx;
			}
			break;
		case Slower:
			if(tickIdx+1<periods.length){
				++tickIdx;
			}
			break;
		case Auto:
			autoPlay=!autoPlay;
			// Restarting the count makes the first auto step after a toggle wait a full period.
			tickCnt=0;
			System.out.println("autoPlay="+autoPlay);
			break;
		case Begin:
		case Prev:
		case Next:
		case End:
		case Flip:
		default:
		}
		boardFragment.control(type);
		updateStatus();
	}
	/**
	 * Filled from the server reply in processCmd and toggled locally by the like and bookmark
	 * buttons.
	 */
	private boolean autoPlay=false;
	private boolean bookmarked=false;
	private boolean liked=false;
	private int likeCount=0;

	private ClientGame clientGame=null;

	public DialogBoard(Long gameId) {
		this.gameId=gameId;
	}
	/**
	 * The fragments are added under BoardTag and GameInfoTag before the query is sent, because
	 * processCmd looks them up by those tags. Only the full board is reset; the display board gets
	 * its state through cloneToGuiBoard.
	 */
	@Override
	protected void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView=inflater.inflate(R.layout.dialog_board, container,false);
		graphicBtnMng=new GraphicBtnMng(this,btnIds,mainView,true);
		IBoard board=ChessMng.getInstance().gameMng.createBoard();
		board.reset();
		IBoard guiBoard=ChessMng.getInstance().gameMng.createBoard();
		guiDualBoard=new GuiDualBoard();
		guiDualBoard.setBoard(board);
		guiDualBoard.setGuiBoard(guiBoard);
		guiDualBoard.cloneToGuiBoard();
		BoardFragment boardFragment= BasicActivity.getInstance().createBoardFragment(false);
		boardFragment.setGuiDualBoard(guiDualBoard);
		FragmentManager fragmentManager=getFragmentManager();
		fragmentManager.beginTransaction()
		.replace(R.id.gameInfoFrameLayout, new GameInfoFrag(null, true),GameInfoTag).commit();
		fragmentManager.beginTransaction()
		.replace(R.id.dialogBoardFrame, boardFragment,BoardTag).commit();
		queryGame();
	}
	@Override
	public String getName() {
		return BasicActivity.getResourceString(R.string.board);
	}
	private int tickCnt=0;
	/**
	 * Runs on each TICK event but does nothing unless auto-play is on and the game has moves. A
	 * step happens only when tickCnt reaches periods[tickIdx]; with tickIdx 3 that is every 8th
	 * tick. When the display board's history is already as long as the full board's, it rewinds to
	 * Begin before Next, so playback loops.
	 */
	private void tick(){
		if(autoPlay){
			IBoard board=guiDualBoard.getBoard();
			int sz=board.getHistMoveList().size();
			if(sz==0){
				return;
			}
			tickCnt=tickCnt+1;
			if(tickCnt>=periods[tickIdx]){
				tickCnt=0;
			}else{
				return;
			}
			IBoard guiBoard=guiDualBoard.getGuiBoard();
			int guiSz=guiBoard.getHistMoveList().size();
			BoardFragment boardFragment=(BoardFragment) getFragmentManager().findFragmentByTag(BoardTag);
			// restart from the beginning once the last move has been shown
			if(guiSz>=sz){
				boardFragment.control(ControlBarFragment.ControlBtnType.Begin);
			}
			boardFragment.control(ControlBarFragment.ControlBtnType.Next);
		}
	}
	/**
	 * Tags for finding the two child fragments through getFragmentManager.
	 */
	private static final String BoardTag="DialogBoardFragTag";
	private static final String GameInfoTag="GIIag";
	@Override
	public void guiReady() {
		updateStatus();
	}
	/**
	 * Handles BOARD_READY by scaling the board to fill the frame's height and moving it to the
	 * screen location of the fragment's view.
	 */
	private void boardReady(){
		BoardFragment boardFrament=(BoardFragment) getFragmentManager().findFragmentByTag(BoardTag);
		int[] locaiton=new int[2];
		// The location is read before scaleBoard is called, and relocateBoard receives those
		// earlier coordinates.
		boardFrament.getView().getLocationOnScreen(locaiton);
		float boardHeight=boardFrament.getOriginalHeight();
		View view=mainView.findViewById(R.id.dialogBoardFrame);
		int frameHeight=view.getBottom()-view.getTop();
		// frameHeight is an int and boardHeight a float, so this is float division; a 600-pixel
		// frame over a 400-pixel board gives a scale of 1.5.
		float scale=frameHeight/boardHeight;
		boardFrament.scaleBoard(scale);
		boardFrament.relocateBoard(locaiton[0], locaiton[1]);

		updateStatus();
	}
	/**
	 * Returns true for every event type, including those it ignores.
	 */
	@Override
	public boolean processEvent(InternalEvent event) {
		switch(event.eventType){
		case INFO_PROFILE:
			if(event.object instanceof Cmd){
				processCmd((Cmd)event.object);
			}
			break;
		case TICK:
			tick();
			break;
		case BOARD_READY:
			boardReady();
			break;
		default:
			break;
		}		
		return true;
	}
	/**
	 * Begin and Prev are clickable only when the display board has moves, and Next and End only
	 * while it has fewer moves than the full board. The speed label is the period divided by 4,
	 * with quarter-second ticks: 1 gives "0.25s", 2 gives "0.5s", 12 gives "3s". The auto button
	 * shows play_d while playing.
	 */
	private void updateStatus(){
		IBoard guiBoard=guiDualBoard.getGuiBoard();
		IBoard board=guiDualBoard.getBoard();
		int guiSz=guiBoard.getHistMoveList().size();
		int sz=board.getHistMoveList().size();
		ImageButton beginBtn=(ImageButton) mainView.findViewById(R.id.beginBtn);
		ImageButton prevBtn=(ImageButton) mainView.findViewById(R.id.prevBtn);
		ImageButton nextBtn=(ImageButton) mainView.findViewById(R.id.nextBtn);
		ImageButton endBtn=(ImageButton) mainView.findViewById(R.id.endBtn);
		beginBtn.setClickable(guiSz>0);
		prevBtn.setClickable(guiSz>0);
		nextBtn.setClickable(guiSz<sz);
		endBtn.setClickable(guiSz<sz);
		int t=periods[tickIdx];
		String s;
		switch(t){
		case 1:s="0.25";break;
		case 2:s="0.5";break;
		// Integer division. Every remaining period in the array is a multiple of 4, so nothing is
		// lost: 16 gives "4".
		default:s=""+(t/4);break;
		}
		TextView speedTextView=(TextView) mainView.findViewById(R.id.speedTextView);
		speedTextView.setText(s+"s");
		graphicBtnMng.updateEnabledStates();
		ImageButton autoBtn=(ImageButton) mainView.findViewById(R.id.autoBtn);
		autoBtn.setImageResource(autoPlay?R.drawable.play_d:R.drawable.play);

		ImageButton likeBtn=(ImageButton)mainView.findViewById(R.id.likeBtn);
		likeBtn.setImageResource(liked?R.drawable.like_d:R.drawable.like);
		TextView likeTextView=(TextView) mainView.findViewById(R.id.likeTextView);
		likeTextView.setText(""+likeCount);

		ImageButton bookMarkBtn=(ImageButton)mainView.findViewById(R.id.bookMarkBtn);
		bookMarkBtn.setImageResource(bookmarked?R.drawable.star:R.drawable.starholder);
	}
	/**
	 * Asks for the board data of gameId. processCmd acts on the reply only when its "prp" is
	 * "brd".
	 */
	void queryGame(){
		Cmd cmd=new Cmd(CmdType.INFO);
		cmd.add("i", gameId);
		cmd.add("prp","brd");
		ChessMng.getInstance().sendToServer(cmd);
	}
	/**
	 * FEN comes from the display board, so it matches the position on screen. PGN uses the full
	 * board and needs clientGame. The image is the BoardFragment's current bitmap. Any other id
	 * does nothing.
	 */
	private void copyBtnTouchUp(int id){
		String s;
		if(id==R.id.copyFenBtn){
			s=guiDualBoard.getGuiBoard().getCurrentBoardFen();
			BasicActivity.getInstance().copyToClipboard(s);
		}else if(id==R.id.copyPgnBtn && clientGame!=null){
			// Before the game has come there is no PGN to copy.
			String pgnString=clientGame.createPgnString(ValueMng.getInstance().programName, guiDualBoard.getBoard());
			BasicActivity.getInstance().copyToClipboard(pgnString);
		}else if(id==R.id.copyImgBtn){
			BoardFragment boardFragment=(BoardFragment) getFragmentManager().findFragmentByTag(BoardTag);
			BasicActivity.getInstance().copyToClipboard(boardFragment.getCurrentBoardBitmap());
		}
	}
	/**
	 * Guests get an alert. Anyone else, including when me is null, toggles the flag, updates the
	 * icon and sends the request.
	 */
	private void bookmarkBtnTouchup() {
		if(ChessMng.getInstance().gameMng.me!=null && ChessMng.getInstance().gameMng.me.isGuest()){
			String title=BasicActivity.getResourceString(R.string.guest_cannot_bookmark);
			String msg=BasicActivity.getResourceString(R.string.guest_should_create_acc);
			BasicActivity.getInstance().alertSimple(title, msg);
		}else{
			bookmarked=!bookmarked;
			updateStatus();
			ChessMng.getInstance().gameMng.requestBookMark(gameId, bookmarked);
		}

	}
	/**
	 * Does nothing when me is null. For a signed-in user the count moves by one before requestLike
	 * is sent: liking at 5 shows 6, and unliking shows 5 again.
	 */
	private void likeBtnTouchup(){
		if(ChessMng.getInstance().gameMng.me!=null){
			if(ChessMng.getInstance().gameMng.me.isGuest()){
				String title=BasicActivity.getResourceString(R.string.guest_cannot_vote);
				String msg=BasicActivity.getResourceString(R.string.guest_should_create_acc);
				BasicActivity.getInstance().alertSimple(title, msg);
			}else{
				liked=!liked;
				likeCount+=liked?1:-1;
				updateStatus();
				ChessMng.getInstance().gameMng.requestLike(gameId, liked);
			}
		}
	}
	/**
	 * Reads the reply's fields. "bmk" and "lk" count as true only when exactly "yes", and a
	 * missing like count becomes 0. The ClientGame is marked OVER with its result and reason and
	 * handed to the GameInfoFrag, but only when the players string is present.
	 */
	private void processCmd(Cmd cmd){
		String prop=(String)cmd.get("prp");
		if("brd".equals(prop)){
			gameId=(Long)cmd.get("it");
			String playersString=(String)cmd.get("usrs");
			String movesString=(String) cmd.get("mvs");
			Long rs=(Long) cmd.get("rs");
			Long reas=(Long) cmd.get("rsn");
			Long gameTimerIdx=(Long) cmd.get("gtr");
			bookmarked="yes".equals(cmd.get("bmk"));
			liked="yes".equals(cmd.get("lk"));
			Long likes=(Long) cmd.get("lkc");
			likeCount=(likes!=null)?likes.intValue():0;
			if(playersString!=null){
				JSONObject playerDict=Cmd.JSONParseDictionary(playersString);
				Object wPlayerData=playerDict.get("w");
				Object bPlayerData=playerDict.get("b");
				ClientUser wUser=ClientUser.jsonParseData((JSONObject)wPlayerData);
				ClientUser bUser=ClientUser.jsonParseData((JSONObject)bPlayerData);
				GameResult gameResult=GameResult.get(rs);
				GameResultReason gameReason=GameResultReason.get(reas);
				clientGame=new ClientGame<>();
				clientGame.userJoin(wUser, Side.WHITE);
				clientGame.userJoin(bUser, Side.BLACK);
				clientGame.setGameResult(gameResult);
				clientGame.setGameResultReason(gameReason);
				clientGame.setGameStatus(GameStatus.OVER);
				FragmentManager fm=getFragmentManager();
				GameInfoFrag gameInfoFrag=(GameInfoFrag) fm.findFragmentByTag(GameInfoTag);
				gameInfoFrag.setupGame(clientGame);
			}
			// Reset whether or not moves came, so an empty reply leaves the start position.
			guiDualBoard.getBoard().reset();
			if(movesString!=null){
				// replay the moves until one fails to parse or is illegal
				String[] moveArray=movesString.split(" ");
				for(String str:moveArray){
					// Splitting on single spaces yields empty tokens wherever two spaces are
					// adjacent.
					if(str.isEmpty()){
						continue;
					}
					IBoard.Move move=guiDualBoard.getBoard().stringToMove(str);
					if(move==null){
						break;
					}
					// Ignored moves are skipped without ending the replay.
					if(move.ignored){
						continue;
					}
					// Only canMakeMove's boolean result is used. The reason it stores in the ref
					// is not read here.
					IBoard.RejectdMoveReasonRef rejectdMoveReasonRef=new IBoard.RejectdMoveReasonRef();
					rejectdMoveReasonRef.rejectdMoveReason=IBoard.RejectdMoveReason.None;
					if(!guiDualBoard.getBoard().canMakeMove(move.from,move.dest,rejectdMoveReasonRef)){
						break;
					}
					guiDualBoard.getBoard().makeMoveAndCreateMoveString(move.from, move.dest, move.promotion);
				}
			}
			// Copies the replayed game to the display board. Begin then End puts the shown
			// position at the game's final move.
			guiDualBoard.cloneToGuiBoard();
			FragmentManager fm=getFragmentManager();
			BoardFragment boardFragment=(BoardFragment) fm.findFragmentByTag(BoardTag);
			boardFragment.control(ControlBarFragment.ControlBtnType.Begin);
			boardFragment.control(ControlBarFragment.ControlBtnType.End);
			updateStatus();
		}
	}
}
