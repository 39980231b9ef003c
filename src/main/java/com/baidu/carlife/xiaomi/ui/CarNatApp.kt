/*
 * Builds the app's navigation shell: a NavHost whose top-level tabs and settings detail routes are
 * each wrapped in a shared page frame with a title bar and, for tabs, a rail or bottom bar. For
 * every page the host works out an active flag from three observed sources: the current back stack
 * entry, the hosting lifecycle state and the navigation-event transition state. That flag flows
 * into NavigationPage and on into each screen. Inactive pages ignore clicks, have key and pointer
 * input gated and are hidden from accessibility. Settings detail routes slide in from the right,
 * while tab pages fade.
 */
package com.baidu.carlife.xiaomi.ui

import android.content.res.Configuration
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.currentStateAsState
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigationevent.NavigationEventTransitionState
import androidx.navigationevent.compose.LocalNavigationEventDispatcherOwner
import com.baidu.carlife.xiaomi.R
import com.baidu.carlife.xiaomi.ui.help.HelpScreen
import com.baidu.carlife.xiaomi.ui.monitoring.MonitoringScreen
import com.baidu.carlife.xiaomi.ui.projection.ConnectScreen
import com.baidu.carlife.xiaomi.ui.settings.AboutScreen
import com.baidu.carlife.xiaomi.ui.settings.DeveloperSettingsScreen
import com.baidu.carlife.xiaomi.ui.settings.ProjectionLogScreen
import com.baidu.carlife.xiaomi.ui.settings.SettingEntry
import com.baidu.carlife.xiaomi.ui.settings.SettingsScreen
import com.baidu.carlife.xiaomi.ui.settings.UpdateScreen
import com.baidu.carlife.xiaomi.ui.theme.CarNatTheme

/**
 * The connection tab content is passed in as a lambda, so CarNatNavigation can host a different
 * connect page; here it is ConnectScreen, given that tab's active flag.
 */
@Composable
fun CarNatApp() {
    CarNatNavigation { active ->
        ConnectScreen(active)
    }
}

