package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the host platform's main entity type: the type of a bill or base data row.
 */
public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    /**
     * The entity's display name: the name of the entity object row (bos_entityobject) whose number
     * is the entity's, or the entity's name when there is none.
     */
    public String getDisplayName() {
        DynamicObject row = QueryServiceHelper.queryOne("bos_entityobject", "name",
                new QFilter[] {new QFilter("number", "=", getName())});
        return row == null || row.getString("name") == null ? getName() : row.getString("name");
    }
}
