package f.h.a.d;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

/**
 * Stand-in for the menu sheet view (not served), under the shrunk name the app calls: shows a
 * menu's visible items as rows and hands a tapped item to its listener. A disabled item shows as a
 * section label.
 */
public class d_2 extends LinearLayout {
    public enum c_2 {LIST, GRID}

    public interface d_3 {
        boolean onMenuItemClick(MenuItem item);
    }

    private final d_3 listener;
    private final boolean dark;

    public d_2(Context context, c_2 mode, String title, d_3 listener, boolean dark) {
        super(context);
        setOrientation(VERTICAL);
        this.listener = listener;
        this.dark = dark;
        if (title != null) {
            addView(row(title, false));
        }
    }

    /** Shows the items of the menu resource but those whose id is excluded. */
    public void g(int menuRes, List<Integer> excludedIds) {
        Menu menu = new PopupMenu(getContext(), this).getMenu();
        new MenuInflater(getContext()).inflate(menuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible() || excludedIds.contains(item.getItemId())) {
                continue;
            }
            TextView row = row(item.getTitle(), item.isEnabled());
            if (item.isEnabled()) {
                row.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onMenuItemClick(item);
                    }
                });
            }
            addView(row);
        }
    }

    private TextView row(CharSequence text, boolean enabled) {
        TextView row = new TextView(getContext());
        row.setText(text);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, enabled ? 16 : 13);
        row.setTextColor(dark ? (enabled ? Color.WHITE : Color.LTGRAY) : (enabled ? Color.BLACK : Color.DKGRAY));
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        return row;
    }
}
