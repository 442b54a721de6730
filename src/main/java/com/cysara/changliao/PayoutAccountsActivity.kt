package com.cysara.changliao

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.chat2.ChatRepository
import app.restore.ActivityContext
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.launch

class PayoutAccountsActivity : ActivityContext() {

    lateinit var accountStore: ChatRepository
    lateinit var listContainer: LinearLayout
    lateinit var emptyText: TextView
    val accountType: String by lazy {
        intent.getStringExtra("type").orEmpty()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payout_accounts)

        accountStore = ChatRepository(this)
        listContainer = findViewById(R.id.accountsListContainer)
        emptyText = findViewById(R.id.emptyText)

        findViewById<MaterialToolbar>(R.id.accountsToolbar).setNavigationOnClickListener {
            finish()
        }

        emptyText.setText(
            if (accountType == "team") {
                "还没有微信或支付宝收款方式"
            } else {
                "还没有银行卡收款方式"
            }
        )

        findViewById<View>(R.id.addAccountButton).setOnClickListener {
            startActivity(
                Intent(this, PayoutAccountEditActivity::class.java)
                    .putExtra("type", accountType)
            )
        }
    }

    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            loadAccounts(listContainer, emptyText, accountStore, accountType) { account ->
                startActivity(Intent(this@PayoutAccountsActivity, PayoutAccountEditActivity::class.java)
                    .putExtra("type", accountType)
                    .putExtra(PayoutAccountEditActivity.EXTRA_ACCOUNT_ID, account.id))
            }
        }
    }
}
