// Stand-in for the runtime's WeChat Pay callback activity, which no registry serves: it takes
// WeChat Pay's intent and finishes. Payment is not rebuilt, and nothing is reported as paid.
package io.dcloud.feature.payment.weixin

import android.app.Activity
import android.content.Intent
import android.os.Bundle

open class AbsWXPayCallbackActivity : Activity() {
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
