/*
 * Turns raw server and input values into display text and back: account numbers, payout accounts,
 * relative paths, typed amounts and UTC timestamps. The two date formats are created once and
 * reused across calls as object state.
 */
package app.ui

import android.content.Intent
import app.model.PayoutAccount
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object DisplayUtils {
    /**
     * Reads server timestamps as UTC, after toLocalTime has removed any fractional seconds;
     * localFormat then prints them in the device's zone and locale.
     */
    private val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    private val localFormat = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())

    fun maskAccountNo(value: String): String {
        val digits = value.filter { it.isDigit() }
        // With fewer than 8 digits the input comes back unchanged. For example, "6222 0212 3456
        // 7890" gives "6222 **** 7890".
        if (digits.length < 8) return value
        return "${digits.take(4)} **** ${digits.takeLast(4)}"
    }

    fun toAbsoluteUrl(url: String): String {
        // The "http" prefix also matches "https", so those addresses come back unchanged as well.
        if (url.startsWith("http")) return url
        return "${app.api.ApiUrls.baseUrl}${url.trimStart('/')}"
    }

    @JvmStatic
    fun describeAccount(account: PayoutAccount): String {
        // The parts are joined with " · " and blank ones are dropped. Any method other than bank
        // or alipay shows a fixed label when a QR code is uploaded, and otherwise the raw account
        // number.
        return when (account.method) {
            "bank" -> listOf(
                maskAccountNo(account.accountNo),
                account.bankName,
                account.branchName,
                account.statusLabel,
            ).filter { it.isNotBlank() }.joinToString(" · ")
            "alipay" -> listOf(
                account.accountName,
                account.accountNo,
                if (account.qrUrl.isNotBlank()) "已上传收款码" else "",
            ).filter { it.isNotBlank() }.joinToString(" · ")
            else -> when {
                account.qrUrl.isNotBlank() -> "已上传微信收款码"
                else -> account.accountNo
            }
        }
    }

    @JvmStatic
    fun getWalletScope(intent: Intent): String {
        // A missing extra, or any value other than "team", gives "personal".
        return if (intent.getStringExtra("wallet_scope") == "team") {
            "team"
        } else {
            "personal"
        }
    }

    @JvmStatic
    fun parseAmount(raw: String): Long? {
        // Returns the amount in cents: "12" gives 1200, "12.5" gives 1250 and "12.05" gives 1205.
        // Inputs such as "12.", ".5", "1.234", "-1" or an integer part too large for a Long give
        // null.
        val normalized = raw.trim()
        if (normalized.isEmpty()) return null
        val parts = normalized.split('.')
        if (parts.size > 2 || parts[0].isEmpty() || !parts[0].all(Char::isDigit)) return null
        val integer = parts[0].toLongOrNull() ?: return null
        val fraction = when (parts.size) {
            1 -> 0L
            2 -> {
                val value = parts[1]
                if (value.isEmpty() || value.length > 2 || !value.all(Char::isDigit)) return null
                value.padEnd(2, '0').toLong()
            }
            else -> return null
        }
        return integer * 100 + fraction
    }

    fun toLocalTime(utc: String?): String {
        if (utc.isNullOrBlank()) return ""
        // Drops fractional seconds before parsing. If parsing fails, the original string is
        // returned.
        val trimmed = utc.substringBefore('.')
        return runCatching { localFormat.format(isoFormat.parse(trimmed)!!) }.getOrElse { utc }
    }
}
