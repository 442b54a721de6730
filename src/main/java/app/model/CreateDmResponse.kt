package app.model

/**
 * roomId cannot be null, and its field annotation carries the key "room_id".
 */
data class CreateDmResponse(
    @field:B3.c_2("room_id")
    val roomId: String,
)
