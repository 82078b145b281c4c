/*
 * Draws the Chinese chess board: a drop-shadow rectangle, a background bitmap or a flat colour,
 * the grid drawn twice (a grey copy offset for a shadow, then black), palace diagonals, position
 * marks and optional file and rank labels. loadImages picks the background from the STYLE_CELL
 * preference and reloads it only when that value changes; the constructor calls it once, and
 * updateGraphics calls it again after preference changes. setFlip only reverses the coordinate
 * labels; the grid itself is symmetric.
 */
package com.velberel.boardfrag;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.velberel.cox.R;
import com.norleto.chessandroidlib.boardfrag.GraphicHelper;
import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.coc.PreferenceMng;
import com.norleto.chessandroidlib.coc.ValueMng;

/**
 * @description graphic helper for Chinese chess.
 */
public class XqGraphicHelper extends GraphicHelper
{   
    /**
     * @description constructor.
     */
    public XqGraphicHelper()
    {
        // The background is loaded before the paints are made, so the first draw already has
        // either a bitmap or the fallback colour.
        loadImages();
        
        // Both grid paints use a stroke width of GridOffset * 2, which is 8 pixels.
        blackPaint = new Paint();
        blackPaint.setStyle(Paint.Style.FILL);
        blackPaint.setStrokeWidth(GridLineWidth);
        blackPaint.setColor(Color.BLACK);
        
        shadowPaint = new Paint();
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setStrokeWidth(GridLineWidth);
        shadowPaint.setColor(Color.LTGRAY);
    }
    
    /**
     * loadImages.
     */
    private boolean loadImages()
    {
        Integer     cellPref = (Integer)PreferenceMng.getInstance().get(PreferenceMng.PrefKey.STYLE_CELL);
        boolean     reloaded = false;
        // A negative preference is clamped to 0, the first background.
        cellPref = Math.max(0, cellPref);
        
        if (cellPref != loadedCellPref)
        {
            loadedCellPref = cellPref;
            
            // The old bitmap is recycled before it is replaced, so a bitmap that loadImages
            // returned earlier must not be drawn again.
            if (bkImage != null)
            {
                bkImage.recycle();
                bkImage = null;
            }
            
            // Preference values past the last drawable (5 or more) mean no image: bkImage stays
            // null and the board is filled with the STYLE_PIECE_BK_COLOR colour.
            if( cellPref < boardBkIds.length )
            {
            	bkImage =  BitmapFactory.decodeResource(BasicActivity.getInstance().getResources(), boardBkIds[cellPref]);
            }
            else
            {
            	int color = (Integer)PreferenceMng.getInstance().get(PreferenceMng.PrefKey.STYLE_PIECE_BK_COLOR);
            	mBmpPaint.setColor(color);
            }
            
            reloaded = true;
        }
        
        return reloaded;
    }
    
    /**
     * @override draw.
     */
    @Override
    public void draw(Canvas canvas)
    {
    	System.out.println("XqGraphicHelper draw");
        if (this.boardFrame == null)
        {
            // The frame is built only while it is null, so it keeps the cell size of the first
            // draw. With GridOffset 4 and cells of 100 by 100, it spans 32 + 900 = 932 by 32 +
            // 1000 = 1032, and the shadow sits 50 pixels lower and further right.
            float w = GridOffset * 8 + ValueMng.cellWidth * 9.0F;
            float h = GridOffset * 8 + ValueMng.cellHeight * 10.0F;
            boardFrame = new RectF(0, 0, w, h);
            shadowBoardFrame = new RectF(50, 50, 50 + w, 50 + h);
        }
        
        // Shadow frame.
        canvas.drawRect(shadowBoardFrame, semitransparentPaint);
        
        // Bk frame.
        canvas.drawRect(boardFrame, mBmpPaint);
        // mBmpPaint carries the fallback colour when no background bitmap is loaded.
        if( bkImage != null )
        	canvas.drawBitmap(bkImage, null, boardFrame, mBmpPaint);
        else
        	canvas.drawRect(boardFrame, mBmpPaint);
        
        // Board grids.
        drawBoardGrid(canvas, GridOffset * 5, GridOffset * 5, shadowPaint);
        // The grey grid is drawn first, 4 pixels further down and right (20 against 16), so the
        // black grid on top seems to cast a shadow.
        drawBoardGrid(canvas, GridOffset * 4, GridOffset * 4, blackPaint);
        
        // Cols/rows, unless the board coordinates setting is off.
        if (!(Boolean) PreferenceMng.getInstance().get(PreferenceMng.PrefKey.COORD)) return;
        int i, k;
        // Row labels start at y = 16 and move down one cell height per rank. Unflipped, the top
        // row reads 9 and the bottom row 0; flipped, the order reverses.
        for (i = 0, k = GridOffset * 4; i < 10; i++, k = (int)(k + ValueMng.cellHeight))
        {
            canvas.drawText("" + (this.flip ? i : 10 - 1 - i), GridOffset * 5, k + 80, this.textPaint);
        }
        
        float x, y;
        // The file letters sit about half a cell into each column plus 40 pixels, and 60 pixels
        // above the bottom of nine cell heights.
        x = GridOffset * 4 + ValueMng.cellWidth / 2.0F + GridOffset * 10;
        y = GridOffset * 4 + ValueMng.cellHeight * 9.0F - GridOffset * 15;
        for (i = 0; i < 9; i++, x += ValueMng.cellWidth)
        {
            // Files run 'a' to 'i' from left to right; when flipped, i = 0 prints 'i'.
            canvas.drawText("" + (char)('a' + (this.flip ? (9 - 1 - i) : i)), x, y, this.textPaint);
        }
    }
    
