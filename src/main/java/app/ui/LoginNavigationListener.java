/*
 * Opens the registration screen on click and finishes the login activity, so Back does not return
 * to login; both branches of the mode switch behave the same.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.cysara.changliao.LoginActivity;
import com.cysara.changliao.RegisterActivity;

public final class LoginNavigationListener implements View.OnClickListener {
    public final int mode;
    public final LoginActivity activity;

    public LoginNavigationListener(LoginActivity loginActivity, int mode) {
        this.mode = mode;
        this.activity = loginActivity;
    }

    public final void onClick(View view) {
        LoginActivity loginActivity = this.activity;
        switch (this.mode) {
            case 0:
                loginActivity.startActivity(new Intent(loginActivity, RegisterActivity.class));
                // Finishing right after starting the new screen removes login from the back stack.
                loginActivity.finish();
                return;
            default:
                loginActivity.startActivity(new Intent(loginActivity, RegisterActivity.class));
                loginActivity.finish();
                return;
        }
    }
}
