/*
 * Binds a list of firmware entries to recycler rows, each inflated from one layout. Each row shows
 * the entry's icon, a current line joined from its local and current versions, and a new line
 * joined from its new and remote versions. The checkbox and download button are hidden on every
 * bind. The adapter keeps the list reference it was given, so the caller changes that list and
 * then calls notifyDataSetChanged to redraw.
 */
package com.pelvatia.skxpro.fwinstaller.installer.main;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvatia.skxpro.fwinstaller.R;
import com.pelvatia.skxpro.fwinstaller.installer.firmware.FirmwareInfo;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class FirmwareMenuAdapter extends RecyclerView.Adapter<FirmwareMenuAdapter.MenuViewHolder> {
    private WeakReference<MenuListener> listener = new WeakReference<MenuListener>(null);
    private List<FirmwareInfo> items;

    public interface MenuListener {

    }

    public FirmwareMenuAdapter(List<FirmwareInfo> items) {

        this.items = items;
    }

    @Override
    public void onBindViewHolder(MenuViewHolder menuViewHolder, int position) {
        // position ranges over 0 to getItemCount() - 1, so items is non-null here because a null
        // list reports zero rows.
        FirmwareInfo item = this.items.get(position);
        String current;
        String installed;
        // For example, local "1.2" and a null current version give "1.2 ", trimmed to "1.2". Empty
        // values on both sides give " ", trimmed to "", which hides the view below.
        // getLocalVersion is not passed through Objects.toString, so a null there is printed as
        // "null" by %s.
        current = String.format(Locale.ENGLISH, "%s%s%s", item.getLocalVersion(), " ", Objects.toString(item.getCurrentVersion(), "")).trim();

        // The order is new version then remote version, the reverse of the current line. Only the
        // new version is null-guarded.
        installed = String.format(Locale.ENGLISH, "%s%s%s", Objects.toString(item.getNewVersion(), ""), " ", item.getRemoteVersion()).trim();

        // findViewById gives null when the layout lacks that id, so each view is checked before
        // use.
        if (menuViewHolder.checkBox != null) {
            menuViewHolder.checkBox.setVisibility(View.GONE);
        }

        if (menuViewHolder.icon != null) {
            // getIcon is used as a drawable resource id.
            menuViewHolder.icon.setImageResource(item.getIcon());
        }

        // The current text is written only when the title view also exists. An empty string hides
        // the view, so an entry with no local or current version shows no current line.
        if (menuViewHolder.titleView != null && menuViewHolder.currentTextView != null) {
            menuViewHolder.currentTextView.setText(current);
            if (current.isEmpty()) {
                menuViewHolder.currentTextView.setVisibility(View.GONE);
            } else {
                menuViewHolder.currentTextView.setVisibility(View.VISIBLE);
            }
        }

        if (menuViewHolder.newTextView != null) {
            menuViewHolder.newTextView.setText(installed);
        }

        if (menuViewHolder.downloadButton != null) {
            menuViewHolder.downloadButton.setVisibility(View.GONE);
        }
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.firmware_menu_view, viewGroup, false);
        return new MenuViewHolder(view);
    }

    public void setListener(MenuListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so onBindViewHolder never reads it.
        return (this.items != null) ? this.items.size() : 0;
    }

    /**
     * Looks up each row view once per inflated layout, so every later bind reuses the same
     * references.
     */
    static class MenuViewHolder extends RecyclerView.ViewHolder {
        private CheckBox checkBox;
        private ImageView icon;
        private TextView titleView;
        private TextView currentTextView;
        private TextView newTextView;
        private Button downloadButton;

        MenuViewHolder(View itemView) {
            super(itemView);
            this.checkBox = itemView.findViewById(R.id.menu_checkbox);
            this.icon = itemView.findViewById(R.id.menu_image_view);
            this.titleView = itemView.findViewById(R.id.menu_current_title_view);
            this.currentTextView = itemView.findViewById(R.id.menu_current_text_view);
            this.newTextView = itemView.findViewById(R.id.menu_new_text_view);
            this.downloadButton = itemView.findViewById(R.id.menu_download_button);
        }
    }
}
