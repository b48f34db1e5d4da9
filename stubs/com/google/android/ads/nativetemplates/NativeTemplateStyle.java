// Stand-in for Google's native ad templates' NativeTemplateStyle: the colours a TemplateView uses.
package com.google.android.ads.nativetemplates;

import android.graphics.drawable.ColorDrawable;

public class NativeTemplateStyle {

    /**
     * Kept but never read here, whereas the real style offers a getter for it.
     */
    private ColorDrawable callToActionBackgroundColor;

    public static class Builder {

        private final NativeTemplateStyle style = new NativeTemplateStyle();

        public Builder withCallToActionBackgroundColor(ColorDrawable callToActionBackgroundColor) {
            style.callToActionBackgroundColor = callToActionBackgroundColor;
            return this;
        }

        public NativeTemplateStyle build() {
            return style;
        }
    }
}
