package kd.scm.pds.common.vie;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * Helpers of the online bidding (竞价) rules. The price basis follows the project's tax type
 * (taxtype: "2" without tax, else with tax) and decision type (decisiontype: "2" on the row's
 * amount, else on its unit price); the purchase list rows hold the start (maximum) prices in
 * maxtaxprice, maxprice, maxtaxamount and maxamount.
 */
public class PdsVieHelper {

    /**
     * The purchase list row field that holds the maximum (start) price for the decision and tax
     * types ("fieldid"), and its title ("fieldname").
     */
    public static Map<String, String> getMaxPriceField(String decisionType, String taxType) {
        // Anything but "2", null included, means by unit price. The same holds for the tax type:
        // anything but "2" means with tax.
        boolean byAmount = "2".equals(decisionType);
        boolean withoutTax = "2".equals(taxType);
        Map<String, String> field = new HashMap<>();
        // For example, decision "2" and tax "1" give "maxtaxamount"; decision "1" and tax "2" give
        // "maxprice".
        field.put("fieldid", "max" + (withoutTax ? "" : "tax") + (byAmount ? "amount" : "price"));
        // The title follows the same two branches as fieldid, so the two always match.
        field.put("fieldname", withoutTax
                ? (byAmount ? ResManager.loadKDString("未税起标金额", "PdsVieHelper_0", "scm-pds-common")
                        : ResManager.loadKDString("未税起标单价", "PdsVieHelper_1", "scm-pds-common"))
                : (byAmount ? ResManager.loadKDString("含税起标金额", "PdsVieHelper_2", "scm-pds-common")
                        : ResManager.loadKDString("含税起标单价", "PdsVieHelper_3", "scm-pds-common")));
        return field;
    }

    /**
     * The titles used in the messages of a bidding pattern: the pattern itself ("viepattern") and
     * the start and end of a bidding region ("viefrom", "vieto"), priced with or without tax.
     */
    public static Map<String, String> getViePatternTitle(String viePattern, String taxType) {
        // The same tax rule as getMaxPriceField; this label fills both region titles.
        String price = "2".equals(taxType) ? ResManager.loadKDString("未税", "PdsVieHelper_4", "scm-pds-common")
                : ResManager.loadKDString("含税", "PdsVieHelper_5", "scm-pds-common");
        Map<String, String> titles = new HashMap<>();
        // The pattern is put in as given; null shows as "null".
        titles.put("viepattern", String.format(ResManager.loadKDString("竞价模式为%1$s", "PdsVieHelper_6",
                "scm-pds-common"), viePattern));
        titles.put("viefrom", String.format(ResManager.loadKDString("竞价区间起始值(%1$s)", "PdsVieHelper_7",
                "scm-pds-common"), price));
        titles.put("vieto", String.format(ResManager.loadKDString("竞价区间截止值(%1$s)", "PdsVieHelper_8",
                "scm-pds-common"), price));
        return titles;
    }
}
