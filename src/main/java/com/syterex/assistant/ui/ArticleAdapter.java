/*
 * Lists Article rows with the article_item layout and sets each item as the article binding
 * variable. Selection state and click callbacks come from SelectableAdapter.
 */
package com.syterex.assistant.ui;

import android.databinding.ViewDataBinding;

import com.syterex.assistant.BR;
import com.syterex.assistant.R;
import com.syterex.assistant.model.Article;

import java.util.List;

public class ArticleAdapter extends SelectableAdapter<Article> {

    public ArticleAdapter(List<Article> articles) {
        super(articles, R.layout.article_item);
    }

    @Override
    void bindItem(ViewDataBinding binding, Article item) {
        binding.setVariable(BR.article, item);
    }

}
