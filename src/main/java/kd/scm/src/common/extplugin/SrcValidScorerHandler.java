package kd.scm.src.common.extplugin;

import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.MultiBasedataUtils;

/**
 * Checks the scorers of a submitted scoring bill (its multi-valued scorers, users), after the
 * built-in checks: each must have scored for the bill's project (a scored src_scoreanalyse row),
 * unless the bill's scores are entered by hand (ismanualscore).
 */
public class SrcValidScorerHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        DynamicObject billObj = context.getBillObj();
        Set<Long> scorerIds = MultiBasedataUtils.getBasedataIdSet(billObj, "scorers");
        // Manually scored bills and bills without scorers pass unchecked.
        if (billObj.getBoolean("ismanualscore") || scorerIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("project", "=", SrmCommonUtil.getPkValue(billObj)).and("scored", "=", "1")
                .and("scorer", "in", scorerIds);
        // Each scorer with at least one scored row drops out; whoever is left has not scored.
        QueryServiceHelper.query("src_scoreanalyse", "scorer.id", filter.toArray())
                .forEach(row -> scorerIds.remove(row.getLong("scorer.id")));
        if (scorerIds.isEmpty()) {
            return;
        }
        // Names are sorted, and a name shared by two scorers appears once.
        Set<String> names = QueryServiceHelper.query("bos_user", "name", new QFilter("id", "in", scorerIds).toArray())
                .stream().map(row -> row.getString("name")).collect(Collectors.toCollection(TreeSet::new));
        context.setSucced(false);
        context.setMessage(String.format(ResManager.loadKDString("评委“%1$s”尚未评分，请评分后再提交。",
                "SrcValidScorerHandler_0", "scm-src-common"), String.join(", ", names)));
    }
}
