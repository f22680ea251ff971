package com.syterex.assistant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.app.AlertDialog;
import android.widget.Spinner;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Sign-in with the stand-in's code, a wrong code, the country code, a screen restored from saved state, sign-out and the support chat. */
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
        // A number other than ME is used, and the code is given, so signIn returns without waiting
        // for the screen to finish.
        SignInActivity activity = Screens.signIn("+86-13800000002", "000000").get();
        // The snackbar view exists only once the server's answer has been handled on the main
        // looper.
        Screens.waitFor(() -> activity.findViewById(R.id.snackbar_text) != null);

        assertEquals(activity.getString(R.string.signin_badverificationcode),
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void signOutClearsTheUserAndOpensSignIn() throws Exception {
        Screens.signIn(Screens.ME, null);
        // The activity is built but not set up. It serves only as the context for the sign-out
        // dialog, and as the activity whose next started intent is checked below.
        android.app.Activity activity = Robolectric.buildActivity(SignInActivity.class).get();

        new SignOutViewModel(service, activity).showSignOutDialog();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Sign-out completes asynchronously; the stored user's signed-in flag turning false marks
        // it as done.
        Screens.waitFor(() -> !service.getLocalDataStore().getData().user.getIsSignedIn());

        assertEquals(SignInActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void choosingTheCountryCodeChecksTheNumberAgain() throws Exception {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((TextView) Screens.form(activity, 1)).setText("5551234567");   // a number of +1 while +86 is chosen
        shadowOf(Looper.getMainLooper()).idle();
        // With +86 chosen, the ten-digit number is not accepted, so the send-code button stays
        // disabled.
        assertFalse(Screens.form(activity, 3).isEnabled());

        ((Spinner) Screens.form(activity, 0)).setSelection(1);   // +1
        // After the spinner moves to index 1, the same number is checked again and the button
        // becomes enabled.
        Screens.waitFor(() -> Screens.form(activity, 3).isEnabled());
    }

    /** Android ends the app while the code is on its way; back on the screen, the user asks for the code again. */
    @Test
    public void signInRestoredFromSavedStateSendsTheCodeAgain() throws Exception {
        ActivityController<SignInActivity> before = Robolectric.buildActivity(SignInActivity.class).setup();
        ((TextView) Screens.form(before.get(), 1)).setText("13800000021");
        Screens.waitFor(() -> Screens.form(before.get(), 3).isEnabled());
        Screens.form(before.get(), 3).performClick();
        Bundle saved = new Bundle();
        // The activity is paused and stopped before its state is saved, following the order
        // Android uses.
        before.pause().stop().saveInstanceState(saved);
        Parcel parcel = Parcel.obtain();   // the state outlives the process as a parcel
        saved.writeToParcel(parcel, 0);
        // Rewinding to the start lets the Bundle be read back from the parcel's data.
        parcel.setDataPosition(0);

        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class)
                .setup(Bundle.CREATOR.createFromParcel(parcel)).get();
        Screens.waitFor(() -> Screens.form(activity, 3).isEnabled());
        Screens.form(activity, 3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the tap on the restored screen, the send-code button is disabled again, just as it
        // would be after a tap on a fresh screen.
        assertFalse(Screens.form(activity, 3).isEnabled());
    }
}
