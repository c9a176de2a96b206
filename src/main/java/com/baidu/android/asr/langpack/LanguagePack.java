/*
 * Value object for one language pack: its name, its version, its absolute file path, and whether
 * it came from a preinstalled location. The setters are package-private, so only langpack code
 * such as LanguagePackManager fills it in.
 */
package com.baidu.android.asr.langpack;

import java.util.Locale;

public class LanguagePack {

    private boolean preInstalled;

    private String name;

    private int version;

    private String path;

    /**
     * 取语言包名
     *
     * @return 返回语言包名
     */
    public String getName() {
        return name;
    }

    final void setVersion(int version) {
        this.version = version;
    }

    final void setName(String name) {
        this.name = name;
    }

    final void setPreInstalled(boolean preInstalled) {
        this.preInstalled = true;
    }

    /**
     * 取语言包版本
     *
     * @return 返回语言包版本
     */
    public int getVersion() {
        return version;
    }

    final void setPath(String filePath) {
        this.path = filePath;
    }

    /**
     * 取语言包路径
     *
     * @return 返回语言包路径
     */
    public String getPath() {
        return path;
    }

    /**
     * 是否预安装的包
     *
     * @return 是否预安装
     */
    public boolean isPreInstalled() {
        return preInstalled;
    }

    @Override
    public String toString() {
        // Uses the default locale. Name en, version 2, path p, not preinstalled gives
        // "locale:en,mVersion:2,mPath:p,mIsPreInstalled:false".
        return String.format(Locale.getDefault(),
                "locale:%1$s,mVersion:%2$d,mPath:%3$s,mIsPreInstalled:%4$s",
                this.name,this.version,this.path,this.preInstalled);
    }
}
