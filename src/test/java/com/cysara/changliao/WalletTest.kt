/*
 * Tests the wallet, payout accounts, withdrawals, the payment password and red packets against the
 * test server. Money is seeded through the STUB_FUND system property, so fund must be called
 * before the funded user or friend is created, and noMoreFunds clears it, together with
 * STUB_VERIFIED, after every test. The app's user acts through the screens or the repository,
 * while friends act as Peer objects calling the server's HTTP API with their own payment password.
 * Amounts are seeded in cents and come back as two-decimal yuan strings; 50000 cents shows as
 * 500.00.
 */
package com.cysara.changliao

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.api.ServerRule
import app.api.ServerRule.Peer
import app.model.CreatePayoutAccountRequest
import app.model.CreateRedPacketRequest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The wallet: balance and ledger, payout accounts, withdrawals, the payment password and red packets. */
@Config(qualifiers = "w360dp-h640dp-hdpi")
class WalletTest : FriendsAppTest() {
    /** Names that get cents in their personal wallet when they register (the server's STUB_FUND). */
    private fun fund(cents: Long, vararg names: String) = System.setProperty("STUB_FUND", names.joinToString(",") { "$it:$cents" })

    /**
     * System properties are process wide, so clearing both keeps later tests' registrations
     * unfunded and unverified.
     */
    @After
    fun noMoreFunds() { System.clearProperty("STUB_FUND"); System.clearProperty("STUB_VERIFIED") }

    /** The app's user, registered with cents in the wallet. */
    private fun funded(cents: Long = 50000): String = ServerRule.newUsername().also { name ->
        fund(cents, name)
        // Registers through the repository with the accepted invite code; the default 50000 cents
        // gives a 500.00 balance.
        runBlocking { repository.register(name, "password1", "8888", "INVITE_REQUIRED").getOrThrow() }
        me = name
    }

    /**
     * The friend's numeric user id, taken by exclusive packets and the user detail screen.
     */
    private fun Peer.id() = call("GET", "api/auth/me").asJsonObject["id"].asLong
    /**
     * send pays with these six digits, so a friend sets this password before sending.
     */
    private fun Peer.setPassword() = call("PUT", "api/wallet/payment-password", """{"password":"135790"}""")
    /**
     * exclusive defaults to 0, the value ordinary packets send here; the new packet's id is read
     * from the reply's packet object.
     */
    private fun Peer.send(room: String, amount: String, count: Int = 1, exclusive: Long = 0) =
        call("POST", "api/rooms/$room/red-packets", """{"amount":"$amount","count":$count,"paymentPassword":"135790","exclusiveUserId":$exclusive}""")
            .asJsonObject["packet"].asJsonObject["id"].asString
    /**
     * Creates a group named Team with the given friends and returns its room id.
     */
    private fun team(vararg members: Peer) = runBlocking { repository.createGroup("Team", members.map { it.name }).getOrThrow() }.roomId


    /** Enters the six digits on the payment keypad. */
    private fun keypad(digits: String) {
        // The keypad lives in the current dialog, and each digit key has the id password<digit>,
        // so 246800 clicks password2, password4, password6, password8, then password0 twice.
        val sheet = dialog().window!!.decorView
        for (d in digits) sheet.findViewById<View>(resources("password$d")).performClick()
    }
    /**
     * Looks up an id resource by its name at run time, since the digit ids are built from strings.
     */
    private fun resources(name: String) = app.resources.getIdentifier(name, "id", app.packageName)
    private fun packetScreen(room: String, direct: Boolean) = open(RedPacketActivity::class.java,
        Intent(app, RedPacketActivity::class.java).putExtra("room_id", room).putExtra("direct", direct))

