package com.norleto.chessandroidlib.popups.dialogs.maillog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velberel.net.client.ClientGame;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.coc.GuiLib;
import com.norleto.chessandroidlib.games.AndroidGameMng;
import com.norleto.chessandroidlib.popups.dialogs.DialogBaseInfo;

import java.util.List;

/**
 * Turns PlayLog rows into list items that show both players, the result, the length, the date, the
 * timer settings and the like state. Rows come from its own tableData list, not from
 * ArrayAdapter's internal list; getCount and getItem read it, and DialogLogs swaps it through
 * setTableData. A share button is shown only to a signed-in, non-guest player who has a clan. Each
 * bind stores the row position in the button's tag, which the click listener uses to find the
 * game.
 */
public class LogAdaptor extends ArrayAdapter<DialogBaseInfo.PlayLog> {

    /**
     * Row 0 holds the white player's view ids and row 1 the black player's, in the order
     * GuiLib.setUser reads them. The fifth and sixth entries are -1 in both rows.
     */
    private static final int[][] viewIds = new int[][] {
        {R.id.logBadge00, R.id.logBadgeNum00, R.id.logBadge01, R.id.logBadgeNum01, -1, -1, R.id.logPlayerName0, R.id.logClanLayout0, R.id.logClanBadge0, R.id.logClanName0},
        {R.id.logBadge10, R.id.logBadgeNum10, R.id.logBadge11, R.id.logBadgeNum11, -1, -1, R.id.logPlayerName1, R.id.logClanLayout1, R.id.logClanBadge1, R.id.logClanName1}
    };
    private final Context context;
    private List<DialogBaseInfo.PlayLog> tableData;

    /**
     * Only the reference is swapped; the caller must refresh the list afterwards, as DialogLogs
     * does.
     */
    public void setTableData(List<DialogBaseInfo.PlayLog> tableData) {
        this.tableData = tableData;
    }

    public LogAdaptor(Context context, List<DialogBaseInfo.PlayLog> tableData) {
        super(context, R.layout.rowmenu_chat);
        this.context = context;
        this.tableData = tableData;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Rows inflate R.layout.rowlog, whatever layout id was passed to the superclass
            // constructor.
            convertView = inflater.inflate(R.layout.rowlog, parent, false);

            Button logShareButton = (Button)convertView.findViewById(R.id.logShareButton);
            // Whether the share button shows is decided only when a row view is first inflated.
            // Recycled rows keep that choice even if the player's state changes later.
            if (AndroidGameMng.getInstance().me==null||
                AndroidGameMng.getInstance().me.isGuest()||
                AndroidGameMng.getInstance().me.getClan()==null ) {
                logShareButton.setVisibility(View.GONE);
            }
            else
            {
                // The listener is attached once per inflated view. Because views are recycled, it
                // reads the row from the button's tag at click time instead of capturing position.
                logShareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Integer row = (Integer)v.getTag();
                        final DialogBaseInfo.PlayLog playLog = LogAdaptor.this.getItem(row);
                        if (playLog != null && playLog.getId() != null) {
                            BasicActivity.getInstance().shareGameAlert(playLog.getId().intValue());
                        }
                    }
                });
                logShareButton.setVisibility(View.VISIBLE);
            }
        }

        DialogBaseInfo.PlayLog playLog = getItem(position);

        GuiLib.setUser(playLog.whiteUser, convertView, viewIds[0], GuiLib.UserPurpose.ME);
        GuiLib.setUser(playLog.blackUser, convertView, viewIds[1], GuiLib.UserPurpose.ME);

        TextView orderTextView = (TextView)convertView.findViewById(R.id.logOrderTextView);
        // The order number is 1-based: position 0 shows "1".
        orderTextView.setText("" + (position+1));

        TextView resultTextView = (TextView)convertView.findViewById(R.id.logResultTextView);
        resultTextView.setText("" + playLog.result);

        TextView lengthTextView = (TextView)convertView.findViewById(R.id.logLengthTextView);
        // The time length is formatted by ClientGame and followed by the move count, for example
        // "…, #42" when movelen is 42.
        lengthTextView.setText(ClientGame.secondToGameMoveTimerString(playLog.timelen) + ", #" + playLog.movelen);

        TextView dateTextView = (TextView)convertView.findViewById(R.id.logDateTextView);
        dateTextView.setText("" + playLog.date);

        TextView timerTextView = (TextView)convertView.findViewById(R.id.logTimerTextView);
        // The game time and the per-move time are shown on two lines, split by " /" and a newline.
        timerTextView.setText(GuiLib.secondToGameTimerString(playLog.gametimer.getGameTime()) + " /\n" +
            GuiLib.secondToGameTimerString(playLog.gametimer.getMoveTime()));

        TextView likeCountTextView = (TextView)convertView.findViewById(R.id.logLikeCountTextView);
        likeCountTextView.setText("" + playLog.likeCount);

        ImageView likeImageView = (ImageView)convertView.findViewById(R.id.logLikeImageView);
        likeImageView.setImageResource(playLog.liked ? R.drawable.like_d : R.drawable.like);

        if (AndroidGameMng.getInstance().me!=null&&
            !AndroidGameMng.getInstance().me.isGuest()&&
            AndroidGameMng.getInstance().me.getClan() != null) {
            View logShareButton = convertView.findViewById(R.id.logShareButton);
            // The tag is refreshed on every bind, so a recycled view's button points to its new
            // row. This only happens under the same condition that made the button visible.
            logShareButton.setTag(Integer.valueOf(position));
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return tableData.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public DialogBaseInfo.PlayLog getItem(int position) {
        // Out-of-range positions give null instead of throwing, which the share listener checks
        // before using the result.
        if (position < 0 || position >= tableData.size()) return null;
        return tableData.get(position);
    }

}
