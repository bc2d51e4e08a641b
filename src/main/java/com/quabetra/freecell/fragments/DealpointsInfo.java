/*
 * Shows a popup with the score breakdown of the active game taken from GameCache. The rows are the
 * total dealpoints, a base of 520 per deck, the undo and restart penalties, and the time and moves
 * bonuses, each shown as a plain integer. It uses no listener interface and only sizes its window
 * by layout class.
 */
package com.quabetra.freecell.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quabetra.freecell.R;
import com.quabetra.freecell.Utils;
import com.quabetra.freecell.data.GameCache;
import com.quabetra.freecell.game.Game;

public class DealpointsInfo extends BaseDialogFragment<BaseDialogFragment.NoInterface> {

    //==================================================================================
    // Public Methods
    //==================================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View frame = inflater.inflate(R.layout.dialog_dealpoints_info, container);
        // Requires an active game, since g is used without a null check.
        Game g = GameCache.getInstance().getActiveGame();

        TextView tv = (TextView)frame.findViewById(R.id.total_text);
        tv.setText(Integer.toString(g.getDealpoints()));

        tv = (TextView)frame.findViewById(R.id.row1_text);
        // The base row is computed here as 520 per deck rather than read from the game, so 2 decks
        // show 1040.
        tv.setText(Integer.toString(g.getNumDecks() * 520));

        tv = (TextView)frame.findViewById(R.id.row2_text);
        tv.setText(Integer.toString(g.getUndoPenalty()));

        tv = (TextView)frame.findViewById(R.id.row3_text);
        tv.setText(Integer.toString(g.getRestartPenalty()));

        tv = (TextView)frame.findViewById(R.id.row4_text);
        tv.setText(Integer.toString(g.getTimeBonus()));

        tv = (TextView)frame.findViewById(R.id.row5_text);
        tv.setText(Integer.toString(g.getMovesBonus()));

        return frame;
    }

    //==================================================================================
    // Overrides
    //==================================================================================

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Sizes are in dp: 300x376 by default and 380x462 on a tablet. Tablet is checked first,
        // and the large-layout branch repeats the default values, so large non-tablet screens
        // match phones.
        int w = Utils.getDIP(300);
        int h = Utils.getDIP(376);

        if (Utils.isTabletLayout()) {
            w = Utils.getDIP(380);
            h = Utils.getDIP(462);
        }
        else if (Utils.isLargeLayout()) {
            w = Utils.getDIP(300);
            h = Utils.getDIP(376);
        }

        getDialog().getWindow().setLayout(w, h);
        // Cancelable by back or by touching outside the dialog; this class does not override
        // onDismiss.
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().setCancelable(true);
    }
}
