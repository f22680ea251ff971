/*
 * Binds one Article to a framed list item. The item shows a title, an author and an image loaded
 * from a URL, and hides the author and the image when their strings are empty. Setting the
 * article, or any observed property of it, sets bits in a shared dirty mask and requests a rebind.
 * executeBindings later takes and clears that mask under the object lock and refreshes only the
 * views whose bits are set. invalidateAll runs in the constructor, so the first pass sets every
 * bound view.
 */
package com.syterex.assistant.binding;

import android.databinding.ViewDataBinding;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syterex.assistant.R;
import com.syterex.assistant.model.Article;
import com.syterex.assistant.ui.ViewBindings;

public class ArticleItemBinding extends ViewDataBinding  {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * The overlay view has an id but no binding expression. mapBindings puts it at index 4, so
     * selectedOverlay can be read from the array, and its tag is never cleared below.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.selected_overlay, 4);
    }
    // views
    private final FrameLayout frame;
    private final TextView title;
    private final TextView author;
    private final ImageView image;
    public final View selectedOverlay;
    // variables
    private Article article;

    public ArticleItemBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Reserves one observable slot, slot 0. setArticle registers the article in that slot so
        // that its property changes reach onFieldChange.
        super(bindingComponent, root, 1);
        // Collects the 5 views of the layout at fixed indexes; the casts below depend on that
        // order.
        final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.frame = (FrameLayout) bindings[0];
        this.frame.setTag(null);
        this.title = (TextView) bindings[1];
        this.title.setTag(null);
        this.author = (TextView) bindings[2];
        this.author.setTag(null);
        this.image = (ImageView) bindings[3];
        this.image.setTag(null);
        this.selectedOverlay = (View) bindings[4];
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
            // Bit 0x10 is in every mask that executeBindings tests (0x13, 0x15 and 0x19), so a
            // full rebind refreshes the title, the author and the image. Assigning the bit instead
            // of OR-ing it drops the finer bits, which it already covers.
            mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        switch(variableId) {
            case 5 :
                setArticle((Article) variable);
                return true;
        }
        return false;
    }

    public void setArticle(Article Article) {
        // Moves observable slot 0 to this article, so later property changes on it call
        // onFieldChange.
        updateRegistration(0, Article);
        this.article = Article;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        if (localFieldId != 0) {
            return false;
        }
        return onChangeArticle((Article) object, fieldId);
    }

    // Marks the dirty bit that belongs to the changed property of the article.
    private boolean onChangeArticle(Article article, int fieldId) {
        // Field id 0 means the whole object changed. It sets 0x1, the same bit as a new article,
        // and 0x1 is in all three masks.
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x1L;
                return true;
            }
        }
        // Each other recognised id sets one bit for one view: 48 sets 0x2 (title), 6 sets 0x4
        // (author) and 28 sets 0x8 (image URL). These match the masks 0x13, 0x15 and 0x19. An
        // unknown id returns false and leaves the mask untouched.
        if (fieldId == 48) {
            synchronized(this) {
                mDirtyFlags |= 0x2L;
                return true;
            }
        }
        if (fieldId == 6) {
            synchronized(this) {
                mDirtyFlags |= 0x4L;
                return true;
            }
        }
        if (fieldId == 28) {
            synchronized(this) {
                mDirtyFlags |= 0x8L;
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Reads and clears the mask in one locked step. A change that arrives during this pass
        // sets fresh bits for the next rebind instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        Article article = this.article;
        java.lang.String articleTitle = null;
        java.lang.String articleImageUrl = null;
        java.lang.String articleAuthor = null;
        int articleImageUrlVisibility = 0;
        int articleAuthorEmptyViewGONERootViewVISIBLE = 0;

        if ((dirtyFlags & 0x1fL) != 0) {
            // Example: after only setArticle the mask is 0x1, which passes all three tests. After
            // only a title change the mask is 0x2, which passes only 0x13, so the author and the
            // image are left as they are.
            if ((dirtyFlags & 0x13L) != 0) {
                if (article != null) {
                    articleTitle = article.getTitle();
                }
            }
            if ((dirtyFlags & 0x19L) != 0) {
                if (article != null) {
                    articleImageUrl = article.getImageUrl();
                }
                // A null article leaves the URL null, which TextUtils.isEmpty counts as empty, so
                // the image ends up GONE.
                boolean articleImageUrlEmpty = TextUtils.isEmpty(articleImageUrl);
                if((dirtyFlags & 0x19L) != 0) {
                    dirtyFlags |= articleImageUrlEmpty ? 0x40L : 0x20L;
                }
                articleImageUrlVisibility = articleImageUrlEmpty ? View.GONE : View.VISIBLE;
            }
            if ((dirtyFlags & 0x15L) != 0) {
                if (article != null) {
                    articleAuthor = article.getAuthor();
                }
                boolean articleAuthorEmpty = TextUtils.isEmpty(articleAuthor);
                if((dirtyFlags & 0x15L) != 0) {
                    dirtyFlags |= articleAuthorEmpty ? 0x100L : 0x80L;
                }
                // The visibility starts at 0, which is View.VISIBLE, so only the empty case needs
                // an assignment.
                if (articleAuthorEmpty) {
                    articleAuthorEmptyViewGONERootViewVISIBLE = View.GONE;
                }
            }
        }

        if ((dirtyFlags & 0x13L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.title, articleTitle);
        }
        if ((dirtyFlags & 0x15L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.author, articleAuthor);
            this.author.setVisibility(articleAuthorEmptyViewGONERootViewVISIBLE);
        }
        if ((dirtyFlags & 0x19L) != 0) {
            // The image helper is called even for a null or empty URL; the next line then hides
            // the view.
            ViewBindings.setImageFromUrl(this.image, articleImageUrl);
            this.image.setVisibility(articleImageUrlVisibility);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
