package kd.scm.src.opplugin.audithandle;

import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 资审审核后事件
 *
 */
public interface ISrcAptitudeAuditAfterHandler extends IExtPluginHandler {

}
