/*
 * Holds just the two links as public fields, where the SDK's class exposes them through getters.
 */
package com.facebook.share.model;

/** Plain stand-in for the Facebook SDK's invite content (a social service, not rebuilt): the two links. */
public final class AppInviteContent {

    public final String applinkUrl;
    public final String previewImageUrl;

    private AppInviteContent(Builder builder) {
        applinkUrl = builder.applinkUrl;
        previewImageUrl = builder.previewImageUrl;
    }

    public static class Builder {
        private String applinkUrl;
        private String previewImageUrl;

        public Builder setApplinkUrl(String applinkUrl) {
            this.applinkUrl = applinkUrl;
            return this;
        }

        public Builder setPreviewImageUrl(String previewImageUrl) {
            this.previewImageUrl = previewImageUrl;
            return this;
        }

        public AppInviteContent build() {
            return new AppInviteContent(this);
        }
    }
}
