/*
 * Runs the sign-up screen: a register click checks the email, password length and confirmation,
 * then sends a UserRequest whose answer comes back to this activity as the ResultListener. Success
 * returns the typed password to the calling screen with RESULT_OK and closes. Failure shows the
 * server message. A first visit with no stored email can offer to fill the email from a device
 * account, once the contacts permission is granted. The email flows from the in-memory user, from
 * stored preferences or from that account lookup into emailField.
 */
package com.calnerel.main;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.calnerel.entity.PermissionCodes;
import com.calnerel.network.UserRequest;
import com.calnerel.network2.ResultListener;
import com.minyue.chinapopsongs.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class RegisterActivity extends Activity implements  ResultListener{

  EditText emailField, passwordField, confirmPasswordField;
  String email = "";
  /**
   * Holds the plaintext from the last register click; onSuccess returns it to the caller, so it
   * must be set before the request goes out.
   */
  String password = "";
  ProgressDialog progressDialog;
  /**
   * Every contacts-permission helper created from the autofill dialog is kept here, so
   * onRequestPermissionsResult can pass each system result to all of them.
   */
  protected List<PermissionHelper> permissionRequests = new ArrayList<>();
  PlayerState appState = PlayerState.getInstance();
  AppHelper preferences = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_register);
    // bindViews runs before preferences exists, so the first fill comes only from the in-memory
    // user; onResume later applies the stored email.
    bindViews();
    preferences = new AppHelper(this, this);
    email = preferences.getString("Email");
    findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        email = emailField.getText().toString();
        password = passwordField.getText().toString();
        String password2 = confirmPasswordField.getText().toString();

        // The checks run in this order, and each failure shows a toast and returns before any
        // progress dialog or request. For example, "abcd" fails the length check and "abcde"
        // passes it.
        if (!isValidEmail(email)) {
          Toast.makeText(RegisterActivity.this, getText(R.string.msg_invalidemail), Toast.LENGTH_LONG).show();
          return;
        }

        if (password.length() < 5) {
          Toast.makeText(RegisterActivity.this, getText(R.string.msg_passwordtoosimple), Toast.LENGTH_LONG).show();
          return;
        }

        if (!password.equals(password2)) {
          Toast.makeText(RegisterActivity.this, getText(R.string.msg_twopasswordnotmatch), Toast.LENGTH_LONG).show();
          return;
        }

        showProgress("Regsiter...");
        Map<String, String> params = new HashMap<>();
        params.put("Email",email);
        // The body carries the password only after AppHelper.sha256; the plaintext stays in the
        // field for onSuccess.
        params.put("Password", AppHelper.sha256(password));
        params.put("Language", Locale.getDefault().toString());
        params.put("MemType", "1");
        params.put("Status", "1");
        params.put("App", getPackageName());
        // Only the key names are logged, not their values.
        Log.i("Register Body:", params.keySet().toString());

        // This activity is both context and listener, so the answer arrives in onSuccess or
        // onFailure.
        new UserRequest(RegisterActivity.this, RegisterActivity.this).register(params);

      }
    });

    // The autofill offer appears only when the package name lacks "chinastore" and no email is
    // stored yet; No just closes the dialog.
    if (!getPackageName().contains("chinastore")) {
      if (email.isEmpty()) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Above KITKAT_WATCH, that is API 21 and later, the builder is recreated with the app's
        // alert theme.
        if (SystemUtils.getSdkVersion() > Build.VERSION_CODES.KITKAT_WATCH) {
          builder = new AlertDialog.Builder(this, R.style.AlertTheme);
        }

        builder.setTitle(null)
                .setMessage(R.string.text_autofillinemail)
                .setPositiveButton(getString(R.string.alert_ok_button), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    appState.isFirstRun = true;
                    requestContactsPermission();
                  }
                });
        builder.setNegativeButton(getString(R.string.text_No), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        })
        .create().show();
      }
    }
  }

  void bindViews() {
    emailField = (EditText) findViewById(R.id.edt_name);
    passwordField = (EditText) findViewById(R.id.edt_password);
    confirmPasswordField = (EditText) findViewById(R.id.edt_re_password);
    emailField.setText(appState.user.getEmail());
  }


  @Override
  protected void onResume() {
    super.onResume();
    email = preferences.getString("Email");
    // The in-memory user email wins. The stored email is used only when it is longer than five
    // characters, so an empty or very short value leaves the field untouched.
    if (!appState.user.getEmail().isEmpty()) {
      emailField.setText(appState.user.getEmail());
    } else if (preferences.getString("Email").length() > 5) {
      emailField.setText(email);
    }
  }

  @Override
  public void onSuccess(Object results) {
    Log.i("Register", results.toString());
    // The result Intent carries the plaintext password under "Password", and the progress dialog
    // is dismissed before finish.
    Intent intent = new Intent();
    Bundle bundle = new Bundle();
    bundle.putString("Password", password);
    intent.putExtras(bundle);
    hideProgress();
    setResult(RESULT_OK, intent);
    finish();
  }

  @Override
  public void onFailure(Object failure) {
    Log.i("Register Failed", failure.toString());
    hideProgress();
    EntityParser.showMessage(failure.toString(), this);
  }

  /**
   * Returns false for null; otherwise the whole sequence must match Android's built-in email
   * pattern, not just part of it.
   */
  public final static boolean isValidEmail(CharSequence target) {
    if (target == null) {
      return false;
    } else {
      return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
  }

  /**
   * Creates a helper for the contacts request code and keeps it in permissionRequests; a grant
   * fills the email, and a denial does nothing.
   */
  void requestContactsPermission() {
    PermissionHelper permissionRequest = PermissionHelper.create(PermissionCodes.READ_CONTACTS_AUTOFILLIN, this, new PermissionHelper.PermissionCallback() {
      @Override
      public void onGranted() {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        AccountManager manager = AccountManager.get(RegisterActivity.this);
        Account[] accounts = manager.getAccounts();
        // Takes the first account whose name is an email and whose type is exactly "com.google";
        // break stops there, so later matches are ignored.
        for (Account account : accounts) {
          if (emailPattern.matcher(account.name).matches()) {
            String possibleEmail = account.name;
            if (account.type.equals("com.google")) {
              Log.i("Gamil:", possibleEmail);
              // Going through runOnUiThread keeps the preference write and the view update on the
              // main thread, whatever thread delivers the callback.
              RegisterActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  preferences.putString("Email", possibleEmail);
                  emailField.setText(possibleEmail);
                }
              });
              break;
            }
          }
        }

        // isFirstRun is set even when no matching account was found.
        appState.isFirstRun = true;
      }

      @Override
      public void onDenied() {

      }
    });

    permissionRequests.add(permissionRequest);
  }

  public void showProgress(String content) {
    // One dialog is created lazily and reused; it is non-cancelable, so back cannot close it while
    // the request runs.
    if (progressDialog == null) {
      progressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);
    }
    progressDialog.setCancelable(false);
    progressDialog.setMessage(content);
    progressDialog.show();
  }

  public void hideProgress() {
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Each stored helper gets every result; matching the request code is left to PermissionHelper.
    for (PermissionHelper permissionRequest : permissionRequests) {
      permissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }
}
