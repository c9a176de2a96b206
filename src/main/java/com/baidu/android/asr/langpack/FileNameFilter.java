/*
 * Accepts only regular files whose entire name matches the given pattern. The scanner uses it to
 * list candidate pack files.
 */
package com.baidu.android.asr.langpack;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

final class FileNameFilter implements FileFilter {

    private Pattern filenamePattern;

    FileNameFilter(LanguagePackManager languagePackManager, Pattern packPattern){
        this.filenamePattern = packPattern;
    }

    @Override
    public final boolean accept(File file) {
        return file.isFile() && filenamePattern.matcher(file.getName()).matches();
    }
}