    @Test
    fun theWalletShowsBalanceTotalsAndLedgerAndItsButtonsLeadOn() {
        funded()
        val wallet = open(WalletActivity::class.java)
        // Waiting for the income text as well as the balance ensures the totals have loaded too.
        waitUntil { wallet.balanceText.text.toString() == "500.00" && wallet.incomeText.text.isNotEmpty() }
        assertEquals("+¥500.00", wallet.incomeText.text.toString())
        // The seeded money appears in the ledger as a top-up and in the summary as income of
        // 500.00.
        assertTrue("充值" in wallet.ledgerList.texts() && "收入 ¥500.00" in wallet.summaryList.texts())
        wallet.tap(R.id.withdrawButton)
        val withdraw = nextStarted()
        assertEquals(WithdrawActivity::class.java.name, withdraw.component!!.className)
        // Withdraw opens for the personal wallet scope.
        assertEquals("personal", withdraw.getStringExtra("wallet_scope"))
        wallet.tap(R.id.payoutAccountsButton)
        assertEquals(PayoutAccountsActivity::class.java.name, nextScreen())
    }

    @Test
    fun eachPayoutFormHasItsChecksAndABankCardKeepsNumberAndBranch() {
        registeredUser()
        val form = open(AddPayoutAccountActivity::class.java, Intent(app, AddPayoutAccountActivity::class.java).putExtra("wallet_scope", "personal"))
        fun save(toast: String) { form.tap(R.id.payoutSave); waitForToast(toast) }
        form.tap(R.id.typeWechat)
        // Each account type needs different fields, so saving the empty form gives a different
        // toast per type.
        save("请上传微信收款码")
        form.tap(R.id.typeAlipay)
        save("请上传支付宝收款码，并填写收款账号和收款人姓名")
        form.tap(R.id.typeBank)
        save("请填写持卡人、银行卡号、开户银行和开户行")
        form.type(R.id.nameInput, "张三")
        form.type(R.id.cardNumberInput, "6222020200112233445")
        form.type(R.id.branchInput, "中关村支行")
        // The bank is picked from a chooser list rather than typed.
        form.tap(R.id.bankChooser)
        chooseItem("中国工商银行")
        save("收款方式已保存")
        val account = runBlocking { repository.getPayoutAccounts("personal").getOrThrow() }.single()
        // Card number, bank and branch are kept as separate fields of the one saved account.
        assertEquals(listOf("6222020200112233445", "中国工商银行", "中关村支行"), listOf(account.accountNo, account.bankName, account.branchName))
        val list = open(PayoutAccountsActivity::class.java, Intent(app, PayoutAccountsActivity::class.java).putExtra("wallet_scope", "personal"))
        // The account list labels the entry by type and holder.
        waitUntil { "银行卡 · 张三" in list.window.decorView.texts() }
    }

    @Test
    fun aWithdrawalIsCheckedThenFreezesItsAmount() {
        val name = funded()
        // With the user named in STUB_VERIFIED and an identity submitted, the withdraw screen
        // opens its form instead of the real-name dialog seen in the next test.
        System.setProperty("STUB_VERIFIED", name)
        runBlocking { repository.submitIdentity("张三", "110101199001011234", "http://x/1", "http://x/2") }
        // Each screen waits until the balance view ends with ¥500.00, so every check runs on
        // loaded data.
        fun screen() = open(WithdrawActivity::class.java, Intent(app, WithdrawActivity::class.java).putExtra("wallet_scope", "personal")).also { s ->
            waitUntil { s.findViewById<TextView>(R.id.walletBalanceView).text.endsWith("¥500.00") }
        }
        fun Activity.withdraw(amount: String, toast: String) { type(R.id.amountInput, amount); tap(R.id.btnConfirmWithdraw); waitForToast(toast) }
        // With no payout account even a valid amount is refused.
        screen().withdraw("100", "请先添加收款方式")
        runBlocking { repository.createPayoutAccount(CreatePayoutAccountRequest("alipay", "张三", "zhang@example.com", qrUrl = "http://x/qr")).getOrThrow() }
        val withdraw = screen()
        // A fresh screen picks up the new account as the selected method.
        waitUntil { withdraw.findViewById<TextView>(R.id.selectedMethodNameView).text.contains("张三") }
        // 50 is under the 100 yuan minimum, and 600 exceeds the 500.00 available.
        withdraw.withdraw("50", "单次提现金额至少 100 元")
        withdraw.withdraw("600", "提现金额不能超过可用余额")
        withdraw.type(R.id.amountInput, "100")
        withdraw.tap(R.id.btnConfirmWithdraw)
        // A valid amount asks for confirmation before it is submitted.
        confirm()
        waitForToast("提现申请已提交")
        val wallet = runBlocking { repository.getWallet("personal").getOrThrow() }
        // The 100 leaves the available balance at once, 500.00 − 100.00 = 400.00, and is listed as
        // the single withdrawal.
        assertEquals("400.00", wallet.balance)
        assertEquals("100.00", wallet.withdrawals.single().amount)
    }

