package app.feed.dialog;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/** The bottom sheet that holds an item's menu. */
public class MenuBottomSheetDialog extends BottomSheetDialog {
    public MenuBottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }
}
