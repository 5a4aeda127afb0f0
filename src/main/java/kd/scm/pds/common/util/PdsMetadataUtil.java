package kd.scm.pds.common.util;

import kd.bos.metadata.form.FormMetadata;

/**
 * Helpers of the forms' metadata.
 */
public class PdsMetadataUtil {

    /** The metadata of the form with this number. */
    public static FormMetadata getFormMetaData(String formId) {
        // Each call builds a new metadata object, and none is kept here.
        return new FormMetadata(formId);
    }
}
