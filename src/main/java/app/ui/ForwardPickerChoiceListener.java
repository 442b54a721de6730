package app.ui;

import android.content.DialogInterface;

public final class ForwardPickerChoiceListener implements android.content.DialogInterface.OnMultiChoiceClickListener {
    @Override public final void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
        // which indexes the shared array directly, so the array must be at least as long as the item
        // list; the caller sees every change.
        this.checked[which] = isChecked;
    }

    public final boolean[] checked;

    public ForwardPickerChoiceListener(boolean[] checked) {
        this.checked = checked;
    }
}
