/*
 * Tracks speech-model language packs on the device by name, and installs or removes downloaded
 * packs. The single instance is built on the first getInstance call and scans three places in
 * order. These are an optional directory named in the app's meta-data, the native library
 * directory, and the private languagepacks directory. Packs with the same name from a later place
 * replace earlier ones in installedPacks. install copies a file into packDir under
 * name_v<version>, uninstall deletes such a file, and both keep installedPacks in step.
 */
package com.baidu.android.asr.langpack;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.android.common.util.SpeechUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LanguagePackManager {

    /**
     * instance of this class
     */
    private static LanguagePackManager instance;

    /**
     * Group 1 is the name and group 2 the version. For example, "libBD_asr_model_en_v2.so" gives
     * name en and version 2.
     */
    private static final Pattern PRE_INSTALLED_PATTERN = Pattern.compile(
            "libBD_asr_model_(.+?)_v(\\d+).so");

    /**
     * "en_v3" gives en and 3. Because of the lazy group and the whole-name match, "a_v1_v2" gives
     * name "a_v1" and version 2.
     */
    private static final Pattern INSTALLED_PATTERN = Pattern.compile("(.+?)_v(\\d+)");

    /**
     * 预安装的语言包.
     */
    private HashMap<String, LanguagePack> preInstalledPacks = new HashMap<String, LanguagePack>();

    /**
     * 已安装的语言包 (含预安装).
     */
    private HashMap<String, LanguagePack> installedPacks = new HashMap<String, LanguagePack>();

    /**
     * install path of DLL languagepack.
     */
    private File packDir;

    private LanguagePackManager(Context context) {
        String oemResDirPath = null;
        Collection<LanguagePack> packs = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the app declares no meta-data, and an empty or absent
            // directory entry skips this scan.
            oemResDirPath = appInfo.metaData != null
                    ? appInfo.metaData.getString("com.baidu.easr.OEM_RES_DIR") : null;
            if (!TextUtils.isEmpty(oemResDirPath)) {
                File oemDir = new File(oemResDirPath);
                if (oemDir.exists() && oemDir.isDirectory()) {
                    // OEM packs follow the plain name_v<n> naming rather than the .so naming, but
                    // they are still marked preinstalled.
                    packs = scanPacks(oemDir, INSTALLED_PATTERN);

                    for (LanguagePack pack : packs) {
                        pack.setPreInstalled(true);
                        this.preInstalledPacks.put(pack.getName(), pack);
                        this.installedPacks.put(pack.getName(), pack);
                    }
                }
            }
            if (Log.isLoggable("LanguagePackManager", Log.DEBUG)) {
                Log.d("LanguagePackManager", String.format("OEM_dir is %1$s,packs is %2$s",
                        oemResDirPath,
                        packs));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup is only printed, and the library and private-directory scans below
            // still run.
            e.printStackTrace();
        }
        // init preinstalled languagepacks
        // step1. get so_libs path and package path
        File libsDir = new File(SpeechUtils.getLibraryDir(context));
        // Context.getDir creates the directory when it does not exist yet, so packDir can be used
        // for writing right away.
        this.packDir = context.getDir("languagepacks", Context.MODE_PRIVATE);

        // This local shadows the field. Library packs with the same name replace OEM packs in both
        // maps.
        Collection<LanguagePack> preInstalledPacks = scanPacks(libsDir, PRE_INSTALLED_PATTERN);
        if (Log.isLoggable("LanguagePackManager", Log.DEBUG)) {
            Log.d("LanguagePackManager", "pre_installed:" + preInstalledPacks);
        }
        for (LanguagePack pack : preInstalledPacks) {
            pack.setPreInstalled(true);
            this.preInstalledPacks.put(pack.getName(), pack);

            this.installedPacks.put(pack.getName(), pack);
        }
        // step3. get installed language pack
        Collection<LanguagePack> installed = scanPacks(this.packDir, INSTALLED_PATTERN);
        if (Log.isLoggable("LanguagePackManager", Log.DEBUG)) {
            if (installed != null) {
                Log.d("LanguagePackManager", "installed:" + installed);
            }
        }
        // Scanned last, so a privately installed pack replaces a preinstalled one in
        // installedPacks, while preInstalledPacks still keeps the preinstalled entry.
        for (LanguagePack pack : installed) {
            this.installedPacks.put(pack.getName(), pack);
        }
    }

    /**
     * get instance by context
     */
    final public static synchronized LanguagePackManager getInstance(Context context) {
        // The context is used only on the first call, and later calls return the same instance
        // whatever context they pass.
        if (instance == null) {
            instance = new LanguagePackManager(context);
        }
        return instance;
    }

    /**
     * 扫描目录中的语言包.
     *
     * @return Collection<LanguagePack>
     */
    private Collection<LanguagePack> scanPacks(File packsDir, Pattern packPattern) {

        // Returns an empty list, never null, when either argument is null or listFiles returns
        // null. A version too large for int makes Integer.valueOf throw NumberFormatException.
        ArrayList<LanguagePack> packs = new ArrayList<LanguagePack>();

        if (packsDir != null && packPattern != null) {

            File[] packFiles = packsDir.listFiles(new FileNameFilter(this, packPattern));

            if (packFiles != null) {
                for (File dllFile : packFiles) {
                    // The filter has already checked the match. Matching again is needed here to
                    // read the groups.
                    Matcher matcher = packPattern.matcher(dllFile.getName());
                    if (matcher.matches()) {
                        LanguagePack languagePack = new LanguagePack();
                        languagePack.setName(matcher.group(1));
                        languagePack.setPath(dllFile.getAbsolutePath());
                        languagePack.setVersion(Integer.valueOf(matcher.group(2)));
                        packs.add(languagePack);
                    }
                }
            }
        }
        return packs;
    }

    /**
     * 释放
     */
    private static void closeQuietly(Closeable closeable) {
        // A null is ignored and an IOException is only logged, so install can still close its
        // output after a failure closing its input.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.w("LanguagePackManager", e);
            }
        }
    }

    /**
     * 取名字
     */
    private static String buildPackName(String name, int version) {
        // ("en", 3) gives "en_v3", which INSTALLED_PATTERN matches, so the next scan finds the
        // file again.
        return String.format(Locale.getDefault(), "%1$s_v%2$d", name, version);
    }

    /**
     * 安装语言包: 未安装或版本更高时, 复制文件到安装目录.
     */
    public void install(String locale, int version, Uri packageURI) {
        // Does nothing when the installed version is equal or higher. For example, with v2
        // installed, installing v3 copies the file while installing v2 does nothing.
        LanguagePack old = getPack(locale);
        if (old == null || old.getVersion() < version) {
            File dllPackageFile = null;
            try {
                // File(URI) accepts only absolute hierarchical file: URIs. Anything else leaves
                // dllPackageFile null, and nothing is copied.
                dllPackageFile = new File(new URI(packageURI.toString()));
            } catch (URISyntaxException | IllegalArgumentException e) {
                e.printStackTrace();
            }
            if (dllPackageFile != null && dllPackageFile.exists() && dllPackageFile.isFile()) {

                boolean complete = false;

                // A UUID name contains no "_v" followed by digits, so a partial copy never matches
                // INSTALLED_PATTERN and is never scanned as a pack.
                File tempFile = new File(this.packDir, UUID.randomUUID().toString());

                InputStream in = null;

                OutputStream out = null;

                try {
                    in = new FileInputStream(dllPackageFile);

                    out = new FileOutputStream(tempFile);

                    byte[] buf = new byte[1024];

                    int r = 0;

                    // Stops when read returns -1 at end of file.
                    while ((r = in.read(buf, 0, buf.length)) > 0) {
                        out.write(buf, 0, r);
                    }
                    out.flush();

                    complete = true;
                } catch (IOException e) {
                    Log.w("LanguagePackManager", e);
                } finally {
                    closeQuietly(in);
                    closeQuietly(out);
                }

                if (complete) {
                    File packageFile = new File(this.packDir, buildPackName(locale, version));
                    // Rename within the same directory. A false result counts as failure and sends
                    // the temporary file to the delete below.
                    complete = tempFile.renameTo(packageFile);
                    if (complete) {
                        LanguagePack pack = new LanguagePack();
                        pack.setName(locale);
                        pack.setVersion(version);
                        pack.setPath(packageFile.getAbsolutePath());
                        // The map changes only after the rename succeeds, and the new pack is not
                        // marked preinstalled.
                        installedPacks.put(locale, pack);
                        // The older version's file would be found again at the next scan.
                        if (old != null) {
                            // For a preinstalled old pack, this name does not exist in packDir, so
                            // nothing is deleted and its original file stays where it is.
                            new File(this.packDir, buildPackName(locale, old.getVersion())).delete();
                        }
                    }
                }
                // A failed copy or rename leaves no temporary file behind.
                if (!complete) {
                    tempFile.delete();
                }
                if (Log.isLoggable("LanguagePackManager", Log.DEBUG)) {
                    Log.d("LanguagePackManager", "handleComplete" + complete);
                }
            }
        }
    }

    /**
     * 检查是否已安装
     */
    public boolean isInstalled(String locale) {
        // True for preinstalled packs as well as downloaded ones.
        return this.installedPacks.containsKey(locale);
    }

    /**
     * 取消安装
     *
     * @return 是否删除成功
     */
    public boolean uninstall(String locale, int version) {
        // Example: with en v3 installed and not preinstalled, uninstall("en", 2) puts the entry
        // back, finds no en_v2 file and returns true.
        boolean returned = false;
        // Removing the entry first and putting it back when the check fails avoids a separate
        // lookup.
        LanguagePack installedPack = this.installedPacks.remove(locale);
        // 仅移除非预安装且版本一致的包
        if (installedPack != null
                && (installedPack.isPreInstalled() || installedPack.getVersion() != version)) {
            this.installedPacks.put(locale, installedPack);
        }
        // The file is deleted by name even when the map entry was kept. A missing file counts as
        // success.
        File packageFile = new File(this.packDir, buildPackName(locale, version));
        if (packageFile.isFile()) {
            returned = packageFile.delete();
        } else {
            returned = true;
        }
        return returned;
    }

    /**
     * 取语言包
     */
    public LanguagePack getPack(String locale) {
        // Returns null for a name that has never been found or installed.
        return this.installedPacks.get(locale);
    }
}
