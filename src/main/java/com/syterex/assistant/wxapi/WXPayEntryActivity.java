/*
 * Handles the WeChat SDK callback for a payment and relays it as a WechatPayNotifyEvent that
 * carries the response's error code and error string. The event is stored first and is posted on
 * the bus only once the service is non-null. postPendingEvent is called both from onResp and from
 * onServiceReady, so the later of the two delivers the event, and the field is then cleared.
 */
package com.syterex.assistant.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.syterex.assistant.activity.BusHolder;
import com.syterex.assistant.activity.VoiceServiceActivity;
import com.syterex.assistant.model.WechatPayNotifyEvent;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives WeChat Pay results and relays them as WechatPayNotifyEvent on the bus once the service is
 * bound.
 */
public class WXPayEntryActivity extends VoiceServiceActivity implements IWXAPIEventHandler {

    private static final Logger LOG = LoggerFactory.getLogger(WXPayEntryActivity.class);

    private IWXAPI api;

    /**
     * Holds the payment result until the service is ready; it is null when nothing is waiting.
     */
    private WechatPayNotifyEvent pendingPayEvent;

    private void postPendingEvent() {
        if (pendingPayEvent == null || service == null) {
            return;
        }

        BusHolder.getBus().post(pendingPayEvent);
        // Clearing the field keeps onServiceReady from posting the same result again.
        pendingPayEvent = null;
    }

    @Override
    protected void onServiceReady() {
        postPendingEvent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");

        // Hands the launching intent to the SDK, which calls onResp on this activity for the
        // payment result.
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Storing the intent makes getIntent return the newest one; the SDK then processes it the
        // same way as at creation.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onResp(BaseResp resp) {
        LOG.debug("onPayFinish, errCode = " + resp.errCode);

        // Responses of any other type post no event but still close the activity.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // All three branches build the same event from errCode and errStr, so success, cancel
            // and other failures differ only in the code that subscribers receive.
            switch (resp.errCode) {
                default:
                    pendingPayEvent = new WechatPayNotifyEvent(resp.errCode, resp.errStr);
                    postPendingEvent();
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    pendingPayEvent = new WechatPayNotifyEvent(resp.errCode, resp.errStr);
                    postPendingEvent();
                    break;
                case BaseResp.ErrCode.ERR_OK:
                    pendingPayEvent = new WechatPayNotifyEvent(resp.errCode, resp.errStr);
                    postPendingEvent();
                    break;
            }
        }

        // The activity finishes after every response, whatever its type.
        finish();
    }

    /**
     * Requests from WeChat are ignored here; only responses are handled.
     */
    @Override
    public void onReq(BaseReq req) {
    }

}
