/*
 * Handles the WeChat SDK callback for a sign-in request and turns the response into a
 * WeixinSigninEvent. The event waits in a field until both it and the service exist, and
 * postPendingEvent is called from onResp and from onServiceReady. Whichever of the two comes last
 * posts the event, and the field is cleared after posting.
 */
package com.syterex.assistant.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.syterex.assistant.activity.BusHolder;
import com.syterex.assistant.activity.VoiceServiceActivity;
import com.syterex.assistant.model.WeixinSigninEvent;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives WeChat sign-in callbacks and relays the result on the bus, holding it until the base
 * activity has bound its service.
 */
public class WXEntryActivity extends VoiceServiceActivity implements IWXAPIEventHandler {

    private static final Logger LOG = LoggerFactory.getLogger(WXEntryActivity.class);

    private IWXAPI api;

    /**
     * Holds the result between the SDK response and the moment the service is ready; it is null
     * when nothing is waiting.
     */
    private WeixinSigninEvent pendingSigninEvent;

    private void postPendingEvent() {
        if (pendingSigninEvent == null || service == null) {
            return;
        }

        BusHolder.getBus().post(pendingSigninEvent);
        // Clearing the field stops a later onServiceReady from posting the same event a second
        // time.
        pendingSigninEvent = null;
    }

    @Override
    protected void onServiceReady() {
        postPendingEvent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");

        try {
            Intent intent = getIntent();
            // handleIntent reads the SDK data in the intent and calls back onReq or onResp on this
            // handler.
            api.handleIntent(intent, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Storing the new intent makes later getIntent calls return it rather than the one the
        // activity started with.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        req.getType();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            // Any code other than ERR_OK, including a user cancel, becomes an event with null code
            // and state.
            pendingSigninEvent = new WeixinSigninEvent(null, null);
            postPendingEvent();
        } else if (resp instanceof SendAuth.Resp) {

            SendAuth.Resp authResp = (SendAuth.Resp) resp;

            pendingSigninEvent =
                    new WeixinSigninEvent(authResp.code, authResp.state);
            postPendingEvent();
        }
        // The activity closes after every response, whether or not an event was posted.
        finish();
    }

}
