/*
 * Supplies preconfigured HamButton builders for a boom menu. Each call takes the next icon, title
 * and subtitle from three parallel resource arrays. Each array has its own static cursor, which
 * goes back to zero after the last entry. Five calls in a row therefore give the settings, other,
 * info, privacy and help entries in that order, and a sixth call starts over.
 */
package com.evvitro.francesco.promemoria;

import android.graphics.Color;
import android.graphics.Rect;

import com.nightonke.boommenu.BoomButtons.HamButton;

public class BuilderManager {

    private BuilderManager() {
    }
    private static int[] imageResources = new int[]{
            R.drawable.setting,
            R.drawable.other_icon,
            R.drawable.info,
            R.drawable.privacy_icon,
            R.drawable.help_icon,
    };

    private static int[] textResources = new int[]{
            R.string.setting,
            R.string.altro,
            R.string.info,
            R.string.privacy,
            R.string.help,
    };

    private static int[] textSubResources = new int[]{
            R.string.generale,
            R.string.altro,
            R.string.info,
            R.string.privacy,
            R.string.send_mail,
    };


    /**
     * These three cursors move together because each builder call advances all of them once. The
     * arrays must keep the same length and order to stay paired.
     */
    private static int imageResourceIndex = 0;
    private static int textResourceIndex = 0;
    private static int textSubResourceIndex = 0;

    private static int getImageResource() {
        if (imageResourceIndex >= imageResources.length) imageResourceIndex = 0;
        return imageResources[imageResourceIndex++];
    }

    private static int getTextResource() {
        if (textResourceIndex >= textResources.length) textResourceIndex = 0;
        return textResources[textResourceIndex++];
    }

    private static int getSubTextResource() {
        if (textSubResourceIndex >= textSubResources.length) textSubResourceIndex = 0;
        return textSubResources[textSubResourceIndex++];
    }

    /**
     * All buttons share the same padding, text sizes, corner radius and white piece colour; only
     * the resources differ.
     */
    static HamButton.Builder getHamButtonBuilderWithDifferentPieceColor() {
        return new HamButton.Builder()
                .normalImageRes(getImageResource())
                .imagePadding(new Rect(20, 20, 20, 20))
                .normalTextRes(getTextResource())
                .subNormalTextRes(getSubTextResource())
                .textSize(20)
                .subTextSize(12)
                .buttonCornerRadius(50)
                .pieceColor(Color.WHITE);
    }

    /**
     * Single instance created when the class loads; the builders themselves come from the static
     * method.
     */
    private static BuilderManager ourInstance = new BuilderManager();

    public static BuilderManager getInstance() {
        return ourInstance;
    }

}
