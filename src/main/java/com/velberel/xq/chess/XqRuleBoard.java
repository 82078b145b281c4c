/*
 * Extends the board with draw and repetition rulings; after reset, every piece carries a one-bit
 * identity in the high 16 bits of its cell, numbered per side and type in cell-index order.
 * isDrawByRule60 and isDrawByLackingMaterial read the history and cells directly. checkLoop finds
 * a repeated hashKey in moveList, and loopValue then replays the loop backwards on a clone. It
 * builds each side's attack map per position with creatAttackBits, caches the maps in each move's
 * extraData, and reduces them to persistent checks or chases. The verdict is returned as a
 * GameResult, and its reason is stored in gameResultReason.
 */
package com.velberel.xq.chess;

import com.velberel.element.board.Board;
import com.velberel.element.board.Side;
import com.velberel.element.game.GameResult;
import com.velberel.element.game.GameResultReason;
import com.velberel.interfaces.IBoard;

import java.util.ArrayList;

public class XqRuleBoard extends XqBoard {
	/**
	 * 本类按规则判定循环（长将、长捉）以及和棋
	 */

	
	//判定为循环所需的最少重复次数
	public int LOOP_WARNING = 3;


	/**
	 * Indexed by pure piece code; in creatAttackBits a capture of a higher-valued piece by a
	 * lower-valued one counts regardless of protection, e.g. a cannon (60) taking a rook (100).
	 */
	private int[] pieceValues     = { 1000000, 100, 60,60,40,20,20,20};
	
	@Override
	public void reset(String fen){
		// super.reset must fill cells first, since setupMaskPieces ORs mask bits into the occupied
		// cells.
		super.reset(fen);
		
		setupMaskPieces();
	}
	
	private void setupMaskPieces(){
		// Rows are side indices and columns are pure piece codes; each entry is the next free bit
		// for that side and type, and both sides use the same bit values.
		int[][] maskPieces = new int[][]{
				{MK,MR1,MC1,MH1,ME1,MA1,MP1},
				{MK,MR1,MC1,MH1,ME1,MA1,MP1},
		};
		
		
		for(int i=0;i<cells.length;++i){
			if(cells[i] == EMPTY) continue;
			
			int sideIndex = (cells[i] & MASK_SIDE)>>7;
			int pure = (cells[i]&MASK_PURE);
			
			cells[i] |= maskPieces[sideIndex][pure];
			
			// Shifting gives the next piece of the same side and type the following constant: the
			// first rook by index gets MR1, the second MR2, and pawns run MP1 to MP5.
			maskPieces[sideIndex][pure] <<= 1;
		}
		
	}
	
	private static final int MK      = 0x10000;       // 将/帅
	private static final int MR1     = 0x20000;       // 车1
	private static final int MR2     = 0x40000;       // 车2
	private static final int MC1     = 0x80000;       // 炮1
	private static final int MC2     = 0x100000;      // 炮2
	private static final int MH1     = 0x200000;      // 马1
    private static final int MH2     = 0x400000;      // 马2
    private static final int ME1     = 0x800000;      // 象/相1
    private static final int ME2     = 0x1000000;     // 象/相2
    private static final int MA1     = 0x2000000;     // 士/仕1
    private static final int MA2     = 0x4000000;     // 士/仕2
    private static final int MP1     = 0x8000000;     // 卒/兵1
    private static final int MP2     = 0x10000000;    // 卒/兵2
    private static final int MP3     = 0x20000000;    // 卒/兵3
    private static final int MP4     = 0x40000000;    // 卒/兵4
    private static final int MP5     = 0x80000000;    // 卒/兵5
    
    private static final int ALLM[] = {
    	MK
    	,MR1
    	,MR2
    	,MC1
    	,MC2
    	,MH1
    	,MH2
    	,ME1
    	,ME2
    	,MA1
    	,MA2
    	,MP1
    	,MP2
    	,MP3
    	,MP4
    	,MP5
    	};
    
