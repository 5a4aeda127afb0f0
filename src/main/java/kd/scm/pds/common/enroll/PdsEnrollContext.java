package kd.scm.pds.common.enroll;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.pds.common.extplugin.ExtPluginContext;

/**
 * What the enrolment handlers hand to each other: beside the bill and project of an extension
 * context, the enrolling supplier, the packages enrolled for, the project's manage type, whether
 * the enrolment is recommended at once (auto-publish), the enrolment rows (src_enrollsupplier)
 * and the shortlisted suppliers' rows (src_supplierinvite) made so far.
 */
public class PdsEnrollContext extends ExtPluginContext {

    /**
     * 0 until a handler sets it.
     */
    private long supplierId;
    /**
     * Null until set; the packages the supplier enrolled for.
     */
    private DynamicObjectCollection packageObjs;
    private String manageType;
    /**
     * False unless set, so enrolments are not recommended at once by default.
     */
    private boolean autoPublish;
    /**
     * Null until a handler sets it. Handlers later in order see the rows that earlier ones made,
     * because they share this context.
     */
    private List<DynamicObject> enrollSupplierList;
    /**
     * Null until set; holds the src_supplierinvite rows made so far.
     */
    private List<DynamicObject> selectSupplierList;

    public long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(long supplierId) {
        this.supplierId = supplierId;
    }

    public DynamicObjectCollection getPackageObjs() {
        return packageObjs;
    }

    public void setPackageObjs(DynamicObjectCollection packageObjs) {
        this.packageObjs = packageObjs;
    }

    public String getManageType() {
        return manageType;
    }

    public void setManageType(String manageType) {
        this.manageType = manageType;
    }

    public boolean isAutoPublish() {
        return autoPublish;
    }

    public void setAutoPublish(boolean autoPublish) {
        this.autoPublish = autoPublish;
    }

    public List<DynamicObject> getEnrollSupplierList() {
        return enrollSupplierList;
    }

    public void setEnrollSupplierList(List<DynamicObject> enrollSupplierList) {
        this.enrollSupplierList = enrollSupplierList;
    }

    public List<DynamicObject> getSelectSupplierList() {
        return selectSupplierList;
    }

    public void setSelectSupplierList(List<DynamicObject> selectSupplierList) {
        this.selectSupplierList = selectSupplierList;
    }
}
