/*
 * Decides whether a pixel counts as white by comparing one value taken from its channels, chosen
 * by mode, against threshold. ISourceImage.binaryImage maps each pixel to white or black this way.
 */
package com.printer.psdk.imagep.common.types;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@Data
@SuperBuilder
@NoArgsConstructor
public class ThresholdOptions {

    public enum Mode{
        sum, avg, red, green, blue, max, min;
    }

    private int threshold;

    private Mode mode;

    /**
     * The comparison is strict, so a value equal to threshold is black. avg uses integer division:
     * (200 + 100 + 51) / 3 = 117. mode must be set, because switching on a null enum throws
     * NullPointerException.
     */
    public boolean isWhite(Pixelb pixelb) {
        int r = pixelb.r;
        int g = pixelb.g;
        int b = pixelb.b;
        int turnTo = threshold;
        switch (this.mode){
            case sum:
                return (r + g + b > turnTo);
            case avg:
                return (((r + g + b) / 3) > turnTo);
            case red:
                return (r > turnTo);
            case green:
                return (g > turnTo);
            case blue:
                return (b > turnTo);
            case max:
                return (Math.max(Math.max(r, g), b) > turnTo);
            case min:
                return (Math.min(Math.min(r, g), b) > turnTo);
            default:
                return (((r + g + b) / 3) > turnTo);
        }
    }
}
