/*
 * When project bills go through this operation, it loads the sourcing list (src_purlist) records
 * that share their ids and are not yet audited. It fills a default tender side and creator, copies
 * the current template's standard component rows into tplentry for each template flagged for
 * attach or add, and then runs submit and audit on those records. getPurlistObjs feeds
 * setDefaultValue and addPurListCompToTplentry, which edit the loaded entities in place, and only
 * the entities they changed are saved. The save comes before submit, and a submit or audit failure
 * is thrown as a business exception inside the transaction.
 */
package kd.scm.src.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcBidCompTplUtil;

/**
 * @ Description:立项单提交->审核时绑定单据模板，最小包模板 校验是否分析->保存
 */
public class SrcProjectPurlistAuditOp extends AbstractOperationServicePlugIn {

    /**
     * Adds id and billstatus to the fields loaded for the operated bills; getPurlistObjs reads
     * each bill's id.
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        final List<String> fields = e.getFieldKeys();
        fields.add("id");
        //单据状态
        fields.add("billstatus");
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Loads the matching src_purlist records with audited ones excluded; null means there is
        // nothing to process, so the operation goes on unchanged.
        final DynamicObject[] purlistObjs = this.getPurlistObjs(e);
        if (null == purlistObjs || purlistObjs.length == 0) {
            return;
        }
        final List<Long> pkIdList = new ArrayList<>(purlistObjs.length);
        final List<DynamicObject> purlistObjList = new ArrayList<>(purlistObjs.length);

        for (DynamicObject purlistObj : purlistObjs) {
            // Records for which isNeedAudit returns true are skipped entirely: they get no
            // defaults and are neither saved nor submitted.
            final boolean isNeedAudit = SrcBidCompTplUtil.isNeedAudit(purlistObj);
            if (isNeedAudit) {
                continue;
            }
            // 走正常的校验
            pkIdList.add(purlistObj.getLong("id"));
            
          //根据组织或人员设置默认值
            boolean isDefaultChanged = this.setDefaultValue(purlistObj);
            
            //处理模板单据体
            boolean isTplEntryChanged = this.addPurListCompToTplentry(purlistObj);
            // setDefaultValue and addPurListCompToTplentry both run for every kept record before
            // this check, so defaults are applied even when no template rows are added. Only
            // records with at least one change are queued for saving.
            if (isDefaultChanged || isTplEntryChanged) {
                purlistObjList.add(purlistObj);
            }

        }
        // pkIdList holds every record that was not skipped, changed or not, so unchanged records
        // are still submitted and audited.
        if (pkIdList.size() == 0) {
            // 没有需要提交审核的清单, 直接退出
            return;
        }
        // Submit and audit are run by id, so they act on the stored records; saving first makes
        // the new defaults and tplentry rows part of what they act on.
        if (purlistObjList.size() > 0) {
            // 处理完组件相关信息, 再次保存立项单
            PdsCommonUtils.saveDynamicObjects(purlistObjList);
        }
        // 提交审核
        this.doSubmitThenAudit(pkIdList);

    }

    /**
     * Submits and then audits all ids, one batch each, with the same options (isStrict false,
     * ishasright true). Audit is only attempted after submit succeeds. Either failure throws a
     * KDBizException that carries the detailed error and validation messages and fails the
     * surrounding operation.
     */
    private void doSubmitThenAudit(final List<Long> pkIdList) {
        final OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("isStrict", String.valueOf(false));
        operateOption.setVariableValue("ishasright", String.valueOf(true));
        final OperationResult submitRet = OperationServiceHelper.executeOperate("submit", "src_purlist", pkIdList.toArray(new Long[0]),
            operateOption);
        if (!submitRet.isSuccess()) {
            throw new KDBizException(ExceptionUtil.getErrorInfoDetails(submitRet.getAllErrorOrValidateInfo()));
        }
        final OperationResult auditRet = OperationServiceHelper.executeOperate("audit", "src_purlist", pkIdList.toArray(new Long[0]),
            operateOption);
        if (!auditRet.isSuccess()) {
            throw new KDBizException(ExceptionUtil.getErrorInfoDetails(auditRet.getAllErrorOrValidateInfo()));
        }
    }

    /**
     * Looks up src_purlist by the operated bills' own ids, so each list record is matched to the
     * project bill with the same id. Records already in audited status are filtered out so they
     * are not submitted again.
     */
    private DynamicObject[] getPurlistObjs(final BeginOperationTransactionArgs e) {
        final DynamicObject[] billObjs = e.getDataEntities();
        final List<Long> projectIds = Arrays.asList(billObjs).stream().map(x -> x.getLong("id")).collect(Collectors.toList());
        final QFilter qfilter = new QFilter("id", "in", projectIds);
        qfilter.and("billstatus", "!=", BillStatusEnum.AUDIT.getVal());
        // Every property the later methods read must be listed here: org and tenderside for
        // defaults, creator and createtime, template, and the tplentry columns used to match and
        // copy component rows. A field that is read elsewhere but missing here is not loaded.
        final String selectFields =
            "id,org,tenderside,creator,createtime,template,tplentry,tplentry.seq,tplentry.tmp_template,tplentry.tmp_component,tplentry.tmp_bizobject,"
                + "tplentry.srctplid,entrymainflow.biznode,entrymainflow.bizobject," + "entrysubflow.subbiznode,entrysubflow.subbizobject,entrysubflow.subisaudit";
        final DynamicObject[] purlistObjs =
            BusinessDataServiceHelper.load("src_purlist", selectFields, qfilter.toArray());
        // An empty result is turned into null, which the caller treats the same as no records.
        if (null == purlistObjs || purlistObjs.length == 0) {
            return null;
        }
        return purlistObjs;
    }
    
