/*
 * Checks whether this app may install packages, builds the intents that open the unknown-sources
 * settings page and install an APK, and compares a downloaded APK's signers with those of the
 * installed app. The view model calls signatureMatches and then canInstall after a download, while
 * the intents are there for a caller to start. Signers are read through the signing-certificate
 * API from SDK 28 onward and through the older signatures field below that.
 */
package com.mivivex.scanner3d

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import java.io.File

/**
 * Käynnistää APK-asennuksen `FileProvider`-URI:lla ja tarkistaa asennusluvan
 * sekä ladatun APK:n allekirjoituksen.
 */
object UpdateInstaller {

    /**
     * canRequestPackageInstalls reports whether the user has allowed this app to install packages.
     */
    fun canInstall(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    /**
     * Opens the settings page for this package. NEW_TASK lets it start from a non-activity
     * context.
     */
    fun permissionIntent(context: Context): Intent =
        Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * `true`, kun ladatun APK:n allekirjoitukset täsmäävät asennetun sovelluksen allekirjoituksiin.
     *
     * Vertaillaan kaikkia allekirjoittajia joukkona; tyhjä joukko ei koskaan täsmää.
     */
    fun signatureMatches(context: Context, apk: File): Boolean {
        val downloaded = signaturesOf(context, apk)
        val installed = installedSignatures(context)
        // Signer order does not matter, but any extra or missing signer fails: an APK signed by A
        // and B against an installed A gives false.
        return downloaded.isNotEmpty() && downloaded == installed
    }

    @Suppress("DEPRECATION")
    private fun signaturesOf(context: Context, apk: File): Set<String> {
        val pm = context.packageManager
        // From SDK 28, apkContentsSigners gives the archive's current signers. Older releases use
        // the deprecated signatures field.
        val signatures = if (Build.VERSION.SDK_INT >= 28) {
            pm.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
                ?.signingInfo?.apkContentsSigners
        } else {
            pm.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNATURES)?.signatures
        }
        // Missing package info or a null signer array becomes an empty set. Each signature is
        // compared by its char-string form.
        return signatures.orEmpty().map { it.toCharsString() }.toSet()
    }

    @Suppress("DEPRECATION")
    private fun installedSignatures(context: Context): Set<String> {
        val pm = context.packageManager
        val signatures = if (Build.VERSION.SDK_INT >= 28) {
            pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo?.apkContentsSigners
        } else {
            pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
        }
        return signatures.orEmpty().map { it.toCharsString() }.toSet()
    }

    /**
     * Wraps the file in a content URI from this app's FileProvider, whose authority is the package
     * name plus the suffix below.
     */
    fun installIntent(context: Context, apk: File): Intent {
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}$AUTHORITY_SUFFIX",
            apk,
        )
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Gives the installer temporary read access to that URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    // FileProviderin authority on paketin nimi ja tämä pääte.
    private const val AUTHORITY_SUFFIX = ".fileprovider"
}
