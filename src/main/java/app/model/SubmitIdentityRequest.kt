/*
 * Groups four required strings: a real name, an ID number and two image URLs.
 */
package app.model

data class SubmitIdentityRequest(
    val realName: String,
    val idNumber: String,
    val frontUrl: String,
    val backUrl: String
)
