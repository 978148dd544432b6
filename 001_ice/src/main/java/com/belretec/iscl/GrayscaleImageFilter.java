package com.belretec.iscl;

import java.awt.image.RGBImageFilter;

/**
 * Turns each pixel into the grey of its luminance, keeping its alpha.
 */
public class GrayscaleImageFilter extends RGBImageFilter {

    public GrayscaleImageFilter() {
        canFilterIndexColorModel = true;
    }

    @Override
    public int filterRGB(int x, int y, int argb) {
        int r = (argb >> 16) & 0xff;
        int g = (argb >> 8) & 0xff;
        int b = argb & 0xff;
        int grey = (r * 299 + g * 587 + b * 114) / 1000;
        return (argb & 0xff000000) | (grey << 16) | (grey << 8) | grey;
    }
}