    /**
     * 设置默认值
     * @param billObj
     */
    private boolean setDefaultValue(DynamicObject billObj) {
        // Returns true when either default is filled, which tells the caller the record must be
        // saved. Tender side defaults to the record's own org id. Creator defaults to the current
        // user, and createtime is set only together with it, so a record that already has a
        // creator keeps its createtime.
        boolean isChanged = false;
        if (billObj.get("tenderside") == null) {
            billObj.set("tenderside", billObj.getLong("org.id"));
            isChanged = true;
        }
        if (billObj.get("creator") == null) {
            billObj.set("creator", RequestContext.get().getCurrUserId());
            billObj.set("createtime", TimeServiceHelper.now());
            isChanged = true;
        }

        return isChanged;
    }

    /**
     * 处理附加标准组件
     * 
     * @param billObj
     */
    private boolean addPurListCompToTplentry(final DynamicObject billObj) {
        // Both calls run: one for templates flagged isattachpurlist and one for isaddpurlist, each
        // with isAttach true. The second call reads tplentry after the first has appended rows, so
        // it sees them. The result is true if either call added a row.
        final boolean isAttachChanged = this.createPurListTplEntryData("isattachpurlist", true, billObj);
        final boolean isAddChanged = this.createPurListTplEntryData("isaddpurlist", true, billObj);
        
        if (isAttachChanged || isAddChanged) {
            return true;
        }
        return false;
    }

    /**
     * 生成模板数据
     * 
     * @param isAttach
     * @param billObj
     */
    private boolean createPurListTplEntryData(final String pro, boolean isAttach, final DynamicObject billObj) {
        // 1、获取当前单据单据模板的标准组件数据,存储在currCompEntryList中
        final List<DynamicObject> currCompEntryList = this.getCurrTplCompEntry(billObj);
        // 当前单据模板不存在标准组件
        if (currCompEntryList.size() == 0) {
            // Standard component rows are the tplentry rows whose tmp_template is the record's own
            // template; with none there is nothing to copy.
            return false;
        }
        // 2、获取附加或者合并的单据模板。
        final Map<String, DynamicObject> purListTplMap = this.getPurListTplByPro(pro, billObj);
        // Target templates are the distinct templates referenced in tplentry whose pro flag is
        // true, keyed by primary key text.
        if (purListTplMap.size() == 0) {
            // 立项单据模板未做附件或者合并单据模板数据传递
            return false;
        }        
     // 获取所需的分组key,防止重复增量                                                                                                                                                              
        final Map<String, Object> entryGroupKeyMap = this.getTplEntryGroupKey(pro, isAttach, billObj); 
     	// i counts only the rows actually kept, so sequence renumbering and the true result happen
     	// only when something new was added.
     	int i = 0;
        DynamicObjectCollection tplEntrys = billObj.getDynamicObjectCollection("tplentry");
        // currCompEntryList is a separate list built before this loop, so rows appended to
        // tplentry here are not visited by the inner loop. Each target template gets one new row
        // per standard component row.
        for (Map.Entry<String, DynamicObject> tplEntry : purListTplMap.entrySet()) {
        	// 遍历组件
            for (DynamicObject compObjEntry : currCompEntryList) {                  
                // The row is added first and its group key is built while its fields are set; it
                // is removed again below if the key already exists.
                DynamicObject tplEntryObj = tplEntrys.addNew();
                StringBuilder groupKeySb = new StringBuilder();
                groupKeySb.append(tplEntry.getKey());
                tplEntryObj.set( "tmp_template", tplEntry.getKey());
                String bizObj = compObjEntry.getString("tmp_bizobject");
                if(null!=bizObj){
                	tplEntryObj.set("tmp_bizobject", bizObj);
                }              
                DynamicObject component = compObjEntry.getDynamicObject("tmp_component");
                if(null!=component){
                	groupKeySb.append('_').append(component.getPkValue());
                	tplEntryObj.set("tmp_component", component.getPkValue());
                }                                
                DynamicObject entryTpl = compObjEntry.getDynamicObject("tmp_template");
                if (isAttach && null != entryTpl) {
                	// The key joins the target template key, component id and source template id
                	// with underscores. For example, target template 100, component 7 and source
                	// template 5 give 100_7_5, the same form getTplEntryGroupKey builds from
                	// existing rows.
                	groupKeySb.append('_').append(entryTpl.getPkValue());
                	tplEntryObj.set("srctplid",entryTpl.getPkValue() );
            		
                }
                // 判断是否需要增加分录
                String groupKeyStr = groupKeySb.toString();
                // A key that is already present means an equal row exists for this target
                // template, component and source template, so the new row is dropped and not
                // counted.
                boolean isContains = (null!=entryGroupKeyMap.get(groupKeyStr));
                if (isContains) {
                    tplEntrys.remove(tplEntryObj);
                    continue;
                }
                i++;
            }
        }
        if (i > 0) {
            // Renumbers the tplentry seq values after rows were appended.
            DynamicObjectUtil.setBillEntrySeq(billObj, "tplentry");
            return true;
        }
        return false;

    }

