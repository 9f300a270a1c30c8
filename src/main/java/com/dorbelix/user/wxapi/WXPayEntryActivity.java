/*
 * Declares no members, so all behavior comes from the inherited DCloud WeChat Pay callback
 * activity.
 */
package com.dorbelix.user.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {

}
