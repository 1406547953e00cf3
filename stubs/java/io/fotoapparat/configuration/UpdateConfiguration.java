/*
 * Stand-in for the io.fotoapparat camera library, which no registry serves: the configuration
 * update, built with builder().jpegQuality(..).photoResolution(..).build(). It only keeps the
 * selectors; the stand-in camera uses the resolution selector to size its generated frame.
 */
package io.fotoapparat.configuration;

import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.selector.Selector;

public final class UpdateConfiguration {

    private final Selector<Integer> jpegQuality;
    private final Selector<Resolution> photoResolution;

    private UpdateConfiguration(Builder builder) {
        jpegQuality = builder.jpegQuality;
        photoResolution = builder.photoResolution;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Selector<Integer> getJpegQuality() {
        return jpegQuality;
    }

    public Selector<Resolution> getPhotoResolution() {
        return photoResolution;
    }

    public static final class Builder {
        private Selector<Integer> jpegQuality;
        private Selector<Resolution> photoResolution;

        public Builder jpegQuality(Selector<Integer> selector) {
            jpegQuality = selector;
            return this;
        }

        public Builder photoResolution(Selector<Resolution> selector) {
            photoResolution = selector;
            return this;
        }

        public UpdateConfiguration build() {
            return new UpdateConfiguration(this);
        }
    }
}
