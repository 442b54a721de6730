package app.cache

import n2.a_2

internal class InsertRowsCallback<T>(
    private val dao: CacheDao,
    private val rows: ArrayList<T>,
    private val mode: Int,
) : Function1<a_2, Any> {
    override fun invoke(connection: a_2): Any {
        // Mode 0 writes message rows; any other mode writes room rows.
        when (mode) {
            0 -> dao.cachedMessagesAdapter.b0(connection, rows)
            else -> dao.cachedRoomsAdapter.b0(connection, rows)
        }
        return Unit
    }
}
