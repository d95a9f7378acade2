// Stands in for ML Kit's on-device TextRecognizer (not served). No recognition model runs here, so
// it finds no text in any image.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import java.util.Collections;

public class TextRecognizer {

    TextRecognizer() {
    }

    public Task<Text> process(InputImage image) {
        return Tasks.forResult(new Text(Collections.emptyList()));
    }

    public void close() {
    }
}