@Composable
internal fun CarNatNavigation(connectionPage: @Composable (Boolean) -> Unit) {
    val navController = rememberNavController()
    val currentBackStackEntry by navController.currentBackStackEntryAsState()
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateAsState()
    // requireNotNull throws if the composition provides no dispatcher owner. Its transition state
    // is what marks pages inactive while a back event is in progress.
    val dispatcherOwner = requireNotNull(LocalNavigationEventDispatcherOwner.current)
    val transitionState by dispatcherOwner
        .navigationEventDispatcher
        .transitionState
        .collectAsState()

    // Exit and popEnter are None, so the page underneath stays still and only the page on top
    // animates. Predictive pops use LinearEasing, so each point of gesture progress maps
    // proportionally onto the animation.
    NavHost(
        navController = navController,
        startDestination = Destination.CONNECT.route,
        modifier = Modifier
            .fillMaxSize()
            .clipToBounds(),
        enterTransition = {
            if (targetState.isSettingDetail()) {
                // The initial offset of fullWidth starts the page fully off the right edge. On a
                // 1080 px wide screen it moves from x=1080 to x=0 over 280 ms.
                slideInHorizontally(tween(280)) { fullWidth -> fullWidth }
            } else {
                fadeIn(animationSpec = tween(180), initialAlpha = 0f)
            }
        },
        exitTransition = { ExitTransition.None },
        popEnterTransition = { EnterTransition.None },
        popExitTransition = {
            if (initialState.isSettingDetail()) {
                // The reverse of the enter slide, ending one full width to the right, but over 240
                // ms instead of 280 ms.
                slideOutHorizontally(tween(240)) { fullWidth -> fullWidth }
            } else {
                fadeOut(animationSpec = tween(180), targetAlpha = 0f)
            }
        },
        predictivePopEnterTransition = { EnterTransition.None },
        predictivePopExitTransition = {
            if (initialState.isSettingDetail()) {
                slideOutHorizontally(tween(240, easing = LinearEasing)) { fullWidth ->
                    fullWidth
                }
            } else {
                fadeOut(animationSpec = tween(180, easing = LinearEasing), targetAlpha = 0f)
            }
        }
    ) {
        // Each Destination becomes one route, and all of them share the page frame with the tab
        // rail or bar and the title from destination.label.
        Destination.entries.forEach { destination ->
            composable(destination.route) { backStackEntry ->
                NavigationPage(
                    active = isPageActive(
                        entry = backStackEntry,
                        currentBackStackEntry = currentBackStackEntry,
                        lifecycleState = lifecycleState,
                        transitionState = transitionState
                    ),
                    title = destination.label,
                    selectedDestination = destination,
                    onNavigate = { target ->
                        if (target != destination) {
                            // Popping up to the start destination keeps the stack at the start
                            // entry plus at most one tab. For example, CONNECT, then MONITORING,
                            // then SETTINGS leaves CONNECT and SETTINGS rather than three entries.
                            navController.navigate(target.route) {
                                // saveState together with restoreState keeps each popped tab's
                                // state and brings it back when that tab is chosen again.
                                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        }
                    }
                ) { active ->
                    when (destination) {
                        Destination.CONNECT -> connectionPage(active)
                        Destination.MONITORING -> MonitoringScreen(active)
                        Destination.SETTINGS -> SettingsScreen(active) { setting ->
                            if (active) navController.navigate(setting.route) {
                                launchSingleTop = true
                            }
                        }
                        Destination.HELP -> HelpScreen()
                    }
                }
            }
        }

        // Settings detail routes get a back arrow instead of tab bars. DEVELOPER is built
        // differently because DeveloperSettingsScreen supplies both the top bar actions and the
        // body, which become topBarActions and content.
        SettingEntry.entries.forEach { entry ->
            composable(entry.route) { backStackEntry ->
                if (entry == SettingEntry.DEVELOPER) {
                    DeveloperSettingsScreen { actions, body ->
                        NavigationPage(
                            active = isPageActive(
                                entry = backStackEntry,
                                currentBackStackEntry = currentBackStackEntry,
                                lifecycleState = lifecycleState,
                                transitionState = transitionState
                            ),
                            title = entry.title,
                            onBack = { navController.popBackStack() },
                            topBarActions = actions,
                            content = body
                        )
                    }
                } else {
                    NavigationPage(
                        active = isPageActive(
                            entry = backStackEntry,
                            currentBackStackEntry = currentBackStackEntry,
                            lifecycleState = lifecycleState,
                            transitionState = transitionState
                        ),
                        title = entry.title,
                        onBack = { navController.popBackStack() }
                    ) { active ->
                        when (entry) {
                            SettingEntry.LOGS -> ProjectionLogScreen(active)
                            SettingEntry.ABOUT -> AboutScreen(active)
                            SettingEntry.UPDATE -> UpdateScreen(active)
                            // This branch keeps the when exhaustive; the developer page is built
                            // in the branch above.
                            SettingEntry.DEVELOPER -> Unit
                        }
                    }
                }
            }
        }
    }
}

/**
 * All three conditions must hold. Ids are compared rather than routes, so two entries for the same
 * route are told apart. During a back swipe from a detail page, the transition state is not Idle,
 * so both the detail page and the page beneath are inactive. When the host lifecycle drops below
 * RESUMED, every page is inactive.
 */
private fun isPageActive(
    entry: NavBackStackEntry,
    currentBackStackEntry: NavBackStackEntry?,
    lifecycleState: Lifecycle.State,
    transitionState: NavigationEventTransitionState
): Boolean {
    return entry.id == currentBackStackEntry?.id &&
        lifecycleState == Lifecycle.State.RESUMED &&
        transitionState == NavigationEventTransitionState.Idle
}

/**
 * True only when this entry's route equals one of the SettingEntry routes. Tab routes therefore
 * get the fade transitions.
 */
private fun NavBackStackEntry.isSettingDetail(): Boolean =
    SettingEntry.entries.any { entry -> entry.route == destination.route }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NavigationPage(
    active: Boolean,
    title: String,
    selectedDestination: Destination? = null,
    onNavigate: (Destination) -> Unit = {},
    onBack: (() -> Unit)? = null,
    topBarActions: @Composable (Boolean) -> Unit = {},
    content: @Composable (Boolean) -> Unit = {}
) {
    // pointerInput(Unit) in gatePageInput is never restarted when active changes. It reads this
    // holder through a lambda, so it sees the latest value rather than the one captured at first
    // composition.
    val currentIsActive = rememberUpdatedState(active)
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

    Surface(
        modifier = Modifier
            .fillMaxSize()
            .gatePageInput { currentIsActive.value }
            .then(
                if (active) {
                    Modifier
                } else {
                    // clearAndSetSemantics drops the semantics of every descendant as well, so no
                    // child of an inactive page is exposed to accessibility services.
                    Modifier.clearAndSetSemantics { hideFromAccessibility() }
                }
            ),
        color = MaterialTheme.colorScheme.surface
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Landscape shows a side rail, portrait a bottom bar
            if (isLandscape && selectedDestination != null) {
                NavigationRail(
                    modifier = Modifier.fillMaxHeight(),
                    containerColor = MaterialTheme.colorScheme.surfaceContainer
                ) {
                    // Tabs are listed in Destination.entries order, and the one matching
                    // selectedDestination is highlighted. Detail pages pass null, so they show no
                    // rail.
                    Destination.entries.forEach { destination ->
                        NavigationRailItem(
                            selected = selectedDestination == destination,
                            onClick = { if (active) onNavigate(destination) },
                            icon = { DestinationIcon(destination) },
                            label = { Text(destination.label) }
                        )
                    }
                }
            }

            // weight(1f) lets the Scaffold take whatever width is left after the rail in
            // landscape, or the full width when there is no rail.
            Scaffold(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                topBar = {
                    TopAppBar(
                        title = { Text(title) },
                        navigationIcon = {
                            if (onBack != null) {
                                // Guarded by active so a back tap during a transition or gesture
                                // does not pop a second entry.
                                IconButton(onClick = { if (active) onBack() }) {
                                    Icon(
                                        painter = painterResource(R.drawable.ic_arrow_back),
                                        contentDescription = null
                                    )
                                }
                            }
                        },
                        actions = { topBarActions(active) },
                        colors = TopAppBarDefaults.topAppBarColors(
                            containerColor = MaterialTheme.colorScheme.surfaceContainer
                        )
                    )
                },
                bottomBar = {
                    if (!isLandscape && selectedDestination != null) {
                        NavigationBar(containerColor = MaterialTheme.colorScheme.surfaceContainer) {
                            Destination.entries.forEach { destination ->
                                NavigationBarItem(
                                    selected = selectedDestination == destination,
                                    onClick = { if (active) onNavigate(destination) },
                                    icon = { DestinationIcon(destination) },
                                    label = { Text(destination.label) }
                                )
                            }
                        }
                    }
                }
            ) { innerPadding ->
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding)
                        .consumeWindowInsets(innerPadding)
                ) {
                    // The page content receives the same active flag, so screens can pause their
                    // own work while covered or in transition.
                    content(active)
                }
            }
        }
    }
}

@Composable
private fun DestinationIcon(destination: Destination) {
    // contentDescription is null because each rail or bar item shows the destination label as text
    // beside the icon.
    Icon(
        painter = painterResource(destination.iconRes),
        contentDescription = null
    )
}

@Preview
@Composable
private fun CarNatAppPreview() {
    CarNatTheme { CarNatApp() }
}

// Swallows key and pointer input while the page is not active
private fun Modifier.gatePageInput(isActive: () -> Boolean): Modifier {
    // Returning true from onPreviewKeyEvent consumes the event before children see it. While
    // inactive, every key event is consumed; while active, false lets them pass through.
    return onPreviewKeyEvent { isActive().not() }
        .pointerInput(Unit) {
            awaitEachGesture {
                awaitGatePageInput(isActive)
            }
        }
}
