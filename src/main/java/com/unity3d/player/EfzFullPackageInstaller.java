/*
 * Checks a downloaded APK and hands it to the system installer, so the running app can be replaced
 * by an update. On API 26 and later, a caller first uses canInstallPackages. If that returns
 * false, openInstallPermissionSettings sends the user to this app's unknown-sources toggle.
 * verifyArchive checks that the file's package name equals the running app's and that its signers
 * match the installed signers. install then starts the installer with an ACTION_VIEW intent.
 * install does not call verifyArchive, so the caller must run them in order. Every public method
 * logs under LOG_TAG and returns false instead of throwing, so false covers both a refused check
 * and an error.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Checks a downloaded APK and launches the platform installer for it;
 * it does not install silently.
 */
public final class EfzFullPackageInstaller {
    private EfzFullPackageInstaller() {}

    public static boolean isAvailable() {
        return true;
    }

    public static boolean canInstallPackages(Activity activity) {
        // Before API 26 there is no per-app install permission to query, so installs count as
        // allowed; canRequestPackageInstalls exists only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        if (activity == null) {
            Log.e(LOG_TAG, "查询安装授权失败：没有当前界面");
            return false;
        }
        try {
            return activity.getPackageManager().canRequestPackageInstalls();
        } catch (RuntimeException exception) {
            Log.e(LOG_TAG, "查询安装授权失败", exception);
            return false;
        }
    }

    public static boolean openInstallPermissionSettings(Activity activity) {
        // The unknown-sources settings action exists only from API 26, so older devices get false
        // instead of an intent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Log.w(LOG_TAG, "授权设置页未拉起：Android 8.0 以下没有这一页");
            return false;
        }
        if (activity == null) {
            Log.e(LOG_TAG, "授权设置页未拉起：没有当前界面");
            return false;
        }
        try {
            // A package: URI carrying this app's id makes Settings open the toggle for this app
            // rather than the full list.
            Uri packageUri = Uri.fromParts(PACKAGE_SCHEME, activity.getPackageName(), null);
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri));
            Log.i(LOG_TAG, "已拉起安装授权设置页");
            return true;
        } catch (RuntimeException exception) {
            Log.e(LOG_TAG, "授权设置页未拉起：启动失败", exception);
            return false;
        }
    }

    /** Verify downloaded APK same packageName and signature before opening installer. */
    public static boolean verifyArchive(Activity activity, String archivePath) {
        if (activity == null) {
            Log.e(LOG_TAG, "下载件核对未过：没有当前界面");
            return false;
        }
        File archive = archivePath == null ? null : new File(archivePath);
        if (archive == null || !archive.isFile()) {
            Log.e(LOG_TAG, "下载件核对未过：下载件不在 " + archivePath);
            return false;
        }
        try {
            PackageManager packageManager = activity.getPackageManager();
            String installedPackage = activity.getPackageName();
            // getPackageArchiveInfo parses the file without installing it and returns null when
            // the file is not a readable APK.
            PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(archivePath, archiveFlags());
            if (archiveInfo == null) {
                Log.e(LOG_TAG, "下载件核对未过：读不出下载件的包信息 " + archivePath);
                return false;
            }
            // Calling equals on the installed name means a null archive package name gives false
            // rather than a NullPointerException.
            if (!installedPackage.equals(archiveInfo.packageName)) {
                Log.e(LOG_TAG, "下载件核对未过：包名 "
                        + archiveInfo.packageName + " 不是本应用 " + installedPackage);
                return false;
            }
            PackageInfo installedInfo =
                    packageManager.getPackageInfo(installedPackage, installedFlags());
            // API 28 and later compare SigningInfo, which includes key-rotation history; older
            // releases compare the flat signatures arrays.
            boolean signaturesMatch = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? signingCertificatesMatch(archiveInfo, installedInfo)
                    : signaturesMatch(archiveInfo, installedInfo);
            if (!signaturesMatch) {
                Log.e(LOG_TAG, "下载件核对未过：签名与本应用不一致 " + archivePath);
                return false;
            }
            Log.i(LOG_TAG, "下载件核对通过：" + archivePath);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException exception) {
            Log.e(LOG_TAG, "下载件核对未过：读包信息失败", exception);
            return false;
        }
    }

    /**
     * On API 28 and later the archive is read with GET_SIGNING_CERTIFICATES as well as
     * GET_SIGNATURES, so signingInfo is filled for signingCertificatesMatch.
     */
    private static int archiveFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES
                : PackageManager.GET_SIGNATURES;
    }

    private static int installedFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
    }

    /**
     * Single-signer case: passes when the installed APK has exactly one current signer and that
     * certificate appears anywhere in the archive's signing history. Example: installed signer A
     * with archive history [A, B] gives true, and archive history [B] gives false. Multi-signer
     * case: both sides must have multiple signers with identical sets. A single-signer side paired
     * with a multi-signer side returns false.
     */
    private static boolean signingCertificatesMatch(
            PackageInfo archiveInfo, PackageInfo installedInfo) {
        SigningInfo archiveSigning = archiveInfo.signingInfo;
        SigningInfo installedSigning = installedInfo.signingInfo;
        if (archiveSigning == null || installedSigning == null) return false;
        if (!archiveSigning.hasMultipleSigners() && !installedSigning.hasMultipleSigners()) {
            Signature[] archiveHistory = archiveSigning.getSigningCertificateHistory();
            Signature[] installedContents = installedSigning.getApkContentsSigners();
            return archiveHistory != null && installedContents != null
                    && installedContents.length == 1
                    && Arrays.asList(archiveHistory).contains(installedContents[0]);
        }
        return archiveSigning.hasMultipleSigners() && installedSigning.hasMultipleSigners()
                && sameSigners(archiveSigning.getApkContentsSigners(), installedSigning.getApkContentsSigners());
    }

    /**
     * PackageInfo.signatures is deprecated from API 28; verifyArchive takes this path only below
     * 28.
     */
    @SuppressWarnings("deprecation")
    private static boolean signaturesMatch(PackageInfo archiveInfo, PackageInfo installedInfo) {
        return sameSigners(archiveInfo.signatures, installedInfo.signatures);
    }

    /**
     * The set comparison ignores order and duplicates, so [A, B] equals [B, A]. Null or empty
     * arrays always fail, so two unsigned packages never match.
     */
    private static boolean sameSigners(Signature[] left, Signature[] right) {
        if (left == null || right == null || left.length == 0 || right.length == 0) {
            return false;
        }
        return new HashSet<>(Arrays.asList(left)).equals(new HashSet<>(Arrays.asList(right)));
    }

    /** Launch the platform installer for a downloaded APK. */
    public static boolean install(Activity activity, String archivePath, String authoritySuffix) {
        if (activity == null) {
            Log.e(LOG_TAG, "安装未拉起：没有当前界面");
            return false;
        }
        File archive = archivePath == null ? null : new File(archivePath);
        if (archive == null || !archive.isFile()) {
            Log.e(LOG_TAG, "安装未拉起：安装包不在 " + archivePath);
            return false;
        }
        try {
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                installIntent.setDataAndType(
                        Uri.fromFile(archive), APK_MIME_TYPE);
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                Uri apkUri =
                        FileProvider.getUriForFile(
                                activity,
                                activity.getPackageName() + authoritySuffix,
                                archive);
                installIntent.setDataAndType(apkUri, APK_MIME_TYPE);
                // The read grant lets the installer open the content URI. getUriForFile throws
                // IllegalArgumentException for an unknown authority or a file outside the
                // provider's paths, and the catch below reports that as false.
                installIntent.addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            activity.startActivity(installIntent);
            Log.i(LOG_TAG, "已拉起系统安装：" + installIntent.getData());
            return true;
        } catch (RuntimeException exception) {
            Log.e(LOG_TAG, "安装未拉起：取安装包地址或拉起系统安装失败", exception);
            return false;
        }
    }

    static final String LOG_TAG = "EfzFullPackageInstaller";
    static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
    static final String PACKAGE_SCHEME = "package";
}
