/*
 * Holds one entry of the pack list as LanguagePackManager parses it: locale, display label,
 * version string and code, download URL, size, listing status and installed version. The setters
 * are package-private, so only code in this package fills it in. status starts as NONE and
 * installedVersion reads 0 until it is set.
 */
package com.baidu.android.speechengine.languagePack;

import java.io.Serializable;

public class PackInfo implements Serializable{
    private String locale;
    private String label;
    private String version;
    private int versionCode;
    private String downloadUrl;
    private long size;
    private PackStatus status=PackStatus.NONE;

    public int getInstalledVersion() {
        return installedVersion;
    }

    void setInstalledVersion(int installedVersion) {
        this.installedVersion = installedVersion;
    }

    /**
     * The installed version code taken from the installer; uninstall uses this value.
     */
    private int installedVersion;


    public PackStatus getStatus() {
        return status;
    }

    void setStatus(PackStatus status) {
        this.status = status;
    }

    public String getLocale() {
        return locale;
    }

    void setLocale(String locale) {
        this.locale = locale;
    }

    public String getVersion() {
        return version;
    }

    void setVersion(String version) {
        this.version = version;
    }

    public int getVersionCode() {
        return versionCode;
    }

    void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getLabel() {
        return label;
    }

    void setLabel(String label) {
        this.label = label;
    }

    public long getSize() {
        return size;
    }

    void setSize(long size) {
        this.size = size;
    }
}
