/*
 * Builds a QR code holding a join link for one group.
 */
package app.ui

import com.cysara.changliao.MyQrActivity

internal suspend fun MyQrActivity.createGroupJoinQr(groupId: String) =
    createQrCode("matrix-im://group/join?groupId=$groupId")
