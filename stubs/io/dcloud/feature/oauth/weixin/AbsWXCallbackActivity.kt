// Stand-in for the runtime's WeChat sign-in callback activity, which no registry serves: it takes
// WeChat's intent and finishes. Sign-in is not rebuilt, and no result is reported.
package io.dcloud.feature.oauth.weixin

import android.app.Activity
import android.content.Intent
import android.os.Bundle

open class AbsWXCallbackActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        finish()
    }
}
