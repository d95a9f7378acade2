// Stands in for ML Kit's on-device ImageLabel (not served): one label found in an image.
package com.google.mlkit.vision.label;

public class ImageLabel {

    private final String text;

    ImageLabel(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
