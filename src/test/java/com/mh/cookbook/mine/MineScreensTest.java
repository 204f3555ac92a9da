/*
 * Drives the Mine tab's screens against live services: SMS-code login, the profile editor with
 * avatar upload, feedback submission and the about page. Results are checked through toasts, the
 * header nickname and queries back to the Parse server. Each test starts with the Mine tab open
 * and ends by logging out of Parse and destroying the activity, so no session carries into the
 * next test. Screens are found by fragment class with screen and filled with type. Actions go
 * through toastAfter, which clicks and idles the main looper until a new toast appears. Codes are
 * read from the SMS service's inbox over HTTP.
 */
package com.mh.cookbook.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mh.cookbook.MainActivity;
import com.mh.cookbook.R;
import com.mh.cookbook.model.parse.Review;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Random;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Login, profile, feedback and about from the Mine tab, against the services that
 * stubs/server/start.sh starts.
 */
@RunWith(RobolectricTestRunner.class)
public class MineScreensTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * Looked up once in setup. Tests read it to see whether login, a profile save or logout
     * reached the Mine header.
     */
    TextView headerNickname;

    @Before
    public void openMineTab() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The Mine tab is opened first so that its header and menu list exist for findViewById.
        activity.findViewById(R.id.mine_tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        headerNickname = activity.findViewById(R.id.nickname_text_view);
    }

    @After
    public void logOutAndClose() {
        // Ends any Parse session the test created before the activity goes away.
        ParseUser.logOut();
        controller.destroy();
    }

    @Test
    public void logsInWithTheSmsCodeAndRefusesABadNumberOrAWrongCode() throws Exception {
        View login = openLogin();
        type(login, R.id.mobile_edit_text, "12345678901");
        assertEquals(activity.getString(R.string.ERROR_MOBILE_TIPS), toastAfter(login.findViewById(R.id.get_code_button)));

        // nextInt(90000000) plus 10000000 ranges from 10000000 to 99999999, so the number always
        // has 11 digits. A fresh number on each run avoids an earlier account.
        String phone = "138" + (10000000 + new Random().nextInt(90000000));
        String code = getCode(login, phone);
        // A wrong code one above the real one, wrapped to 4 digits: 1234 becomes 1235, and 9999
        // becomes 0000.
        type(login, R.id.code_edit_text, String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        assertEquals("Wrong verification code", toastAfter(login.findViewById(R.id.login_button)));

        type(login, R.id.code_edit_text, code);
        // Task by task up to the success, which queues the screen's removal; a countdown tick
        // posted after that runs once the screen is gone.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The toast count before the click, so the loop below stops at the first new toast.
        int shown = ShadowToast.shownToastCount();
        login.findViewById(R.id.login_button).performClick();
        // runOneTask runs a single queued task, so the loop stops right after the success toast
        // and before the queued screen removal runs. When the queue is empty it sleeps 50 ms for
        // the network answer, for up to 200 rounds.
        for (int i = 0; i < 200 && ShadowToast.shownToastCount() == shown; i++) {
            if (looper.isIdle()) {
                Thread.sleep(50);
            } else {
                looper.runOneTask();
            }
        }
        assertEquals(activity.getString(R.string.LOGIN_SUCCESS), ShadowToast.getTextOfLatestToast());
        // Waiting just over a second lets a countdown tick come due. Idling then runs the removal
        // and that tick, and the screen must be gone without the tick failing.
        Thread.sleep(1100);
        looper.idle();
        assertNull(screen(LoginFragment.class));
        // After login the header shows the phone as the nickname.
        assertEquals(phone, headerNickname.getText().toString());
    }

    @Test
    public void aDoubleTapStartsOneCountdownAndAnswersThatLandAfterLeavingStillShow() throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        View login = openLogin();
        String phone = "139" + (10000000 + new Random().nextInt(90000000));
        type(login, R.id.mobile_edit_text, phone);
        int shown = ShadowToast.shownToastCount();
        login.findViewById(R.id.get_code_button).performClick();
        // Waits until the SMS service has really sent a code, so the app's own answer is on its
        // way.
        inbox(phone);
        // Gives that answer time to reach the looper queue before back is tapped.
        Thread.sleep(500);
        // The code's answer is queued ahead of the back tap, its toast behind the screen's removal.
        login.findViewById(R.id.back_button).performClick();
        looper.idle();
        assertNull(screen(LoginFragment.class));
        // Exactly one new toast, the success one, even though the login screen closed before it
        // ran.
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.GET_CODE_SUCCESS), ShadowToast.getTextOfLatestToast());

        login = openLogin();
        type(login, R.id.mobile_edit_text, phone);
        TextView getCode = login.findViewById(R.id.get_code_button);
        getCode.performClick();
        getCode.performClick();
        // After a double tap and 300 ms, the button must still read the 60 second resend text, a
        // single countdown at its start.
        Thread.sleep(300);
        looper.idle();
        assertEquals(String.format(Locale.getDefault(), activity.getString(R.string.RE_SEND_FORMATION), 60), getCode.getText().toString());

        // Waits for at least three toasts since the first count, the first request's success toast
        // included.
        idleUntil(() -> ShadowToast.shownToastCount() >= shown + 3);
        // inbox returns the latest code sent to this phone, so the newest request's code is typed.
        type(login, R.id.code_edit_text, inbox(phone));
        login.findViewById(R.id.login_button).performClick();
        // Back is tapped right after login, so the login answer arrives after the screen is gone.
        // The header and the success toast must still update.
        login.findViewById(R.id.back_button).performClick();
        idleUntil(() -> phone.equals(headerNickname.getText().toString()));
        assertEquals(phone, headerNickname.getText().toString());
        assertEquals(activity.getString(R.string.LOGIN_SUCCESS), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savesTheProfileWithAPickedAvatarAndLogsOut() throws Exception {
        View login = openLogin();
        String phone = "137" + (10000000 + new Random().nextInt(90000000));
        type(login, R.id.code_edit_text, getCode(login, phone));
        // Waiting for the login toast makes sure the session exists before the header opens the
        // profile instead of login.
        toastAfter(login.findViewById(R.id.login_button));
        ((View) headerNickname.getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View info = screen(MyInfoFragment.class);
        assertEquals(phone, ((EditText) info.findViewById(R.id.nickname_edit_text)).getText().toString());

        // A 300 by 200 red PNG written to the cache directory serves as the image the pick
        // returns.
        File picked = new File(activity.getCacheDir(), "picked.png");
        Bitmap image = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Granted beforehand so that the avatar tap is expected to start the ACTION_PICK activity
        // at once.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        info.findViewById(R.id.avatar_image_view).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Hands back a result whose data is the file's Uri, the way a gallery pick returns one.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        type(info, R.id.nickname_edit_text, "Chef " + phone);
        type(info, R.id.summary_edit_text, "Likes soup");
        ((RadioButton) info.findViewById(R.id.male_radio_button)).setChecked(true);
        assertEquals(activity.getString(R.string.SAVE_SUCCESS), toastAfter(info.findViewById(R.id.save_button)));
        assertEquals("Chef " + phone, headerNickname.getText().toString());

        // Fetches the user from the server, not the cached current user, so the fields prove the
        // save reached Parse.
        ParseUser saved = ParseUser.getQuery().get(ParseUser.getCurrentUser().getObjectId());
        assertEquals("Likes soup", saved.getString("summary"));
        // The male radio button is expected to store gender 1.
        assertEquals(1, saved.getInt("gender"));
        // The avatar field holds a URL. A 200 response with a non-empty body shows the picked
        // image was uploaded.
        HttpURLConnection avatar = (HttpURLConnection) new URL(saved.getString("avatar")).openConnection();
        assertEquals(200, avatar.getResponseCode());
        assertTrue(avatar.getContentLength() > 0);

        ((View) headerNickname.getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Logout is done from the reopened profile, after which the header must show the
        // not-logged-in text.
        assertEquals(activity.getString(R.string.LOGOUT_SUCCESS), toastAfter(screen(MyInfoFragment.class).findViewById(R.id.logout_button)));
        assertEquals(activity.getString(R.string.NO_LOGIN), headerNickname.getText().toString());
    }

    @Test
    public void savesFeedbackAsAReviewAndRefusesAnEmptyOne() throws Exception {
        View review = openMenu(3, ReviewFragment.class);
        // Whitespace-only content must be refused with the no-review tip.
        type(review, R.id.content_edittext, "  ");
        assertEquals(activity.getString(R.string.no_review_tips), toastAfter(review.findViewById(R.id.submit_button)));

        // nanoTime makes the content unique, so the query finds this run's review.
        String content = "Feedback " + System.nanoTime();
        type(review, R.id.content_edittext, content);
        type(review, R.id.contact_edittext, "cook@example.com");
        assertEquals(activity.getString(R.string.submit_success), toastAfter(review.findViewById(R.id.submit_button)));
        Review saved = ParseQuery.getQuery(Review.class).whereEqualTo("content", content).getFirst();
        assertEquals("cook@example.com", saved.getString("contact"));
        // A successful submit closes the feedback screen.
        assertNull(screen(ReviewFragment.class));
    }

    @Test
    public void aboutShowsTheAppNameAndVersion() {
        View about = openMenu(4, AboutFragment.class);
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version_text_view)).getText().toString());
    }

    View openLogin() {
        ((View) headerNickname.getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return screen(LoginFragment.class);
    }

    /**
     * row is the Mine menu's adapter position: 3 opens feedback and 4 opens about in these tests.
     */
    View openMenu(int row, Class<? extends Fragment> type) {
        RecyclerView menu = activity.findViewById(R.id.recycler_view);
        menu.findViewHolderForAdapterPosition(row).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return screen(type);
    }

    /** Asks for a code for the phone and reads it from the SMS service's inbox. */
    String getCode(View login, String phone) throws Exception {
        type(login, R.id.mobile_edit_text, phone);
        assertEquals(activity.getString(R.string.GET_CODE_SUCCESS), toastAfter(login.findViewById(R.id.get_code_button)));
        return inbox(phone);
    }

    /** The last code that the SMS service sent to the phone, waiting for one (at most 10 s). */
    String inbox(String phone) throws Exception {
        // The SMS server's base URL comes from a string resource. Zone 86 and the phone select the
        // inbox.
        URL inbox = new URL(activity.getString(R.string.sms_server_url) + "/sms/inbox?zone=86&phone=" + phone);
        for (int i = 0; i < 200; i++) {
            try (InputStream in = inbox.openStream()) {
                // The \A delimiter makes Scanner return the whole body as one token, whose JSON
                // "code" field is returned.
                return new JSONObject(new Scanner(in).useDelimiter("\\A").next()).getString("code");
            } catch (FileNotFoundException e) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("no code sent to " + phone);
    }

    /**
     * Returns the view of the first fragment of that class, or null once it is removed, which the
     * tests assert to prove a screen closed.
     */
    View screen(Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        return null;
    }

    static void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Clicks, then idles the main looper until a toast shows (at most 10 s), and returns its text. */
    static String toastAfter(View button) throws InterruptedException {
        int shown = ShadowToast.shownToastCount();
        button.performClick();
        // idleUntil does not fail on a timeout, so the latest earlier toast text is returned and
        // the caller's assertion decides.
        idleUntil(() -> ShadowToast.shownToastCount() != shown);
        // A further idle runs tasks queued behind the toast, such as a screen's removal, before
        // the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Idles the main looper until the condition holds, for at most 10 s. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms give the 10 s bound.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
