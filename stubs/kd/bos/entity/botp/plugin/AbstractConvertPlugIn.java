package kd.bos.entity.botp.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

/**
 * Stand-in for the host platform's conversion rule plug-in: the conversion service gives it the
 * target type and calls its afterConvert once the target bills are made.
 */
public abstract class AbstractConvertPlugIn {

    private MainEntityType tgtMainType;

    public void initialize(MainEntityType tgtMainType) {
        this.tgtMainType = tgtMainType;
    }

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
