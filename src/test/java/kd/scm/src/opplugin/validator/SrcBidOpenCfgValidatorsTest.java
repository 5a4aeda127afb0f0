/*
 * Tests, with JUnit, the save validators of the bid-open config, the qualification config and the
 * compare config, one validator class per test. Every assertion goes through check, which
 * configures the given validator alone for the entity's save and returns the runner's result for
 * one bill id: 'passed' or the exact message. Each test loads several bills into one data set, so
 * that passing and failing bills, and at times a second entity such as src_aptitudeconfig, are
 * checked against the same rows.
 */
package kd.scm.src.opplugin.validator;

import static kd.bos.host.RunnerSupport.data;
import static kd.bos.host.RunnerSupport.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.RunnerSupport;

/**
 * The validators of the bid-open, evaluation and compare settings, run as configured validations
 * from the runner on small data sets.
 */
class SrcBidOpenCfgValidatorsTest {

    /**
     * Key of the bid-open config entity that most tests here save.
     */
    private static final String CFG = "src_bidopen_config";

    /** What the validator, configured alone for the entity's save, returns for the bill. */
    private static String check(Class<?> validator, String entity, String data, long id) throws Exception {
        // The save operation is used both to configure the validator and to run it, so callers
        // pass only the entity, data and bill id.
        return RunnerSupport.validate(data(validator, entity, "save", data), entity, id, "save");
    }


    @Test
    void bidAttachIsNeededOnEveryRowOfOfflineEvaluation() throws Exception {
        // Bill 1 uses scoretype '2' and its second row, 12, has no bidattach, so row 2 is named;
        // bill 2's only row has an attachment.
        String data = "'" + CFG + "':[{'id':1,'scoretype':'2','entryentity':[{'id':11,'bidattach':[{'id':5}]},{'id':12}]},"
                + "{'id':2,'scoretype':'2','entryentity':[{'id':21,'bidattach':[{'id':6}]}]}]";
        assertEquals("评标设置：第2行未上传评标方案(线下)。", check(SrcBidOpenCfgBidAttachValidator.class, CFG, data, 1));
        assertEquals("passed", check(SrcBidOpenCfgBidAttachValidator.class, CFG, data, 2));
    }

    @Test
    void expertCountMustBeReached() throws Exception {
        // Bill 1's row 11 has no expertcount and is not reported; row 12 asks for 2 but has one
        // scorer, giving (1) against (2). Bill 2 asks for 1 and has 2 scorers and passes, so more
        // scorers than asked are accepted.
        String data = "'" + CFG + "':[{'id':1,'entryentity':[{'id':11},{'id':12,'expertcount':2,'scorer':[{'id':1}]}]},"
                + "{'id':2,'entryentity':[{'id':21,'expertcount':1,'scorer':[{'id':1},{'id':2}]}]}]";
        assertEquals("第2行的评委人数(1), 不符合要求(2)\n。", check(SrcBidOpenCfgExpertCountValidator.class, CFG, data, 1));
        assertEquals("passed", check(SrcBidOpenCfgExpertCountValidator.class, CFG, data, 2));
    }

    @Test
    void everyPackageNeedsAPlanForEachRatedIndexType() throws Exception {
        // A technical row tied to package 7, named P1.
        String tec = "{'id':11,'indextype':" + ref("src_indextype", 1) + ",'package':" + ref("src_packagef7", 7) + "}";
        // Bill 1 has technical and business ratios but only a technical row for P1, so P1 lacks a
        // business plan. Bill 2 has rows of both types without a package. Bill 3 is marked
        // ismultipackage with an empty entry list.
        String data = "'src_indextype':[{'id':1,'basetype':'1'},{'id':2,'basetype':'2'}],"
                + "'src_packagef7':[{'id':7,'packagename':'P1','project':1},{'id':8,'packagename':'P2','project':2}],"
                + "'" + CFG + "':[{'id':1,'ratio_tec':60,'ratio_biz':40,'entryentity':[" + tec + "]},"
                + "{'id':2,'ratio_tec':60,'ratio_biz':40,'entryentity':[{'id':21,'indextype':" + ref("src_indextype", 1)
                + "},{'id':22,'indextype':" + ref("src_indextype", 2) + "}]},"
                + "{'id':3,'ratio_tec':100,'ismultipackage':true,'entryentity':[]}]";
        assertEquals("标段“P1”未维护商务评标方案。", check(SrcBidOpenCfgIndexTypeValidator.class, CFG, data, 1));
        // rows without a package count for the project's only package
        assertEquals("passed", check(SrcBidOpenCfgIndexTypeValidator.class, CFG, data, 2));
        // Bill 3's empty entry list with ismultipackage set gives the message about split
        // management with no package data.
        assertEquals("管理方式为按标段，标段数据为空，请保存后再选择标段。",
                check(SrcBidOpenCfgIndexTypeValidator.class, CFG, data, 3));
    }

