package kd.bos.dataentity.metadata.dynamicobject;

/**
 * Stand-in for the host platform's entry property of an entity type: its rows are of the item type.
 */
public class DynamicCollectionProperty extends DynamicProperty {

    private final DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
