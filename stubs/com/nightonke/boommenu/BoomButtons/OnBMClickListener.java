package com.nightonke.boommenu.BoomButtons;

/**
 * Stand-in for com.nightonke:boommenu (see BoomMenuButton): told the index of the chosen button.
 */
public interface OnBMClickListener {
    void onBoomButtonClick(int index);
}
