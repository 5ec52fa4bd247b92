/*
 * Launch screen: it records any deep link, asks the server for a client token and, once the token
 * is stored, skips to the feed when an earlier log-in is remembered. Otherwise the form stays up,
 * and onClickLogin sends the typed email and password, stores the returned profile with the
 * logged_in flag and opens the feed. Both paths end in openFeed, which finishes this screen.
 */
package com.telrovan.snipe.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.telrovan.snipe.R;
import com.telrovan.snipe.util.HttpUtil;
import com.telrovan.snipe.util.SharedPrefUtil;
import com.telrovan.snipe.util.Utils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: takes the client token, then opens the feed for a stored login, else shows the
 * log-in form. A promo link (snipe://promo/ID) that opened it is kept as deep_link_uri, and may
 * open its promo's screen once.
 */
public class LoginActivity extends Activity {

    private static final String TAG = LoginActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Uri link = getIntent().getData();
        SharedPrefUtil.put("deep_link_uri", link != null ? link.getLastPathSegment() : "");
        if (link != null) {
            MainActivity.isDeepLinkPromoDisplayed = false;
        }

        HttpUtil.accessToken(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // A body that is not JSON or lacks the token field is logged, and the screen
                    // stays on the form without opening the feed.
                    HttpUtil.setAccessToken(new JSONObject(new String(responseBody))
                            .getString(HttpUtil.PARAM_ACCESS_TOKEN));
                } catch (JSONException e) {
                    Log.e(TAG, "Unreadable access token", e);
                    return;
                }
                // Without a remembered log-in nothing happens here and the user fills in the form.
                if (SharedPrefUtil.is("logged_in")) {
                    openFeed();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Utils.showToast(LoginActivity.this, getString(R.string.no_internet_connection));
            }
        });
    }

    public void onClickLogin(View v) {
        FlurryAgent.logEvent("CLICK_LOG_IN", true);
        HttpUtil.login(((EditText) findViewById(R.id.loginEmail)).getText().toString(),
                ((EditText) findViewById(R.id.loginPassword)).getText().toString(),
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            JSONObject user = new JSONObject(new String(responseBody)).getJSONObject("data");
                            SharedPrefUtil.put("first_name", user.optString("first_name"));
                            SharedPrefUtil.put("gender", user.optString("gender"));
                            // org.json's optString turns a JSON null into the text "null", so a
                            // null id is stored as "" instead.
                            SharedPrefUtil.put("fb_id", user.isNull("facebook_id") ? "" : user.optString("facebook_id"));
                            // The flag is set only after the profile fields, so a later launch
                            // that trusts it finds them stored.
                            SharedPrefUtil.put("logged_in", true);
                            openFeed();
                        } catch (JSONException e) {
                            Log.e(TAG, "Unreadable user", e);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        String msg = getString(R.string.no_internet_connection);
                        if (responseBody != null) {
                            try {
                                // An error body with a message field shows that message; an error
                                // body without one keeps the no-connection text.
                                msg = new JSONObject(new String(responseBody)).optString("message", msg);
                            } catch (JSONException e) {
                                Log.e(TAG, new String(responseBody));
                            }
                        }
                        Utils.showToast(LoginActivity.this, msg);
                    }
                });
    }

    private void openFeed() {
        // finish takes the log-in screen off the back stack, so Back from the feed does not return
        // to it.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
