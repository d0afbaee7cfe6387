/*
 * Collects a username and password, posts them to an auth URL through VpnApiClient, and on success
 * stores the returned user, settings and service groups in ServerManager's static fields, saves
 * the credentials and opens MainActivity. OkHttp delivers results on a background thread, so UI
 * work is moved to the main thread with runOnUiThread. A failed request goes to an alternate URL
 * or to a retry dialog, depending on VpnApiClient.isResponseTampered. Links for a forgotten
 * password, buying an account and locked accounts are read from the server settings.
 */
package net.melvono.tunnelingbase.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.vpn.VpnApiClient;

import app.core.DialogUtil;
import app.core.GlideApp;
import app.core.PreferenceStore;
import app.core.ServerManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import app.context.ContextWrapperHelper;

import in.speedvpn.my.R;

import java.io.IOException;

import org.json.JSONObject;

public class LoginAcitivity extends AppCompatActivity {

    private EditText usernameField;
    private TextInputEditText passwordField;
    private Button loginButton;
    /**
     * Kept in fields so that retries and the alternate-URL request resend the same credentials
     * after the form is left.
     */
    private String username, password;

    private Context context = this;

    /**
     * Stops with a snackbar when either field is empty. Otherwise it hides the keyboard, shows a
     * non-cancelable progress dialog and enqueues the request asynchronously.
     */
    private void attemptLogin(View view) {
        if (usernameField.getText().toString().equals("") || passwordField.getText().toString().equals("")) {
            Snackbar.make(view, getString(R.string.fill_user_pass), Snackbar.LENGTH_SHORT).setAction(getString(R.string.close), view1 -> onSnackbarCloseClicked(view1)).show();
            return;
        }

        hideKeyboard(this);

        //Get credentials
        username = usernameField.getText().toString().trim();
        password = passwordField.getText().toString().trim();

        DialogUtil.showProgressDialog(this, getString(R.string.loading), false);

        VpnApiClient.getMacClient().newCall(VpnApiClient.buildRequest(VpnApiClient.authUrl, username, password)).enqueue(createLoginCallback());
    }

    /**
     * Looks up the URL by key in ServerManager.serverConfig. A missing key, a null config or no
     * app able to open the link are all swallowed silently, so the tap does nothing.
     */
    private void openUrlSetting(String urlName) {
        try {
            String urlStr = ServerManager.serverConfig.getString(urlName);
            Intent i2 = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
            startActivity(i2);
        } catch (Exception ignored) {
        }
    }

    /**
     * hideSoftInputFromWindow needs a window token, which is taken from the focused view or from a
     * throwaway view when nothing has focus.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_acitivity);
        ImageView imageView = findViewById(R.id.imageView2);

        GlideApp
                .with(this)
                .load(R.drawable.background)
                .into(imageView);

        TextView forgetPasswordView = findViewById(R.id.txtForgetPassword);
        loginButton = findViewById(R.id.btnLogin);
        Button buyAccountButton = findViewById(R.id.btnBuyAccount);

        usernameField = findViewById(R.id.txtUsername);
        passwordField = findViewById(R.id.txtPassword);

        // Each listener is a small factory method that forwards the click to its handler.
        loginButton.setOnClickListener(loginListener());
        buyAccountButton.setOnClickListener(buyAccountListener());
        forgetPasswordView.setOnClickListener(forgetPasswordListener());
    }

    private View.OnClickListener loginListener() {
        return view -> attemptLogin(view);
    }

    private View.OnClickListener forgetPasswordListener() {
        return view -> onForgetPasswordClicked(view);
    }

    private View.OnClickListener buyAccountListener() {
        return view -> onBuyAccountClicked(view);
    }

    private void onSnackbarCloseClicked(View view) {
        usernameField.requestFocus();
    }

    private void onForgetPasswordClicked(View view) {
        openUrlSetting("ForgetPassword");
    }

    private void onBuyAccountClicked(View view) {
        openUrlSetting("RechargeUrl");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ContextWrapperHelper.wrap(newBase));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * A new callback is built for every request, including retries, so each call has its own
     * failure and response handling.
     */
    private Callback createLoginCallback() {
        return new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // If the check on the request returns true, the user sees a retry dialog on the
                // main thread. Otherwise the same credentials are posted to authUrlAlt.
                if (VpnApiClient.isResponseTampered(call.request())) {
                    runOnUiThread(this::showConnectionError);
                } else {
                    //Try Alt URL
                    VpnApiClient.getMacClient().newCall(VpnApiClient.buildRequest(VpnApiClient.authUrlAlt, username, password)).enqueue(createLoginCallback());
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A non-200 status is sent to onFailure with a null exception, which onFailure
                    // never reads.
                    if (response.code() == 200) {
                        // Parsing runs on the OkHttp thread. A missing "User" object or invalid
                        // JSON throws and is turned into a failure below.
                        JSONObject jResponse = new JSONObject(response.body().string());
                        JSONObject jUsers = jResponse.getJSONObject("User");

                        runOnUiThread(() -> handleLoginResponse(jUsers, jResponse, call));
                    } else {
                        onFailure(call, null);
                    }

                } catch (Exception ex) {
                    onFailure(call, new IOException(ex.getMessage()));
                }
            }

