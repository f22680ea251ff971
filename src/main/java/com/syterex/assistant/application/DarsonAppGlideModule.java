/*
 * Subclasses Glide's AppGlideModule and overrides nothing, adding no options of its own.
 */
package com.syterex.assistant.application;

import com.bumptech.glide.module.AppGlideModule;

public class DarsonAppGlideModule extends AppGlideModule {
}
