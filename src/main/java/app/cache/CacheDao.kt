package app.cache

import J4.l_2
import Z.e_2
import app.actions.InsertFlagAction
import app.chat2.DatabaseOpFunction
import app.chat2.WebEndedTask
import app.ui.CacheQueryFunction
import app.chat.actions.F_2

internal class CacheDao(
    private val database: F_2,
) : MessageDao {
    /**
     * Writes pass false, true to l_2.f0 and reads pass true, false; new methods should keep that
     * pairing.
     */
    override fun insertRooms(rows: ArrayList<CachedRoomEntity>) {
        // Mode 1 makes InsertRowsCallback use cachedRoomsAdapter.
        l_2.f0(this.database, false, true, InsertRowsCallback(this, rows, 1))
    }

    override fun getFlags(account: String): List<CacheFlagEntity> =
        l_2.f0(this.database, true, false, CacheQueryFunction(account, 5)) as List<CacheFlagEntity>

    override fun getFlag(
        account: String,
        flag: String,
    ): CacheFlagEntity? =
        l_2.f0(this.database, true, false, WebEndedTask(8, account, flag)) as CacheFlagEntity?

    override fun deleteMessage(
        account: String,
        roomId: String,
        eventId: String,
    ) {
        l_2.f0(this.database, false, true, DatabaseOpFunction(2, account, roomId, eventId))
    }

    override fun deleteFlag(
        account: String,
        flag: String,
    ) {
        l_2.f0(this.database, false, true, WebEndedTask(7, account, flag))
    }

    override fun deleteAccount(account: String) {
        l_2.f0(this.database, false, true, CacheQueryFunction(account, 4))
    }

    private val deletedMessagesAdapter = CacheInsertAdapter(0)
    /**
     * Not private because InsertRowsCallback reads this and cachedRoomsAdapter. Each e_2 pairs one
     * table's insert and update adapters.
     */
    val cachedMessagesAdapter =
        e_2(
            CacheInsertAdapter(1),
            CacheUpdateAdapter(0),
        )
    val cachedRoomsAdapter =
        e_2(
            CacheInsertAdapter(2),
            CacheUpdateAdapter(1),
        )
    private val cacheFlagsAdapter =
        e_2(
            CacheInsertAdapter(3),
            CacheUpdateAdapter(2),
        )

    override fun insertFlag(row: CacheFlagEntity) {
        l_2.f0(this.database, false, true, InsertFlagAction(3, this, row))
    }

    override fun insertMessages(rows: ArrayList<CachedMessageEntity>) {
        // Mode 0 makes InsertRowsCallback use cachedMessagesAdapter.
        l_2.f0(this.database, false, true, InsertRowsCallback(this, rows, 0))
    }

    override fun deleteRoom(
        account: String,
        roomId: String,
    ) {
        l_2.f0(this.database, false, true, WebEndedTask(4, account, roomId))
    }
}