    @Test
    fun withoutRealNameTheWithdrawScreenSendsToTheForm() {
        registeredUser()
        open(WithdrawActivity::class.java)
        // Without real-name identity the screen opens a dialog, and confirming it opens the
        // identity form.
        waitUntil { dialog()?.isShowing == true }
        confirm()
        assertEquals(IdentityActivity::class.java.name, nextScreen())
    }

    @Test
    fun thePaymentPasswordIsSixDigitsTypedTwice() {
        val room = friend().dm()
        val screen = packetScreen(room, true)
        // With no password yet, the card button offers to set one and opens the password form.
        waitUntil { screen.findViewById<TextView>(R.id.passwordCardButton).text == "设置支付密码" }
        screen.tap(R.id.passwordCardButton)
        fun save(password: String, again: String, toast: String) {
            screen.type(R.id.passwordInput, password); screen.type(R.id.passwordConfirmInput, again)
            screen.tap(R.id.packetActionButton); waitForToast(toast)
        }
        // The checks come in order: six digits, then a matching repeat, then the save.
        save("12345", "12345", "支付密码必须是 6 位数字")
        save("123456", "123457", "两次输入的支付密码不一致")
        save("123456", "123456", "支付密码已保存")
        assertTrue(runBlocking { repository.getPaymentPasswordStatus().getOrThrow() }.set)
    }

    @Test
    fun aRedPacketNeedsTheRightPasswordAndEnoughBalance() {
        funded(1000)
        val room = friend().dm()
        // The old password is passed empty, since none was set before.
        runBlocking { repository.setPaymentPassword("", "246800").getOrThrow() }
        // The default screen argument is evaluated on each call, so each payment starts from a
        // fresh packet screen.
        fun pay(amount: String, digits: String, said: () -> Boolean, screen: RedPacketActivity = packetScreen(room, true)) {
            waitUntil { screen.findViewById<TextView>(R.id.passwordCardButton).text == "修改支付密码" }
            screen.type(R.id.amountInput, amount)
            screen.tap(R.id.packetActionButton)
            waitUntil { dialog()?.isShowing == true }
            keypad(digits)
            waitUntil(said)
        }
        // These failures show in the keypad's passwordStrength text rather than as toasts.
        fun keypadSays(text: String) = { dialog().window!!.decorView.findViewById<TextView>(R.id.passwordStrength).text == text }
        // From 10.00, a wrong password costs nothing, 8.88 is sent, and 5 is refused for low
        // balance, leaving 10.00 − 8.88 = 1.12.
        pay("8.88", "111111", keypadSays("支付密码错误"))
        pay("8.88", "246800", { ShadowToast.getTextOfLatestToast() == "红包已发出" })
        pay("5", "246800", keypadSays("余额不足"))
        assertEquals("1.12", runBlocking { repository.getWallet("personal").getOrThrow() }.balance)
        val sent = runBlocking { repository.loadMessages(room).getOrThrow() }.last()
        // The sent packet is the room's last message, with type m.red_packet.
        assertEquals("m.red_packet", sent.msgtype)
    }

