package com.zaldavan.partygames;

import static com.zaldavan.partygames.Steps.dialogAfter;
import static com.zaldavan.partygames.Steps.message;
import static com.zaldavan.partygames.Steps.newUser;
import static com.zaldavan.partygames.Steps.next;
import static com.zaldavan.partygames.Steps.press;
import static com.zaldavan.partygames.Steps.signInScreen;
import static com.zaldavan.partygames.Steps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Register an account, sign in, forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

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
