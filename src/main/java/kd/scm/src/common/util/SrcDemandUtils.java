package kd.scm.src.common.util;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.enums.ResultStatusEnums;

/**
 * Helpers of the sourcing demands (src_demand): their items (entryentity) and their scenes (entry
 * rows, each pushed to a project: scenestatus "A" not yet, "B" pushed).
 */
public class SrcDemandUtils {

    /**
     * Gives each item of the demand with a material (material1) the reference prices of the
     * material's latest won quote (src_purlistf7: material, result won, the latest by id): price2
     * its price, price3 its price with tax; items of a material never won keep theirs.
     */
    public static void updateReferPrice(DynamicObject demandObj) {
        for (DynamicObject item : demandObj.getDynamicObjectCollection("entryentity")) {
            long materialId = item.getLong("material1.id");
            // An item with no material (id 0) skips the query; only the newest won row is read, id
            // descending, limit 1.
            List<DynamicObject> won = materialId == 0L ? null : QueryServiceHelper.query("src_purlistf7", "price,taxprice",
                    new QFilter("material", "=", materialId).and("result", "=", ResultStatusEnums.WIN.getValue()).toArray(),
                    "id desc", 1);
            // A material never won gives an empty list, so the item keeps its price2 and price3.
            if (won != null && !won.isEmpty()) {
                item.set("price2", won.get(0).getBigDecimal("price"));
                item.set("price3", won.get(0).getBigDecimal("taxprice"));
            }
        }
    }

    /** Gives the scenes (the demands' entry rows with these ids) the status, and saves their demands. */
    public static void updateSceneStatus(Object[] sceneIds, String status) {
        // The ids are compared below as strings, so a Long id matches a key of another numeric
        // type.
        List<Object> ids = Arrays.asList(sceneIds);
        DynamicObject[] demands = BusinessDataServiceHelper.load("src_demand", "entry.scenestatus",
                new QFilter("entry.id", "in", ids).toArray());
        for (DynamicObject demand : demands) {
            // Scenes of a loaded demand that are not in the ids keep their status.
            demand.getDynamicObjectCollection("entry").stream().filter(scene -> ids.stream()
                    .anyMatch(id -> String.valueOf(id).equals(String.valueOf(scene.getPkValue()))))
                    .forEach(scene -> scene.set("scenestatus", status));
        }
        // All demands are saved in one call; with no matching scene the array is empty.
        SaveServiceHelper.save(demands);
    }
}
