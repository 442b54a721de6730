package app.chat2

import app.model.WalletLedgerEntry

/** Group search settings: the group hint shows once [groupLevel] reaches [useLevel]. */
data class GroupConfig(val groupLevel: Int = 0, val useLevel: Int = 2)

/** The wallet balance as the wallet screen shows it, in yuan. */
data class WalletBalance(val supported: Boolean, val balance: Double)

/** One ledger row in yuan; income is positive, expense negative. */
data class WalletLedgerItem(val amount: Double, val label: String, val createdAt: String?)

/** Totals for one ledger reason. */
data class WalletBizTotal(val biz: String, val count: Int, val incomeTotal: Double, val expenseTotal: Double, val netTotal: Double)

data class WalletLedgerSummary(val incomeTotal: Double, val expenseTotal: Double, val byBiz: List<WalletBizTotal>)

data class WalletLedger(val summary: WalletLedgerSummary, val items: List<WalletLedgerItem>) {
    companion object {
        /** Builds the screen's ledger from the server's rows ("debit" rows count as expense). */
        fun of(entries: List<WalletLedgerEntry>): WalletLedger {
            val items = entries.map { entry ->
                val value = entry.amount.toDoubleOrNull() ?: 0.0
                val signed = if (entry.direction == "debit") -kotlin.math.abs(value) else value
                WalletLedgerItem(signed, entry.reasonLabel.ifBlank { entry.reason }, entry.createdAt)
            }
            val byBiz = entries.zip(items).groupBy { it.first.reasonLabel.ifBlank { it.first.reason } }.map { (biz, rows) ->
                val income = rows.sumOf { if (it.second.amount > 0) it.second.amount else 0.0 }
                val expense = rows.sumOf { if (it.second.amount < 0) -it.second.amount else 0.0 }
                WalletBizTotal(biz, rows.size, income, expense, income - expense)
            }
            val income = items.sumOf { if (it.amount > 0) it.amount else 0.0 }
            val expense = items.sumOf { if (it.amount < 0) -it.amount else 0.0 }
            return WalletLedger(WalletLedgerSummary(income, expense, byBiz), items)
        }
    }
}