    private static final String ALLMNames[] = {
    	"MK "
    	,"MR1"
    	,"MR2"
    	,"MC1"
    	,"MC2"
    	,"MH1"
    	,"MH2"
    	,"ME1"
    	,"ME2"
    	,"MA1"
    	,"MA2"
    	,"MP1"
    	,"MP2"
    	,"MP3"
    	,"MP4"
    	,"MP5"
    	};
	
    
    private static String getBitString(int bit){
    	// Only the high 16 bits are compared, so a name comes back only when the cell carries
    	// exactly one constant of ALLM; otherwise the result is empty.
    	bit &= 0xFFFF0000;
    	for(int i=0;i<ALLM.length;++i){
    		if(ALLM[i]==bit)
    			return ALLMNames[i];
    	}
    	return "";
    }
	
    
    public String getMaskDiagram(){
    	String str = "";
    	for(int i=0;i<cells.length;++i){
    		// Nine cells per row; empty cells print five characters, matching one letter plus a
    		// three-character name plus a space.
    		if(i>0 && i%9==0)
    			str += "\n";
    		int cell = cells[i];
    		if(cell == EMPTY)
    			str += ".    ";
    		else{
    			int piece = cell & MASK_PURE;
    			int ch = chessCharactors.charAt(piece);
    			// White pieces are upper-cased by subtracting 32 from the ASCII letter.
    			if((cell & WHITE)!=0)
    				ch -= 32;
    			
    			str += (char) ch;
    			
    			str+=getBitString(cell) +" ";
    		}
    	}
    	
    	str += "\n"+this.getSide().getName()+"\n\n";
    	
    	return str;
    }

    /*
     * 将掩码棋子转为文字描述，即兵种字母加序号
     */
    private static String getPieceByMaskPiece(int maskpiece){
    	// Each set bit adds its name, pawns first and king last, so MK|MR1 gives "R1 K ".
    	String s = "";
		if( (MP1 & maskpiece)!=0 )
			s += "P1 ";
		if( (MP2 & maskpiece)!=0 )
			s += "P2 ";
		if( (MP3 & maskpiece)!=0 )
			s += "P3 ";
		if( (MP4 & maskpiece)!=0 )
			s += "P4 ";
		if( (MP5 & maskpiece)!=0 )
			s += "P5 ";
		if( (MA1 & maskpiece)!=0 )
			s += "A1 ";
		if( (MA2 & maskpiece)!=0 )
			s += "A2 ";
		if( (ME1 & maskpiece)!=0 )
			s += "E1 ";
		if( (ME2 & maskpiece)!=0 )
			s += "E2 ";
		if( (MH1 & maskpiece)!=0 )
			s += "H1 ";
		if( (MH2 & maskpiece)!=0 )
			s += "H2 ";
		if( (MC1 & maskpiece)!=0 )
			s += "C1 ";
		if( (MC2 & maskpiece)!=0 )
			s += "C2 ";
		if( (MR1 & maskpiece)!=0 )
			s += "R1 ";
		if( (MR2 & maskpiece)!=0 )
			s += "R2 ";
		if( (MK & maskpiece)!=0 )
			s += "K ";
		return s;
    }
    
    public boolean isDrawByRule60(){
    	IBoard.HistMove histMove = getLastHistMove();
        // noCapLen counts plies since the last capture; 120 plies are 60 moves per side.
        if (histMove.noCapLen >= 120) {
	        int c = 0;
	        int i = histMove.noCapLen;
	        int k = moveList.size() - 1;
	      	// Walks back over noCapLen+1 entries from the end of moveList, counting the moves
	      	// flagged incheck.
	      	while(i>=0){
	      		IBoard.HistMove hist = moveList.get(k);
	      		if (hist.incheck) {
	            	c++;
	            }
	      		--i;
	      		--k;
	      	}
	
	        // At most 20 checking plies count toward the limit: noCapLen 130 with 30 checks gives
	        // 130-30+20 = 120, a draw, while 35 checks give 115.
	        if (histMove.noCapLen - c + Math.min(c, 20) >= 120) {
	            return true;
	        }
        }
        return false;
    }
    
