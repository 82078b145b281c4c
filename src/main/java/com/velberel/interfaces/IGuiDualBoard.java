package com.velberel.interfaces;

/**
 * Pairs a received board with a display board; the review methods step only the display board.
 */
public interface IGuiDualBoard {
	public void setGuiBoard(IBoard board);
	public void setBoard(IBoard board);
	public IBoard getBoard();
	public void cloneToGuiBoard(); // clone from real board to gui board
	public void updateGuiBoard(); // update gui board from real board

	public void reviewFirstMove();
	public void reviewLastMove();
	public void reviewNextMove();
	public void reviewPreviousMove();
}
