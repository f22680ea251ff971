/*
 * Holds the views of an article layout, a root LinearLayout and a WebView, and keeps an Article
 * that is set through setVariable with id 5. Dirty bits follow the same scheme as the other
 * bindings: invalidateAll sets 0x2, a field change on slot 0 sets 0x1, and executeBindings() only
 * takes and clears them under the lock.
 */
package com.syterex.assistant.binding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.syterex.assistant.R;
import com.syterex.assistant.model.Article;

public class ArticleBinding extends ViewDataBinding  {
    private static final IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    public final WebView webView;
    private final LinearLayout rootLayout;

    private long dirtyFlags = -1;

    static {
        sViewsWithIds = new SparseIntArray();
        // Puts the view with id webview in slot 1 of the mapped array, which becomes the public
        // webView field.
        sViewsWithIds.put(R.id.webview, 1);
    }

    public ArticleBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 1);
        // Asks for 2 view slots: the root in slot 0 and the WebView in slot 1.
        final Object[] bindings = mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds);
        this.rootLayout = (LinearLayout)bindings[0];
        this.rootLayout.setTag(null);
        this.webView = (WebView)bindings[1];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    
    public void invalidateAll() {
        synchronized (this) {
            // 0x2 replaces any pending bits; hasPendingBindings() stays true until
            // executeBindings() clears it.
            dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    private boolean onChangeArticle(Article article, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    public void setArticle(Article article) {
        // Stores the reference only; this method neither registers for changes nor sets a dirty
        // bit.
        this.article = article;
    }
    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // Any id other than 5 returns false, telling the caller that this layout does not hold
        // that variable.
        if (5 == variableId) {
            setArticle((Article) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeArticle((Article) object, fieldId);
        }
        return false;
    }
    private Article article;

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
    }
}
