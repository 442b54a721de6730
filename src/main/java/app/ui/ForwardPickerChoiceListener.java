package app.ui;

import android.content.DialogInterface;

import com.cysara.changliao.ForwardPickerActivity;

public final class ForwardPickerChoiceListener implements android.content.DialogInterface.OnMultiChoiceClickListener {
    @Override public final void onClick(DialogInterface dialogInterface, int i, boolean z) {
        int i2 = ForwardPickerActivity.DEFAULT_MODE;
        // i indexes the shared array directly, so the array must be at least as long as the item
        // list; the caller sees every change.
        this.checked[i] = z;
    }

    public final boolean[] checked;

    public ForwardPickerChoiceListener(boolean[] checked) {
        this.checked = checked;
    }
}
