package com.mivorio.dev137436.app381591;

/** The custom views' attribute sets, as declared in res/values/attrs.xml. */
final class Styleables {
    static final int[] SlidingPanel = R.styleable.SlidingPanel;
    static final int[] TintableImageView = R.styleable.TintableImageView;

    private Styleables() {
    }
}
