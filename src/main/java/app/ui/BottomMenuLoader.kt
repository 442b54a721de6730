package app.ui

import com.cysara.changliao.MainActivity
import com.cysara.changliao.R
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the optional server-driven home tab of the bottom menu (GET api/app-home-tab). A tab with
 * a name is kept for MainMenuHandler and its menu item (nav_discovery) is shown under that name;
 * without one, or when the request fails, the item stays hidden.
 */
class BottomMenuLoader(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val tab = activity.repository.getAppHomeTab().getOrNull()?.takeIf { it.name.isNotBlank() }
        MainMenuHandler.homeTab = tab
        val item = activity.bottomNavigation?.menu?.findItem(R.id.nav_discovery) ?: return
        if (tab != null) item.title = tab.name
        item.isVisible = tab != null
    }
}
