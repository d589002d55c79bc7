package com.melravia.karaoke.youtube

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.security.MessageDigest

/**
 * Reads this app's package name and the SHA-1 of its signing certificate.
 * If the signature cannot be read, [sha1] is an empty string.
 */
class AppSignature(context: Context) {

    val packageName: String = context.packageName

    /** Uppercase hex SHA-1 of the signing certificate. */
    val sha1: String = runCatching {
        val pm = context.packageManager
        val sigs: Array<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            info.signingInfo!!.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures!!
        }
        val md = MessageDigest.getInstance("SHA-1")
        // Only the first signer is hashed; an empty array or a null above throws, and the result
        // falls back to an empty string.
        val digest = md.digest(sigs.first().toByteArray())
        // Two uppercase hex digits per byte, so the 20-byte digest gives 40 characters; byte -1
        // becomes "FF".
        digest.joinToString("") { "%02X".format(it) }
    }.getOrDefault("")
}
