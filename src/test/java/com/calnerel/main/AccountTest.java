/*
 * Robolectric tests that drive the login, register and playlist sync screens against the test
 * backend, checking both local validation and the backend's answers. The static helpers are shared
 * steps: fill types into the name and password fields and clicks, assertDialog runs queued work
 * until the newest alert dialog shows a given message, and ok presses that dialog's positive
 * button. Flows that cross screens first peek at the started intent, follow it with waitForNext,
 * then hand the child's result back with receiveResult so the parent's onActivityResult runs.
 * PlayerState's singleton and RequestUtils.request are global state that the tests read, reset or
 * replace.
 */
package com.calnerel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListView;

import com.calnerel.AppTest;
import com.calnerel.core.Song;
import com.calnerel.entity.User;
import com.calnerel.network2.RequestUtils;
import com.minyue.chinapopsongs.R;

import device.Phone;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 20, 21 and 22: cloud sync, login and register. */
public class AccountTest extends AppTest {

    /** Types into the fields, in order, and clicks the button. */
    static void fill(Activity activity, int button, String... texts) {
        // Texts map by position onto name, password and repeat password, so at most three fit;
        // login passes two, and the repeat field is then never looked up.
        int[] fields = {R.id.edt_name, R.id.edt_password, R.id.edt_re_password};
        for (int i = 0; i < texts.length; i++) {
            ((EditText) activity.findViewById(fields[i])).setText(texts[i]);
        }
        // The click comes after every field is set so validation sees the whole input; idle then
        // runs the queued work so toasts and dialogs exist before the caller asserts.
        activity.findViewById(button).performClick();
        Phone.idle();
    }

