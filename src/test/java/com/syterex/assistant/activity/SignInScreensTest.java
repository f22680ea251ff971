package com.syterex.assistant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.syterex.assistant.R;
import com.syterex.assistant.model.User;
import com.syterex.assistant.service.VoiceCommandService;
import com.syterex.assistant.ui.SignOutViewModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Sign-in with the stand-in's code, a wrong code, sign-out and the support chat. */
@RunWith(RobolectricTestRunner.class)
public class SignInScreensTest {
    private VoiceCommandService service;

    @Before
    public void setUp() throws Exception {
        service = Screens.start();
    }

    @Test
    public void signInWithTheCodeSentStoresTheUser() throws Exception {
        Screens.signIn(Screens.ME, null);

        User user = service.getLocalDataStore().getData().user;
        assertEquals(Screens.ME, user.getUserId());
        assertEquals("Li", user.getName());
    }

    @Test
    public void wrongCodeShowsTheBadCodeMessage() throws Exception {
        SignInActivity activity = Screens.signIn("+86-13800000002", "000000").get();
        Screens.waitFor(() -> activity.findViewById(R.id.snackbar_text) != null);

        assertEquals(activity.getString(R.string.signin_badverificationcode),
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void signOutClearsTheUserAndOpensSignIn() throws Exception {
        Screens.signIn(Screens.ME, null);
        android.app.Activity activity = Robolectric.buildActivity(SignInActivity.class).get();

        new SignOutViewModel(service, activity).showSignOutDialog();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> !service.getLocalDataStore().getData().user.getIsSignedIn());

        assertEquals(SignInActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