    public boolean isDrawByLackingMaterial(){
    	int[][] mat = new int[][]{new int[7], new int[7]};
        for (int i = 0; i < this.cells.length; i++) {
            if (this.cells[i] == EMPTY) {
                continue;
            }
            int pure = this.cells[i] & MASK_PURE;
            // Any rook or knight on the board means the position is not drawn for lack of
            // material.
            if (pure == ROOK || pure == KNIGHT) {
                return false;
            }
            // A pawn ends the test only off the first and last rows; pawns at indices 0-8 and
            // 81-89 are tallied with the rest.
            if (pure == PAWN && i > 8 && i < 81) {
                return false;
            }
            int sideIndex = ((this.cells[i] & MASK_SIDE) >> 7);
            mat[sideIndex][pure]++;
        }
        // A cannon keeps the game going when its side also has a second cannon or an advisor, or
        // when the opponent has both advisors.
        if (((mat[0][CANNON] > 0) 
        		&& ( (mat[0][CANNON] + mat[0][ADVISOR] > 1) || (mat[1][ADVISOR] == 2) ))
            	|| ((mat[1][CANNON] > 0) 
            			&& (  (mat[1][CANNON] + mat[1][ADVISOR] > 1) || (mat[0][ADVISOR] == 2) ))) {
            return false;
        }
        // Otherwise it is a draw unless one side has a cannon and an edge-row pawn while the other
        // has an advisor; a lone cannon against one advisor is a draw.
        if (!((mat[0][CANNON] > 0) && (mat[0][PAWN] > 0) && (mat[1][ADVISOR] > 0))
                && !((mat[1][CANNON] > 0) && (mat[1][PAWN] > 0) && (mat[0][ADVISOR] > 0))) {
            return true;
        }
        return false;
    }
    
    public GameResult checkLoop(){
        int k = isLoop();
        if (k != 0) {
        	// isLoop packs the loop length in plies above bit 8 and the repetition count in the
        	// low 8 bits.
        	int len = k>>8;
        	int loop = k & 0xff;
        	System.out.println("checkLoop: Loop detected. at "
					+ getHistMoveList().size() + "; looplen = "
					+ len + ";nloop=" +loop
					+ "; lastmove=" + getLastHistMove().from
					+ "->" + getLastHistMove().dest);
            return loopValue(len);
        }
        return GameResult.None;
    }
    
    /**检测当前局面是否形成循环。
     * @return 未形成循环返回0；否则高位为循环的着数，低8位为局面重复次数
     */
    private int isLoop(){
        IBoard.HistMove histMove = getLastHistMove();
        // The search runs only when nLoopLen exceeds 4; k bounds the span searched and drops by
        // two per step.
        int k = histMove.nLoopLen - 4;
        System.out.println("isLoop: histMove.nLoopLen="+histMove.nLoopLen+", k="+k);
        if (k > 0) {
        	int c = 0;
        	int n = 0;
        	// Compares the current hashKey with every second entry, starting four back from the
        	// end, so only entries of that same parity are checked.
        	int i = moveList.size() - 4;
        	while(k>=0){
        		IBoard.HistMove hist = moveList.get(i);
                if (hist.hashKey == this.hashKey) {
                    c++;
                    // n is the distance from the end to the farthest match so far: matches at
                    // size-4, -8 and -12 give c=3 and n=12, returned as (12<<8)|3 = 3075.
                    n = moveList.size() - i;
                    if (c >= LOOP_WARNING) {
                        return (n << 8) | c;
                    }
                }
        		
        		k-=2;
        		i-=2;
        	}

            if (c >= LOOP_WARNING) {
                return (n << 8) | c;
            }
        }
        return 0;
    }
    
    private String getString(AttackBits attackBits){
    	if(attackBits==null) return "[null]";
    	return "["+getPieceByMaskPiece(attackBits.attacked())+"]" +
    	"/["+getPieceByMaskPiece(attackBits.attackers())+"]";
    }
    
