package kd.scm.src.common.calc;

import java.util.HashMap;
import java.util.Map;

/**
 * What one run of the synthetic calculation shares between its steps (rank, ratio, total): the
 * quote rows of each project as the steps leave them, whether the run succeeded and its message,
 * whether the ranking allows the further steps (1, or 0 with "message" in the custom map).
 */
public class SrcGlobalCalcContext {

    private boolean succed = true;
    /**
     * Steps append to the message; it is never replaced.
     */
    private final StringBuilder message = new StringBuilder();
    /**
     * Starts at 1, so the run goes on unless ranking sets 0.
     */
    private int isAllowSynthCalc = 1;
    private final Map<String, Object> customMap = new HashMap<>();
    /**
     * Keyed by project id; package-private, so only the calc package reaches it.
     */
    private final Map<Long, SrcCalcContext> projectContexts = new HashMap<>();

    public boolean isSucced() {
        return succed;
    }

    public void setSucced(boolean succed) {
        this.succed = succed;
    }

    public StringBuilder getMessage() {
        return message;
    }

    public int getIsAllowSynthCalc() {
        return isAllowSynthCalc;
    }

    public void setIsAllowSynthCalc(int isAllowSynthCalc) {
        this.isAllowSynthCalc = isAllowSynthCalc;
    }

    public Map<String, Object> getCustomMap() {
        return customMap;
    }

    Map<Long, SrcCalcContext> getProjectContexts() {
        return projectContexts;
    }
}
