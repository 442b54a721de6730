/*
 * Response model whose roomId property is read from the JSON key room_id through Gson.
 */
package app.model

import com.google.gson.annotations.SerializedName

data class CreateDmResponse(
    @field:SerializedName("room_id")
    val roomId: String,
)
