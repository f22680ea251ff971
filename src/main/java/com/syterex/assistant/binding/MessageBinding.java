/*
 * Binds a MessageViewModel and the Message it exposes to a ten-view message row: transcript,
 * filename row, download progress bar, player controls with play button and seek bar, duration
 * text, timestamp and an unheard badge. Change reports from either observable arrive through
 * onFieldChange, which hands them to onViewModelChanged or onMessageChanged. Each of those sets
 * one bit in mDirtyFlags under the object lock. executeBindings later takes and clears the bits,
 * recomputes only the values whose masks they hit, and writes only those views. Play-button taps
 * come back through _internalCallbackOnClick to whichever view model is set at that moment.
 */
package com.syterex.assistant.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.SeekBarBindingAdapter;
import android.databinding.adapters.TextViewBindingAdapter;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syterex.assistant.R;
import com.syterex.assistant.model.Message;
import com.syterex.assistant.ui.MessageViewModel;
import com.syterex.assistant.ui.ViewBindings;
import com.syterex.assistant.utility.DateFormatter;

/**
 * Implementing the Listener interface lets the play button's listener call back into this binding
 * instead of holding a view model, so the listener can stay attached while the view model is
 * swapped.
 */
public class MessageBinding extends ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    public final TextView durationText;
    private final View.OnClickListener mCallback1;
    /**
     * Read both at tap time and in every executeBindings pass; it is replaced only through
     * setViewModel, and null is allowed.
     */
    private MessageViewModel mViewModel;
    public final ImageView playButton;
    public final SeekBar seekBar;
    private final LinearLayout container;
    public final TextView transcript;
    private final LinearLayout filenameRow;
    private final ProgressBar progressBar;
    private final LinearLayout playerControls;
    private final ImageView unheardBadge;
    private final TextView timestamp;
    /**
     * Pending work as bits, guarded by synchronized(this): 0x1 is the whole view model, 0x2 the
     * whole message, 0x4/0x8/0x10 are single view-model properties, 0x20 to 0x800 are single
     * message properties and 0x1000 is a full refresh. The -1 start value is replaced with 0x1000
     * when the constructor calls invalidateAll.
     */
    private long mDirtyFlags = -1L;

    public MessageBinding(DataBindingComponent bindingComponent, View root) {
        // The 2 reserves two observable slots: 0 for the view model and 1 for its message,
        // matching the two cases in onFieldChange.
        super(bindingComponent, root, 2);
        // Collects the layout's 10 views into an array by index; index 0 is the root container and
        // the other nine are cast to their widget types below.
        Object[] bindings = mapBindings(bindingComponent, root, 10
                , sIncludes, sViewsWithIds);
        this.durationText = (TextView) bindings[7];
        this.durationText.setTag(null);
        this.container = (LinearLayout) bindings[0];
        this.container.setTag(null);
        this.filenameRow = (LinearLayout) bindings[2];
        this.filenameRow.setTag(null);
        this.progressBar = (ProgressBar) bindings[4];
        this.progressBar.setTag(null);
        this.playerControls = (LinearLayout) bindings[5];
        this.playerControls.setTag(null);
        this.unheardBadge = (ImageView) bindings[8];
        this.unheardBadge.setTag(null);
        this.timestamp = (TextView) bindings[9];
        this.timestamp.setTag(null);
        this.playButton = (ImageView) bindings[3];
        this.playButton.setTag(null);
        this.seekBar = (SeekBar) bindings[6];
        this.seekBar.setTag(null);
        this.transcript = (TextView) bindings[1];
        this.transcript.setTag(null);
        // Stores this binding on the root view so it can later be looked up from that view.
        this.setRootTag(root);
        // Callback id 1 comes back to _internalCallbackOnClick as sourceId, which it ignores because this is the only
        // callback.
        this.mCallback1 = new android.databinding.generated.callback.OnClickListener(this, 1);
        // Sets only the 0x1000 bit; since every mask in executeBindings includes 0x1000, the first
        // pass computes and writes every view and attaches the click listener.
        this.invalidateAll();
    }

    /**
     * Maps a view-model change to one dirty bit. fieldId 0 means the whole object changed and sets
     * 0x1, which every view-model mask includes. Ids 26, 15 and 39 set 0x4, 0x8 and 0x10, which
     * appear only in the icon (0x1005), player-controls (0x1009) and progress (0x1011) masks.
     * Returning false for any other id tells the caller nothing here depends on it, so no rebind
     * follows.
     */
    private boolean onViewModelChanged(MessageViewModel ViewModel, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 1L;
            }
            return true;
        } else if (fieldId == 26) {
            synchronized (this) {
                this.mDirtyFlags |= 4L;
            }
            return true;
        } else if (fieldId == 15) {
            synchronized (this) {
                this.mDirtyFlags |= 8L;
            }
            return true;
        } else if (fieldId == 39) {
            synchronized (this) {
                this.mDirtyFlags |= 16L;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same scheme for the message: fieldId 0 sets 0x2, present in every message mask, and each
     * listed id sets one bit read by one mask. For example, 16 sets 0x80 and reaches only the
     * progress-bar mask 0x1083, and 24 sets 0x400 and reaches only the badge and timestamp-colour
     * mask 0x1403.
     */
    private boolean onMessageChanged(Message Message, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == 50) {
            synchronized (this) {
                this.mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == 21) {
            synchronized (this) {
                this.mDirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == 16) {
            synchronized (this) {
                this.mDirtyFlags |= 0x80L;
            }
            return true;
        }
        else if (fieldId == 17) {
            synchronized (this) {
                this.mDirtyFlags |= 0x100L;
            }
            return true;
        }
        else if (fieldId == 18) {
            synchronized (this) {
                this.mDirtyFlags |= 0x200L;
            }
            return true;
        }
        else if (fieldId == 24) {
            synchronized (this) {
                this.mDirtyFlags |= 0x400L;
            }
            return true;
        }
        else if (fieldId == 47) {
            synchronized (this) {
                this.mDirtyFlags |= 0x800L;
            }
            return true;
        }
        return false;
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId, View callbackArg_0) {
        // localize variables for thread safety
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;
        // viewModel
        MessageViewModel viewModel = mViewModel;


        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {


            viewModel.onPlayClicked(callbackArg_0);
        }
    }

    /**
     * Moves observable slot 0 to the new view model, so reports from the previous one stop
     * arriving, then marks 0x1. That bit is in every view-model mask, so the next pass rebuilds
     * everything, including reading the message again and moving its registration.
     */
    public void setViewModel(MessageViewModel Viewmodel) {
        this.updateRegistration(0, Viewmodel);
        this.mViewModel = Viewmodel;
        synchronized (this) {
            this.mDirtyFlags |= 1L;
        }
        // Tells listeners of this binding that variable 58, the only id setVariable accepts, has
        // changed.
        this.notifyPropertyChanged(58);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if (58 == variableId) {
            this.setViewModel((MessageViewModel) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onViewModelChanged((MessageViewModel) object, fieldId);
            case 1:
                return onMessageChanged((Message) object, fieldId);
            default:
                return false;
        }
    }

    @Override
    protected void executeBindings() {
        // Snapshot and clear under the lock, so bits set by a change that arrives while this pass
        // runs are kept for the next pass instead of being wiped.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        MessageViewModel viewModel = mViewModel;
        String messageTranscript = null;
        int transcriptVisibility = 0;
        String messageDurationText;
        String timestampText;
        int playerControlsVisibility;
        int filenameRowVisibility;
        int progressBarVisibility;
        int timestampColor;
        int unheardBadgeVisibility;
        boolean messageTranscriptNull;
        int iconResId;
        int messageDuration;
        int progress;

        // 0x1fff covers all twelve change bits plus 0x1000. The 0 and null placeholders assigned
        // in skipped branches never reach a view, because each write step at the end checks the
        // same mask its value was computed under.
        if ((dirtyFlags & 0x1fffL) != 0) {

            if ((dirtyFlags & 0x1009L) != 0) {
                boolean downloaded = (viewModel != null) ? viewModel.isDownloaded() : false;
                if ((dirtyFlags & 0x1009L) != 0) {
                    dirtyFlags |= ((downloaded) ? 0x400000L : 0x200000L);
                }

                // Controls show only once downloaded and stay hidden when there is no view model.
                playerControlsVisibility = ((downloaded) ? (View.VISIBLE) : (View.GONE));
            } else {
                playerControlsVisibility = 0;
            }

            // With no view model the icon id stays 0, and that 0 is still passed to
            // ViewBindings.setImageFromResource when the mask is dirty.
            iconResId = ((dirtyFlags & 0x1005L) != 0 && viewModel != null) ? viewModel.getIconResId() : (0);

            if ((dirtyFlags & 0x1fe3L) != 0) {

                // The message is read again from the view model on every message-related pass, so
                // a different Message object returned by the view model is picked up here.
                Message messageObj = (viewModel != null) ? viewModel.getMessage() : (null);
                // Moves observable slot 1 to the current message and drops the previous one, so
                // only this message's property changes reach onMessageChanged; a null message just
                // leaves the slot empty.
                updateRegistration(1, messageObj);
                if ((dirtyFlags & 0x1083L) != 0) {

                    boolean messageDownloading = (messageObj != null) ? messageObj.getDownloading() : false;
                    if ((dirtyFlags & 0x1083L) != 0) {
                        dirtyFlags |= ((messageDownloading) ? 0x100000L : 0x80000L);
                    }

                    progressBarVisibility = ((messageDownloading) ? (View.VISIBLE) : (View.GONE));
                } else {
                    progressBarVisibility = 0;
                }

                if ((dirtyFlags & 0x1043L) != 0) {

                    // TextUtils.isEmpty treats null and "" alike, so a missing message or a
                    // missing or empty filename hides the filename row.
                    boolean messageFilenameEmpty = TextUtils.isEmpty((messageObj != null) ? messageObj.getFilename() : null);
                    if ((dirtyFlags & 0x1043L) != 0) {
                        dirtyFlags |= ((messageFilenameEmpty) ? 0x10000L : 0x8000L);
                    }

                    filenameRowVisibility = ((messageFilenameEmpty) ? (View.GONE) : (View.VISIBLE));
                } else {
                    filenameRowVisibility = 0;
                }

                if ((dirtyFlags & 0x1023L) != 0) {

                    messageTranscript = (messageObj != null) ? messageObj.getTranscript() : (null);
                    // Only the null case is recorded here; an empty but non-null transcript is
                    // caught after this block through the 0x20000 bit set just below.
                    messageTranscriptNull = messageTranscript == null;
                    if ((dirtyFlags & 0x1023L) != 0) {
                        dirtyFlags |= ((messageTranscriptNull) ? 0x40000L : 0x20000L);
                    }
                } else {
                    messageTranscript = null;
                    messageTranscriptNull = false;
                }

                // With no message the duration is 0, which later becomes the seek bar's max.
                messageDuration = ((dirtyFlags & 0x1103L) != 0 && messageObj != null) ? messageObj.getDuration() : (0);
                messageDurationText = ((dirtyFlags & 0x1203L) != 0 && messageObj != null) ? messageObj.getDurationText() : (null);

                if ((dirtyFlags & 0x1403L) != 0) {
                    boolean messageHeard = (messageObj != null) ? messageObj.getHeard() : false;
                    if ((dirtyFlags & 0x1403L) != 0) {
                        dirtyFlags |= ((messageHeard) ? (0x4000L | 0x4000000L) : (0x2000L | 0x2000000L));
                    }

                    // Heard messages get the subText colour and no badge. Unheard ones, and the
                    // no-message case where heard defaults to false, get colorUnread and a visible
                    // badge.
                    timestampColor = ((messageHeard) ? (getColorFromResource(timestamp, R.color.subText)) : (getColorFromResource(timestamp, R.color.colorUnread)));
                    unheardBadgeVisibility = ((messageHeard) ? (View.GONE) : (View.VISIBLE));
                } else {
                    timestampColor = 0;
                    unheardBadgeVisibility = 0;
                }

                if ((dirtyFlags & 0x1803L) != 0) {
                    long messageTimestamp = (messageObj != null) ? messageObj.getTimestamp() : (0L);
                    // With no message, 0L is passed as the timestamp and the resulting text is
                    // still written to the view.
                    timestampText = DateFormatter.formatDateTime(getRoot().getContext(), messageTimestamp);
                } else {
                    timestampText = null;
                }
            } else {
                timestampText = null;
                messageDurationText = null;
                filenameRowVisibility = 0;
                timestampColor = 0;
                unheardBadgeVisibility = 0;
                progressBarVisibility = 0;
                messageDuration = 0;
                messageTranscriptNull = false;
            }

            progress = ((dirtyFlags & 0x1011L) != 0 && viewModel != null) ? viewModel.getProgress() : (0);
        } else {
            messageTranscript = null;
            messageDurationText = null;
            timestampText = null;
            playerControlsVisibility = 0;
            filenameRowVisibility = 0;
            progressBarVisibility = 0;
            timestampColor = 0;
            unheardBadgeVisibility = 0;
            messageTranscriptNull = false;
            iconResId = 0;
            messageDuration = 0;
            progress = 0;
        }

        // the transcript is hidden when it is null or empty
        boolean transcriptHidden;
        // Worked cases: "hi" is non-null, so 0x20000 was set, but its length is 2, so it stays
        // visible with transcriptVisibility 0 (View.VISIBLE). "" sets 0x20000 with length 0 and is
        // hidden. null leaves 0x20000 clear, so this test is false and the null flag below hides
        // it instead.
        if ((dirtyFlags & 0x20000L) != 0 && ((messageTranscript != null) ? messageTranscript.length() : 0) == 0) {
            transcriptHidden = true;
        } else {
            transcriptHidden = false;
        }
        if ((dirtyFlags & 0x1023L) != 0) {
            if (messageTranscriptNull) {
                transcriptHidden = true;
            }
            if ((dirtyFlags & 0x1023L) != 0) {
                dirtyFlags |= ((transcriptHidden) ? 0x1000000L : 0x800000L);
            }
            if (transcriptHidden) {
                transcriptVisibility = View.GONE;
            }
        }

        if ((dirtyFlags & 0x1203L) != 0) {
            TextViewBindingAdapter.setText(this.durationText, messageDurationText);
        }
        if ((dirtyFlags & 0x1043L) != 0) {
            this.filenameRow.setVisibility(filenameRowVisibility);
        }
        if ((dirtyFlags & 0x1083L) != 0) {
            this.progressBar.setVisibility(progressBarVisibility);
        }
        if ((dirtyFlags & 0x1009L) != 0) {
            this.playerControls.setVisibility(playerControlsVisibility);
        }
        if ((dirtyFlags & 0x1403L) != 0) {
            this.unheardBadge.setVisibility(unheardBadgeVisibility);
            this.timestamp.setTextColor(timestampColor);
        }
        if ((dirtyFlags & 0x1803L) != 0) {
            TextViewBindingAdapter.setText(this.timestamp, timestampText);
        }
        if ((dirtyFlags & 0x1005L) != 0) {
            ViewBindings.setImageFromResource(this.playButton, iconResId);
        }
        // Attached only on a full refresh; because the listener calls back into this binding, it
        // never has to be replaced when the view model changes.
        if ((dirtyFlags & 0x1000L) != 0) {
            this.playButton.setOnClickListener(mCallback1);
        }
        if ((dirtyFlags & 0x1103L) != 0) {
            // When both masks are dirty, max is set before progress, so a new progress above the
            // old max is not clamped to the old max.
            this.seekBar.setMax(messageDuration);
        }
        if ((dirtyFlags & 0x1011L) != 0) {
            SeekBarBindingAdapter.setProgress(this.seekBar, progress);
        }
        if ((dirtyFlags & 0x1023L) != 0) {
            TextViewBindingAdapter.setText(this.transcript, messageTranscript);
            this.transcript.setVisibility(transcriptVisibility);
        }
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
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x1000L;
        }
        requestRebind();
    }
}
