/*
 * Builds a non-cancelable dialog that plays the demo animation for types[currentIndex]. Callers
 * pass the callback to newInstance and chain setTypes and setCurrentIndex before the dialog is
 * created. The user leaves only through the close button, which calls the callback's
 * onClosePressed.
 */
package com.dalvavex.sdk.live.widget.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dalvavex.sdk.live.enums.ActionType;
import com.dalvavex.sdk.live.widget.views.EyeView;
import com.dalvavex.sdk.live.widget.views.MouthView;
import com.dalvavex.sdk.live.widget.views.NodView;
import com.dalvavex.sdk.live.widget.views.ShakeView;

/**
 * Shows how to do the current action; closing it hands back to the caller.
 */
public class HelpFragment extends DialogFragment {
    private HelpCallback callback;
    private ActionType[] types;
    private int currentIndex;

    public static HelpFragment newInstance(HelpCallback callback) {
        HelpFragment fragment = new HelpFragment();
        fragment.callback = callback;
        return fragment;
    }

    public HelpFragment setTypes(ActionType[] types) {
        this.types = types;
        return this;
    }

    public HelpFragment setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Precondition: types is set and currentIndex lies within it, or this line throws.
        ActionType type = types[currentIndex];
        View view;
        // EYE, NOD and SHAKE have their own views; any other type gets MouthView.
        switch (type) {
            case EYE:
                view = new EyeView(requireContext());
                break;
            case NOD:
                view = new NodView(requireContext());
                break;
            case SHAKE:
                view = new ShakeView(requireContext());
                break;
            default:
                view = new MouthView(requireContext());
                break;
        }
        ((AnimationDrawable) view.getBackground()).start();
        // Only the close button may dismiss it, so detection is always restarted.
        setCancelable(false);
        // The title is the type's label, and the positive button, labelled close, is the single
        // exit.
        return new AlertDialog.Builder(requireContext())
                .setTitle(type.getLabel())
                .setView(view)
                .setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reports the close to the caller; the AlertDialog button itself dismisses
                        // the dialog.
                        callback.onClosePressed();
                    }
                })
                .create();
    }

    /**
     * Implemented by the host to learn when the help dialog is closed.
     */
    public interface HelpCallback {
        void onClosePressed();
    }
}