    /**
     * 获取当前立项单的单据模板标准组件集合
     * 
     * @param billObj
     * @return
     */
    private List<DynamicObject> getCurrTplCompEntry(final DynamicObject billObj) {
        // Returns an empty list when the record has no template. Otherwise it keeps each tplentry
        // row whose tmp_template has the same primary key as the record's template. Keys are
        // compared as strings, so ids held in different numeric types still match when their text
        // is equal.
        final List<DynamicObject> currCompList = new ArrayList<>();
        final Object template = billObj.get("template");
        if (null == template) {
            return currCompList;
        }
        final DynamicObject templateDy = (DynamicObject)template;
        final DynamicObjectCollection compEntryCols = billObj.getDynamicObjectCollection("tplentry");
        for (DynamicObject entryCol : compEntryCols) {

            final Object templateObj = entryCol.get("tmp_template");
            if (templateObj instanceof DynamicObject) {
                final DynamicObject tplEntryTemplate = entryCol.getDynamicObject("tmp_template");
                if (null != tplEntryTemplate && tplEntryTemplate.getPkValue().toString().equals(templateDy.getPkValue().toString())) {
                    currCompList.add(entryCol);
                }
            }
        }
        return currCompList;
    }

    /**
     * 获取立项单据模板中存在的附加单据模板（去重）
     * 
     * @param billObj
     * @return
     */
    private Map<String, DynamicObject> getPurListTplByPro(final String pro, final DynamicObject billObj) {
        // The instanceof test also rules out null, so a missing tmp_template is never
        // dereferenced. Only the first row seen for each template key is stored.
        final Map<String, DynamicObject> isAttachPurListTplMap = new HashMap<>(8);

        final DynamicObjectCollection compEntryCols = billObj.getDynamicObjectCollection("tplentry");
        for (DynamicObject entryCol : compEntryCols) {
            final Object templateObj = entryCol.get("tmp_template");
            if (templateObj instanceof DynamicObject) {
                final DynamicObject tplEntryTemplate = entryCol.getDynamicObject("tmp_template");
                if (null == isAttachPurListTplMap.get(tplEntryTemplate.getPkValue().toString()) ) {
                   // The flag is read from the referenced template object itself, so pro must name
                   // a boolean property of that template, such as isattachpurlist or isaddpurlist.
                   if(tplEntryTemplate.getBoolean(pro)) {
                	   isAttachPurListTplMap.put(tplEntryTemplate.getPkValue().toString(), tplEntryTemplate);  
                   }                   
                }
            }
        }
        return isAttachPurListTplMap;
    }

	/**
	 * Collects the group keys already present in tplentry for rows whose template has the pro flag
	 * set. Each key is the template id, then the component id if there is one, then srctplid,
	 * joined by underscores. Keys are stored only when isAttach is true; with false the map stays
	 * empty and no new row would count as a duplicate.
	 */
	private Map<String, Object> getTplEntryGroupKey(final String pro, boolean isAttach,final DynamicObject billObj) {
       final Map<String, Object> entryGroupKeyMap = new HashMap<>();

        final DynamicObjectCollection compEntryCols = billObj.getDynamicObjectCollection("tplentry");
        for (DynamicObject entryCol : compEntryCols) {
            final StringBuilder groupKeySb = new StringBuilder();

            final Object templateObj = entryCol.get("tmp_template");
            if (templateObj instanceof DynamicObject) {
                final DynamicObject tplEntryTemplate = entryCol.getDynamicObject("tmp_template");
                if(!tplEntryTemplate.getBoolean(pro)) {
                	continue;
                }
                groupKeySb.append(tplEntryTemplate.getPkValue());
	                final DynamicObject component = entryCol.getDynamicObject("tmp_component");
	                if(null != component) {
	                	groupKeySb.append('_').append(component.getPkValue());
	                }                                
	                if (isAttach) {
                		groupKeySb.append('_').append(entryCol.getString("srctplid"));
                		entryGroupKeyMap.putIfAbsent(groupKeySb.toString(), groupKeySb.toString());
	                }          
            }                      
        }
        return entryGroupKeyMap; 
    } 

}