    @Test
    void onlyBusinessRatioNeedsExpertBusinessScoring() throws Exception {
        String data = "'" + CFG + "':[{'id':1,'ratio_biz':100},{'id':2,'ratio_biz':100,'isbizscore':true}]";
        assertEquals("如果技术占比、商务综合占比、综合评标占比均为0，且不需要专家评商务分(评委通过评标助手评商务分没有勾选)，则不需要评标，请使用询报价流程。",
                check(SrcBidOpenCfgOnlyBizRatioValidator.class, CFG, data, 1));
        assertEquals("passed", check(SrcBidOpenCfgOnlyBizRatioValidator.class, CFG, data, 2));
    }

    @Test
    void ratiosOfBidsAddUpToHundred() throws Exception {
        // Config bill template: id, source type ref, project ref, technical ratio and business
        // ratio; opentype is '2' in every bill.
        String bill = "{'id':%d,'sourcetype':%s,'projectf7':%s,'ratio_tec':%d,'ratio_biz':%d,'opentype':'2'}";
        // Bill 1: source C0101 with 100 and 0, refused because both ratios must be above 0. Bill
        // 2: source C0109, but project 2's flow sets ismanualscoretask, and 50+40=90 is not 100.
        // Bill 3: 60+40=100 passes. Bill 4: C0109 on project 1, which has no flow, passes even
        // with 0 and 0.
        String data = "'pds_sourcetype':[{'id':1,'number':'C0101'},{'id':9,'number':'C0109'}],"
                + "'pds_flowconfig':[{'id':1,'paramentry':[{'id':1,'paramkey':'ismanualscoretask','paramvalue':'1'}]}],"
                + "'src_project':[{'id':1},{'id':2,'srctype':" + ref("pds_flowconfig", 1) + "}],"
                + "'" + CFG + "':[" + String.format(bill, 1, ref("pds_sourcetype", 1), ref("src_project", 1), 100, 0) + ","
                + String.format(bill, 2, ref("pds_sourcetype", 9), ref("src_project", 2), 50, 40) + ","
                + String.format(bill, 3, ref("pds_sourcetype", 1), ref("src_project", 1), 60, 40) + ","
                + String.format(bill, 4, ref("pds_sourcetype", 9), ref("src_project", 1), 0, 0) + "]";
        assertEquals("开标方式为“先开技术标，后开商务标”或“并行开技术标和商务标”，技术与商务的占比必须大于0%。",
                check(SrcBidOpenCfgPercentageValidator.class, CFG, data, 1));
        // a flow with manual scoring tasks is checked whatever its source type
        assertEquals("技术+商务占比的总和必须为100%。", check(SrcBidOpenCfgPercentageValidator.class, CFG, data, 2));
        // Adding the scm_appparameter row with isratio_oth true turns bill 2's message into the
        // one that also counts the business composite ratio.
        assertEquals("技术+商务+商务综合占比的总和必须为100%。", check(SrcBidOpenCfgPercentageValidator.class, CFG,
                data + ",'scm_appparameter':[{'id':1,'appid':'0DUM2+6E41IA','paramkey':'isratio_oth','paramvalue':true}]", 2));
        assertEquals("passed", check(SrcBidOpenCfgPercentageValidator.class, CFG, data, 3));
        assertEquals("passed", check(SrcBidOpenCfgPercentageValidator.class, CFG, data, 4));
    }

    @Test
    void weightsOfEachPackageAndTypeAddUpToTheRatio() throws Exception {
        // Entry row template: id, index type ref, package ref and weight; passing "null" as the
        // package writes 'package':null.
        String row = "{'id':%d,'indextype':%s,'package':%s,'weight':%d}";
        String tec = ref("src_indextype", 1);
        String p1 = ref("src_packagef7", 7);
        // Bill 1's P1 technical rows weigh 30+20=50 against ratio_tec 60, so it fails with 50.00
        // and 60.00; bill 2's single row weighs 60 and passes. Aptitude config 3 has one type-4
        // row weighing 90, compared with 100.
        String data = "'src_indextype':[{'id':1,'basetype':'1'},{'id':4,'basetype':'4'}],"
                + "'src_packagef7':[{'id':7,'packagename':'P1'}],'src_project':[{'id':1,'managetype':'2'}],"
                + "'" + CFG + "':[{'id':1,'ratio_tec':60,'projectf7':" + ref("src_project", 1) + ",'entryentity':["
                + String.format(row, 11, tec, p1, 30) + "," + String.format(row, 12, tec, p1, 20) + "]},"
                + "{'id':2,'ratio_tec':60,'entryentity':[" + String.format(row, 21, tec, p1, 60) + "]}],"
                + "'src_aptitudeconfig':[{'id':3,'entryentity':[" + String.format(row, 31, ref("src_indextype", 4), "null", 90) + "]}]";
        assertEquals("P1的技术占比之和为50.00，不等于60.00。", check(SrcBidOpenCfgPkgWeightValidator.class, CFG, data, 1));
        assertEquals("passed", check(SrcBidOpenCfgPkgWeightValidator.class, CFG, data, 2));
        assertEquals("资质审查占比之和为90.00，不等于100.00。",
                check(SrcBidOpenCfgPkgWeightValidator.class, "src_aptitudeconfig", data, 3));
    }

