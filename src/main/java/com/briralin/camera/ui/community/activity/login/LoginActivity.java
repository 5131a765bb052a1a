/*
 * Shows the login screen by placing a single LoginFragment, tagged "LoginFragment", into
 * flContainer. When the activity is recreated, the fragment manager has already re-attached the
 * earlier fragment, so onCreate looks it up by that tag first.
 */
package com.briralin.camera.ui.community.activity.login;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.briralin.camera.R;
import com.briralin.camera.ui.community.fragment.LoginFragment;
import com.briralin.camera.ui.main.activity.BaseActivity;

public class LoginActivity extends BaseActivity {

    private LoginFragment loginFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        FragmentManager fm = getSupportFragmentManager();
        if (savedInstanceState != null) {
            loginFragment = (LoginFragment) fm.findFragmentByTag("LoginFragment");
        }
        // A new fragment is added only when none was found, so a rotation does not stack a second
        // LoginFragment over the first.
        if (loginFragment == null) {
            loginFragment = new LoginFragment();

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.flContainer, loginFragment, "LoginFragment");
            ft.commit();
        }
    }
}
