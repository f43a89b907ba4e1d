package com.flipboard.bottomsheet.commons;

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
 * Stand-in for the bottom sheet library's menu sheet view (not served), with the dark flag and the
 * excluded items the app passes: shows a menu's visible items as rows and hands a tapped item to
 * its listener. A disabled item shows as a section label.
 */
public class MenuSheetView extends LinearLayout {
    public enum MenuType {LIST, GRID}

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final OnMenuItemClickListener listener;
    private final boolean dark;

    public MenuSheetView(Context context, MenuType mode, String title, OnMenuItemClickListener listener, boolean dark) {
        super(context);
        setOrientation(VERTICAL);
        this.listener = listener;
        this.dark = dark;
        if (title != null) {
            addView(row(title, false));
        }
    }

    /** Shows the items of the menu resource but those whose id is excluded. */
    public void inflateMenu(int menuRes, List<Integer> excludedIds) {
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
