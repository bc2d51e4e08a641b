package com.quabetra.freecell.fragments;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

/**
 * androidx's DialogFragment with the host lookup the dialogs use.
 */
public class DialogFragment extends androidx.fragment.app.DialogFragment {

    /**
     * The hosting activity, or null while the fragment is not attached.
     */
    @Nullable
    public final FragmentActivity getLifecycleActivity() {
        return getActivity();
    }
}
