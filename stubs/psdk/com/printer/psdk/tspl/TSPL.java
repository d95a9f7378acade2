// Stand-in for the printer maker's SDK (not served): TSPL, which builds TSPL label commands.
// Holds only the members the app calls: the commands are collected as bytes (FastBinary) and
// read back through command().binary(); nothing is sent to the device here.
package com.printer.psdk.tspl;

import com.printer.psdk.device.adapter.ConnectedDevice;
import com.printer.psdk.frame.toolkit.FastBinary;
import com.printer.psdk.imagep.common.types.ISourceImage;
import com.printer.psdk.imagep.common.types.ThresholdOptions;
import com.printer.psdk.tspl.args.TImage;
import com.printer.psdk.tspl.args.TQRCode;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class TSPL {

    private static final Charset ASCII = StandardCharsets.US_ASCII;

    private static final String CRLF = "\r\n";

    private final FastBinary<FastBinary> output = FastBinary.make();

    private TSPL() {
    }

    /** Commands for the given device; this stand-in only builds them. */
    public static TSPL generic(ConnectedDevice device) {
        return new TSPL();
    }

    /**
     * BITMAP x,y,widthBytes,height,mode, then one bit per pixel, rows padded to whole bytes, most
     * significant bit first. The image is made black and white at grayThreshold (average of red,
     * green and blue); a black pixel is a 1 bit. TSPL prints a dot for a 0 bit, so callers set
     * reverse, which inverts the image first, to print the black pixels. A blank line closes the
     * binary data.
     */
    public TSPL image(TImage arguments) {
        if (arguments.isCompress()) {
            throw new UnsupportedOperationException("Compressed bitmaps are not supported");
        }
        ISourceImage image = arguments.getImage().binaryImage(ThresholdOptions.builder()
                .threshold(arguments.getGrayThreshold())
                .mode(ThresholdOptions.Mode.avg)
                .build());
        if (arguments.isReverse()) {
            image = image.reverseImage();
        }
        int width = image.getWidth(), height = image.getHeight(), widthBytes = (width + 7) / 8;
        int[] pixels = new int[width * height];
        image.getRGB(0, 0, width, height, pixels, 0, width);
        byte[] data = new byte[widthBytes * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if ((pixels[y * width + x] & 0xffffff) == 0) {
                    data[y * widthBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        output.append("BITMAP " + arguments.getX() + "," + arguments.getY() + "," + widthBytes + ","
                + height + "," + arguments.getMode().getValue() + ",", ASCII)
                .append(data)
                .append(CRLF + CRLF, ASCII);
        return this;
    }

    /** QRCODE x,y,ECC level,cell width,A (automatic encoding),0 (no rotation),"content". */
    public TSPL qrcode(TQRCode arguments) {
        output.append("QRCODE " + arguments.getX() + "," + arguments.getY() + ","
                + arguments.getCorrectLevel().getValue() + "," + arguments.getCellWidth() + ",A,0,\"", ASCII)
                .append(arguments.getContent(), StandardCharsets.UTF_8)
                .append("\"" + CRLF, ASCII);
        return this;
    }

    /** The status query: ESC ! ?. */
    public TSPL state() {
        output.append(0x1B).append('!').append('?');
        return this;
    }

    /** PRINT sets,1: prints the label buffer the given number of times. */
    public TSPL print(int sets) {
        output.append("PRINT " + sets + ",1" + CRLF, ASCII);
        return this;
    }

    public Command command() {
        return new Command(output.output());
    }

    /** The commands built so far. */
    public static final class Command {

        private final byte[] binary;

        private Command(byte[] binary) {
            this.binary = binary;
        }

        public byte[] binary() {
            return binary.clone();
        }
    }
}
