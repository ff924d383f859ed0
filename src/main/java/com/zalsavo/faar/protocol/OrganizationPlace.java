package com.zalsavo.faar.protocol;

/**
 * A place defined by an organization.
 */
public class OrganizationPlace extends Place {
    public OrganizationPlace(String id, String name) {
        super(id, name);
    }
}
