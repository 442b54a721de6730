/*
 * Drives the app's voice-call screens against a second account whose side of each call is made
 * only through the server's call endpoints. Outgoing calls start from the chat's call button
 * through callFrom, which returns only once the screen shows its ringing status, so its callId is
 * set before the friend reads signals for it. The friend then answers, ends the call or stays
 * silent, and each test checks that the screen finishes and that the m.call record in the room
 * says how the call ended. Incoming calls are created by the friend while MainActivity is open. A
 * system property shortens the ring for one test and is cleared after every test.
 */
package com.cysara.changliao

import android.Manifest
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.api.ServerRule
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.security.KeyPairGenerator
import java.util.Base64

/** Voice calls between the app's user and a friend whose side is played through the server, as the friend's phone would. */
class CallTest : FriendsAppTest() {
    /**
     * Clears STUB_RING_MS after each test, so the 1500 ms ring set by
     * anUnansweredCallEndsAsNoAnswer does not carry over into the tests that run after it.
     */
    @After
    fun clearRingTime() { System.clearProperty("STUB_RING_MS") }

    /** What the friend's phone sends: a session description with its fingerprint, and its public key. */
    private val sdp = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n" +
        "a=fingerprint:sha-256 ${(1..32).joinToString(":") { "%02X".format(it) }}\r\na=mid:0\r\n"
    /**
     * Gson turns the String into a quoted JSON string literal with the \r\n line ends escaped, so
     * it can be placed unquoted into request bodies such as {"answer":$sdpJson}.
     */
    private val sdpJson = com.google.gson.Gson().toJson(sdp)
    /**
     * A new 256-bit EC key pair is made for each test instance. Only the public key's encoded form
     * is Base64-encoded and sent as callerKey or calleeKey.
     */
    private val key = Base64.getEncoder().encodeToString(KeyPairGenerator.getInstance("EC").apply { initialize(256) }.genKeyPair().public.encoded)

    /** The friend's signals of this call (all of them, or the first of that name). */
    private fun ServerRule.Peer.signal(call: String, name: String): JsonObject? =
        call("GET", "api/calls/$call/signals?after=0").asJsonObject["signals"].asJsonArray.map { it.asJsonObject }
            .firstOrNull { it["eventName"].asString == name }?.let { com.google.gson.JsonParser.parseString(it["data"].asString).asJsonObject }

    /**
     * Returns the last message whose msgtype is m.call in the room as the friend sees it. last
     * throws if there is none, so a call that wrote no record fails the test here.
     */
    private fun ServerRule.Peer.lastRecord(room: String): JsonObject = messages(room).last { it["msgtype"].asString == "m.call" }

    /** The chat with the friend, and the call screen that its call button's 语音通话 opens, ringing the friend. */
    private fun callFrom(room: String, name: String): Pair<IncomingCallActivity, ChatActivity> {
        // Grants the microphone permission through Robolectric before the call button is tapped,
        // so the test never has to answer a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Waits until the chat knows the other member's user id before the call button is tapped.
        val chat = loadedChat(room, name).also { waitUntil { it.otherMemberUserId != null } }
        chat.tap(R.id.chatCallButton)
        tapPopupItem("语音通话")
        // The ringing screen for an outgoing call is also an IncomingCallActivity, built from the
        // intent the chat just started.
        val call = open(IncomingCallActivity::class.java, nextStarted())
        // Reaching this status text is the point where the screen's callId can be used by the
        // friend's requests.
        waitUntil { call.findViewById<TextView>(R.id.callStatusText).text == "等待对方接听" }
        return call to chat
    }

