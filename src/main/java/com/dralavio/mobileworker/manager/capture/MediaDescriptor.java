/*
 * Holds a media item's id, content type and AUDIO or VIDEO kind, with getters only. The
 * constructor is package-private, so only code in this package can create descriptors.
 */
package com.dralavio.mobileworker.manager.capture;

public class MediaDescriptor {
    private String id;

    private String contentType;

    private MediaType type;

    MediaDescriptor(String id, String contentType, MediaType type) {
        this.id = id;
        this.contentType = contentType;
        this.type = type;
    }

    public boolean isVideo() {
        return (type == MediaType.VIDEO);
    }

    public String getId() {
        return id;
    }

    public MediaType getType() {
        return type;
    }

    public String getContentType() {
        return contentType;
    }

    public enum MediaType { AUDIO, VIDEO }
}
