/*
 * Applies per-pixel colour transforms to an image in place: threshold binarisation, greyscale and
 * inversion. Each public method passes a callback to _handleImage. That method reads every pixel
 * with getRGB, maps its red, green and blue values, and writes the result back with setRGB. The
 * same object is returned, so calls can be chained.
 */
package com.printer.psdk.imagep.common.types;

public abstract class ISourceImage implements _ISourceImage {

    interface HandleCallback{
        Pixelb call(Pixelb p);
    }


    private ISourceImage _handleImage(HandleCallback callback){
        // Pixels fill one row-major array with scan width w, so index i is row i / w, column i %
        // w.
        int w = getWidth(), h = getHeight(), length = w * h;
        int[] rgb = new int[length], nawRgb = new int[length];
        getRGB(0, 0, w, h, rgb, 0, w);
        for(int i = 0; i < nawRgb.length; i++){
            int argb = rgb[i];
            Pixelb p = callback.call(Pixelb.rgb((argb & 0xff0000) >> 16, (argb & 0x00ff00) >> 8, (argb & 0x0000ff)));
            // Source alpha is dropped, and every output pixel is written fully opaque.
            nawRgb[i] = colorToInt(p.r, p.g, p.b);
        }
        setRGB(0, 0, w, h, nawRgb, 0, w);
        return this;
    }

    /**
     * 将图片变为二值化
     */
    public ISourceImage binaryImage(final ThresholdOptions options){
        return _handleImage(new HandleCallback() {
            @Override
            public Pixelb call(Pixelb pixelb) {
                return (options.isWhite(pixelb)?
                        Pixelb.rgb(255, 255, 255) : Pixelb.rgb(0, 0, 0));
            }
        });
    }

    /**
     * 灰度化图片
     */
    public ISourceImage grayImage(final GrayOptions options){
        return _handleImage(new HandleCallback(){
            @Override
            public Pixelb call(Pixelb p) {
                int g = options.gray(p);
                return Pixelb.rgb(g, g, g);
            }
        });
    }

    /**
     * 反转
     */
    public ISourceImage reverseImage(){
        return _handleImage(new HandleCallback() {
            @Override
            public Pixelb call(Pixelb p) {
                return Pixelb.rgb(255 - p.r, 255 - p.g, 255 - p.b);
            }
        });
    }


    private int colorToInt(int r,int g,int b){
        // Each channel is cut to its low eight bits: (0x12, 0x34, 0x56) gives 0xFF123456, and a
        // red of 256 becomes 0.
        return 0xff000000 | (r << 16 & 0xff0000) | (g << 8 & 0xff00) | (b & 0xff);
    }
}
