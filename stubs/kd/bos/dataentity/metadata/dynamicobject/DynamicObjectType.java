package kd.bos.dataentity.metadata.dynamicobject;

/**
 * Stand-in for the host platform's data entity type: it carries the entity's (or entry's) name.
 */
public class DynamicObjectType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
