// Part of the plain stand-in for org.webrtc (stubs/webrtc): an SDP text (offer or answer) with its type.
package org.webrtc;

public class SessionDescription {
    public enum Type { OFFER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
