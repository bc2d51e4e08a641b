/*
 * List adapter whose rows all come from mItems: count and item read that list, and a row's id is
 * its position. Subclasses fill the list in update(); clear() empties it without notifying the
 * list.
 */
package com.quabetra.freecell.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * List adapter over a plain list of row objects. Subclasses fill mItems in update().
 */
public abstract class AbsBaseAdapter extends BaseAdapter {

    protected ArrayList<Object> mItems = new ArrayList<>();

    public abstract void update();

    public abstract String TAG();

    public void clear() {
        mItems.clear();
    }

    public void setListView(ListView listView) {
        listView.setAdapter(this);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever rows are added or removed.
        return position;
    }

    /**
     * Rows that build no view of their own show as an empty row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is returned unchanged.
        return convertView != null ? convertView : new View(parent.getContext());
    }
}
