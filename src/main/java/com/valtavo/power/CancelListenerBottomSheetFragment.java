package com.valtavo.power;

import android.content.DialogInterface;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Bottom sheet that tells its owner when it goes away, whether dismissed or cancelled.
 */
public class CancelListenerBottomSheetFragment extends BottomSheetDialogFragment {

    public interface onListDismissed {
        void onDismissed();
    }

    onListDismissed cancelListener;

    public void setCancelListener(onListDismissed listener) {
        this.cancelListener = listener;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (cancelListener != null) cancelListener.onDismissed();
    }
}
