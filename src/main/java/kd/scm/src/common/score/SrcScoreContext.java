package kd.scm.src.common.score;

/**
 * The context of handling a project's assessment status (see SrcScoreHelper.handleAssessStatus):
 * its caller makes one and hands it over; it holds nothing the caller reads.
 */
public class SrcScoreContext {
}
