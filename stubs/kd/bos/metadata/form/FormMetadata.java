package kd.bos.metadata.form;

import kd.bos.entity.EntityMetadataCache;

/**
 * Stand-in for the host platform's metadata of a form: its number and its name (the entity's
 * display name, see MainEntityType).
 */
public class FormMetadata {

    private final String number;

    public FormMetadata(String number) {
        this.number = number;
    }

    public String getName() {
        return EntityMetadataCache.getDataEntityType(number).getDisplayName();
    }
}
