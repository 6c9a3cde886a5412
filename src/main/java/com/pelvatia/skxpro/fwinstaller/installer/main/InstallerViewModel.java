/*
 * Holds three firmware menu entries that are built once and then updated in place by updateItems
 * from the device state. updateItems picks a firmware file set from the product model and an
 * alternating index. It then fills each entry's versions, file name, verified flag and reboot
 * timeout, and selects the entries that need an update. The fragment and adapter both read this
 * same list. The names given in the constructor must match the switch cases in updateItems
 * exactly.
 */
package com.pelvatia.skxpro.fwinstaller.installer.main;

import androidx.lifecycle.ViewModel;

import com.pelvatia.skxpro.fwinstaller.R;
import com.pelvatia.skxpro.fwinstaller.installer.FirmwareConfig;
import com.pelvatia.skxpro.fwinstaller.installer.firmware.FirmwareInfo;
import com.pelvatia.skxpro.fwinstaller.installer.version.VersionChecker;
import com.pelvatia.skxpro.fwinstaller.ktsync.file.ProductTypeMatcher;

import java.util.ArrayList;
import java.util.List;

public class InstallerViewModel extends ViewModel {
    /**
     * Starts at 1, so the first lookup uses index 1. It keeps its value across calls.
     */
    private int variant = 1;
    private List<FirmwareInfo> menuItems;

    /**
     * All entries start disabled and unselected, with every version and file name empty. Both
     * adapter lines therefore come out as "", and the current line is hidden.
     */
    public InstallerViewModel() {
        this.menuItems = new ArrayList<>();

        FirmwareInfo skx = new FirmwareInfo("SKX");
        skx.setPriority(1);
        skx.setEnabled(false);
        skx.setSelected(false);
        // Each entry gets a pair of drawable resources. Which one getIcon returns is decided by
        // FirmwareInfo.
        skx.setIcons(R.drawable.skx_green, R.drawable.skx_gray);

        skx.setLocalVersion("");
        skx.setCurrentVersion("");
        skx.setRemoteVersion("");
        skx.setNewVersion("");
        skx.setFileName("");
        this.menuItems.add(skx);

        FirmwareInfo atmega = new FirmwareInfo("SKX Interface");
        atmega.setPriority(2);
        atmega.setEnabled(false);
        atmega.setSelected(false);
        atmega.setIcons(R.drawable.interface_green, R.drawable.interface_gray);

        atmega.setLocalVersion("");
        atmega.setCurrentVersion("");
        atmega.setRemoteVersion("");
        atmega.setNewVersion("");
        atmega.setFileName("");
        this.menuItems.add(atmega);

        FirmwareInfo ccg1 = new FirmwareInfo("SKX Power Delivery");
        ccg1.setPriority(3);
        ccg1.setEnabled(false);
        ccg1.setSelected(false);
        ccg1.setIcons(R.drawable.power_green, R.drawable.power_gray);

        ccg1.setLocalVersion("");
        ccg1.setCurrentVersion("");
        ccg1.setRemoteVersion("");
        ccg1.setNewVersion("");
        ccg1.setFileName("");
        this.menuItems.add(ccg1);
    }

    public List<FirmwareInfo> getItems() {
        return this.menuItems;
    }

