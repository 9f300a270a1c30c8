// Stand-in for the runtime's WeChat Pay callback activity, which no registry serves: like the
// sign-in stand-in, it takes WeChat Pay's intent and finishes. Payment is not rebuilt, and nothing
// is reported as paid.
package io.dcloud.feature.payment.weixin

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity

open class AbsWXPayCallbackActivity : AbsWXCallbackActivity()
