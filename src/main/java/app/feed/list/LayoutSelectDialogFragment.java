/*
 * Shows the layout names as a single-choice list with the module's current layout checked. A pick
 * is saved in the database under moduleId, passed to the callback, and the dialog closes. Callers
 * set the public fields before showing it. A dismiss listener set here runs after the fragment's
 * own dismiss handling.
 */
package app.feed.list;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.miui.updates.R;

import java.util.Arrays;

/** Lists the layouts the article list knows; the choice is saved for the module and called back. */
public class LayoutSelectDialogFragment extends DialogFragment {
    /** CARD stands for every name the list does not know: its default layout. */
    public static final String[] LAYOUTS = {"CARD", "LIST", "LIST_RICH", "GRID", "GRID_COMPACT", "TILE",
            "CARD_MAGAZINE", "CARD_MAGAZINE_X2", "CARD_MAGAZINE_X3", "CARD_MAGAZINE_FLAT", "CARD_MAGAZINE_FLAT_X2",
            "CARD_MAGAZINE_FLAT_X3", "CARD_FLAT"};

    public interface OnLayoutSelectedListener {
        void onLayoutSelected(String layout);
    }

    /**
     * moduleId is the key the choice is saved under, while module only decides which row starts
     * checked, so both must be set.
     */
    public Long moduleId;
    public com.appyet.data.Module module;
    public OnLayoutSelectedListener callback;
    private DialogInterface.OnDismissListener onDismissListener;

    public static LayoutSelectDialogFragment newInstance() {
        return new LayoutSelectDialogFragment();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no module, or a layout name not in LAYOUTS, indexOf gives -1 and no row is checked.
        int checked = module == null ? -1 : Arrays.asList(LAYOUTS).indexOf(module.getLayout());
        return new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.switch_layout)
                .setSingleChoiceItems(LAYOUTS, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ApplicationContext appContext = (ApplicationContext) requireActivity().getApplicationContext();
                        // The saved and reported name is LAYOUTS[which]; for example, which = 3
                        // gives GRID.
                        appContext.databaseHelper.setModuleLayout(moduleId, LAYOUTS[which]);
                        if (callback != null) {
                            callback.onLayoutSelected(LAYOUTS[which]);
                        }
                        dismiss();
                    }
                }).create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // super runs first so the fragment finishes its own dismiss before the listener hears of
        // it.
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
