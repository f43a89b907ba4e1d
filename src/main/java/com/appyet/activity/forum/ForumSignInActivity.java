package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.miui.updates.R;

import app.core.data.forum.ForumStatisticsEntry;
import app.core.helper.BackgroundTask;

/**
 * The account card's sign-in form for the forum module given as ARG_MODULE_ID. A sign-in that the
 * forum takes stores the user name and password that the card replays, and ends with RESULT_OK.
 */
public class ForumSignInActivity extends AppCompatActivity {
    protected ApplicationContext appContext;
    private long moduleId;
    private EditText userNameText;
    private EditText passwordText;
    private TextView messageText;
    public SignInTask signInTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(R.layout.forum_sign_in);
        userNameText = findViewById(R.id.forum_user_name);
        passwordText = findViewById(R.id.forum_password);
        messageText = findViewById(R.id.forum_message);
        Button submitButton = findViewById(R.id.forum_submit);
        submitButton.setText(getTitle());
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (signInTask == null || signInTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    signInTask = new SignInTask(userNameText.getText().toString(), passwordText.getText().toString());
                    signInTask.execute();
                }
            }
        });
    }

    /** Runs off the main thread: signs in, and gives the refusal to show, or null when signed in. */
    protected String submit(String userName, String password) {
        return appContext.forumDb.signIn(userName, password) ? null : getString(R.string.sign_in_failed);
    }

    public class SignInTask extends BackgroundTask<Void, Void, String> {
        private final String userName;
        private final String password;
        private ForumStatisticsEntry userSession;

        SignInTask(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }

        @Override
        public String doInBackground(Void... params) {
            // The forum calls act on the module whose session was loaded last.
            userSession = appContext.forumDb.loadUserSession(moduleId);
            return submit(userName, password);
        }

        @Override
        public void onPostExecute(String refusal) {
            if (refusal != null) {
                messageText.setText(refusal);
                return;
            }
            appContext.accountManager.saveUserName(userSession, userName);
            appContext.accountManager.savePassword(userSession, password);
            setResult(RESULT_OK);
            finish();
        }
    }
}
