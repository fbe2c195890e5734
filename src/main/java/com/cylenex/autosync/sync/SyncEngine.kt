package com.cylenex.autosync.sync

import android.content.pm.PackageManager
import com.cylenex.autosync.util.AppContext
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.security.interfaces.RSAPublicKey

/**
 * Key sizes that AppConfig reports in its config request (certRsaSize, kirlifRsaSize).
 */
object SyncEngine {

    /** Bit length of the RSA key of the app's first signing certificate, or 0 when it is not RSA or unreadable. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getCertRsaSize(): Int = try {
        val context = AppContext.getContext()
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        val sig = info.signatures?.firstOrNull()
        if (sig == null) {
            0
        } else {
            val cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(ByteArrayInputStream(sig.toByteArray()))
            (cert.publicKey as? RSAPublicKey)?.modulus?.bitLength() ?: 0
        }
    } catch (e: Exception) {
        0
    }

    /** The first commit holds no source for this key; 0 is the "not known" value the request field starts with. */
    @JvmStatic
    fun getKirlifRsaSize(): Int = 0
}