    @Test
    fun aCallAnsweredConnectsAndHangingUpEndsBothSidesWithItsRecord() {
        val bob = friend()
        val room = bob.dm()
        val (call, _) = callFrom(room, bob.name)
        // The !! makes the test fail if no call_invite was signalled for this call. The invite
        // must name this room and the audio type.
        val invite = bob.signal(call.callId, "call_invite")!!
        assertEquals(room to "audio", invite["roomId"].asString to invite["callType"].asString)
        // The friend answers with the prepared SDP and its public key, and then posts one host ICE
        // candidate for mid 0.
        bob.call("POST", "api/calls/${call.callId}/answer", """{"answer":$sdpJson,"calleeKey":"$key"}""")
        bob.call("POST", "api/calls/${call.callId}/candidates", """{"sdpMid":"0","sdpMLineIndex":0,"candidate":"candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host"}""")
        // Waits for a call_candidate signal on the call and for the timer text to be shown.
        waitUntil { bob.signal(call.callId, "call_candidate") != null && call.findViewById<TextView>(R.id.timeoutText).isShown }
        call.tap(R.id.callHangupBtn)
        waitUntil { call.isFinishing }
        // Hanging up must produce the reason "hangup" in both places: the call_ended signal and
        // the room's call record.
        assertEquals("hangup", bob.signal(call.callId, "call_ended")!!["reason"].asString)
        assertEquals("hangup", bob.lastRecord(room)["callStatus"].asString)
    }

    @Test
    fun aRejectedCallEndsTheCallersScreenAndTheChatSaysSo() {
        val bob = friend()
        val room = bob.dm()
        val (call, chat) = callFrom(room, bob.name)
        // The friend ends the call with the reason "rejected" while the caller is still ringing.
        bob.call("POST", "api/calls/${call.callId}/end", """{"reason":"rejected"}""")
        waitUntil { call.isFinishing }
        val list = chat.findViewById<RecyclerView>(R.id.messageRecyclerView)
        // Only the rows the RecyclerView has laid out are searched. A row counts when one of its
        // texts ends with the rejection wording.
        waitUntil { (0 until list.childCount).any { i -> list.getChildAt(i).texts().any { it.endsWith("对方已拒接") } } }
    }

    @Test
    fun anUnansweredCallEndsAsNoAnswer() {
        // Shortens the ring to 1500 ms, so the unanswered call times out during the test.
        System.setProperty("STUB_RING_MS", "1500")
        val bob = friend()
        val room = bob.dm()
        val (call, _) = callFrom(room, bob.name)
        // The timeout must show the 无人接听 toast and close the screen, and the record's callStatus
        // must be no_answer.
        waitForToast("无人接听")
        waitUntil { call.isFinishing }
        assertEquals("no_answer", bob.lastRecord(room)["callStatus"].asString)
    }

    @Test
    fun anIncomingCallRingsOnTheMainScreenRejectEndsItAndAcceptAnswersUntilTheCallerHangsUp() {
        val bob = friend()
        val room = bob.dm()
        // The app user's numeric id is read from the profile. It goes into the call request as an
        // unquoted JSON number.
        val myId = runBlocking { repository.fetchProfile().getOrThrow().id }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        open(MainActivity::class.java)
        // Each ring has the friend create a call to the app user. The next started intent must
        // carry that call's id and the friend's name, and the returned screen is opened from that
        // intent.
        fun ring(): Pair<String, IncomingCallActivity> {
            val id = bob.call("POST", "api/calls", """{"calleeId":$myId,"roomId":"$room","type":"audio","offer":$sdpJson,"callerKey":"$key"}""")
                .asJsonObject["callId"].asString
            val screen = nextStarted()
            assertEquals(id to bob.name, screen.getStringExtra("call_id") to screen.getStringExtra("caller_name"))
            return id to open(IncomingCallActivity::class.java, screen)
        }
        val (first, rejected) = ring()
        // The first call is rejected from the ringing screen, and the friend must then see a
        // call_ended signal with the reason "rejected".
        rejected.tap(R.id.callRejectBtn)
        waitUntil { rejected.isFinishing }
        assertEquals("rejected", bob.signal(first, "call_ended")!!["reason"].asString)
        val (second, accepted) = ring()
        accepted.tap(R.id.callAcceptBtn)
        // After accepting, the app's answer must reach the friend as a call_answer signal. Its SDP
        // must hold a fingerprint line and its calleeKey must not be blank.
        waitUntil { bob.signal(second, "call_answer") != null }
        val answer = bob.signal(second, "call_answer")!!
        assertTrue(answer["answer"].asString.contains("a=fingerprint:") && answer["calleeKey"].asString.isNotBlank())
        // Here the caller hangs up, not the app user. The accepted screen must finish and the
        // room's last call record must read hangup.
        bob.call("POST", "api/calls/$second/end", """{"reason":"hangup"}""")
        waitUntil { accepted.isFinishing }
        assertEquals("hangup", bob.lastRecord(room)["callStatus"].asString)
    }
}