    /**
     * 根据循环中双方每着的攻击情况判定结果：
     * 持续存在的攻击点分别求出后，按长将、长捉、双方都长将或长捉、三次重复等情况判定胜负或和棋。
     * @param n 循环的着数
     */
    private GameResult loopValue(int n){
    	// Takebacks run on a clone so this board keeps its position.
    	XqRuleBoard board = new XqRuleBoard();
    	board.clone(this);
    	AttackBits[] currAttackBits = new AttackBits[2];
    	int currSideIndex = 1 - side.ordinal();//刚走完棋的一方
    	int maxSideIndex = 1 - currSideIndex;//轮到走棋的一方
    	// The map for the side that just moved is built fresh from the current position, so it can
    	// be changed in place.
    	currAttackBits[currSideIndex] = board.creatAttackBits(side.getXSide());
    	int i = moveList.size() - 1;
    	int k = n - 1;
    	while(k>=0){
    		IBoard.HistMove hist = moveList.get(i); 
    		// After undoing a move, the clone shows the position before it; both sides' maps for
    		// that position are cached in the move's extraData and reused on later calls.
    		board.takebackSimple(hist.from, hist.dest, hist.capcell);
    		if(hist.extraData == null){
    			hist.extraData = new Object[2];
    			hist.extraData[0] = board.creatAttackBits(Side.WHITE);
    			hist.extraData[1] = board.creatAttackBits(Side.BLACK);
    		}
    		--i;
    		--k;
    	}
    	i = moveList.size()-1;
    	k = n - 1;
        // Walks the moves in pairs from the newest back, so each side keeps only attacks present
        // after every one of its own moves and absent just before each of them, i.e. attacks that
        // every move of that side renews.
        while (k>=0) {
        	IBoard.HistMove hist = moveList.get(i);
        	currAttackBits[currSideIndex].subtract((AttackBits) hist.extraData[currSideIndex]);
        	if (currAttackBits[maxSideIndex] != null) {
        		currAttackBits[maxSideIndex].intersection((AttackBits) hist.extraData[maxSideIndex]);
            } else {
            	// The cached map is copied because intersection and subtract change their receiver
            	// in place.
            	currAttackBits[maxSideIndex] = ((AttackBits) hist.extraData[maxSideIndex]).copy();
            }
        	--i;
            --k;
            // Stops after the first move of a pair when n is odd.
            if (k<0) {
                break;
            }
            
            hist = moveList.get(i);
        	currAttackBits[currSideIndex].intersection((AttackBits) hist.extraData[currSideIndex]);
        	currAttackBits[maxSideIndex].subtract((AttackBits) hist.extraData[maxSideIndex]);
        	--i;
            --k;
        }
        
		// Several persistently attacked pieces without the king are not treated as a chase, so
		// that map is emptied.
		if(currAttackBits[0].map.size()>1 && (currAttackBits[0].attacked() & MK)==0)
			currAttackBits[0].map.clear();
		if(currAttackBits[1].map.size()>1 && (currAttackBits[1].attacked() & MK)==0)
			currAttackBits[1].map.clear();
    	
        if (!currAttackBits[maxSideIndex].map.isEmpty()) {//轮到走棋的一方有持续攻击
            if (!currAttackBits[currSideIndex].map.isEmpty()) {
            	//双方都有持续攻击
            	if(currAttackBits[currSideIndex].map.containsKey(MK)){//刚走棋的一方长将
    				if(currAttackBits[maxSideIndex].map.containsKey(MK)){//双方长将，和
                    	gameResultReason = GameResultReason.BothPerpetualCheck;
                    	return GameResult.Draw;
    				}else{
                    	gameResultReason = GameResultReason.PerpetualCheck;
                    	// Win when the side to move is WHITE and Loss otherwise; PerpetualChase
                    	// below uses the same mapping.
                    	return (side == Side.WHITE ? GameResult.Win : GameResult.Loss);
    				}
    			}else{//刚走棋的一方长捉
    				if(currAttackBits[maxSideIndex].map.containsKey(MK)){
                    	// A chase answered by a perpetual check gives no ruling here.
                    	return GameResult.None;
    				}else{//双方长捉，和
                    	gameResultReason = GameResultReason.BothPerpetualChase;
                    	return GameResult.Draw;
    				}
    			}
                
            } else {
            	return GameResult.None;
            }
        } else {//轮到走棋的一方没有持续攻击
        	if(!currAttackBits[currSideIndex].map.isEmpty()){//刚走棋的一方有持续攻击
                int attackerBits = currAttackBits[currSideIndex].attackers();
                // 0x7FE0000 covers MR1 through MA2, so zero means only the king and pawns attack.
                if((attackerBits & 0x7FE0000)==0){//只有帅、兵参与攻击，和
                	gameResultReason = GameResultReason.KingPawnPerpetualChase;
                	return GameResult.Draw;
                }

                int attackedBits = currAttackBits[currSideIndex].attacked();
                // 0xF8000000 covers MP1 through MP5; the scan stops at the first cell by index
                // that holds a piece of the side to move with any attacked bit, and it is a draw
                // if that cell is above 44 for WHITE or below 45 for BLACK.
                if((attackedBits & 0xF8000000) != 0){//被捉的有兵
                	int beAttackedSideBit = (side==Side.WHITE ? WHITE : BLACK);
                	for(int x=0;x<90;++x){
                		if((cells[x]&attackedBits)!=0 && (cells[x]&beAttackedSideBit)!=0){//被捉的棋子
                    		if(side==Side.WHITE && x>44 || side==Side.BLACK && x<45){
                            	gameResultReason = GameResultReason.PerpetualChasePawnAtHomeLand;
                            	return GameResult.Draw;
                    		}else{
                    			break;
                    		}
                		}
                	}
                }
                gameResultReason = GameResultReason.PerpetualChase;
            	return (side == Side.WHITE ? GameResult.Win : GameResult.Loss);
                
        	}else{//双方都没有持续攻击，重复局面，和
            	// The position repeats with no persistent attack from either side.
            	gameResultReason = GameResultReason.ThreeFold;
            	return GameResult.Draw;
        	}
        }
    }
    
