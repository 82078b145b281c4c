/*
 * Shows a centred popup that invites another user to a friendly or correspondence game and then
 * waits for the answer. The inner fragment holds all the state: the chosen timer index, whether an
 * invite is pending, and the last duty. Pressing an invite button builds a REQUEST Cmd, sends it
 * through ChessMng and then redraws the fragment so that the choice buttons are hidden. The cancel
 * button sends a cancel request only while an invite is pending, and it closes the popup in every
 * case.
 */
package com.norleto.chessandroidlib.popups;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velberel.element.common.Cmd;
import com.velberel.element.common.CmdType;
import com.velberel.element.game.GameTimer;
import com.velberel.element.user.User;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.coc.ChessMng;
import com.norleto.chessandroidlib.coc.ValueMng;

public class PopupInvitePlaying extends PopupBaseFrag {
    public PopupInvitePlaying(User user) {
        // The size matches the donating popup: half the screen width by 40 percent of its height.
        // Right after super, the fragment is given a back reference to this popup through
        // getContentFrag.
        super(new ThePopupFrag(user), new Point((int)(ValueMng.getInstance().screenSize.x*0.5f), (int)(ValueMng.getInstance().screenSize.y*0.4f)),
                PointAnchor.Middle);
        ((ThePopupFrag)(getContentFrag())).theParent = this;
        clickOutsideToClose = false;
        bkProperty= PopupBkView.Property_WhiteBk| PopupBkView.Property_HalfTransOuterBk;
    }

    public static class ThePopupFrag extends Fragment {
        private View mainView;
        private PopupInvitePlaying theParent;
        private final User user;
        /**
         * Set to true once an invite is sent and never set back to false in this class. It gates
         * both the cancel request and the waiting layout.
         */
        private boolean waitingMode = false;
        private boolean invitingFriendly = true;
        /**
         * Index into the GameTimer values, which changeTimer keeps between 0 and the count minus
         * two. It is sent as gtr only with friendly invites.
         */
        private int gameTimerIdx = 0;
        /**
         * The last requested action, read by updateStatus to decide whether the timer labels are
         * hidden.
         */
        private Duty duty = Duty.invite_friendly;

        enum Duty{
            invite_friendly, invite_corr, cancel_inviting
        }

        public ThePopupFrag(User user) {
            this.user = user;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            mainView = inflater.inflate(R.layout.popup_invite_play, container, false);
            ((TextView)(mainView.findViewById(R.id.playerNameTextView))).setText(user.getName());
            final Button friendlyBtn = (Button) (mainView.findViewById(R.id.friendlyBtn));
            friendlyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    invite(Duty.invite_friendly);
                }
            });
            final Button playCorrBtn = (Button) (mainView.findViewById(R.id.playCorrBtn));
            playCorrBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    invite(Duty.invite_corr);
                }
            });
            Button friendlyTimerBtn0 = (Button) (mainView.findViewById(R.id.friendlyTimerBtn0));
            friendlyTimerBtn0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeTimer(-1);
                }
            });
            Button friendlyTimerBtn1 = (Button) (mainView.findViewById(R.id.friendlyTimerBtn1));
            friendlyTimerBtn1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeTimer(1);
                }
            });

            final Button cancelBtn = (Button) (mainView.findViewById(R.id.cancelBtn));
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The cancel request goes out first, and only if an invite is pending. The
                    // popup then closes either way.
                    invite(Duty.cancel_inviting);
                    closePopup();
                }
            });

            // Both updates run once at creation, so the timer label and the button states match
            // the initial fields before the first display.
            updateFriendlyGameTimer();
            updateStatus();

            return mainView;
        }

        /**
         * Clamps the new index to the range 0 to length minus 2, so the last GameTimer value can
         * never be chosen. For example, with 5 values, index 3 plus 1 stays 3, and 0 minus 1 stays
         * 0.
         */
        final void changeTimer(int add) {
            gameTimerIdx = Math.max(0, Math.min(gameTimerIdx +add, GameTimer.values().length - 2));
            updateFriendlyGameTimer();
        }

        private void updateFriendlyGameTimer() {
            TextView friendlyTimerTextView = ((TextView)(mainView.findViewById(R.id.friendlyTimerTextView)));

            friendlyTimerTextView.setText(GameTimer.get(gameTimerIdx).getName());
        }

        private void updateStatus() {
            final TextView gameTypeTextView = ((TextView)(mainView.findViewById(R.id.gameTypeTextView)));
            final Button friendlyBtn = ((Button)(mainView.findViewById(R.id.friendlyBtn)));
            final Button playCorrBtn = ((Button)(mainView.findViewById(R.id.playCorrBtn)));
            final Button friendlyTimerBtn0 = ((Button)(mainView.findViewById(R.id.friendlyTimerBtn0)));
            final Button friendlyTimerBtn1 = ((Button)(mainView.findViewById(R.id.friendlyTimerBtn1)));

            // INVISIBLE hides the choice and timer buttons while keeping their layout space, so
            // the rest of the popup does not shift.
            int toVisible = waitingMode ? View.INVISIBLE : View.VISIBLE;
            friendlyBtn.setVisibility(toVisible);
            playCorrBtn.setVisibility(toVisible);
            friendlyTimerBtn0.setVisibility(toVisible);
            friendlyTimerBtn1.setVisibility(toVisible);

            if (waitingMode) {
                gameTypeTextView.setText(invitingFriendly ? R.string.invite_play_friendly : R.string.invite_play_corr);
                gameTypeTextView.setVisibility(View.VISIBLE);

                // When the last duty is not a friendly invite, the timer caption and value are
                // hidden too. This matches invite, which sends gtr only for friendly games.
                if (duty != Duty.invite_friendly) {
                    final TextView friendlyTextView = ((TextView)(mainView.findViewById(R.id.friendlyTextView)));
                    final TextView friendlyTimerTextView = ((TextView)(mainView.findViewById(R.id.friendlyTimerTextView)));
                    friendlyTextView.setVisibility(View.INVISIBLE);
                    friendlyTimerTextView.setVisibility(View.INVISIBLE);
                }
            } else {
                gameTypeTextView.setVisibility(View.INVISIBLE);
                // The check uses the invited user, not the local player, and blocks correspondence
                // invites to guests.
                if (user.isGuest()) {
                    playCorrBtn.setEnabled(false);
                    playCorrBtn.setTextColor(Color.LTGRAY);
                    playCorrBtn.setText("Guest cannot play correspondence games");
                }
            }
        }


        /**
         * Stores the duty and invitingFriendly before anything else, so both change even when a
         * cancel returns early. A cancel with no pending invite sends nothing and skips
         * updateStatus. Otherwise the command carries rs=canc, or frd plus gtr for friendly games,
         * and every sent command also has prp=ivt and o set to the user's id. For example, a
         * friendly invite with gameTimerIdx 2 sends frd=true, gtr=2, prp=ivt and the id.
         */
        final void invite(Duty _duty) {
            duty = _duty;
            invitingFriendly = duty == Duty.invite_friendly;
            Cmd cmd = new Cmd(CmdType.REQUEST);
            if (duty == Duty.cancel_inviting) {
                if (!waitingMode) return;
                cmd.add("rs", "canc");
            } else {
                // Marking the invite as pending before sending is what lets a later cancel
                // through.
                waitingMode = true;
                cmd.add("frd", invitingFriendly);
                if (invitingFriendly) {
                    cmd.add("gtr", gameTimerIdx);
                }
            }
            cmd.add("prp", "ivt");
            cmd.add("o", user.getId());
            ChessMng.getInstance().sendToServer(cmd);

            updateStatus();
        }
    }

}
