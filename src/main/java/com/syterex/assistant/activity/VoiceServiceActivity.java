/*
 * Base activity that binds to VoiceCommandService while resumed. Each resume creates a fresh
 * ServiceBinding, which stores the bound service and calls onServiceReady; each pause unbinds it.
 */
package com.syterex.assistant.activity;

import com.syterex.assistant.service.VoiceCommandService;
import com.syterex.assistant.utility.AssistantLog;

public abstract class VoiceServiceActivity extends BaseActivity {
    private static final String TAG = AssistantLog.tagFor(VoiceServiceActivity.class);

    private ServiceBinding serviceBinding;
    protected VoiceCommandService service;

    @Override
    protected void onPause() {
        AssistantLog.verbose(TAG, "onPause");

        super.onPause();

        serviceBinding.unbind();
    }

    protected abstract void onServiceReady();

    @Override
    protected void onResume() {
        AssistantLog.verbose(TAG, "onResume");

        super.onResume();

        // Until the new connection arrives, service may still hold the instance from an earlier
        // resume.
        serviceBinding = new ServiceBinding(this, service -> {
            this.service = service;
            onServiceReady();
        });
        serviceBinding.bind();
    }
}
