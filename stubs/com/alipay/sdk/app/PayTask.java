// Stand-in for Alipay's payment SDK, a billing service: every payment answers unpaid (6001).
package com.alipay.sdk.app;

import android.app.Activity;
import java.util.Collections;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    /**
     * Both arguments are ignored here, while Alipay's payV2 opens its checkout and blocks until
     * the user finishes.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        return Collections.singletonMap("resultStatus", "6001");
    }
}
