package com.nightonke.boommenu;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.nightonke.boommenu.BoomButtons.HamButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for com.nightonke:boommenu's BoomMenuButton, which no package registry serves here: a
 * plain button that lists its builders' texts in a dialog and calls the chosen builder's listener
 * with its index. It has only the members that the app calls; the menu's animation is not rebuilt.
 */
public class BoomMenuButton extends Button {

    private final List<HamButton.Builder> builders = new ArrayList<>();

    public BoomMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(view -> boom());
    }

    public void addBuilder(HamButton.Builder builder) {
        builders.add(builder);
    }

    /**
     * Shows a plain dialog list, where the library animates boom buttons out.
     */
    private void boom() {
        CharSequence[] texts = new CharSequence[builders.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = getContext().getString(builders.get(i).getNormalTextRes());
        }
        new AlertDialog.Builder(getContext())
                .setItems(texts, (dialog, which) -> builders.get(which).getListener().onBoomButtonClick(which))
                .show();
    }
}