            private void requestUsernameFocus(View view) {
                usernameField.requestFocus();
            }

            private void openRechargeUrl(View view) {
                openUrlSetting("RechargeUrl");
            }

            private void openSecurityLockedUrl(DialogInterface dialogInterface, int i) {
                openUrlSetting("SecurityLocked");
            }

            // Closes the progress dialog before showing the dialog with a retry and a cancel
            // button; the final false is passed through to DialogUtil.
            private void showConnectionError() {
                DialogUtil.dismissProgressDialog();
                DialogUtil.showDialogWithButtons(LoginAcitivity.this,
                        getString(R.string.unable_to_connect_to_server),
                        getString(R.string.retry), (dialogInterface, i) -> retryLogin(dialogInterface, i),
                        getString(R.string.cancel), (dialogInterface, i) -> dismissDialog(dialogInterface, i),
                        false);
            }

            // Retries against the primary authUrl, not the alternate one.
            private void retryLogin(DialogInterface dialogInterface, int i) {
                VpnApiClient.getMacClient().newCall(VpnApiClient.buildRequest(VpnApiClient.authUrl, username, password)).enqueue(createLoginCallback());
            }

            private static void dismissDialog(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }

            private static void dismissSecurityDialog(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }

            // Runs on the main thread. Any Status value other than the four cases matches nothing,
            // so only the progress dialog is dismissed.
            private void handleLoginResponse(JSONObject jUsers, JSONObject jResponse, Call call) {
                DialogUtil.dismissProgressDialog();

                try {
                    String status = jUsers.getString("Status");
                    switch (status) {
                        case "Wrong":
                            Snackbar.make(loginButton, getString(R.string.invalid_credentials), Snackbar.LENGTH_LONG)
                                    .setAction(getString(R.string.retry), view -> requestUsernameFocus(view)).show();
                            break;
                        case "Expired":
                            Snackbar.make(loginButton, getString(R.string.account_expired), Snackbar.LENGTH_INDEFINITE)
                                    .setAction(getString(R.string.recharge_now), view -> openRechargeUrl(view)).show();
                            break;
                        case "Locked":
                            // The "Devices" count is appended to the message; for example, with
                            // Devices = 2 the text ends in "2".
                            DialogUtil.showDialogWithButtons(LoginAcitivity.this, getString(R.string.security_locked) + jUsers.getInt("Devices"),
                                    getString(R.string.contanct_support), (dialogInterface, i) -> openSecurityLockedUrl(dialogInterface, i),
                                    getString(R.string.cancel), (dialogInterface, i) -> dismissSecurityDialog(dialogInterface, i),
                                    true);
                            break;
                        case "OK":
                        // "OK" and "FirstUse" share one path. ConnectedActivity later requires all
                        // three ServerManager fields to be non-null, or it sends the user to
                        // SplashScreen.
                        case "FirstUse":
                            Intent intent = new Intent(LoginAcitivity.this, MainActivity.class);
                            ServerManager.accountServers = jUsers;
                            ServerManager.serverConfig = jResponse.getJSONObject("Settings");
                            ServerManager.serverGroups = jResponse.getJSONObject("Services");

                            //Save credentials
                            PreferenceStore.saveCredentials(context, username, password);

                            //Go to main activity
                            LoginAcitivity.this.startActivity(intent);
                            finish();
                            break;
                    }
                } catch (Exception ex) {
                    // A missing key or a wrong type in the response is treated like a network
                    // failure, so it can lead to the alternate-URL request.
                    onFailure(call, new IOException(ex.getMessage()));
                }
            }
        };
    }
}
