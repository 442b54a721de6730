// Part of the plain stand-in for org.webrtc (stubs/webrtc): a peer connection that sends no media.
// It writes offers and answers as SDP text (one audio section, plus video when a video track was
// added or the offer has one) with a random DTLS fingerprint and ICE credentials, "gathers" local
// host candidates as text once a local description is set, and reports CONNECTED once it has both
// descriptions and a remote candidate. Observers are called on the factory's signaling thread.
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Description, candidate and close calls run under this object's lock, and every observer callback
 * goes through post, which drops it once close has run; each description or candidate call ends in
 * checkConnected. Unlike the library, there is no ICE agent, DTLS or media transport: the first
 * local description triggers one loopback gathering, and CONNECTED is reported without
 * connectivity checks or a CHECKING state.
 */
public class PeerConnection {
    /**
     * The library's enum also has HAVE_LOCAL_PRANSWER, HAVE_REMOTE_PRANSWER and CLOSED; this stub
     * only ever reports these three.
     */
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    /**
     * The library's enum also has COMPLETED; this stub only ever reports CONNECTED.
     */
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

        void onConnectionChange(PeerConnectionState newState);
    }

    /** A STUN/TURN server; the stand-in contacts none. */
    public static class IceServer {
        private final List<String> urls;
        private final String username;
        private final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(Collections.singletonList(url));
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = new ArrayList<>(urls);
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        /**
         * Only tcpCandidatePolicy is read in this stub; the ICE servers, sdpSemantics and
         * continual gathering have no effect, whereas the library gathers server-reflexive and
         * relay candidates through these servers and shapes its SDP by the semantics.
         */
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        /** ENABLED adds a TCP host candidate to the UDP one. */
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final SecureRandom random = new SecureRandom();
    private static final String ICE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private final RTCConfiguration config;
    private final Observer observer;
    private final Executor signalingThread;
    // This peer's "certificate" and ICE credentials, the same in every description it writes.
    private final String fingerprint = randomFingerprint();
    private final String iceUfrag = randomIceChars(4);
    private final String icePwd = randomIceChars(24);
    private final long sessionId = random.nextLong() & Long.MAX_VALUE;
    private int sessionVersion = 1;

    private final List<RtpSender> senders = new CopyOnWriteArrayList<>();
    private final List<RtpReceiver> receivers = new CopyOnWriteArrayList<>();
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private int remoteCandidates;
    private boolean gathered;
    private boolean connected;
    private volatile boolean closed;

    PeerConnection(RTCConfiguration config, Observer observer, Executor signalingThread) {
        this.config = config;
        this.observer = observer;
        this.signalingThread = signalingThread;
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track, new ArrayList<>(streamIds));
        senders.add(sender);
        return sender;
    }

    public List<RtpSender> getSenders() {
        return new ArrayList<>(senders);
    }

    public List<RtpReceiver> getReceivers() {
        return new ArrayList<>(receivers);
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    /** An offer with an audio section, and a video section when a video track was added. */
    public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        // The constraints argument is ignored here, whereas the library reads keys such as
        // OfferToReceiveVideo; sections offer only opus and VP8, not the library's full codec
        // list.
        List<String> kinds = new ArrayList<>();
        kinds.add("audio");
        if (localSender("video") != null) kinds.add("video");
        SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, writeSdp(kinds, true));
        post(() -> sdpObserver.onCreateSuccess(offer));
    }

    /** An answer with one section for each section of the remote offer, in its order. */
    public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SessionDescription remote = remoteDescription;
        if (remote == null || remote.type != SessionDescription.Type.OFFER) {
            post(() -> sdpObserver.onCreateFailure("CreateAnswer called without a remote offer."));
            return;
        }
        SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER,
                writeSdp(mediaKinds(remote.description), false));
        post(() -> sdpObserver.onCreateSuccess(answer));
    }

    public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (closed) return;
        localDescription = sdp;
        SignalingState state = sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE;
        post(() -> observer.onSignalingChange(state));
        post(sdpObserver::onSetSuccess);
        if (!gathered) {
            gathered = true;
            gatherCandidates();
        }
        checkConnected();
    }

    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (closed) return;
        List<String> kinds = mediaKinds(sdp.description);
        if (kinds.isEmpty()) {
            post(() -> sdpObserver.onSetFailure("SessionDescription has no media section (m= line)."));
            return;
        }
        remoteDescription = sdp;
        SignalingState state = sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE;
        post(() -> observer.onSignalingChange(state));
        if (receivers.isEmpty()) {
            // One received track per media section the remote side sends on; each announced on its
            // own, before the success callback, so an observer that throws does not hold up the rest.
            for (String kind : sendingKinds(sdp.description)) {
                MediaStreamTrack track = "video".equals(kind) ? new VideoTrack("remote-video") : new AudioTrack("remote-audio");
                RtpReceiver receiver = new RtpReceiver(track);
                receivers.add(receiver);
                post(() -> observer.onAddTrack(receiver, new MediaStream[0]));
            }
        }
        post(sdpObserver::onSetSuccess);
        checkConnected();
    }

    /** Accepted once a remote description is set; nothing is actually probed. */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (closed || remoteDescription == null || candidate == null || candidate.sdp == null) return false;
        remoteCandidates++;
        checkConnected();
        return true;
    }

    /** Stops all further callbacks; nothing is reported. */
    public synchronized void close() {
        closed = true;
    }

    /** Nothing is held, so nothing is freed. */
    public void dispose() {}

    private void gatherCandidates() {
        // Candidates are loopback host lines with a random port in 49152 to 65535 and no socket
        // behind them; the library gathers from the device's network interfaces.
        int port = 49152 + random.nextInt(16384);
        List<IceCandidate> candidates = new ArrayList<>();
        candidates.add(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host"));
        if (config.tcpCandidatePolicy == TcpCandidatePolicy.ENABLED) {
            candidates.add(new IceCandidate("0", 0, "candidate:2 1 tcp 1518280447 127.0.0.1 9 typ host tcptype active"));
        }
        post(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
        for (IceCandidate candidate : candidates) post(() -> observer.onIceCandidate(candidate));
        post(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
    }

    private void checkConnected() {
        if (connected || localDescription == null || remoteDescription == null || remoteCandidates == 0) return;
        connected = true;
        post(() -> observer.onIceConnectionChange(IceConnectionState.CONNECTED));
        post(() -> observer.onConnectionChange(PeerConnectionState.CONNECTED));
    }

    /** Runs a callback on the signaling thread unless the connection has been closed by then. */
    private void post(Runnable callback) {
        signalingThread.execute(() -> {
            if (!closed) callback.run();
        });
    }

    /** The first added track of that kind, or null. */
    private RtpSender localSender(String kind) {
        for (RtpSender sender : senders) {
            if ("video".equals(kind) ? sender.track() instanceof VideoTrack : sender.track() instanceof AudioTrack) return sender;
        }
        return null;
    }

    private String writeSdp(List<String> kinds, boolean offer) {
        StringBuilder sdp = new StringBuilder();
        line(sdp, "v=0");
        line(sdp, "o=- " + sessionId + " " + (sessionVersion++) + " IN IP4 127.0.0.1");
        line(sdp, "s=-");
        line(sdp, "t=0 0");
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        for (int mid = 0; mid < kinds.size(); mid++) bundle.append(' ').append(mid);
        line(sdp, bundle.toString());
        // The fingerprint is random bytes that match no certificate, whereas the library writes
        // the SHA-256 digest of its DTLS certificate.
        line(sdp, "a=fingerprint:sha-256 " + fingerprint);
        for (int mid = 0; mid < kinds.size(); mid++) {
            String kind = kinds.get(mid);
            boolean video = "video".equals(kind);
            String payloadType = video ? "96" : "111";
            RtpSender sender = localSender(kind);
            line(sdp, "m=" + kind + " 9 UDP/TLS/RTP/SAVPF " + payloadType);
            line(sdp, "c=IN IP4 0.0.0.0");
            line(sdp, "a=ice-ufrag:" + iceUfrag);
            line(sdp, "a=ice-pwd:" + icePwd);
            line(sdp, "a=setup:" + (offer ? "actpass" : "active"));
            line(sdp, "a=mid:" + mid);
            if (sender != null) {
                String stream = sender.streamIds.isEmpty() ? "-" : sender.streamIds.get(0);
                line(sdp, "a=msid:" + stream + " " + sender.track().id);
            }
            line(sdp, sender != null ? "a=sendrecv" : "a=recvonly");
            line(sdp, "a=rtcp-mux");
            line(sdp, "a=rtpmap:" + payloadType + (video ? " VP8/90000" : " opus/48000/2"));
        }
        return sdp.toString();
    }

    private static void line(StringBuilder sdp, String line) {
        sdp.append(line).append("\r\n");
    }

    /** The media kinds ("audio", "video", ...) of an SDP's m= lines, in order. */
    private static List<String> mediaKinds(String sdp) {
        List<String> kinds = new ArrayList<>();
        if (sdp == null) return kinds;
        for (String line : sdp.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("m=")) {
                int end = line.indexOf(' ');
                kinds.add(end < 0 ? line.substring(2) : line.substring(2, end));
            }
        }
        return kinds;
    }

    /** The kinds of an SDP's media sections whose direction includes sending. */
    private static List<String> sendingKinds(String sdp) {
        List<String> kinds = mediaKinds(sdp);
        List<String> sending = new ArrayList<>();
        int section = -1;
        boolean sends = true;
        for (String line : sdp.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("m=")) {
                if (section >= 0 && sends) sending.add(kinds.get(section));
                section++;
                sends = true;
            } else if (line.equals("a=recvonly") || line.equals("a=inactive")) {
                sends = false;
            }
        }
        if (section >= 0 && sends) sending.add(kinds.get(section));
        return sending;
    }

    private static String randomFingerprint() {
        byte[] digest = new byte[32];
        random.nextBytes(digest);
        StringBuilder text = new StringBuilder();
        for (byte b : digest) {
            if (text.length() > 0) text.append(':');
            text.append(String.format("%02X", b & 0xff));
        }
        return text.toString();
    }

    private static String randomIceChars(int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) text.append(ICE_CHARS.charAt(random.nextInt(ICE_CHARS.length())));
        return text.toString();
    }
}
