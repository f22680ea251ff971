/*
 * Weather result event: either the weather text, or an ApiResult's code and error on failure.
 */
package com.syterex.assistant.model;

import com.syterex.assist.proto.ApiResult;

public class GetWeatherCompletedEvent extends BaseCompletedEvent {
    public String text;

    public GetWeatherCompletedEvent(ApiResult error) {
        super(error);
    }

    public GetWeatherCompletedEvent(String text) {
        this.text = text;
    }
}
