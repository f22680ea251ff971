/*
 * Binds a MessageViewModel and its Message to a ten-view message row with the same logic as
 * MessageBinding, but the views sit at other indexes (unheard badge at 1, transcript at 2) and
 * message properties use other dirty bits. Change reports from either observable reach
 * onFieldChange and become single bits in mDirtyFlags. executeBindings later clears those bits and
 * rewrites only the views whose masks they hit. Play-button taps return through
 * _internalCallbackOnClick to the view model set at that moment.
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
 * The listener calls back into this binding rather than holding a view model, so one listener
 * serves every view model set later.
 */
public class MessageItemLeftBinding extends ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    public final TextView durationText;
    private final View.OnClickListener mCallback1;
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
     * Bits as in MessageBinding except for the message properties: 0x20 heard, 0x40 transcript,
     * 0x80 filename, 0x100 downloading, 0x200 duration, 0x400 duration text, 0x800 timestamp. All
     * access goes through synchronized(this), and the constructor's invalidateAll replaces the -1
     * start value with 0x1000.
     */
    private long mDirtyFlags = -1L;

    public MessageItemLeftBinding(DataBindingComponent bindingComponent, View root) {
        // Two observable slots: 0 holds the view model and 1 holds its current message.
        super(bindingComponent, root, 2);
        // Index 0 is the root container; here the badge sits at 1, ahead of the transcript at 2,
        // unlike MessageBinding's layout.
        Object[] bindings = mapBindings(bindingComponent, root, 10
                , sIncludes, sViewsWithIds);
        this.durationText = (TextView) bindings[8];
        this.durationText.setTag(null);
        this.container = (LinearLayout) bindings[0];
        this.container.setTag(null);
        this.unheardBadge = (ImageView) bindings[1];
        this.unheardBadge.setTag(null);
        this.filenameRow = (LinearLayout) bindings[3];
        this.filenameRow.setTag(null);
        this.progressBar = (ProgressBar) bindings[5];
        this.progressBar.setTag(null);
        this.playerControls = (LinearLayout) bindings[6];
        this.playerControls.setTag(null);
        this.timestamp = (TextView) bindings[9];
        this.timestamp.setTag(null);
        this.playButton = (ImageView) bindings[4];
        this.playButton.setTag(null);
        this.seekBar = (SeekBar) bindings[7];
        this.seekBar.setTag(null);
        this.transcript = (TextView) bindings[2];
        this.transcript.setTag(null);
        this.setRootTag(root);
        // Callback id 1 returns to _internalCallbackOnClick as sourceId, which it ignores since this is the only
        // callback.
        this.mCallback1 = new android.databinding.generated.callback.OnClickListener(this, 1);
        // Leaves only 0x1000 pending, which every mask contains, so the first pass writes every
        // view and attaches the listener.
        this.invalidateAll();
    }

    /**
     * fieldId 0 marks the whole view model (0x1). Ids 26, 15 and 39 set 0x4, 0x8 and 0x10, read
     * only by the icon (0x1005), controls (0x1009) and progress (0x1011) masks; any other id
     * returns false and causes no rebind.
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
     * Message ids map to bits in a different order from MessageBinding: for example, 24 sets 0x20,
     * read only by the badge and colour mask 0x1023, and 16 sets 0x100, read only by the
     * progress-bar mask 0x1103. fieldId 0 sets 0x2, which every message mask includes.
     */
    private boolean onMessageChanged(Message Message, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == 24) {
            synchronized (this) {
                this.mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == 50) {
            synchronized (this) {
                this.mDirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == 21) {
            synchronized (this) {
                this.mDirtyFlags |= 0x80L;
            }
            return true;
        }
        else if (fieldId == 16) {
            synchronized (this) {
                this.mDirtyFlags |= 0x100L;
            }
            return true;
        }
        else if (fieldId == 17) {
            synchronized (this) {
                this.mDirtyFlags |= 0x200L;
            }
            return true;
        }
        else if (fieldId == 18) {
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
        boolean ViewModelJavaLangObjectNull = false;
        // viewModel
        MessageViewModel ViewModel = mViewModel;


        ViewModelJavaLangObjectNull = (ViewModel) != (null);
        if (ViewModelJavaLangObjectNull) {


            ViewModel.onPlayClicked(callbackArg_0);
        }
    }

    /**
     * Re-targets slot 0 so the old view model's reports stop arriving, then sets 0x1 so the next
     * pass re-reads every view-model value and the message.
     */
    public void setViewModel(MessageViewModel Viewmodel) {
        this.updateRegistration(0, Viewmodel);
        this.mViewModel = Viewmodel;
        synchronized (this) {
            this.mDirtyFlags |= 1L;
        }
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
        long dirtyFlags = 0;
        // Taking and zeroing the bits under one lock keeps any change reported mid-pass for the
        // following pass.
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        MessageViewModel viewModel = mViewModel;
        String messageTranscript = null;
        int transcriptVisibility = 0;
        String messageDurationText;
        String timestampText;
        int filenameRowVisibility;
        int progressBarVisibility;
        int playerControlsVisibility;
        int timestampColor;
        int unheardBadgeVisibility;
        boolean messageTranscriptNull;
        int iconResId;
        int messageDuration;
        int progress;

        // Placeholders assigned in branches skipped here are never written, since each write step
        // at the end tests the mask its value was computed under.
        if ((dirtyFlags & 0x1fffL) != 0) {

            if ((dirtyFlags & 0x1009L) != 0) {
                boolean downloaded = (viewModel != null) ? viewModel.isDownloaded() : false;
                if ((dirtyFlags & 0x1009L) != 0) {
                    dirtyFlags |= ((downloaded) ? 0x400000L : 0x200000L);
                }

                // Controls show only once downloaded.
                playerControlsVisibility = ((downloaded) ? (View.VISIBLE) : (View.GONE));
            } else {
                playerControlsVisibility = 0;
            }

            iconResId = ((dirtyFlags & 0x1005L) != 0 && viewModel != null) ? viewModel.getIconResId() : (0);

            if ((dirtyFlags & 0x1fe3L) != 0) {

                Message messageObj = (viewModel != null) ? viewModel.getMessage() : (null);
                // Re-registers slot 1 on each message-related pass, so a replaced message stops
                // reporting and the new one starts; null just empties the slot.
                updateRegistration(1, messageObj);
                if ((dirtyFlags & 0x1103L) != 0) {

                    boolean messageDownloading = (messageObj != null) ? messageObj.getDownloading() : false;
                    if ((dirtyFlags & 0x1103L) != 0) {
                        dirtyFlags |= ((messageDownloading) ? 0x100000L : 0x80000L);
                    }

                    progressBarVisibility = ((messageDownloading) ? (View.VISIBLE) : (View.GONE));
                } else {
                    progressBarVisibility = 0;
                }

                if ((dirtyFlags & 0x1083L) != 0) {

                    // Null message, null filename and "" all count as empty and hide the filename
                    // row.
                    boolean messageFilenameEmpty = TextUtils.isEmpty((messageObj != null) ? messageObj.getFilename() : null);
                    if ((dirtyFlags & 0x1083L) != 0) {
                        dirtyFlags |= ((messageFilenameEmpty) ? 0x10000L : 0x8000L);
                    }

                    filenameRowVisibility = ((messageFilenameEmpty) ? (View.GONE) : (View.VISIBLE));
                } else {
                    filenameRowVisibility = 0;
                }

                if ((dirtyFlags & 0x1043L) != 0) {

                    messageTranscript = (messageObj != null) ? messageObj.getTranscript() : (null);
                    // A null transcript is flagged now; an empty one is detected below through the
                    // 0x20000 bit.
                    messageTranscriptNull = messageTranscript == null;
                    if ((dirtyFlags & 0x1043L) != 0) {
                        dirtyFlags |= ((messageTranscriptNull) ? 0x40000L : 0x20000L);
                    }
                } else {
                    messageTranscript = null;
                    messageTranscriptNull = false;
                }

                messageDuration = ((dirtyFlags & 0x1203L) != 0 && messageObj != null) ? messageObj.getDuration() : (0);
                messageDurationText = ((dirtyFlags & 0x1403L) != 0 && messageObj != null) ? messageObj.getDurationText() : (null);

                if ((dirtyFlags & 0x1023L) != 0) {
                    boolean messageHeard = (messageObj != null) ? messageObj.getHeard() : false;
                    if ((dirtyFlags & 0x1023L) != 0) {
                        // heard defaults to false with no message, so that case shows the badge in
                        // colorUnread.
                        dirtyFlags |= ((messageHeard) ? (0x4000L | 0x4000000L) : (0x2000L | 0x2000000L));
                    }

                    timestampColor = ((messageHeard) ? (getColorFromResource(timestamp, R.color.subText)) : (getColorFromResource(timestamp, R.color.colorUnread)));
                    unheardBadgeVisibility = ((messageHeard) ? (View.GONE) : (View.VISIBLE));
                } else {
                    timestampColor = 0;
                    unheardBadgeVisibility = 0;
                }

                if ((dirtyFlags & 0x1803L) != 0) {
                    long messageTimestamp = (messageObj != null) ? messageObj.getTimestamp() : (0L);
                    // Without a message the formatter receives 0L and its text is still shown.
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
            filenameRowVisibility = 0;
            progressBarVisibility = 0;
            playerControlsVisibility = 0;
            timestampColor = 0;
            unheardBadgeVisibility = 0;
            messageTranscriptNull = false;
            iconResId = 0;
            messageDuration = 0;
            progress = 0;
        }

        // the transcript is hidden when it is null or empty
        boolean transcriptHidden;
        // Example: "" is non-null, so 0x20000 is set, and with length 0 it is hidden; "ok" has
        // length 2 and keeps visibility 0 (View.VISIBLE); null skips this test and is hidden by
        // the null flag instead.
        if ((dirtyFlags & 0x20000L) != 0 && ((messageTranscript != null) ? messageTranscript.length() : 0) == 0) {
            transcriptHidden = true;
        } else {
            transcriptHidden = false;
        }
        if ((dirtyFlags & 0x1043L) != 0) {
            if (messageTranscriptNull) {
                transcriptHidden = true;
            }
            if ((dirtyFlags & 0x1043L) != 0) {
                dirtyFlags |= ((transcriptHidden) ? 0x1000000L : 0x800000L);
            }
            if (transcriptHidden) {
                transcriptVisibility = View.GONE;
            }
        }

        if ((dirtyFlags & 0x1403L) != 0) {
            TextViewBindingAdapter.setText(this.durationText, messageDurationText);
        }
        if ((dirtyFlags & 0x1023L) != 0) {
            this.unheardBadge.setVisibility(unheardBadgeVisibility);
            this.timestamp.setTextColor(timestampColor);
        }
        if ((dirtyFlags & 0x1083L) != 0) {
            this.filenameRow.setVisibility(filenameRowVisibility);
        }
        if ((dirtyFlags & 0x1103L) != 0) {
            this.progressBar.setVisibility(progressBarVisibility);
        }
        if ((dirtyFlags & 0x1009L) != 0) {
            this.playerControls.setVisibility(playerControlsVisibility);
        }
        if ((dirtyFlags & 0x1803L) != 0) {
            TextViewBindingAdapter.setText(this.timestamp, timestampText);
        }
        if ((dirtyFlags & 0x1005L) != 0) {
            ViewBindings.setImageFromResource(this.playButton, iconResId);
        }
        if ((dirtyFlags & 0x1000L) != 0) {
            // Set once per full refresh only; it routes taps through this binding, so view-model
            // swaps need no new listener.
            this.playButton.setOnClickListener(mCallback1);
        }
        if ((dirtyFlags & 0x1203L) != 0) {
            // Applied before progress when both are dirty, so a new progress above the old max is
            // not clamped to it.
            this.seekBar.setMax(messageDuration);
        }
        if ((dirtyFlags & 0x1011L) != 0) {
            SeekBarBindingAdapter.setProgress(this.seekBar, progress);
        }
        if ((dirtyFlags & 0x1043L) != 0) {
            TextViewBindingAdapter.setText(this.transcript, messageTranscript);
            this.transcript.setVisibility(transcriptVisibility);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Any leftover bit means a change was reported that no executeBindings pass has
            // applied yet.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Overwrites pending bits with 0x1000, which already implies every other mask.
            mDirtyFlags = 0x1000L;
        }
        requestRebind();
    }
}