    public int updateItems(String model, String serial, String m285CurrentVersion, String m285Revision, String atmegaLocalVersion, String ccgLocalVersion, boolean connected, boolean agingMode, boolean queueEmpty) {
        // Every branch below sets rc to 0 or -2, so -1 is never returned from this method.
        int rc = -1;

        // variant % 2 picks one of the two firmware sets
        if (connected) {
            // With agingMode on, each connection moves to the other set: 1 gives index 1, then
            // 2 gives index 0, then 3 gives index 1. With agingMode off, variant resets to 1.
            this.variant = (agingMode) ? (this.variant + 1) : 1;
        }

        // These stay empty unless a model branch fills them.
        String m285CurrentFileVersion = "";
        String m285CurrentFile = "";
        String atmegaCurrentFile = "";
        String ccg1CurrentFile = "";
        String m285CurrentFileRevision = "";
        String atmegaCurrentFileVersion = "";
        String ccg1CurrentFileVersion = "";

        // Base models read the B tables and the two variant kinds read the unsuffixed tables.
        // Any other model gives rc -2.
        if (ProductTypeMatcher.isBaseModel(model)) {
            // Every table is read at variant % 2, so each one needs at least two entries.
            ccg1CurrentFile = FirmwareConfig.ccg2FirmwareFilesB[(this.variant % 2)];
            ccg1CurrentFileVersion = FirmwareConfig.ccg2FirmwareIdsB[(this.variant % 2)];
            atmegaCurrentFile = FirmwareConfig.atmega5147Files[(this.variant % 2)];
            atmegaCurrentFileVersion = FirmwareConfig.atmega5147Ids[(this.variant % 2)];
            m285CurrentFile = FirmwareConfig.m285FirmwareFilesB[(this.variant % 2)];
            m285CurrentFileVersion = FirmwareConfig.m285VersionsB[(this.variant % 2)];
            m285CurrentFileRevision = FirmwareConfig.m285RevisionsB[(this.variant % 2)];

            // An IndexOutOfBoundsException or NumberFormatException raised during the serial check
            // gives rc -2. The block below then clears every table value, even though the tables
            // were already read.
            try {
                // Only the Power Delivery entries switch to the ccg2_0311 tables when the version
                // matches. The other fields keep the values picked above.
                if (VersionChecker.matchesSerial(serial)) {
                    ccg1CurrentFile = FirmwareConfig.ccg2_0311Files[(this.variant % 2)];
                    ccg1CurrentFileVersion = FirmwareConfig.ccg2_0311Ids[(this.variant % 2)];
                }

                rc = 0;
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                e.printStackTrace();
                rc = -2;
            }
        } else if (ProductTypeMatcher.isVariantModel(model) || ProductTypeMatcher.isOtherVariantModel(model)) {
            ccg1CurrentFile = FirmwareConfig.ccg2FirmwareFiles[(this.variant % 2)];
            ccg1CurrentFileVersion = FirmwareConfig.ccg2FirmwareIds[(this.variant % 2)];
            atmegaCurrentFile = FirmwareConfig.atmegaFirmwareFiles[(this.variant % 2)];
            atmegaCurrentFileVersion = FirmwareConfig.atmegaFirmwareIds[(this.variant % 2)];
            m285CurrentFile = FirmwareConfig.m285FirmwareFiles[(this.variant % 2)];
            m285CurrentFileVersion = FirmwareConfig.m285Versions[(this.variant % 2)];
            m285CurrentFileRevision = FirmwareConfig.m285Revisions[(this.variant % 2)];

            try {
                // The variant kinds check matchesAltSerial instead, but a match swaps in the same
                // ccg2_0311 tables for the Power Delivery pair.
                if (VersionChecker.matchesAltSerial(serial)) {
                    ccg1CurrentFile = FirmwareConfig.ccg2_0311Files[(this.variant % 2)];
                    ccg1CurrentFileVersion = FirmwareConfig.ccg2_0311Ids[(this.variant % 2)];
                }

                rc = 0;
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                e.printStackTrace();
                rc = -2;
            }
        } else {
            rc = -2;
        }

        // On any failure every file field is emptied. Empty file names then keep every row
        // unselected.
        if (rc != 0) {
            m285CurrentFile = "";
            m285CurrentFileRevision = "";
            m285CurrentFileVersion = "";
            ccg1CurrentFile = "";
            atmegaCurrentFile = "";
            ccg1CurrentFileVersion = "";
            atmegaCurrentFileVersion = "";
        }

        // Entries are changed in place, and these are the objects the adapter shows, so the caller
        // must notify the adapter afterwards.
        for (FirmwareInfo item : this.menuItems) {
            String name = item.getName();

            // Reset for each entry. An entry whose name matches no case ends with empty strings,
            // unverified and timeout 0, and it stays unselected because its file name is empty.
            String currentFile = "";
            String remoteFileVersion = "";
            String newVersion = "";
            String installedVersion = "";
            String currentVersion = "";
            boolean verified = false;
            int rebootTimeout = 0;

            // A switch on a String throws NullPointerException for a null name.
            switch (name) {
                case "SKX":
                    // The device's version becomes the local version and its revision becomes the
                    // current version. For example, "1.0" and "r2" show in the adapter as "1.0
                    // r2".
                    installedVersion = m285CurrentVersion;
                    currentVersion = m285Revision;
                    // The m285Versions entry becomes the remote version and the m285Revisions entry
                    // becomes the new version.
                    remoteFileVersion = m285CurrentFileVersion;
                    newVersion = m285CurrentFileRevision;
                    currentFile = m285CurrentFile;
                    verified = true;
                    break;
                case "SKX Interface":
                    // The Interface row gets no current version, stays unverified and keeps timeout
                    // 0.
                    installedVersion = atmegaLocalVersion;
                    remoteFileVersion = atmegaCurrentFileVersion;
                    currentFile = atmegaCurrentFile;
                    break;
                case "SKX Power Delivery":
                    installedVersion = ccgLocalVersion;
                    remoteFileVersion = ccg1CurrentFileVersion;
                    currentFile = ccg1CurrentFile;
                    verified = true;
                    // Only the Power Delivery entry gets a non-zero reboot timeout.
                    rebootTimeout = 10000;
                    break;
            }

            // These are written even when rc is not 0. A failed call still shows the device's own
            // versions, but the remote version, new version and file name are empty.
            item.setLocalVersion(installedVersion);
            item.setCurrentVersion(currentVersion);
            item.setRemoteVersion(remoteFileVersion);
            item.setNewVersion(newVersion);
            item.setFileName(currentFile);
            // A call with connected false deselects every row. A row is selected only when
            // it reports itself newer and has a file name.
            item.setSelected((connected && item.isNewer()) && !currentFile.isEmpty());
            // The verified flag and timeout depend only on the entry name, not on rc.
            item.setVerified(verified);
            item.setRebootTimeout(rebootTimeout);
        }

        return rc;
    }
}
