package com.mivorio.dev341420.app387170;

/**
 * The styleable attribute arrays the custom views read.
 */
final class ViewAttributes {
    static final class Styleable {
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
