package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.miui.updates.R;

import java.util.List;

import app.core.helper.BackgroundTask;
import app.feed.common.Logger;
import app.forum.service.ForumApi;

/**
 * A forum screen of the module given as ARG_MODULE_ID: lists as plain text what one call to its
 * forum gives, or the forum's message when it refuses.
 */
public abstract class ForumListActivity<T> extends AppCompatActivity {
    protected ApplicationContext appContext;
    protected long moduleId;
    private ArrayAdapter<String> adapter;
    private ListView listView;
    private TextView emptyView;
    public LoadTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(R.layout.forum_list);
        listView = findViewById(R.id.forum_list);
        emptyView = findViewById(R.id.forum_empty);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        loadTask = new LoadTask();
        loadTask.execute();
    }

    /** Runs off the main thread: the forum's answer. */
    protected abstract ForumApi.ServiceResult<List<T>> load();

    /** The text of an item's row. */
    protected abstract String row(T item);

    public class LoadTask extends BackgroundTask<Void, Void, ForumApi.ServiceResult<List<T>>> {
        @Override
        public ForumApi.ServiceResult<List<T>> doInBackground(Void... params) {
            try {
                // The session that the card loaded; the forum calls act on its module.
                appContext.forumDb.loadUserSession(moduleId);
                return load();
            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(ForumApi.ServiceResult<List<T>> result) {
            if (result != null && result.success && result.data != null) {
                for (T item : result.data) {
                    adapter.add(row(item));
                }
            } else if (result != null && result.message != null) {
                emptyView.setText(result.message);
            }
            listView.setEmptyView(emptyView);
        }
    }
}
