package com.cysara.changliao

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import app.ui.BaseScreenActivity
import app.ui.loadPointsOrders
import kotlinx.coroutines.launch

/** My points orders, as cards built by loadPointsOrders; its retry button calls loadOrders. */
class PointsOrdersActivity : BaseScreenActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildScreen("积分订单")
        loadOrders()
    }

    fun loadOrders() {
        contentLayout.removeAllViews()
        addToContent(createTextView("加载中…", 14f, emptyTextColor))
        lifecycleScope.launch { loadPointsOrders(this@PointsOrdersActivity) }
    }
}
