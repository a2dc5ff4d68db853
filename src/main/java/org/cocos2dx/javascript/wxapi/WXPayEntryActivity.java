/*
 * Payment callbacks take the same path as WXEntryActivity, so they also reach JS as onWxResult.
 */
package org.cocos2dx.javascript.wxapi;

public class WXPayEntryActivity extends WXEntryActivity {
}
