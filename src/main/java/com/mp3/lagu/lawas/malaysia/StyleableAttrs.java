package com.mp3.lagu.lawas.malaysia;

/**
 * Attribute arrays for obtainStyledAttributes, in ascending id order (res/values/attrs.xml).
 */
final class StyleableAttrs
{
    static final class Styleable
    {
        // 0 keepAspectRatio, 1 heightRatio, 2 parentId, 3 widthRatio
        static final int[] AspectRatioImageView = {
            R.attr.keepAspectRatio,
            R.attr.heightRatio,
            R.attr.parentId,
            R.attr.widthRatio
        };
    }
}