    /** Waits for the dialog with that message. */
    static void assertDialog(String message) throws Exception {
        // Polls by running pending work until the latest dialog's message matches; String.valueOf
        // turns a null message into text instead of throwing, and the expected message labels a
        // failure.
        assertTrue(message, Phone.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
    }

    static void ok() {
        // Assumes a dialog is showing; with none, getLatestAlertDialog returns null and this
        // throws.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
    }

    static String text(int id) {
        // Resolves a string resource, so assertions compare against whatever the app's resources
        // hold.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static LoginActivity startLogin() {
        // setup takes the activity through create, start and resume, as a normal launch would.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void syncLogsInFirstThenUploadsAndBringsBackFavoritesAndHistory() throws Exception {
        // Waits until at least one song is downloaded, then marks the current song as a favourite;
        // queue.get(0) below is taken to be that song.
        PlayListTest.startPlayer(() -> PlayerState.getInstance().downloadedSongs.size() > 0)
                .findViewById(R.id.btnFavorite).performClick();
        Song favorite = PlayerState.getInstance().queue.get(0);
        PlayListActivity list = PlayListTest.openList();
        PlayListTest.pick(list.findViewById(R.id.pop_ListView_1), "Sync");
        // The first sync explains itself in a dialog; confirming it with no user signed in leads
        // to the login screen.
        assertDialog(text(R.string.syncinfo));
        ok();
        // peek leaves the intent queued so waitForNext can still open it, and keeps it to address
        // the result sent back below.
        Intent toLogin = shadowOf(list).peekNextStartedActivityForResult().intent;
        Activity login = waitForNext(list);
        fill(login, R.id.btn_login, "listener@example.com", "music123");
        // Login finishes only once the backend has answered, so this waits instead of checking at
        // once.
        assertTrue(Phone.idleUntil(login::isFinishing));
        // Delivering login's result code to the list is what lets the sync carry on to the upload.
        shadowOf(list).receiveResult(toLogin, shadowOf(login).getResultCode(), null);

        assertDialog(text(R.string.syncsuccess));
        PlayerState state = PlayerState.getInstance();
        // After the sync the queue, the downloads and the favourite list each hold exactly the one
        // favourite sent back by the backend.
        for (List<Song> songs : List.of(state.queue, state.downloadedSongs, new Song().getFavoriteList())) {
            assertEquals(1, songs.size());
            assertEquals(favorite.getFileName(), songs.get(0).getFileName());
        }
        // The favourite comes back with type 2 and the history entry with type 1.
        assertEquals(2, new Song().getFavoriteList().get(0).getFavType());
        assertEquals(1, new Song().getHistoryList().get(0).getFavType());
        ListView shown = list.findViewById(android.R.id.list);
        assertEquals(state.queue, ((PlaylistAdapter) shown.getAdapter()).getSongs());

        // a tapped row plays from the favourites shown, and so does the next button
        shown.performItemClick(shown.getAdapter().getView(0, null, shown), 0, 0);
        // newIntent hands the started intent to the existing player, and restart then resume run
        // it through the lifecycle as on a return.
        PlayListTest.player.newIntent(shadowOf(list).getNextStartedActivity()).restart().resume();
        PlayListTest.player.get().findViewById(R.id.btnNext).performClick();
        // With one song in the queue, next stays on the favourite.
        assertEquals(favorite.getFileName(), PlayListTest.player.get().currentSong.getFileName());
    }

    @Test
    public void syncExplainsOnceAndAFailedUploadShowsTheBackendsMessage() throws Exception {
        // The always-true condition opens the list without waiting for any download.
        PlayListActivity list = PlayListTest.openList(() -> true);
        ListView menu = list.findViewById(R.id.pop_ListView_1);
        // Marks the sync explanation as already shown, so choosing Sync must open login without a
        // new dialog.
        new AppHelper(list, list).putString("Sync1", "showed");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        PlayListTest.pick(menu, "Sync");
        // The same dialog object as before the tap shows that no dialog was created.
        assertTrue(before == ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(waitForNext(list) instanceof LoginActivity);

        // A user whose ID the backend does not know: the upload fails and the dialog shows the
        // backend's own text.
        User gone = new User();
        gone.setID(99);
        gone.setPassword("x");
        PlayerState.getInstance().user = gone;
        PlayListTest.pick(menu, "Sync");
        assertDialog("Unknown user");
    }

    @Test
    public void loginFillsTheGoogleAccountLogsInAndTheUserIsBackAtTheNextStart() throws Exception {
        // Of the two accounts only one has the Google type, so autofill has to pick it over the
        // work account.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("me@work.example", "com.work"));
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("listener@example.com", "com.google"));
        // With contacts permission denied, login first explains autofill in a dialog and then asks
        // for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        LoginActivity login = startLogin();
        assertDialog(text(R.string.text_autofillinemail));
        ok();
        PermissionsRequest asked = shadowOf(login).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The grant is delivered to the activity's callback by hand, with the request code and
        // permissions it asked for.
        login.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Phone.idle();
        // Submits whatever autofill put in the name field; the stored email checked below shows it
        // was the Google account.
        fill(login, R.id.btn_login, new String[] {((EditText) login.findViewById(R.id.edt_name)).getText().toString(), "music123"});
        assertTrue(Phone.idleUntil(login::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The signed-in user is written as JSON to the package file MusicAppUser.
        assertTrue(AppHelper.readPackageFile("MusicAppUser").contains("\"Email\":\"listener@example.com\""));

        // Clearing the singleton by reflection forces the next start to read the user back from
        // that file.
        setStatic(PlayerState.class, "instance", null);
        PlayListTest.startPlayer(() -> true);
        User user = PlayerState.getInstance().user;
        // The backend assigned ID 1, and the password comes back empty after the restart.
        assertEquals(1, user.getID().intValue());
        assertEquals("listener@example.com", user.getEmail());
        assertEquals("", user.getPassword());
    }

    @Test
    public void loginRefusesABadEmailAShortOrAWrongPassword() throws Exception {
        // Cleared so the assertNull below proves that neither refused input sent a request.
        RequestUtils.request = null;
        LoginActivity login = startLogin();
        // An address with nothing after the @ is refused locally with a toast.
        fill(login, R.id.btn_login, "listener@", "music123");
        assertEquals(text(R.string.msg_invalidemail), ShadowToast.getTextOfLatestToast());
        // Four characters is too short; the five used below pass the local check.
        fill(login, R.id.btn_login, "listener@example.com", "musi");
        assertEquals(text(R.string.msg_passwordtoosimple), ShadowToast.getTextOfLatestToast());
        assertNull(RequestUtils.request);
        // This password passes the local checks but not the backend, so a dialog reports the
        // failure and login stays open.
        fill(login, R.id.btn_login, "listener@example.com", "music");
        assertDialog(text(R.string.loginfailed));
        assertFalse(login.isFinishing());
    }

    @Test
    public void registerReturnsThePasswordToTheLoginWhichFinishesOk() throws Exception {
        LoginActivity login = startLogin();
        login.findViewById(R.id.btn_to_register).performClick();
        // Kept so register's result can be delivered back to the login that asked for it.
        Intent toRegister = shadowOf(login).peekNextStartedActivityForResult().intent;
        Activity register = waitForNext(login);
        // Three texts fill the repeat-password field too, with matching values.
        fill(register, R.id.btn_register, "new@example.com", "secret1", "secret1");
        assertTrue(Phone.idleUntil(register::isFinishing));
        Intent result = shadowOf(register).getResultIntent();
        // Register returns the chosen password in its result under the key Password.
        assertEquals("secret1", result.getStringExtra("Password"));
        // On this result login finishes with RESULT_OK, saves the password and sets the new user's
        // email on PlayerState.
        shadowOf(login).receiveResult(toRegister, shadowOf(register).getResultCode(), result);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("secret1", new AppHelper(login, login).getString("Password"));
        assertEquals("new@example.com", PlayerState.getInstance().user.getEmail());
    }

    @Test
    public void registerRefusesBadInputAndAnExistingEmail() throws Exception {
        // Cleared so the assertNull below shows the three refused inputs never reached the
        // backend.
        RequestUtils.request = null;
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // No @ in the address.
        fill(register, R.id.btn_register, "new.example.com", "secret1", "secret1");
        assertEquals(text(R.string.msg_invalidemail), ShadowToast.getTextOfLatestToast());
        // Four characters, too short.
        fill(register, R.id.btn_register, "new@example.com", "abcd", "abcd");
        assertEquals(text(R.string.msg_passwordtoosimple), ShadowToast.getTextOfLatestToast());
        // The two passwords differ.
        fill(register, R.id.btn_register, "new@example.com", "secret1", "secret2");
        assertEquals(text(R.string.msg_twopasswordnotmatch), ShadowToast.getTextOfLatestToast());
        assertNull(RequestUtils.request);
        // Differs only in case from the address the login tests use, and the backend still reports
        // it as taken.
        fill(register, R.id.btn_register, "Listener@example.com", "secret1", "secret1");
        assertDialog(text(R.string.msg_userexists));
        assertFalse(register.isFinishing());
    }
}
