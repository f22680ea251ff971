/*
 * Signals an add-article result: either the added Article, or, on failure, the code and error
 * copied from an ApiResult.
 */
package com.syterex.assistant.model;

import com.syterex.assist.proto.ApiResult;

public class AddArticleCompletedEvent extends BaseCompletedEvent {
    public Article article;

    public AddArticleCompletedEvent(ApiResult error) {
        super(error);
    }

    public AddArticleCompletedEvent(Article article) {
        this.article = article;
    }
}
