/*
 * Archives files for each valid bill before the operation's transaction. Each valid entity is
 * wrapped in its own new PdsFileContext and passed to PdsFileFacade.fileArchive, and any context
 * that reports failure cancels the whole operation.
 */
package kd.scm.src.opplugin;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.pds.common.archive.PdsFileContext;
import kd.scm.pds.common.archive.PdsFileFacade;

public class SrcFileArchiveOp extends AbstractOperationServicePlugIn{

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The primary key is loaded so that the bill handed to the facade carries its id.
        e.getFieldKeys().add("id");
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs evt) {
        super.beforeExecuteOperationTransaction(evt);

        List<ExtendedDataEntity> dataEntity = evt.getValidExtDataEntities();
        for(ExtendedDataEntity extDataEntity : dataEntity){
            PdsFileContext context = new PdsFileContext();
            context.setBillObj(extDataEntity.getDataEntity());
            PdsFileFacade.fileArchive(context);
            // A failure does not stop the loop, so later bills are still archived. Each failing
            // bill sets the cancel message again.
            if(!context.isSucced()){
                evt.setCancel(true);
                evt.setCancelMessage(context.getMessage().toString());
            }
        }


    }
}
