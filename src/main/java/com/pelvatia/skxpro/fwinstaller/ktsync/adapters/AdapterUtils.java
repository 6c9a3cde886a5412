/*
 * Pushes a new data list into whatever adapter a view already holds, so callers need not know the
 * adapter's type. Auto-complete views are refilled only when their adapter is an ArrayAdapter.
 * Recycler views are handled for the two adapter types in this package. Any other adapter, or
 * none, leaves the view unchanged.
 */
package com.pelvatia.skxpro.fwinstaller.ktsync.adapters;

import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class AdapterUtils {
    @SuppressWarnings("unchecked")
    public static void setAutoCompleteItems(
            AppCompatAutoCompleteTextView view, List data) {
        ListAdapter adapter = view.getAdapter();
        if (adapter != null && adapter instanceof ArrayAdapter) {
            ArrayAdapter arrayAdapter = (ArrayAdapter)adapter;
            // Clearing first makes the new list replace the old entries instead of being appended
            // to them.
            arrayAdapter.clear();
            arrayAdapter.addAll(data);
            arrayAdapter.notifyDataSetChanged();
        }
    }

    @SuppressWarnings("unchecked")
    public static void setRecyclerItems(
            RecyclerView view, List data) {
        RecyclerView.Adapter adapter = view.getAdapter();
        if (adapter != null) {
            if (adapter instanceof DeviceItemAdapter) {
                DeviceItemAdapter itemAdapter = (DeviceItemAdapter) adapter;
                itemAdapter.setItems(data);
            }
            else if (adapter instanceof ItemListAdapter) {
                ItemListAdapter listAdapter = (ItemListAdapter) adapter;
                listAdapter.setItems(data);
                if (listAdapter.getItemCount() > 0) {
                    // With ItemListAdapter the list scrolls to its last row after each update,
                    // which brings appended rows into view.
                    view.smoothScrollToPosition(listAdapter.getItemCount() - 1);
                }
            }
        }
    }
}
