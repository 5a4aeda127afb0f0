package kd.scm.src.common.bidopen.bidopencomm;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.src.common.bidopen.SrcBidOpenContext;

/**
 * A step of the bid opening that takes back what an earlier opening of the project left: the
 * score tasks pushed after it (src_scoretask) and the scores given on them (src_scoreanalyse).
 */
public class SrcBidOpenOldDataDelete {

    public void process(SrcBidOpenContext context) {
        QFilter filter = new QFilter("project", "=", context.getProjectId());
        // Takes away every score and score task of the project, scores first, whichever opening
        // pushed them.
        DeleteServiceHelper.delete("src_scoreanalyse", filter.toArray());
        DeleteServiceHelper.delete("src_scoretask", filter.toArray());
    }
}
