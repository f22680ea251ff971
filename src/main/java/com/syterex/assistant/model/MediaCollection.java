/*
 * Empty abstract bindable base with no members of its own.
 */
package com.syterex.assistant.model;

import android.databinding.BaseObservable;

abstract public class MediaCollection extends BaseObservable {
}
