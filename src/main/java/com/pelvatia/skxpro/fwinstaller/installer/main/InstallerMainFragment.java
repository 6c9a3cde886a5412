/*
 * Hosts the firmware menu: a grid of the view model's entries, an upgrade control and two mode
 * checkboxes, whose actions go to the host context when it implements InstallerMainListener.
 * onAttach stores the listener, onCreateView finds the views, and onActivityCreated fetches the
 * view model and builds the adapter. setupRecyclerView needs the view model, so it runs only after
 * the view model is fetched. Outside code pushes device state through applySettings, which updates
 * the shared entries in place and redraws them, while refreshMenu only redraws.
 */
package com.pelvatia.skxpro.fwinstaller.installer.main;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvatia.skxpro.fwinstaller.R;
import com.pelvatia.skxpro.fwinstaller.installer.firmware.FirmwareInfo;

import java.util.List;

public class InstallerMainFragment extends Fragment implements FirmwareMenuAdapter.MenuListener {
    private InstallerViewModel viewModel;
    private InstallerMainListener listener;
    private RecyclerView recyclerView;
    private CheckBox silentModeBox;
    private CheckBox hidModeBox;

    public interface InstallerMainListener {
        void onUpgradeRequested(List<FirmwareInfo> items);

        void onSilentModeToggled(boolean isChecked);

        void onHidModeToggled(boolean isChecked);
    }

    public static InstallerMainFragment newInstance() {
        return new InstallerMainFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ViewModelProviders.of(this) scopes the view model to this fragment, so the same entry
        // list survives configuration changes.
        this.viewModel = ViewModelProviders.of(this).get(InstallerViewModel.class);
        setupRecyclerView(getResources().getConfiguration().orientation);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Rebuilds the grid for the new orientation: landscape gives 2 columns and portrait gives
        // 1. A new adapter is made each time over the same view model list.
        setupRecyclerView(configuration.orientation);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement the interface leaves listener null, and then all three
        // callbacks below do nothing.
        if (context instanceof InstallerMainListener) {
            this.listener = (InstallerMainListener) context;
        }
    }

    private void setupRecyclerView(int orientation) {
        FirmwareMenuAdapter adapter = new FirmwareMenuAdapter(this.viewModel.getItems());
        adapter.setListener(this);

        // recyclerView is null when the layout has no view with that id, and then no layout
        // manager or adapter is attached.
        if (this.recyclerView != null) {
            this.recyclerView.setLayoutManager(new GridLayoutManager(getContext(),
                    (orientation == Configuration.ORIENTATION_LANDSCAPE) ? 2 : 1));
            this.recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_installer_main, container, false);

        this.recyclerView = view.findViewById(R.id.menu_recylcer_view);

        View upgradeView = view.findViewById(R.id.upgrade_view);
        if (upgradeView != null) {
            // The upgrade click hands over the view model's own list, whose selected flags were
            // set by the last applySettings call.
            upgradeView.setOnClickListener(l -> onUpgradeClicked(l));
        }

        // The settings and aging views are hidden each time the view is created.
        View settingView = view.findViewById(R.id.setting_view);
        if (settingView != null) {
            settingView.setVisibility(View.GONE);
        }

        View agingView = view.findViewById(R.id.aging_view);
        if (agingView != null) {
            agingView.setVisibility(View.GONE);
        }

        this.silentModeBox = view.findViewById(R.id.silent_mode_checkbox);
        if (this.silentModeBox != null) {
            this.silentModeBox.setOnCheckedChangeListener((l, check) -> onSilentModeChanged(l, check));
        }

        this.hidModeBox = view.findViewById(R.id.hid_checkbox);
        if (this.hidModeBox != null) {
            // The saved hid_mode argument is applied before the change listener is attached, so
            // restoring it does not fire onHidModeToggled. The silent checkbox gets no initial
            // state from the arguments.
            Bundle args = getArguments();
            if (args != null) {
                if (args.containsKey("hid_mode")) {
                    this.hidModeBox.setChecked(args.getBoolean("hid_mode", false));
                }
            }

            this.hidModeBox.setOnCheckedChangeListener((l, check) -> onHidModeChanged(l, check));
        }

        return view;
    }

    private void onUpgradeClicked(View view) {
        if (this.listener != null) {
            this.listener.onUpgradeRequested(this.viewModel.getItems());
        }
    }

    private void onSilentModeChanged(CompoundButton view, boolean isChecked) {
        if (this.listener != null) {
            this.listener.onSilentModeToggled(isChecked);
        }
    }

    private void onHidModeChanged(CompoundButton view, boolean isChecked) {
        if (this.listener != null) {
            this.listener.onHidModeToggled(isChecked);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference means any toggle or click that arrives after detach reaches
        // no listener.
        this.listener = null;
    }

    /**
     * Returns the view model's list itself, so later applySettings calls change what the caller
     * holds.
     */
    public List<FirmwareInfo> getMenuItems() {
        return this.viewModel.getItems();
    }

    /**
     * Needs onCreateView to have run. Before onActivityCreated there is no adapter, and the call
     * does nothing.
     */
    public void refreshMenu() {
        FirmwareMenuAdapter adapter = (FirmwareMenuAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns 0 on success, or -2 when the model is not recognised or the serial check fails. It
     * returns -1 when no adapter is attached yet, and in that case the entries are left unchanged.
     * The arguments pass straight through to updateItems in the same order.
     */
    public int applySettings(String product, String serial, String m285CurrentVersion, String m285Revision, String atmegaLocalVersion, String ccgLocalVersion, boolean connected, boolean agingMode, boolean queueEmpty) {
        int rc = -1;

        FirmwareMenuAdapter adapter = (FirmwareMenuAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            rc = this.viewModel.updateItems(product, serial, m285CurrentVersion, m285Revision, atmegaLocalVersion, ccgLocalVersion, connected, agingMode, queueEmpty);
            adapter.notifyDataSetChanged();
        } else {
            rc = -1;
        }

        return rc;
    }
}
