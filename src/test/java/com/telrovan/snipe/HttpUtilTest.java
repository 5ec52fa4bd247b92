/*
 * Calls HttpUtil's register, Facebook, user-detail, wishlist-delete and cookie methods directly,
 * with no activity in between. Each call reports into an AppFixture.Answer, and the test reads
 * status and body from the Answer that await() returns. JSON bodies are parsed with org.json and
 * checked for the server's data and message fields.
 */
package com.telrovan.snipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telrovan.snipe.util.HttpUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The calls no screen makes, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {

    @Rule
    public AppFixture app = new AppFixture();

    @Before
    public void token() throws Exception {
        // Runs before every test because no LoginActivity is launched here to take the token for
        // the HttpUtil calls below.
        AppFixture.takeToken();
    }

    private static AppFixture.Answer register(String email, String password, String confirmation) {
        AppFixture.Answer answer = new AppFixture.Answer();
        // Only the email and the two passwords vary and the other profile fields are fixed, so a
        // repeated email alone is enough to trigger the taken-email error.
        HttpUtil.register(email, password, confirmation, "0917", "Ben", "Cruz", "Pasig", "", "male", answer);
        return answer.await();
    }

    private static String message(AppFixture.Answer answer) throws Exception {
        return new JSONObject(answer.body).getString("message");
    }

    private static JSONObject user(String id) throws Exception {
        AppFixture.Answer answer = new AppFixture.Answer();
        HttpUtil.getUserDetails(id, answer);
        // Asserting 200 here makes a failed read fail at the call itself, not later as a JSON
        // error on a missing data object.
        assertEquals(200, answer.await().status);
        return new JSONObject(answer.body).getJSONObject("data");
    }

    @Test
    public void registerThenLogIn() throws Exception {
        assertEquals(200, register("ben@snipe.example", "pass1234", "pass1234").status);
        AppFixture.Answer login = new AppFixture.Answer();
        HttpUtil.login("ben@snipe.example", "pass1234", login);
        assertEquals("Ben", new JSONObject(login.await().body).getJSONObject("data").getString("first_name"));

        // A second register with the same email must be refused with 422 and the server's message.
        // Mismatched passwords are then sent with a fresh email, so the mismatch is the only
        // possible reason for that refusal.
        AppFixture.Answer taken = register("ben@snipe.example", "pass1234", "pass1234");
        assertEquals(422, taken.status);
        assertEquals("The email has already been taken.", message(taken));
        AppFixture.Answer differing = register("cy@snipe.example", "pass1234", "other");
        assertEquals(422, differing.status);
        assertEquals("The passwords do not match.", message(differing));
    }

    @Test
    public void facebookRegisterThenFacebookLogIn() throws Exception {
        AppFixture.Answer registered = new AppFixture.Answer();
        HttpUtil.fbRegister("fb-42", "dee@snipe.example", "0918", "Dee", "Santos", "Taguig", "1995-02-03", "female", registered);
        assertEquals(200, registered.await().status);

        AppFixture.Answer login = new AppFixture.Answer();
        // The Facebook login is matched by email, and the facebook_id it returns must be the one
        // given at registration.
        HttpUtil.fbLogin("dee@snipe.example", "token-from-facebook", login);
        assertEquals("fb-42", new JSONObject(login.await().body).getJSONObject("data").getString("facebook_id"));
    }

    @Test
    public void userDetailsAreReadAndChanged() throws Exception {
        AppFixture.logIn();
        assertEquals("Ana", user("1").getString("first_name"));

        AppFixture.Answer updated = new AppFixture.Answer();
        // The user is read again after the update, so the check sees the server's stored record
        // and not the values that were sent.
        HttpUtil.updateUserDetails("1", "ana@snipe.example", "newpass1", "newpass1", "0999", "Anna", "Reyes", updated);
        assertEquals(200, updated.await().status);
        assertEquals("Anna", user("1").getString("first_name"));
        assertEquals("0999", user("1").getString("phone"));
    }

    @Test
    public void deleteWishlistTakesThePromoOut() throws Exception {
        AppFixture.logIn();
        // The promo is put in the wallet first so the delete has something to remove, and
        // FeedTest.walletIds is read before and after the delete.
        WalletTest.snipeOnServer("1", "1");
        assertTrue(FeedTest.walletIds().contains("1"));

        AppFixture.Answer deleted = new AppFixture.Answer();
        HttpUtil.deleteWishlist("1", "1", deleted);
        assertEquals(200, deleted.await().status);
        assertFalse(FeedTest.walletIds().contains("1"));
    }

    @Test
    public void clearCookieStoreEndsTheSession() throws Exception {
        AppFixture.logIn();
        // The session lives in HttpUtil's cookie store, so emptying it turns the next wishlist
        // read into a 401 even though logIn succeeded.
        HttpUtil.clearCookieStore();
        AppFixture.Answer wallet = new AppFixture.Answer();
        HttpUtil.getWishlist(wallet);
        assertEquals(401, wallet.await().status);
    }
}
