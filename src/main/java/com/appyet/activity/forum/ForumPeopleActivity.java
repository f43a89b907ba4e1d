package com.appyet.activity.forum;

import androidx.appcompat.app.AppCompatActivity;

/** A forum screen that the account card opens; what it shows lies outside this app's files. */
public class ForumPeopleActivity extends AppCompatActivity {
}
