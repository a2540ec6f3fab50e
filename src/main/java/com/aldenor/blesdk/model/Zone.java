package com.aldenor.blesdk.model;

/**
 * A zone of the site, parsed by Gson from the zones JSON array: {"id", "idParent", "title"}.
 * Zones nest through idParent, which is null at a root zone.
 */
public class Zone {

    private String id;
    private String idParent;
    private String title;

    public String getId() {
        return id;
    }

    public String getIdParent() {
        return idParent;
    }

    public String getTitle() {
        return title;
    }
}
