/*
 * Shows DeviceItem rows in a RecyclerView and reports a tapped row to one listener. The list given
 * to setItems is read directly on every bind. Each holder binds its item for display and also
 * remembers it, so its click handler can pass that exact item on.
 */
package com.pelvatia.skxpro.fwinstaller.ktsync.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvatia.skxpro.fwinstaller.R;
import com.pelvatia.skxpro.fwinstaller.binding.DetailBaseBinding;
import com.pelvatia.skxpro.fwinstaller.ktsync.items.DeviceItem;

import java.util.List;

public class DeviceItemAdapter extends RecyclerView.Adapter<DeviceItemAdapter.DeviceViewHolder> {

    private OnItemClickListener clickListener;
    private List<DeviceItem> items;

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        DeviceItem item = items.get(position);
        holder.binding.setItem(item);
        // Holders are recycled across positions, so the click target must be refreshed on every
        // bind, not only when the holder is created.
        holder.bind(item);
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_device_item_view, parent, false);
        return new DeviceViewHolder(itemView, clickListener);
    }

    /**
     * Set before the list is shown; each holder keeps the listener it was created with.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Keeps the caller's list itself, so later edits to it show up on the next bind; null throws.
     * The new list may differ in every row, so all rows are refreshed.
     */
    public void setItems(List<DeviceItem> items) {
        this.items = items;
        if (items.size() > 0) {
            notifyDataSetChanged();
        }
        else {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        // Before the first setItems call the list is null, which counts as zero rows.
        return items != null ? items.size() : 0;
    }

    public interface OnItemClickListener {
        void onItemSelected(DeviceItem item);
    }

    public static final class DeviceViewHolder extends RecyclerView.ViewHolder {
        DetailBaseBinding binding;
        private DeviceItem item;
        private OnItemClickListener clickListener;

        public DeviceViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            binding = (DetailBaseBinding) DataBindingUtil.bind(itemView);
            this.clickListener = listener;
            // Clicks are taken from the item_layout child, not the whole row view. Before the
            // first bind the reported item is null.
            itemView.findViewById(R.id.item_layout).setOnClickListener(this::onItemClick);
        }

        private void onItemClick(View view) {
            if (clickListener != null)
                clickListener.onItemSelected(item);
        }

        public void bind(DeviceItem item) {
            this.item = item;
        }
    }

}
