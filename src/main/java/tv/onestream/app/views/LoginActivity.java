/*
 * On each tap the current email and password fields are passed to ApiFactory.login. Only the
 * success callback saves the email and moves on to MainActivity. A failed sign-in therefore leaves
 * this screen open, showing the toast that ApiFactory raises.
 */
package tv.onestream.app.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import tv.onestream.app.R;
import tv.onestream.app.controllers.ApiFactory;

/**
 * The launcher: signs the user in, then opens MainActivity.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findViewById(R.id.signInBtn).setOnClickListener(view -> {
            String email = ((EditText) findViewById(R.id.email)).getText().toString();
            String password = ((EditText) findViewById(R.id.password)).getText().toString();
            ApiFactory.getInstance().login(email, password, () -> {
                // Read by the screens for analytics.
                getSharedPreferences("OneStream", MODE_PRIVATE).edit().putString("email", email).apply();
                startActivity(new Intent(this, MainActivity.class));
                // Finishing this screen takes it off the back stack, so pressing back in
                // MainActivity leaves the app instead of returning to sign-in.
                finish();
            });
        });
    }
}