    private void drawBoardGrid(Canvas canvas, float boundsx, float boundsy, Paint paint)
    {
        // Shifting by half a cell puts the lines through cell centres, where the pieces stand.
        boundsx += ValueMng.cellWidth * 0.5f;
        boundsy += ValueMng.cellWidth * 0.5f;

        float left = boundsx;
        float top = boundsy;
        float right = left + ValueMng.cellWidth * 8.0F;
        float bottom = top + ValueMng.cellWidth * 9.0F;
        
        // Two outlines, 3 and 4 pixels outside the grid, give a double border.
        for (int k = 3; k <= 4; k++)
        {
            canvas.drawLine(left - k, top - k, right + k, top - k, paint);
            canvas.drawLine(right + k, top - k, right + k, bottom + k, paint);
            canvas.drawLine(right + k, bottom + k, left - k, bottom + k, paint);
            canvas.drawLine(left - k, bottom + k, left - k, top - k, paint);
        }
        
        int i;
        // Ten horizontal lines, one per rank, with a spacing of one cell width.
        for (i = 0; i < 10; i++)
        {
            canvas.drawLine(left, top + i * ValueMng.cellWidth, right, top + i * ValueMng.cellWidth, paint);
        }

        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(right, top, right, bottom, paint);

        // Inner vertical lines stop at the river.
        for (i = 1; i < 8; i++)
        {
            // Each inner file is drawn as two parts, ranks 0 to 4 and ranks 5 to 9, so that the
            // band between ranks 4 and 5 stays open; only the two edge files cross it.
            canvas.drawLine(left + i * ValueMng.cellWidth, top, 
                            left + i * ValueMng.cellWidth, top + 4.0F * ValueMng.cellWidth, 
                            paint);
            canvas.drawLine(left + i * ValueMng.cellWidth, top + 5.0F * ValueMng.cellWidth, 
                            left + i * ValueMng.cellWidth, bottom, 
                            paint);
        }

        // Upper palace.
        canvas.drawLine(left + (3) * ValueMng.cellWidth, top, left + (5) * ValueMng.cellWidth, top + ValueMng.cellWidth * 2, paint);
        canvas.drawLine(left + (5) * ValueMng.cellWidth, top, left + (3) * ValueMng.cellWidth, top + ValueMng.cellWidth * 2, paint);
        // Lower palace.
        canvas.drawLine(left + (3) * ValueMng.cellWidth, top + ValueMng.cellWidth * 7, left + (5) * ValueMng.cellWidth, top + ValueMng.cellWidth * 9, paint);
        canvas.drawLine(left + (5) * ValueMng.cellWidth, top + ValueMng.cellWidth * 7, left + (3) * ValueMng.cellWidth, top + ValueMng.cellWidth * 9, paint);
        
        // Position marks.
        float sx = ValueMng.cellWidth / 5.0F;
        // sy is negative, which makes the vertical arm in drawBoardGridMark point away from the
        // grid point, just as sx does for the horizontal arm.
        float sy = - ValueMng.cellHeight / 5.0F;
        // Ranks 3 and 6 get marks on files 2, 4 and 6, on both sides of each point.
        for (int j = 3; j <= 6; j += 3)
        {
            for (i = 2; i <= 6; i += 2)
            {
                drawBoardGridMark(canvas, left + i * ValueMng.cellWidth, top + j * ValueMng.cellWidth, sx, sy, 3, paint);
            }
        }
        
        // Points on the edge files get marks only on the side facing the board: mode 2 (right
        // side) on file 0 and mode 1 (left side) on file 8.
        drawBoardGridMark(canvas, left, top + 3 * ValueMng.cellWidth, sx, sy, 2, paint);
        drawBoardGridMark(canvas, left, top + 6 * ValueMng.cellWidth, sx, sy, 2, paint);
        drawBoardGridMark(canvas, left + 8 * ValueMng.cellWidth, top + 3 * ValueMng.cellWidth, sx, sy, 1, paint);
        drawBoardGridMark(canvas, left + 8 * ValueMng.cellWidth, top + 6 * ValueMng.cellWidth, sx, sy, 1, paint);
        
        drawBoardGridMark(canvas, left + 1 * ValueMng.cellWidth, top + 2 * ValueMng.cellWidth, sx, sy, 3, paint);
        drawBoardGridMark(canvas, left + 7 * ValueMng.cellWidth, top + 2 * ValueMng.cellWidth, sx, sy, 3, paint);
        drawBoardGridMark(canvas, left + 1 * ValueMng.cellWidth, top + 7 * ValueMng.cellWidth, sx, sy, 3, paint);
        drawBoardGridMark(canvas, left + 7 * ValueMng.cellWidth, top + 7 * ValueMng.cellWidth, sx, sy, 3, paint);
    }

