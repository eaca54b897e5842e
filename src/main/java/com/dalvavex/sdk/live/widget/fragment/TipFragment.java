/*
 * Shows a start screen with part of the instruction text in red, and a start button that reports
 * one press to the TipCallback it was given.
 */
package com.dalvavex.sdk.live.widget.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalvavex.sdk.live.widget.R;

public class TipFragment extends Fragment {

    /**
     * This is null after the system recreates the fragment through the no-argument constructor,
     * and a tap would then throw.
     */
    private TipCallback callback;

    public static TipFragment newInstance(TipCallback tipCallback) {
        return new TipFragment(tipCallback);
    }

    /**
     * Used by the system to recreate the fragment; LiveActivity then replaces it with a new one.
     */
    public TipFragment() {
    }

    protected TipFragment(TipCallback tipCallback) {
        this.callback = tipCallback;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.jy_tip_fragment, null);
        TextView txtTip = view.findViewById(R.id.txt_tip);
        SpannableString spannableString = new SpannableString("请摘掉眼镜，按提示操作");
        // The span covers characters 1 through 4, because the end index 5 is exclusive, leaving
        // the first character uncoloured.
        spannableString.setSpan(new ForegroundColorSpan(Color.RED), 1, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtTip.setText(spannableString);
        view.findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled before the callback runs, so repeated taps report only
                // one start.
                view.setEnabled(false);
                callback.onStartClicked();
            }
        });
        return view;
    }

    public interface TipCallback {

        void onStartClicked();
    }
}
