/*
 * Checks the packaged app shell under Robolectric. An explicit intent must resolve to each wxapi
 * entry activity by its full class name. The started activity must keep the intent's extra and
 * must already be finishing right after create(). A last test ties the string, drawable and style
 * IDs in R back to their resource names.
 */
package com.dorbelix.user

import android.app.Activity
import android.content.Intent
import com.dorbelix.user.wxapi.WXEntryActivity
import com.dorbelix.user.wxapi.WXPayEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun resolvesStartsAndFinishes(name: String, type: Class<out Activity>) {
        val intent = Intent().setClassName(BuildConfig.APPLICATION_ID, name).putExtra("_wxapi_command_type", 1)
        assertEquals(name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        val activity = Robolectric.buildActivity(type, intent).create().get()
        assertEquals(1, activity.intent.getIntExtra("_wxapi_command_type", 0))
        // isFinishing is true straight after create(), so the activity calls finish() while it is
        // being created, without any further lifecycle steps.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun weChatSignInResultReachesEntryActivity() = resolvesStartsAndFinishes("com.dorbelix.user.wxapi.WXEntryActivity", WXEntryActivity::class.java)

    @Test
    fun weChatPayResultReachesPayEntryActivity() = resolvesStartsAndFinishes("com.dorbelix.user.wxapi.WXPayEntryActivity", WXPayEntryActivity::class.java)

    @Test
    fun packagedResourcesMatchR() {
        assertEquals("Dorbelix", app.getString(R.string.app_name))
        assertEquals(listOf("icon", "DCloudTranslucentTheme"), listOf(R.drawable.icon, R.style.DCloudTranslucentTheme).map { app.resources.getResourceEntryName(it) })
    }
}
