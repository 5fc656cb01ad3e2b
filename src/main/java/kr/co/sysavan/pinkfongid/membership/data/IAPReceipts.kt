/*
 * Wraps store receipts for Gson serialization under receipt_data, and derives one SHA-512 hex hash
 * from a list of receipt tokens.
 */
package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.SerializedName
import java.math.BigInteger
import java.security.MessageDigest
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.MembershipManager

sealed class IAPReceipts {
    abstract val receiptData: IAPReceiptData

    data class Google(
            @SerializedName("receipt_data")
            override val receiptData: IAPReceiptData.Google
    ) : IAPReceipts()

    data class Amazon(
            @SerializedName("receipt_data")
            override val receiptData: IAPReceiptData.Amazon,
            @SerializedName("sandbox")
            val isSandBox: Boolean = (MembershipManager.config.market as? Config.Market.Amazon)?.isSandbox ?: false
    ) : IAPReceipts()
}

internal fun List<IAPReceipt>.toTokenHash(): String {
    // Sorting first makes the hash independent of the order of receipts in the list.
    val tokenString = this.map { it.token }
            .sorted()
            .joinToString(separator = "")

    val md = MessageDigest.getInstance("SHA-512")
    md.reset()
    md.update(tokenString.toByteArray())

    // Signum 1 keeps the digest positive, and zero-padding to 128 hex digits restores leading
    // zeros that BigInteger drops.
    return String.format("%0128x", BigInteger(1, md.digest()))
}
