package kd.scm.src.common.score;

/**
 * What handling a project's assessment status finds out: whether every score task of the
 * assessment has been scored.
 */
public class SrcScoreContext {

    private boolean allScored;

    public boolean isAllScored() {
        return allScored;
    }

    public void setAllScored(boolean allScored) {
        this.allScored = allScored;
    }
}
