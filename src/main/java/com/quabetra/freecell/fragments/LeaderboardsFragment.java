/*
 * Shows a one-button message dialog saying leaderboards are unavailable, using the generic message
 * layout. It fills the title and text, wires the first button to close the dialog and hides the
 * second. Once the activity exists, it sizes the dialog window and makes the window background
 * transparent.
 */
package com.quabetra.freecell.fragments;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quabetra.freecell.R;
import com.quabetra.freecell.Utils;

/**
 * The leaderboard service is not part of this build: this dialog says so.
 */
public class LeaderboardsFragment extends BaseDialogFragment<BaseDialogFragment.NoInterface> {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_message, container);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.leaderboards_title);
        ((TextView) view.findViewById(R.id.message)).setText(R.string.leaderboards_unavailable);
        // dismissAllowingStateLoss still closes the dialog after the activity's state has been
        // saved, where a plain dismiss would throw.
        view.findViewById(R.id.button1).setOnClickListener(v -> dismissAllowingStateLoss());
        view.findViewById(R.id.button2).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().setLayout(Utils.getDIP(320), Utils.getDIP(258));
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
