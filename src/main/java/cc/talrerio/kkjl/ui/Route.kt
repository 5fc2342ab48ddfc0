/*
 * Sealed, so a when over Route needs no else branch.
 */
package cc.talrerio.kkjl.ui

sealed interface Route {
    data object Main : Route
    data object Login : Route
    data object Messages : Route
    data object Profile : Route
    data object Register : Route
    data object Reset : Route
    data object Settings : Route
    /**
     * Only variant with data; equal when title and url match.
     */
    data class Web(val title: String, val url: String) : Route
    data object About : Route
}
