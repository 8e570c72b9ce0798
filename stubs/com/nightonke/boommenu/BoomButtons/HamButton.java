package com.nightonke.boommenu.BoomButtons;

import android.graphics.Rect;

/**
 * Stand-in for com.nightonke:boommenu (see BoomMenuButton): a HamButton is only its Builder, which
 * keeps the text and the listener that the stand-in menu uses and accepts the look it does not draw.
 */
public class HamButton {

    public static class Builder {
        private int normalTextRes;
        private OnBMClickListener listener;

        public Builder normalTextRes(int normalTextRes) {
            this.normalTextRes = normalTextRes;
            return this;
        }

        public Builder listener(OnBMClickListener listener) {
            this.listener = listener;
            return this;
        }

        public int getNormalTextRes() {
            return normalTextRes;
        }

        public OnBMClickListener getListener() {
            return listener;
        }

        /**
         * Ignored in this stub, like the look setters below; the library draws them.
         */
        public Builder normalImageRes(int normalImageRes) {
            return this;
        }

        public Builder imagePadding(Rect imagePadding) {
            return this;
        }

        public Builder subNormalTextRes(int subNormalTextRes) {
            return this;
        }

        public Builder textSize(int textSize) {
            return this;
        }

        public Builder subTextSize(int subTextSize) {
            return this;
        }

        public Builder buttonCornerRadius(int buttonCornerRadius) {
            return this;
        }

        public Builder pieceColor(int pieceColor) {
            return this;
        }
    }
}
