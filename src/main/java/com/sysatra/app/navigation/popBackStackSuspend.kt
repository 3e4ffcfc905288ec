/*
 * Pops the top back-stack entry from a coroutine and discards the Boolean result.
 */
package com.sysatra.app.navigation

import androidx.navigation.NavHostController

/** 协程内弹出返回栈。 */
suspend fun popBackStackSuspend(navController: NavHostController) {
    navController.popBackStack()
}