	/*
		生成side一方的攻击点：键为被攻击棋子的掩码，值为攻击它的棋子掩码之和。
		将军总算攻击；否则只有以小吃大，或被攻击的子无法由对方合法地保护时才算攻击。
		同类棋子（帅、车、炮、马）互相攻击时，若被攻击的子可以反吃，则不算攻击。
	*/
	private AttackBits creatAttackBits(Side side){
		int from;
		int dest;
		int cap;
		AttackBits attackBits = new AttackBits();
		// Non-captures are skipped; makeSimple returns the captured cell, which still carries its
		// mask bits.
		ArrayList<Integer> moves = gen(side);
		for (Integer move : moves) {
			dest = Board.getDest(move);
			if(cells[dest]==EMPTY) continue;
			from = Board.getFrom(move);
			cap = makeSimple(from, dest);
			boolean ok;
			// Taking the king is a check and counts.
			if((cap & MK)!=0)
				ok = true;
			else if(!isIncheck(side)) {
				// After makeSimple, cells[dest] holds the mover, so fvalue is the attacker's value
				// and dvalue the target's.
				int fvalue = pieceValues[(cells[dest] & MASK_PURE)];
				int dvalue = pieceValues[(cap & MASK_PURE)];
				if (fvalue < dvalue) {
					ok = true;
				} else {
					ok = false;
				}
			
				// An equal or higher-valued attacker counts only if no opponent recapture on dest
				// leaves the opponent out of check; for example, a rook (100) on a defended cannon
				// (60) does not count.
				if(!ok){
					ok = true;
					Side xSide = side.getXSide();
					ArrayList<Integer> moves2 = gen(xSide);
					for (Integer move2 : moves2) {
						if (dest == Board.getDest(move2)) {
							int from2 = Board.getFrom(move2);
							int cap2 = makeSimple(from2, dest);
							boolean incheck = isIncheck(xSide);
							takebackSimple(from2, dest, cap2);
							if(!incheck){
								ok = false;
								break;
							}
						}
					}
				}
			}else{ 
				ok = false;
			}
			
			// The board is restored first because the recapture test below starts from the
			// original position.
			takebackSimple(from, dest, cap);
			if(!ok) continue;
			
			//同类棋子(帅、车、炮、马)互捉时，检查被捉的子能否反吃
			if((cap & MK)==0){
				int puref = cells[from] & MASK_PURE;
				// puref<=KNIGHT relies on king, rook, cannon and knight holding the lowest pure
				// codes, as the column order of maskPieces shows.
				if(puref<=KNIGHT && puref==(cells[dest] & MASK_PURE)){
					boolean cont = true;
					if(puref==KNIGHT){
						int y;
						// The recapturing knight jumps from dest to from, with its leg next to
						// dest toward from: a from-dest of -11 puts the leg at dest-1, and 17 or
						// 19 put it at dest+9.
						switch(from-dest){
						case -19:
						case -17:
							y = -9;
							break;
						case -11:
						case 7:
							y = -1;
							break;
						case -7:
						case 11:
							y = 1;
							break;
						default:
							y = 9;
							break;
						}
						//马腿被挡则无法反吃
						if(cells[dest+y]!=EMPTY)
							cont = false;
						
						System.out.println("detect recaputure hourse, "+dest+"->"+from+", y="+y+", cont="+cont);
						
					}
					
					if(cont){
						//反吃后不被将军，则不算攻击
						int cap2 = makeSimple(dest,from);
						boolean incheck = isIncheck(side.getXSide());
						takebackSimple(dest,from,cap2);
						if(!incheck){
							continue;
						}
					}
				}
			}
			
			// The key is the target's mask bit, and several attackers on one target are merged
			// into its value by OR.
			Integer key = (cap & 0xFFFF0000);
			Integer attackers = 0;
			if(attackBits.map.containsKey(key)){
				attackers = attackBits.map.get(key);
			}
			attackers = attackers |(cells[from] & 0xFFFF0000);
			attackBits.map.put(key, attackers);
		}
		// Checked only when assertions are enabled.
		assert(attackBits.isValid());
		return attackBits;
	}
}