    @Test
    void everyScoringRowNeedsScorers() throws Exception {
        // Bill 1's second row has no scorer, bill 2's only row has one, and bill 3 has no entry
        // rows. Aptitude configs 4 and 5 both have a row with no people; only 5 passes, and only 5
        // points at project 1, whose aptitudetype is '2'.
        String data = "'src_project':[{'id':1,'aptitudetype':'2'}],"
                + "'" + CFG + "':[{'id':1,'entryentity':[{'id':11,'scorer':[{'id':1}]},{'id':12}]},"
                + "{'id':2,'entryentity':[{'id':21,'scorer':[{'id':1}]}]},{'id':3}],"
                + "'src_aptitudeconfig':[{'id':4,'entryentity':[{'id':41}]},"
                + "{'id':5,'projectf7':" + ref("src_project", 1) + ",'entryentity':[{'id':51}]}]";
        assertEquals("第2行的评委不能为空。", check(SrcBidOpenCfgScorerValidator.class, CFG, data, 1));
        assertEquals("passed", check(SrcBidOpenCfgScorerValidator.class, CFG, data, 2));
        assertEquals("评分设置分录不能为空。", check(SrcBidOpenCfgScorerValidator.class, CFG, data, 3));
        assertEquals("第1行的资审人员不能为空。", check(SrcBidOpenCfgScorerValidator.class, "src_aptitudeconfig", data, 4));
        assertEquals("passed", check(SrcBidOpenCfgScorerValidator.class, "src_aptitudeconfig", data, 5));
    }

    @Test
    void packageSchemesNeedRows() throws Exception {
        // Both bills set ispkgscheme; only bill 2 has an entry row.
        String data = "'src_compare_config':[{'id':1,'ispkgscheme':true},{'id':2,'ispkgscheme':true,'entryentity':[{'id':21}]}]";
        assertEquals("按标段设置推荐方案，但标段推荐方案为空。",
                check(SrcCompareCfgPkgSchemeValidator.class, "src_compare_config", data, 1));
        assertEquals("passed", check(SrcCompareCfgPkgSchemeValidator.class, "src_compare_config", data, 2));
    }

    @Test
    void everyPackageOfTheProjectNeedsACompareScheme() throws Exception {
        // Entry row template with row id and package id; the package is written as an inline
        // _entity object, and every row uses compare scheme 1.
        String rows = "'entryentity':[{'id':%d,'package':{'_entity':'src_packagef7','id':%d},'pkgscheme':"
                + ref("src_compare_scheme", 1) + "}]";
        // Project 1 has P1, P2 and P3, but bill 1 sets a scheme only for package 7, P1, so P2 and
        // P3 are listed. Bill 2 covers package 10, project 2's only package. Bill 3 has no rows
        // and source type C0105.
        String data = "'pds_sourcetype':[{'id':5,'number':'C0105'}],"
                + "'src_packagef7':[{'id':7,'packagename':'P1','project':1},{'id':8,'packagename':'P2','project':1},"
                + "{'id':9,'packagename':'P3','project':1},{'id':10,'packagename':'P1','project':2}],"
                + "'src_compare_config':[{'id':1,'ispkgscheme':true," + String.format(rows, 11, 7)
                + "},{'id':2,'ispkgscheme':true," + String.format(rows, 21, 10) + "},"
                + "{'id':3,'ispkgscheme':true,'sourcetype':" + ref("pds_sourcetype", 5) + "}]";
        assertEquals("这些标段未设置比价方案： P2;P3。", check(SrcCompareCfgValidator.class, "src_compare_config", data, 1));
        assertEquals("passed", check(SrcCompareCfgValidator.class, "src_compare_config", data, 2));
        // sole-source negotiation needs no scheme
        assertEquals("passed", check(SrcCompareCfgValidator.class, "src_compare_config", data, 3));
    }
}
