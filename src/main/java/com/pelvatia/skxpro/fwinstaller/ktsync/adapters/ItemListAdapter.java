/*
 * Shows TextItem rows in a RecyclerView from the adapter's own copy of the list, which starts
 * empty and is never null. setItems treats a longer list as the old one with entries appended, so
 * it copies only the new tail and announces an insert. Any other size replaces everything.
 */
package com.pelvatia.skxpro.fwinstaller.ktsync.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvatia.skxpro.fwinstaller.R;
import com.pelvatia.skxpro.fwinstaller.binding.TextBaseBinding;
import com.pelvatia.skxpro.fwinstaller.ktsync.items.TextItem;

import java.util.ArrayList;
import java.util.List;

public class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ItemViewHolder> {

    private List<TextItem> items = new ArrayList<>();

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        TextItem item = items.get(position);
        holder.binding.setItem(item);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_view, parent, false);
        return new ItemViewHolder(itemView);
    }

    public void setItems(List<TextItem> items) {
        int oldCount = this.items.size();
        int newCount = items.size();
        if (oldCount < newCount) {
            // Example: with 3 rows held and 5 passed, the passed entries at 3 and 4 are copied,
            // then 2 rows are reported inserted at position 3. The 3 held rows are kept without
            // being compared.
            for (int ix = 0; ix < (newCount - oldCount); ++ix) {
                this.items.add(items.get(oldCount + ix));
            }
            notifyItemRangeInserted(oldCount, (newCount - oldCount));
        }
        else {
            // An equal or shorter list, including an empty one, rebuilds the copy and refreshes
            // all rows.
            this.items.clear();
            if (newCount > 0) {
                this.items.addAll(items);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public static final class ItemViewHolder extends RecyclerView.ViewHolder {
        TextBaseBinding binding;

        public ItemViewHolder(View itemView) {
            super(itemView);
            binding = (TextBaseBinding) DataBindingUtil.bind(itemView);
        }
    }

}