    @Test
    fun aPacketIsOpenedOnceAndAnExclusiveOneOnlyByItsMember() {
        me = registeredUser()
        val names = listOf(ServerRule.newUsername("f"), ServerRule.newUsername("f"))
        // The friends are funded before they register, while the app's user, registered first,
        // gets nothing.
        fund(50000, *names.toTypedArray())
        val (alice, bob) = names.map { friend(it) }
        alice.setPassword()
        val packet = alice.send(alice.dm(), "3.50")
        val screen = open(RedPacketActivity::class.java, Intent(app, RedPacketActivity::class.java).putExtra("packet_id", packet))
        // The action button becomes visible once the packet has loaded and can be claimed.
        waitUntil { screen.findViewById<View>(R.id.packetActionButton).visibility == View.VISIBLE }
        screen.tap(R.id.packetActionButton)
        waitForToast("红包已领取")
        assertEquals("¥3.50", screen.findViewById<TextView>(R.id.packetMineText).text.toString())
        // A second claim is refused with the already-claimed message.
        assertEquals("你已经领取过这个红包", runBlocking { repository.claimRedPacket(packet) }.exceptionOrNull()!!.message)
        val exclusive = alice.send(team(alice, bob), "1.00", exclusive = bob.id())
        val other = open(RedPacketActivity::class.java, Intent(app, RedPacketActivity::class.java).putExtra("packet_id", exclusive))
        waitUntil { other.findViewById<TextView>(R.id.packetSummaryText).text.startsWith("发给${bob.name}的专属红包") }
        // For a packet meant for someone else the summary names the recipient, and the app's user
        // gets no claim button; a direct claim is refused too.
        assertFalse(other.findViewById<View>(R.id.packetActionButton).visibility == View.VISIBLE)
        assertEquals("这是发给${bob.name}的专属红包", runBlocking { repository.claimRedPacket(exclusive) }.exceptionOrNull()!!.message)
    }

    @Test
    fun inAGroupTheExclusivePacketGoesToThePickedMemberAndSharesAddUp() {
        funded(1000)
        val (alice, bob) = listOf(friend(), friend())
        val room = team(alice, bob)
        runBlocking { repository.setPaymentPassword("", "246800").getOrThrow() }
        val screen = packetScreen(room, false)
        waitUntil { screen.findViewById<TextView>(R.id.passwordCardButton).text == "修改支付密码" }
        screen.tap(R.id.modeRow)
        chooseItem("专属红包")
        screen.tap(R.id.recipientRow)
        // The recipient list holds the two friends before one is picked.
        waitUntil { dialog()?.isShowing == true && (dialog() as? AlertDialog)?.listView?.adapter?.count == 2 }
        chooseItem(bob.name)
        screen.type(R.id.amountInput, "2.00")
        screen.tap(R.id.packetActionButton)
        // The payment keypad is a dialog that is not an AlertDialog, which tells it apart from the
        // chooser dialogs.
        waitUntil { dialog()?.isShowing == true && dialog() !is AlertDialog }
        keypad("246800")
        waitForToast("红包已发出")
        val packet = runBlocking { repository.loadMessages(room).getOrThrow() }.last().redPacketId!!
        // A refused Peer call throws with the server's JSON body in its message, and the refusal
        // text is cut out of that body's message field.
        assertEquals("这是发给${bob.name}的专属红包", runCatching { alice.call("POST", "api/red-packets/$packet/claim") }.exceptionOrNull()!!.message!!.substringAfter("\"message\":\"").substringBefore("\""))
        // Only the picked member gets the whole 2.00.
        assertEquals("2.00", bob.call("POST", "api/red-packets/$packet/claim").asJsonObject["mineAmount"].asString)
        // A 5.00 packet in 3 shares, paid from the 8.00 left after the 2.00 packet, is claimed by
        // both friends and the app's user.
        val shares = runBlocking { repository.sendRedPacket(room, CreateRedPacketRequest("5.00", 3, paymentPassword = "246800")).getOrThrow() }.packet.id
        val claimed = listOf(alice, bob).map { it.call("POST", "api/red-packets/$shares/claim").asJsonObject["mineAmount"].asString } +
            runBlocking { repository.claimRedPacket(shares).getOrThrow() }.mineAmount
        // Each share is at least one cent, and the three shares add up exactly to 5.00.
        assertTrue(claimed.all { it.toBigDecimal() >= "0.01".toBigDecimal() })
        assertEquals("5.00", claimed.sumOf { it.toBigDecimal() }.toPlainString())
    }

    @Test
    fun aUsersDetailShowsTheirBalance() {
        me = registeredUser()
        val name = ServerRule.newUsername("f")
        fund(12345, name)
        val peer = friend(name)
        val detail = open(UserDetailActivity::class.java, Intent(app, UserDetailActivity::class.java).putExtra("user_id", peer.id()).putExtra("username", peer.name))
        // 12345 cents seeded at registration show as 123.45.
        waitUntil { detail.findViewById<TextView>(R.id.text_coin_balance).text == "123.45" }
    }
}
