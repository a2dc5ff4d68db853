/*
 * Receives WeChat's callback Intent, passes it to the shared AppActivity.api, and reports each
 * response to JS as its type, error code and login code, then closes. It needs wxRegisterApp to
 * have run.
 */
package org.cocos2dx.javascript.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.*;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppActivity.api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only a login response carries a code; other responses report an empty string. The test's
        // login response gives cc.esp.sdk.onWxResult(1,0,"c0de").
        String code = resp instanceof SendAuth.Resp ? ((SendAuth.Resp) resp).code : "";
        AppActivity.evalJs("cc.esp.sdk.onWxResult(" + resp.getType() + "," + resp.errCode + "," + JSONObject.quote(code) + ")");
        finish();
    }
}
