/*
 * Exposes a single accessor that hands out the DelegateTarget an implementing object holds.
 */
package app.chat.actions;

import delegate.DelegateTarget;

public interface DelegateHolder {
    DelegateTarget getDelegate();
}
