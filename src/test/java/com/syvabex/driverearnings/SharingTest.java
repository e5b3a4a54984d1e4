/*
 * Drives friend sharing, the share help screen and the account screen through the app's
 * activities. Accounts are seeded with FirebaseAuth and friend links with FirebaseFirestore, then
 * the tests read back the documents the app writes. A friend link lives at
 * users/{owner}/friends/{friend} and carries name, email, photoUrl, selected and authorized; the
 * tests check both owners' copies. Every dialog click is followed by idling the main looper, so
 * work the app posts there has run before an assertion.
 */
package com.syvabex.driverearnings;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/** Sharing with friends, its help and the account screen; the sign-in and Firestore stand-ins keep their state between tests. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();

    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Assumes the latest dialog is an androidx AlertDialog; any other dialog type fails the cast.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /**
     * Reads the task's result at once, so it relies on the read having completed already;
     * getResult throws on an unfinished task.
     */
    private DocumentSnapshot doc(String path) {
        return firestore.document(path).get().getResult();
    }

    /** An account its owner made on their own device, with the documents the service writes at sign-up. */
    private static String account(String email, String name) {
        // Signing out right after sign-up leaves the account in place while nobody is signed in
        // for the next step.
        String uid = FirebaseAuth.getInstance().signIn(email, name).getUid();
        FirebaseAuth.getInstance().signOut();
        return uid;
    }

    /**
     * Goes through MainActivity's menu so the screen receives exactly the intent the app builds
     * for it.
     */
    private static <T extends Activity> T openFromMainMenu(int item, Class<T> screen) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(item);
        return Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Returns the controller rather than the activity, so a test can later pause, stop and destroy
     * the screen, which is when its choices are saved.
     */
    private static ActivityController<ActivitySettingsDialog> openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_activity_settings);
        return Robolectric.buildActivity(ActivitySettingsDialog.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
    }

    /**
     * The friend list carries extra header or footer rows, so its adapter is a
     * HeaderViewListAdapter wrapping the FriendAdapter.
     */
    private static FriendAdapter friends(ListView list) {
        return (FriendAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    @Test
    public void sharingSignsInVerifiesListsFriendsByNameAndSavesChoicesOnClose() {
        String ann = account("ann@sharing.example", "Ann");
        String bob = account("bob@sharing.example", "Bob");
        String me = account("me@sharing.example", "Me");
        // Ann added me (her side left my link unselected); Bob and I added each other.
        for (String[] friend : new String[][]{{ann, "Ann", null}, {bob, "Bob", "true"}}) {
            Map<String, Object> link = new HashMap<>();
            link.put("name", friend[1]);
            link.put("email", friend[1].toLowerCase() + "@sharing.example");
            link.put("photoUrl", "");
            link.put("selected", friend[2] == null ? null : true);
            firestore.document("users/" + me + "/friends/" + friend[0]).set(link);
        }
        ActivityController<ActivitySettingsDialog> controller = openSettings();
        ActivitySettingsDialog settings = controller.get();
        // Turning sharing on while signed out asks for a sign-in; the positive button starts
        // SignInActivity for a result.
        settings.findViewById(R.id.share_switch).performClick();
        click(BUTTON_POSITIVE);
        ShadowActivity.IntentForResult login = shadowOf(settings).getNextStartedActivityForResult();
        Activity signIn = Robolectric.buildActivity(SignInActivity.class, login.intent).setup().get();
        // The sign-in form is read by position: child 0 takes the email and child 2 submits it.
        ViewGroup form = (ViewGroup) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("me@sharing.example");
        form.getChildAt(2).performClick();
        // Robolectric does not route activity results on its own, so the sign-in result is handed
        // to the settings screen by hand.
        shadowOf(settings).receiveResult(login.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        idle();

        // Not verified yet: the verification dialog resends the mail and says so.
        click(BUTTON_POSITIVE);
        assertEquals(settings.getString(R.string.dialog_verify_email_sent),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Switching sharing off shows no dialog; switching it back on is what brings up the friend
        // list read below.
        settings.findViewById(R.id.share_switch).performClick();
        idle();
        assertFalse(dialog().isShowing());
        settings.findViewById(R.id.share_switch).performClick();
        idle();

        ListView list = settings.findViewById(R.id.friend_list);
        FriendAdapter adapter = friends(list);
        assertEquals("Ann", adapter.getFriends().get(0).getTitle());
        assertEquals("Bob", adapter.getFriends().get(1).getTitle());
        // Ann's info offers to add her back; Remove waits for her profile.
        list.performItemClick(null, 0, 0);
        assertFalse(dialog().getButton(BUTTON_NEGATIVE).isEnabled());
        idle();
        assertTrue(dialog().getButton(BUTTON_NEGATIVE).isEnabled());
        // Adding Ann back writes both sides: selected on my link to her and authorized on her link
        // to me.
        click(BUTTON_POSITIVE);
        assertEquals(true, doc("users/" + me + "/friends/" + ann).getBoolean("selected"));
        assertEquals(true, doc("users/" + ann + "/friends/" + me).getBoolean("authorized"));

        ((CheckBox) adapter.getView(1, null, list).findViewById(R.id.friend_list_checkbox)).performClick();
        // A fresh row was built for Bob and its checkbox clicked, clearing his selection; Save
        // then sets a result carrying share_activity true.
        settings.findViewById(R.id.save_button).performClick();
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("share_activity", false));
        // Choices are written when the screen closes, so Bob's selected turns false only after
        // destroy and an idle.
        controller.pause().stop().destroy();
        idle();
        assertEquals(false, doc("users/" + me + "/friends/" + bob).getBoolean("selected"));
    }

    @Test
    public void addingAFriendWritesBothLinksAndRemovingDeletesBoth() {
        String cy = account("cy@sharing.example", "Cy");
        // Dee stays signed in. Sending the verification and reloading lets settings go straight to
        // the friend list; this test answers no verification dialog.
        FirebaseUser me = FirebaseAuth.getInstance().signIn("dee@sharing.example", "Dee");
        me.sendEmailVerification();
        me.reload();
        // share_activity in last_values opens settings with sharing already on.
        RuntimeEnvironment.getApplication().getSharedPreferences("last_values", 0).edit().putBoolean("share_activity", true).apply();
        ActivitySettingsDialog settings = openSettings().get();
        idle();
        ListView list = settings.findViewById(R.id.friend_list);
        // The last row of the whole list is the add-friend row, and clicking it opens the search
        // dialog.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        ((EditText) dialog().findViewById(R.id.friend_search_email_edittext)).setText("cy@sharing.example");
        // Two confirmations in turn: the first acts on the typed email and the second adds the
        // friend found.
        click(BUTTON_POSITIVE);
        click(BUTTON_POSITIVE);
        String mine = "users/" + me.getUid() + "/friends/" + cy, theirs = "users/" + cy + "/friends/" + me.getUid();
        assertEquals("Cy", doc(mine).getString("name"));
        assertEquals(true, doc(mine).getBoolean("selected"));
        assertEquals("Dee", doc(theirs).getString("name"));
        assertEquals(true, doc(theirs).getBoolean("authorized"));
        // Cy's copy of the link is authorized for me but never selected, so the field reads null.
        assertNull(doc(theirs).getBoolean("selected"));

        assertEquals(1, friends(list).getCount());
        // Row 0 opens Cy's info dialog; idling enables Remove, and Remove deletes both link
        // documents.
        list.performItemClick(null, 0, 0);
        idle();
        click(BUTTON_NEGATIVE);
        assertFalse(doc(mine).exists());
        assertFalse(doc(theirs).exists());
    }

    @Test
    public void shareHelpListsTheOverviewThenQuestionsWithTheirAnswers() {
        ShareHelpActivity help = openFromMainMenu(R.id.action_share_help, ShareHelpActivity.class);
        ExpandableListView list = help.findViewById(R.id.share_help_list);
        // Position 0 of the list's own adapter is the overview header, which the group count below
        // leaves out.
        assertTrue(((TextView) list.getAdapter().getView(0, null, list)).getText().toString().startsWith("Sharing lets"));
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(4, adapter.getGroupCount());
        assertEquals("How do I add a friend?", adapter.getGroup(1));
        assertTrue(adapter.getChild(1, 0).toString().startsWith("Tap Add friend"));
    }

    @Test
    public void accountRenamesInTheProfileAndUsersThenDeletes() {
        String uid = FirebaseAuth.getInstance().signIn("eve@sharing.example", "Eve").getUid();
        UserActivity account = openFromMainMenu(R.id.action_user, UserActivity.class);
        EditText name = account.findViewById(R.id.user_name);
        assertEquals("Eve", name.getText().toString());
        assertEquals("eve@sharing.example", ((TextView) account.findViewById(R.id.user_email)).getText().toString());
        // Leading and trailing spaces are trimmed and the inner run collapses to one space, so "
        // Eve   Adams " is saved as "Eve Adams" in both the auth profile and the users document.
        name.setText("  Eve   Adams ");
        shadowOf(account).clickMenuItem(R.id.action_save);
        idle();
        assertEquals("Eve Adams", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        assertEquals("Eve Adams", doc("users/" + uid).getString("name"));

        // Confirming the delete signs the user out, removes the users document and finishes the
        // screen.
        account.findViewById(R.id.user_delete_button).performClick();
        click(BUTTON_POSITIVE);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(doc("users/" + uid).exists());
        assertTrue(account.isFinishing());
    }
}
