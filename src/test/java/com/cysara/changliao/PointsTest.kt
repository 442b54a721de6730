/*
 * Exercises the points mall screens against the test server on a fixed 360 by 640 dp hdpi screen,
 * finding views by their visible text rather than by id. find, press, field and shows search the
 * view tree depth first; press looks in a showing dialog before the activity, then climbs to the
 * nearest ancestor with a click listener. Points in these tests come from the daily check-in, done
 * on screen or straight through ChatRepository. Product 1 costs exactly the 10 points one check-in
 * gives, since ordering it brings the balance back to 0. Addresses are written and read through
 * AddressStore directly, so a test can seed it or check what the screens saved.
 */
package com.cysara.changliao

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.chat2.ChatRepository
import app.store.AddressStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The points mall: the daily check-in, products, checkout, the addresses kept on the phone and the orders. */
@Config(qualifiers = "w360dp-h640dp-hdpi")
class PointsTest : AppTest() {
    /**
     * Only shown TextViews count, so hidden copies of a label are skipped, and the first match in
     * child order wins.
     */
    private fun View.find(text: String): View? = if (this is TextView && isShown && this.text.toString() == text) this
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(text) } }

    /** Clicks the shown text (or its clickable parent), in a shown dialog first. */
    private fun Activity.press(text: String) {
        // A dialog that exists but no longer shows is ignored, and the !! fails the test at once
        // when the text is not shown anywhere.
        var v = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.find(text) ?: window.decorView.find(text)!!
        // Labels are often plain TextViews inside a clickable row, so the click goes to the first
        // ancestor that has a listener.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    /**
     * find matches an EditText only when its text equals the hint, but an empty field shows just
     * its hint, so the fallback scans every view, shown or not, for an EditText with that hint.
     */
    private fun Activity.field(hint: String) = (window.decorView.find(hint) ?: window.decorView.let { root ->
        fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        all(root).first { it is EditText && it.hint == hint }
    }) as EditText

    private fun Activity.shows(text: String) = window.decorView.find(text) != null

    /**
     * Checks in without any screen, giving the user 10 points.
     */
    private fun checkIn() = runBlocking { ChatRepository(app).checkIn().getOrThrow() }

    @Test
    fun theCheckinGivesTheDaysPointsOnceADay() {
        registeredUser()
        val mall = open(PointsMallActivity::class.java)
        // A second mall opened before the check-in keeps showing the check-in button, and pressing
        // it there must be refused by the server with the already-checked-in toast.
        val stale = open(PointsMallActivity::class.java)
        // Waiting for a product and the sold-out label as well as the button means the product
        // list has loaded too.
        waitUntil { mall.shows("每日签到 +10 积分") && stale.shows("每日签到 +10 积分") && mall.shows("保温杯") && mall.shows("已售罄") }
        mall.press("每日签到 +10 积分")
        waitForToast("签到成功，获得 10 积分")
        // One check-in moves the balance from 0 to 10 and turns the button into the
        // checked-in-today label.
        assertEquals("10", mall.pointsText.text.toString())
        assertTrue(mall.shows("今日已签到"))
        stale.press("每日签到 +10 积分")
        waitForToast("今天已经签到过了")
    }

    @Test
    fun aProductIsRedeemedOnlyWithEnoughPointsAndStock() {
        registeredUser()
        fun detail(id: Long) = open(PointsProductDetailActivity::class.java, Intent(app, PointsProductDetailActivity::class.java).putExtra("productId", id))
        val dear = detail(2)
        // Product 2's button is enabled even at 0 points; the shortage is reported only after the
        // press.
        waitUntil { dear.shows("蓝牙耳机") && dear.exchange.isEnabled }
        dear.exchange.performClick()
        waitForToast("积分不足，签到可积累积分")
        val soldOut = detail(3)
        waitUntil { soldOut.shows("纪念徽章") }
        // A sold-out product disables the button and changes its label instead.
        assertEquals("暂时售罄", soldOut.exchange.text.toString())
        assertFalse(soldOut.exchange.isEnabled)
        // An unknown id such as 99 shows the not-found message.
        val gone = detail(99)
        waitUntil { gone.shows("商品不存在或已下架") }
        checkIn()
        val cheap = detail(1)
        // After one check-in, product 1 shows 10 points and starts checkout with its id as a Long
        // extra.
        waitUntil { cheap.shows("我的积分 10") && cheap.exchange.isEnabled }
        cheap.exchange.performClick()
        val checkout = nextStarted()
        assertEquals(PointsCheckoutActivity::class.java.name, checkout.component!!.className)
        assertEquals(1L, checkout.getLongExtra("productId", -1))
    }

    @Test
    fun checkoutAsksForAnAddressThenOrdersWithIt() {
        registeredUser()
        checkIn()
        val checkout = open(PointsCheckoutActivity::class.java, Intent(app, PointsCheckoutActivity::class.java).putExtra("productId", 1L))
        waitUntil { checkout.submit.isEnabled }
        // With no address stored, submit shows the choose-address toast and opens the address
        // list.
        checkout.submit.performClick()
        waitForToast("请先选择收货地址")
        assertEquals(PointsAddressActivity::class.java.name, nextScreen())
        // Saved with default false, yet the next submit finds it and orders with it.
        AddressStore(app).save(null, "王小明", "13800000000", "广东省 / 深圳市 / 南山区", "科技园路 1 号", false)
        checkout.submit.performClick()
        waitForToast("兑换成功")
        assertEquals(PointsOrdersActivity::class.java.name, nextScreen())
        // 10 points minus product 1's price leaves 0.
        assertEquals(0, runBlocking { ChatRepository(app).getPointsSummary().getOrThrow() }.points)
        val orders = open(PointsOrdersActivity::class.java)
        waitUntil { orders.shows("共 1 笔兑换订单") }
        // The order row joins receiver and phone with four spaces, and region and detail with one.
        assertTrue(orders.shows("保温杯") && orders.shows("王小明    13800000000") && orders.shows("广东省 / 深圳市 / 南山区 科技园路 1 号"))
    }

    @Test
    fun aNewAddressPassesEachCheckAndTheRegionPicker() {
        registeredUser()
        val edit = open(PointsAddressEditActivity::class.java)
        // Each save attempt must show the toast for the next missing field in turn: receiver, then
        // region, then detail address.
        fun save(toast: String) { edit.press("保存并使用"); waitForToast(toast) }
        save("请输入收货人")
        edit.field("请输入收货人姓名").setText("王小明")
        save("请选择所在地区")
        edit.press("请选择省 / 市 / 区  ›")
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true && ShadowDialog.getLatestDialog().window!!.decorView.find("广东省") != null }
        // The picker is pressed province, city, then district, and the row then shows the three
        // joined by slashes.
        for (name in listOf("广东省", "深圳市", "南山区")) edit.press(name)
        assertTrue(edit.shows("广东省 / 深圳市 / 南山区"))
        save("请输入详细地址")
        edit.field("街道、楼栋、门牌号").setText("科技园路 1 号")
        edit.press("保存并使用")
        // The form saves and finishes with no phone typed, and the address it wrote becomes the
        // selected one and is marked default.
        assertTrue(edit.isFinishing)
        val saved = AddressStore(app).loadSelectedAddress()!!
        // The stored address field is the region and the detail joined by one space.
        assertEquals("广东省 / 深圳市 / 南山区 科技园路 1 号", saved.getString("address"))
        assertTrue(saved.getBoolean("default"))
    }

    @Test
    fun theAddressListSetsTheDefaultEditsAndDeletes() {
        registeredUser()
        val store = AddressStore(app)
        val home = store.save(null, "王小明", "1", "北京市 / 市辖区 / 东城区", "一号", true).getString("id")
        store.save(null, "李四", "2", "上海市 / 市辖区 / 黄浦区", "二号", false)
        val list = open(PointsAddressActivity::class.java)
        // Rows appear in save order; the texts holding four spaces are the receiver-and-phone
        // lines.
        assertEquals(listOf("王小明    1", "李四    2"), list.contentLayout.texts().filter { it.contains("    ") })
        // Pressing the first hollow-circle action moves the default from the first address to the
        // second.
        list.press("○ 设为默认")
        assertEquals("李四", store.defaultAddress()!!.getString("receiver"))
        // Pressing a row picks that address and closes the list.
        list.press("李四    2")
        assertTrue(list.isFinishing)
        val edit = open(PointsAddressEditActivity::class.java, Intent(app, PointsAddressEditActivity::class.java).putExtra("addressId", home))
        // Deleting from the first address's edit screen leaves only the second.
        edit.press("删除地址")
        assertEquals(listOf("李四"), store.addresses().map { it.getString("receiver") })
    }

    @Test
    fun aUserWithoutOrdersIsToldSo() {
        registeredUser()
        val orders = open(PointsOrdersActivity::class.java)
        waitUntil { orders.shows("还没有积分订单") }
    }
}
