/*
 * Holds a group name and a list of member strings as one immutable value.
 */
package app.model

data class CreateGroupRequest(val name: String, val members: List<String>)
