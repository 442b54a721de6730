/*
 * Bundles a point balance with check-in, identity and redemption flags; every field has a default,
 * so a bare constructor gives zero points with check-in enabled.
 */
package app.model

data class PointsSummary(
    val points: Int = 0,
    val checkedInToday: Boolean = false,
    val checkinEnabled: Boolean = true,
    val realNameRequired: Boolean = true,
    val identityApproved: Boolean = false,
    val dailyPoints: Int = 0,
    val redemptionWhitelisted: Boolean = false,
    val awardedPoints: Int = 0
)
