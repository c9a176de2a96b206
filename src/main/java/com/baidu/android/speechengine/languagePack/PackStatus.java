/*
 * Listing states a pack takes, assigned when the pack list is rebuilt.
 */
package com.baidu.android.speechengine.languagePack;

public enum PackStatus {
    NONE,
    INSTALLED,
    DOWNLOADING,
    UPGRADABLE
}
