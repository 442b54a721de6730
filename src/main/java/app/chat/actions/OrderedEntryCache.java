/*
 * Keeps IdRecord objects in a LinkedHashMap keyed by the first id of each record, with the map's
 * ordering chosen at construction. Mode 1 makes iteration follow access order, so reads move
 * entries to the end; any other mode keeps plain insertion order.
 */
package app.chat.actions;

import java.util.LinkedHashMap;
import java.util.Map;

import records.IdRecord;

public final class OrderedEntryCache {
    public final LinkedHashMap cache;

    public OrderedEntryCache(int mode) {
        switch (mode) {
            case 1:
                // access-ordered map
                this.cache = new LinkedHashMap(0, 0.75f, true);
                return;
            case 2:
                this.cache = new LinkedHashMap();
                return;
            default:
                this.cache = new LinkedHashMap();
                return;
        }
    }

    public final void cacheFirstKey(IdRecord record) {
        long[] ids = record.ids;
        if (ids.length <= 0) {
            return;
        }
        Map map = this.cache;
        // The first record seen for a key wins: with records holding ids {5, 9} and then {5, 2},
        // only the first is stored under 5.
        if (map.containsKey(ids[0])) {
            return;
        }
        // The key is boxed to Long to match the lookup above, which autoboxes the same way.
        map.put(Long.valueOf(record.ids[0]), record);
    }
}
