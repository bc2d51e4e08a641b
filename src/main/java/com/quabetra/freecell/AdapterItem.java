/*
 * Contract for list entries that build or reuse their own row view.
 */
package com.quabetra.freecell;

import android.view.View;
import android.view.ViewGroup;

public interface AdapterItem {
    public View getView(View convertView, ViewGroup parent);
}
