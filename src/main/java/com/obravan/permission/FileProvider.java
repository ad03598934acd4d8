package com.obravan.permission;

/**
 * Shares files (the APK to install) under the authority {@code <package>.file.path.share}.
 */
public class FileProvider extends android.support.v4.content.FileProvider {
}
