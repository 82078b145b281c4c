/*
 * Shows a centred popup that lets the local player give coins to another user. The outer class
 * only sets the size, anchor, background and outside-tap behaviour, while the inner fragment
 * inflates the layout, shows the receiver's name and wires two donate buttons and a cancel button.
 * A donate press checks for a local player and a sufficient coin balance before ChessMng is asked
 * to send the donation.
 */
package com.norleto.chessandroidlib.popups;

import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velberel.element.user.User;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.coc.ChessMng;
import com.norleto.chessandroidlib.coc.ValueMng;
import com.norleto.chessandroidlib.games.AndroidGameMng;

public class PopupDonating extends PopupBaseFrag {
    public PopupDonating (User donateToUser) {
        // The popup is half the screen width by 40 percent of its height. For example, a 1080x1920
        // screen gives 540x768, centred by the Middle anchor.
        super(new ThePopupFrag(donateToUser), new Point((int)(ValueMng.getInstance().screenSize.x*0.5f), (int)(ValueMng.getInstance().screenSize.y*0.4f)),
                PointAnchor.Middle);
        // Taps outside the popup do not close it. The flags below combine a white panel with a
        // half-transparent outer backdrop.
        clickOutsideToClose = false;
        bkProperty= PopupBkView.Property_WhiteBk| PopupBkView.Property_HalfTransOuterBk;
    }

    public static class ThePopupFrag extends Fragment {
        /**
         * The receiver of the donation, whose name is shown and who is passed on to ChessMng.
         */
        User donateToUser;
        public ThePopupFrag(User donateToUser) {
            this.donateToUser = donateToUser;
        }

        View mainView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            mainView = inflater.inflate(R.layout.popup_donating, container, false);
            TextView receiverTextView = ((TextView) (mainView.findViewById(R.id.receiverTextView)));
            receiverTextView.setText(donateToUser.getName());
            Button donateBtn0 = (Button) (mainView.findViewById(R.id.donateBtn0));
            donateBtn0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // donateBtn0 sends 1 coin and donateBtn1 sends 5.
                    donate(1);
                }
            });
            Button donateBtn1 = (Button) (mainView.findViewById(R.id.donateBtn1));
            donateBtn1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    donate(5);
                }
            });
            Button cancelBtn = (Button) (mainView.findViewById(R.id.cancelBtn));
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closePopup();
                }
            });

            return mainView;
        }

        /**
         * Returns silently when AndroidGameMng has no local player. When alertIfNotEnoughCoins
         * returns true, the popup closes and no request is sent. Otherwise the donation request
         * goes to ChessMng and the popup stays open.
         */
        final void donate(int coins) {
            if(AndroidGameMng.getInstance().me == null) return;
            if(BasicActivity.getInstance().alertIfNotEnoughCoins(coins)) {
                closePopup();
                return;
            }
            ChessMng.getInstance().requestDonateCoin(donateToUser, coins);
        }

    }

}
