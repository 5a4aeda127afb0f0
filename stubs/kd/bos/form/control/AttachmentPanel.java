package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host platform's attachment panel: the attachments uploaded in the open form
 * and not yet saved. A form opened by the runner has had nothing uploaded.
 */
public class AttachmentPanel extends Control {

    private final List<Map<String, Object>> attachmentData = new ArrayList<>();

    public List<Map<String, Object>> getAttachmentData() {
        return attachmentData;
    }
}
