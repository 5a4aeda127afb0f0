package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform's set of wrapped data entities, found by their entity's key (the
 * bills under their main entity's name).
 */
public class ExtendedDataEntitySet {

    private final Map<String, List<ExtendedDataEntity>> byKey = new LinkedHashMap<>();

    /** Makes the set hold these bills of the type, in place of what it held. */
    public void Parse(DynamicObject[] dataEntities, MainEntityType type) {
        byKey.clear();
        List<ExtendedDataEntity> entities = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            entities.add(new ExtendedDataEntity(dataEntity));
        }
        byKey.put(type.getName(), entities);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return byKey.getOrDefault(entityKey, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }
}
