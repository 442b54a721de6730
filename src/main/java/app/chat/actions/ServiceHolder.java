/*
 * Holds one DispatchingFunction in a final field so it can be passed around as a single object.
 */
package app.chat.actions;

import app.chat.DispatchingFunction;

public final class ServiceHolder {
    public final DispatchingFunction service;

    public ServiceHolder(DispatchingFunction dispatchingFunction) {
        this.service = dispatchingFunction;
    }
}
