package com.zaldavan.partygames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 9-11: register an account, sign in, forgotten password. Helpers are shared with HostPartyTest. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** Runs the action and returns the new alert dialog it brings up (waiting for the server's answer). */
    static AlertDialog dialogAfter(Runnable action) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        ServerHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses the dialog's button; its listener runs from the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String message(Runnable action) {
        return shadowOf(dialogAfter(action)).getMessage().toString();
    }

    /** Waits for the Intent the screen starts, checks its target and starts that screen from it. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        ServerHarness.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static SignIn signInScreen(String user, String pass) {
        ServerHarness.server();
        SignIn s = Robolectric.buildActivity(SignIn.class).setup().get();
        type(s, R.id.userName, user);
        type(s, R.id.password, pass);
        return s;
    }

    /** Creates the user (password "pw") on the stand-in and returns its id. */
    static String newUser(String user) throws Exception {
        ServerHarness.call("User/createuser.php", "user", user, "email", user + "@mail.example", "pass", "pw");
        return new JSONObject(ServerHarness.call("User/getuserinfo.php", "user", user, "pass", "pw")).getString("id");
    }

    /** Signs the user in through SignIn and returns the UserMain it opens. */
    static ActivityController<UserMain> signIn(String user) {
        SignIn s = signInScreen(user, "pw");
        s.findViewById(R.id.signIn).performClick();
        return next(s, UserMain.class);
    }

    private static AlertDialog create(Register r, String user, String email, String pass, String confirm) {
        type(r, R.id.userName, user);
        type(r, R.id.email, email);
        type(r, R.id.password, pass);
        type(r, R.id.confirmPassword, confirm);
        return dialogAfter(() -> r.findViewById(R.id.createUserButton).performClick());
    }

    @Test
    public void registerFromSignInMenuThenSignInWithTheNewAccount() throws Exception {
        SignIn signIn = signInScreen("", "");
        shadowOf(signIn).clickMenuItem(R.id.register);
        Register register = next(signIn, Register.class).get();
        assertEquals("Register", register.getTitle().toString());
        AlertDialog created = create(register, "reg9new", "reg9@mail.example", "s3cret", "s3cret");
        assertEquals("User created. Sign In with your User Name and Password.", shadowOf(created).getMessage().toString());
        press(created, DialogInterface.BUTTON_POSITIVE);
        assertTrue(register.isFinishing());

        type(signIn, R.id.userName, "reg9new");
        type(signIn, R.id.password, "s3cret");
        signIn.findViewById(R.id.signIn).performClick();
        UserMain main = next(signIn, UserMain.class).get();
        assertEquals("reg9new", new JSONObject(main.getIntent().getStringExtra(UserMain.USER_INFO_JSON)).getString("UserName"));
    }

    @Test
    public void registerRefusesEmptyFieldsDifferentPasswordsAndATakenName() throws Exception {
        newUser("reg9taken");
        ServerHarness.server();
        Register r = Robolectric.buildActivity(Register.class).setup().get();
        assertEquals("Enter an User Name", shadowOf(create(r, "", "e@mail.example", "p", "p")).getMessage().toString());
        assertEquals("Enter an Email address", shadowOf(create(r, "reg9x", "", "p", "p")).getMessage().toString());
        assertEquals("Enter a Password", shadowOf(create(r, "reg9x", "e@mail.example", "", "")).getMessage().toString());
        assertEquals("Passwords don't match.", shadowOf(create(r, "reg9differ", "d@mail.example", "one", "two")).getMessage().toString());
        assertEquals("", ServerHarness.call("User/getuserinfo.php", "user", "reg9differ", "pass", "one"));
        AlertDialog taken = create(r, "reg9taken", "t@mail.example", "pw", "pw");
        assertEquals("User Name already exists. Try another one.", shadowOf(taken).getMessage().toString());
        press(taken, DialogInterface.BUTTON_POSITIVE);
        assertFalse(r.isFinishing());
    }

    @Test
    public void signInOpensUserMainOnlyWithTheRightPassword() throws Exception {
        newUser("si10user");
        SignIn s = signInScreen("si10user", "wrong");
        assertEquals("Incorrect UserName or Password", message(() -> s.findViewById(R.id.signIn).performClick()));
        assertNull(shadowOf(s).getNextStartedActivity());
        type(s, R.id.password, "pw");
        s.findViewById(R.id.signIn).performClick();
        UserMain main = next(s, UserMain.class).get();
        assertEquals("si10user", new JSONObject(main.getIntent().getStringExtra(UserMain.USER_INFO_JSON)).getString("UserName"));
    }

    @Test
    public void forgottenPasswordNeedsAKnownUserName() throws Exception {
        newUser("fp11user");
        SignIn s = signInScreen("", "");
        assertEquals("Enter an User Name", message(() -> shadowOf(s).clickMenuItem(R.id.forgetPassword)));
        type(s, R.id.userName, "fp11user");
        assertEquals("Password sent to your email address.", message(() -> shadowOf(s).clickMenuItem(R.id.forgetPassword)));
        type(s, R.id.userName, "fp11nobody");
        assertEquals("User Name doesn't exists. Try another one.", message(() -> shadowOf(s).clickMenuItem(R.id.forgetPassword)));
    }
}