    /**
     * @description draw the corner marks around a grid point; bit 1 of mode draws the left side, bit 2 the right side.
     */
    private void drawBoardGridMark(Canvas canvas, float x, float y, float sx, float sy, int mode, Paint paint)
    {
        // Each side draws two L-shaped corners, one above and one below the point. With gap 11 and
        // a cell of 100, sx is 20 and sy is -20: the upper-left corner's horizontal arm runs from
        // x-31 to x-11 at y-11, and its vertical arm from y-31 to y-11.
        if ((mode & 1) != 0)
        {
            canvas.drawLine(x - gap - sx, y - gap, x - gap, y - gap, paint);
            canvas.drawLine(x - gap, y - gap + sy, x - gap, y - gap, paint);
            canvas.drawLine(x - gap - sx, y + gap, x - gap, y + gap, paint);
            canvas.drawLine(x - gap, y + gap - sy, x - gap, y + gap, paint);
        }
        
        if ((mode & 2) != 0)
        {
            canvas.drawLine(x + gap + sx, y - gap, x + gap, y - gap, paint);
            canvas.drawLine(x + gap, y - gap + sy, x + gap, y - gap, paint);
            canvas.drawLine(x + gap + sx, y + gap, x + gap, y + gap, paint);
            canvas.drawLine(x + gap, y + gap - sy, x + gap, y + gap, paint);
        }
    }  
    
    @Override
    public void updateGraphics()
    {
        loadImages();
    }

    @Override
    public void setFlip(boolean flip)
    {
        this.flip = flip;
    }

    // ///////////////
    // /// Private fields
    // ///////////////
    protected   Bitmap          bkImage;
    /**
     * null until the first loadImages, so the first call always loads.
     */
    private     Integer         loadedCellPref = null;
    private     boolean         flip = false;
    
    // Board grids.
    private static final float GridLineWidth = XqGraphicHelper.GridOffset * 2;
    /**
     * Both paints are built in the constructor and never replaced.
     */
    private final Paint shadowPaint;
    private final Paint blackPaint;
    
    /**
     * Board background resources.
     */
    private static int[] boardBkIds ={
    		R.drawable.wood,
    		R.drawable.metal,
    		R.drawable.marble,
    		R.drawable.wood2,
    		R.drawable.wood3,
    		
    	};
    
    /**
     * Distance in pixels between a grid point and the corner of its position mark.
     */
    private static final float gap = 11;
    /**
     * Base unit for the board's offsets: the frame padding (32), the grid offsets (16 and 20) and
     * the stroke width (8).
     */
    private static final int GridOffset=4;
}
