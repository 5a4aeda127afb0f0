/*
 * Runs each upgrade plug-in through OperationRunner.run, given --upgrade, its class name under
 * kd.scm.src.opplugin and --sql with the path of a classpath resource upgrade/<rows>.sql. The
 * printed output is captured as UTF-8. Each CSV row gives the plug-in, the SQL file name and the
 * expected printed lines separated by "|". The test passes when every expected line, trimmed,
 * appears among the trimmed output lines. Line order and extra lines are not checked.
 */
package kd.scm.src.opplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.host.OperationRunner;

/**
 * Each upgrade plug-in run from the start (--upgrade) on rows of its tables (the files
 * under upgrade/): the rows it must change and the rows it must leave, as printed after the run.
 */
class SrcUpgradePluginsTest {

    /**
     * ';' separates columns so the commas inside expected rows stay in one column, and the
     * backtick quote lets single quotes pass through unchanged. For example, the quantity upgrade
     * expects fdemandqty to equal freqqty2 on each row: 5, 7.5 and 12.
     */
    @ParameterizedTest
    @CsvSource(delimiter = ';', quoteCharacter = '`', textBlock = """
        SrcApplyQtyUpgradePlugin; applyentry; success: true, level: warning | fentryid=1, freqqty2=5, fdemandqty=5 | fentryid=2, freqqty2=7.5, fdemandqty=7.5 | fentryid=3, freqqty2=12, fdemandqty=12
        SrcContractEntryBdSupplierUpgradePlugin; contractentry; success: true, level: warning | fentryid=11, fbdsupplierid=901 | fentryid=12, fbdsupplierid=555 | fentryid=13, fbdsupplierid=0 | fentryid=14, fbdsupplierid=0
        SrcContractEntryBdSupplierUpgradePlugin; contractentry_letters; success: true, level: warning | fentryid=1200, fbdsupplierid=0 | fentryid=2101, fbdsupplierid=903 | fentryid=2102, fbdsupplierid=0
        SrcEvtSubscriptionUpgradePlugin; subscription; success: true, level: warning | fid=1, fnumber='srm_src_question.audit.sendMsg', fserviceconfig='{"signalemail":true}', fispreinsdata='1' | fid=2, fnumber='srm_sou_bidbill.audit.sendMsg', fserviceconfig='{"signalsms":true,"signalemail":true}', fispreinsdata='1' | fid=3, fnumber='srm_src_bidopen.audit.sendMsg', fserviceconfig='{"signalemail":true}', fispreinsdata='1' | fid=4, fnumber='srm_src_compete.audit.sendMsg', fserviceconfig=null, fispreinsdata='0' | fid=5, fnumber='srm_other.audit.sendMsg', fserviceconfig='{"signalemail":false}', fispreinsdata='0'
        SrcProjectAEntryIdUpgradePlugin; project; success: true, level: warning | fid=11, fentryid=11 | fid=12, fentryid=12 | fid=13, fentryid=13
        SrcProjectIdUpgradePlugin; project; success: true, level: warning | fid=1, fprojectid=1, fnodename=' ', fcurrentnode=70 | fid=2, fprojectid=2, fnodename='开标', fcurrentnode=71 | fid=3, fprojectid=3, fnodename=' ', fcurrentnode=0 | fid=4, fprojectid=9, fnodename=' ', fcurrentnode=79
        SrcProjectNodeNameUpgradePlugin; project; success: true, level: warning | fid=1, fprojectid=0, fnodename='项目立项', fcurrentnode=70 | fid=2, fprojectid=2, fnodename='开标', fcurrentnode=71 | fid=3, fprojectid=0, fnodename=' ', fcurrentnode=0 | fid=4, fprojectid=9, fnodename=null, fcurrentnode=79
        SrcStopBidDateUpgradePlugin; deadline; success: true, level: warning | fid=1, fdeadline=9999-12-31 23:59:59.0 | fid=2, fdeadline=2024-05-06 10:00:00.0 | fid=3, fdeadline=9999-12-31 23:59:59.0 | fid=4, fdeadline=2024-05-07 09:30:00.0 | fid=5, fdeadline=9999-12-31 23:59:59.0
        """)
    void upgradeChangesItsRowsAndLeavesTheOthers(String plugin, String rows, String expected) throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The leading '/' resolves the SQL file from the classpath root. If the file is absent,
        // getResource returns null and toURI throws, so a missing fixture fails with an exception
        // rather than an assertion.
        OperationRunner.run(new String[] {"--upgrade", "kd.scm.src.opplugin." + plugin, "--sql",
            Paths.get(getClass().getResource("/upgrade/" + rows + ".sql").toURI()).toString()},
            new PrintStream(printed, true, "UTF-8"));
        String output = printed.toString("UTF-8");
        // Each line is trimmed so indentation in the printed rows does not affect the match.
        List<String> lines = output.lines().map(String::trim).toList();
        // split takes a regex, so the bar is escaped. A bare "|" would be an empty alternation and
        // split the text between every character.
        for (String line : expected.split("\\|")) {
            // On failure the message shows the missing line and the whole output.
            assertTrue(lines.contains(line.trim()), line + " in\n" + output);
        }
    }
}
