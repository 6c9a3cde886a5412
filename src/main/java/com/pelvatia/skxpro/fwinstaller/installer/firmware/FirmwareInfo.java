/*
 * Holds one firmware entry for the installer: its name, four version strings, file name, reboot
 * timeout, transfer time, selection, verification and priority. The version setters trim their
 * input and store "" for null, and isNewer decides whether an update applies by comparing those
 * strings as plain text. getIcon picks one of the two icon ids set through setIcons according to
 * the selected flag.
 */
package com.pelvatia.skxpro.fwinstaller.installer.firmware;

public class FirmwareInfo {
    private String name;
    private String newVersion;
    private String currentVersion;
    private String localVersion;
    private String remoteVersion;
    private String fileName;
    private int rebootTimeout;
    private long transferTime;
    private boolean selected; // true (selectedIcon), false (unselectedIcon)
    private boolean verified;
    private boolean enabled;
    private int priority;

    private int selectedIcon;
    private int unselectedIcon;

    /**
     * A null name becomes "". Local, remote and fileName start empty so the remote/local branch of
     * isNewer never sees null; newVersion and currentVersion stay null until set.
     */
    public FirmwareInfo(String name) {
        this.name = null != name ? name : "";
        localVersion = "";
        remoteVersion = "";
        fileName = "";
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public String getLocalVersion() {
        return localVersion;
    }

    public long getTransferTime() {
        return transferTime;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Both icons are 0 until setIcons is called.
     */
    public int getIcon() {
        return selected ? selectedIcon : unselectedIcon;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public String getRemoteVersion() {
        return remoteVersion;
    }

    public int getPriority() {
        return priority;
    }

    public int getRebootTimeout() {
        return rebootTimeout;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isVerified() {
        return verified;
    }

    /**
     * Uses String.compareTo, so ordering is by character, not by number: "1.10" against "1.9"
     * meets '1' before '9' and is not newer. A non-empty newVersion is checked against
     * currentVersion, which must already be set since it is trimmed here; otherwise remoteVersion
     * is checked against localVersion, and two empty strings give 0, so false.
     */
    public boolean isNewer() {
        int compare;
        if (newVersion != null && !newVersion.isEmpty()) {
            compare = newVersion.compareTo(currentVersion.trim());
        } else {
            compare = remoteVersion.compareTo(localVersion.trim());
        }
        return (compare > 0);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setCurrentVersion(String version) {
        // Trims on store, so " 2.0 " and "2.0" compare equal in isNewer; null becomes "".
        this.currentVersion = version != null ? version.trim() : "";
    }

    public void setLocalVersion(String version) {
        this.localVersion = version != null ? version.trim() : "";
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setTransferTime(long transferTime) {
        this.transferTime = transferTime;
    }

    /**
     * Stored as given, with no trimming and no null check, unlike the version setters.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setIcons(int selectedIcon, int unselectedIcon) {
        this.selectedIcon = selectedIcon;
        this.unselectedIcon = unselectedIcon;
    }

    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion != null ? newVersion.trim() : "";
    }

    public void setRemoteVersion(String version) {
        this.remoteVersion = version != null ? version.trim() : "";
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setRebootTimeout(int rebootTimeout) {
        this.rebootTimeout = rebootTimeout;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
