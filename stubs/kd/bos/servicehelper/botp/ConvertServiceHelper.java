package kd.bos.servicehelper.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.store.DataStore;

/**
 * Stand-in for the host platform's conversion (push) service, with no conversion rules: each
 * selected source bill gives one target bill holding the fields and entries (their rows' fields)
 * that the two entities share by name, with new ids. The link to the source is kept as a
 * botp_billtracker row (sentity, sbillid, tentity, tbillid). The targets are not saved.
 */
public class ConvertServiceHelper {

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        DynamicObjectType targetType = EntityMetadataCache.getDataEntityType(args.getTargetEntityNumber());
        for (ListSelectedRow row : args.getSelectedRows()) {
            DynamicObject source = DataStore.get(args.getSourceEntityNumber(), row.getPrimaryKeyValue());
            if (source == null) {
                result.fail("No " + args.getSourceEntityNumber() + " bill " + row.getPrimaryKeyValue() + " to convert.");
                result.getTargets().clear();
                return result;
            }
            DynamicObject target = copyShared(source, targetType);
            result.getTargets().add(target);
            DynamicObject link = BusinessDataServiceHelper.newDynamicObject("botp_billtracker");
            link.set("sentity", args.getSourceEntityNumber());
            link.set("sbillid", source.getPkValue());
            link.set("tentity", args.getTargetEntityNumber());
            link.set("tbillid", target.getPkValue());
            DataStore.save(link);
        }
        if (result.getTargets().isEmpty()) {
            result.fail("No " + args.getSourceEntityNumber() + " bill selected to convert.");
        }
        afterConvert(args, result);
        return result;
    }

    /**
     * Runs afterConvert of each plug-in that a botp_convertrule row (source, target, plugin: its
     * class) registers for the two entities, in the rows' order, on the target bills; the targets
     * are then those the plug-in leaves in the set.
     */
    private static void afterConvert(PushArgs args, ConvertOperationResult result) {
        if (!result.isSuccess()) {
            return;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(args.getTargetEntityNumber());
        QFilter filter = new QFilter("source", "=", args.getSourceEntityNumber()).and("target", "=", type.getName());
        for (DynamicObject rule : DataStore.select("botp_convertrule", filter.toArray())) {
            ExtendedDataEntitySet targets = new ExtendedDataEntitySet();
            targets.Parse(result.getTargets().toArray(new DynamicObject[0]), type);
            AbstractConvertPlugIn plugin;
            try {
                plugin = (AbstractConvertPlugIn) Class.forName(rule.getString("plugin")).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No conversion plug-in " + rule.getString("plugin"), e);
            }
            // Only initialize and afterConvert run here; the host's conversion also raises the
            // plug-in's earlier events, such as afterFieldMapping.
            plugin.initialize(type);
            plugin.afterConvert(new AfterConvertEventArgs(targets));
            result.getTargets().clear();
            for (ExtendedDataEntity target : targets.FindByEntityKey(type.getName())) {
                result.getTargets().add(target.getDataEntity());
            }
        }
    }

    private static DynamicObject copyShared(DynamicObject source, DynamicObjectType type) {
        DynamicObject target = new DynamicObject(type);
        for (IDataEntityProperty property : type.getProperties()) {
            Object value = source.fields().get(property.getName());
            if (property instanceof DynamicCollectionProperty && value instanceof DynamicObjectCollection) {
                DynamicObjectType rowType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                DynamicObjectCollection rows = target.getDynamicObjectCollection(property.getName());
                for (DynamicObject sourceRow : (DynamicObjectCollection) value) {
                    rows.add(copyShared(sourceRow, rowType));
                }
            } else if (value != null && !(value instanceof DynamicObjectCollection)) {
                target.set(property.getName(), value);
            }
        }
        target.set("id", DataStore.newId());
        return target;
    }
}
