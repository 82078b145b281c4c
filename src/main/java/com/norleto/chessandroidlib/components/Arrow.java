/*
 * Shows an arrow built from a head, a body and an end view, and stretches only the body so that
 * the whole arrow spans a length the caller asks for. The layout is inflated in init;
 * setArrowLength and getButtonById then work on that view.
 */
package com.norleto.chessandroidlib.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.boardfrag.BasicFragment;

public class Arrow extends BasicFragment {
    protected void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.frag_arrow, container, false);
    }

    public void guiReady() {

    }

    public ImageButton getButtonById(int id) {
        return (ImageButton) mainView.findViewById(id);
    }

    public void setArrowLength(float arrowLength) {
        View arrowbodyView = mainView.findViewById(R.id.arrowbodyView);
        View arrowheadView = mainView.findViewById(R.id.arrowheadView);
        View arrowendView = mainView.findViewById(R.id.arrowendView);

        // The body takes whatever length the head and end views leave, floored at zero. For
        // example, 300 - 40 - 20 gives a body of 240, while 50 - 40 - 20 gives 0.
        float len = Math.max(0, arrowLength - arrowheadView.getWidth() - arrowendView.getWidth());
        ViewGroup.LayoutParams params = arrowbodyView.getLayoutParams();
        params.width = (int) len;
        arrowbodyView.setLayoutParams(params);
    }

}
