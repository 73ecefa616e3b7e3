/*
 * Signs a user in by email and password. onCreate restores the saved email and wires the register
 * and login buttons. When no email is saved and the package name lacks "chinastore", it offers to
 * fill the email from device accounts after a contacts permission request. Login checks the input,
 * stores the email and sends it through UserRequest with a SHA-256 hash of the password and the
 * package name, showing a progress dialog until onSuccess or onFailure. A successful login or
 * registration sets RESULT_OK and finishes.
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
import java.util.Map;
import java.util.regex.Pattern;

public class LoginActivity extends Activity implements ResultListener {
	
	EditText emailEdit = null;
	EditText passwordEdit = null;
	ProgressDialog progressDialog = null;
	/**
	 * Keeps each PermissionHelper created here so onRequestPermissionsResult can pass results to
	 * it. Entries are only ever added.
	 */
	protected List<PermissionHelper> permissionRequests = new ArrayList<PermissionHelper>();
	PlayerState appState = PlayerState.getInstance();
	AppHelper prefs = null;
	String email = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

		prefs = new AppHelper(this, this);

		// this.email holds the last saved or entered email. The click handler's local variable
		// shadows it and copies its value into it.
		this.email = prefs.getString("Email");
		
        bindViews();

        findViewById(R.id.btn_to_register).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, RegisterActivity.class);
                startActivityForResult(intent, 0);
            }
        });
        
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	String email = emailEdit.getText().toString();
            	LoginActivity.this.email = email;
            	String password = passwordEdit.getText().toString();
            	// The email must match the platform email pattern and the password must have at
            	// least 5 characters. Each failure shows a toast and sends nothing.
            	if(!isValidEmail(email)) {
            		Toast.makeText(LoginActivity.this, getText(R.string.msg_invalidemail), Toast.LENGTH_LONG).show();
            		return;
        		}
        		if(password.length() < 5) {
        			Toast.makeText(LoginActivity.this, getText(R.string.msg_passwordtoosimple), Toast.LENGTH_LONG).show();
            		return;
        		}
        		showProgress("Login...");
        		// The email is saved before the request, so it is kept even if login fails.
        		prefs.putString("Email", email);

				// Only the SHA-256 hash of the password goes into the request parameters.
				String passwordHash = AppHelper.sha256(password);

        		Map<String, String> params = new HashMap<String, String>();
        		params.put("Email", email); 
        		params.put("Password", passwordHash);
				params.put("LoginApp", getPackageName());
        		// UserRequest reports back to this activity through onSuccess or onFailure, and
        		// both close the progress dialog.
        		new UserRequest(LoginActivity.this, LoginActivity.this).login(params);

        	
            }
        });
		// This unbraced if governs the whole following if statement, so the autofill prompt is
		// skipped for any package whose name contains "chinastore".
		if(!getPackageName().contains("chinastore"))
        if(email.isEmpty()) {
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			// Above KITKAT_WATCH (API 20) the dialog uses the custom AlertTheme style.
			if(SystemUtils.getSdkVersion() > Build.VERSION_CODES.KITKAT_WATCH)
				builder = new AlertDialog.Builder(this, R.style.AlertTheme);
			builder.setTitle(null)
				.setMessage(R.string.text_autofillinemail)
				.setPositiveButton(getString(R.string.alert_ok_button),new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) {
						LoginActivity.this.requestContactsPermission();
					}
					});
			builder.setNegativeButton(getString(R.string.text_No),new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
				});
			builder.create().show();
		
		}
	}
	
	void requestContactsPermission() {
		// onGranted takes the first account whose name is an email and whose type equals the given
		// account type. The field and preference updates run on the UI thread through
		// runOnUiThread.
		PermissionHelper permissionRequest = PermissionHelper.create(PermissionCodes.READ_CONTACTS_AUTOFILLIN, this, new PermissionHelper.PermissionCallback() {
			@Override
			public void onGranted() {
				final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
				for (Account account : AccountManager.get(LoginActivity.this).getAccounts()) {
					if (emailPattern.matcher(account.name).matches() && account.type.equals("com.google")) {
						final String accountName = account.name;
						Log.i("Gamil:", accountName);
						runOnUiThread(new Runnable() {
							public void run() {
								prefs.putString("Email", accountName);
								emailEdit.setText(accountName);
								Log.d("UI thread", "I am the UI thread");
							}
						});
						break;
					}
				}
				// isFirstRun is set after any grant, even when no account matched.
				appState.isFirstRun = true;
			}
			@Override
			public void onDenied() {
			}
		});
		permissionRequests.add(permissionRequest);
	}


	@Override
    protected void onResume() {
    	 super.onResume();
    	 // onResume prefers the signed-in user's email. Otherwise the saved email is shown only if
    	 // it is longer than 5 characters.
    	 this.email = prefs.getString("Email");
    	 if(!appState.user.getEmail().isEmpty() ) {
    		 emailEdit.setText(appState.user.getEmail());
    	 }else if(prefs.getString("Email").length() > 5) {
    		 emailEdit.setText(email);
    	 }
    }
	
	void bindViews() {
		emailEdit = (EditText) findViewById(R.id.edt_name);
		passwordEdit = (EditText) findViewById(R.id.edt_password);
		
		emailEdit.setText(appState.user.getEmail());	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the register screen is started for a result here. A RESULT_OK from it stores the
		// returned password, if one is present, and ends this activity with RESULT_OK as well.
		if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				if(bundle != null){
					String password = bundle.getString("Password");
					prefs.putString("Password", password);
				}
				setResult(RESULT_OK, null);
				finish();
		}
	}

	@Override
	public void onSuccess(Object object) {
		Log.i("Login", object.toString());
		hideProgress();
		// Success returns RESULT_OK to the caller with no data.
		setResult(RESULT_OK, null);
		finish();
	}
	
	@Override
	public void onFailure(Object object) {
		Log.i("Login Failed", object.toString());
		EntityParser.showMessage(object.toString(), this);
		hideProgress();
	}
	
	
    public final static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

	public void showProgress(String msg) {
		// The dialog is created once and reused, and setCancelable(false) keeps it up until
		// hideProgress.
		if(progressDialog == null) {
			progressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);
		}
		progressDialog.setCancelable(false);
		progressDialog.setMessage(msg);
		progressDialog.show();
	}
	
	public void hideProgress() {
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
	}



	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Every helper receives each result together with its requestCode.
		for (PermissionHelper permissionRequest : permissionRequests) {
			permissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

}
