/*
 * Covers save, audit, delete and unaudit of sca_matallocstd allocation standards through
 * OpTestData. Save refuses a row naming both a material and a material group, and a row that an
 * audited standard still in force already sets up. Audit fills open-ended dates and the auditor.
 * When the sysparam enables effective-date control, delete is refused. Under the same control,
 * unaudit of a standard still in force keeps an audited copy, and unaudit of an expired standard
 * is refused.
 */
package kd.macc.sca.opplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import kd.macc.sca.opplugin.OpTestData;

class MatAllocStdOpsTest {
    @Test
    void saveRefusesARowWithMaterialAndMaterialGroup() {
        String out = OpTestData.run("load bd_materialgroup [{\"id\":410,\"number\":\"G1\",\"name\":\"Group one\"}]",
                "load sca_matallocstd [{\"id\":1600,\"billno\":\"S1\",\"org\":100,\"appnum\":\"sca\",\"allocentry\":[{\"costcenter\":200,\"bmaterial\":400,\"materialgroup\":410}]}]",
                "operate sca_matallocstd save 1600");
        // The row number in the message counts from 1.
        assertTrue(out.contains("保存失败，第1行物料和物料分类不能同时录入 (record 1600)"), out);
    }

    @Test
    void saveRefusesARowThatAStandardStillInForceAlreadySetsUp() {
        // A date 30 days after today keeps S0 in force whenever the test runs, which a fixed date
        // could not do.
        String expiry = LocalDate.now().plusDays(30).toString();
        // S0 is audited and has the same cost center 200 and material 400 as S1, so saving S1
        // duplicates S0's row.
        String out = OpTestData.run(
                "load sca_matallocstd [{\"id\":1601,\"billno\":\"S0\",\"org\":100,\"appnum\":\"sca\",\"billstatus\":\"C\",\"expdate\":\"" + expiry + "\","
                        + "\"allocentry\":[{\"costcenter\":200,\"bmaterial\":400}]},"
                        + "{\"id\":1600,\"billno\":\"S1\",\"org\":100,\"appnum\":\"sca\",\"allocentry\":[{\"costcenter\":200,\"bmaterial\":400}]}]",
                "operate sca_matallocstd save 1600");
        assertTrue(out.contains("保存失败，第1行已经在S0单据中设置分配标准，不允许重复设置。 (record 1600)"), out);
    }

    @Test
    void auditDefaultsTheDatesAndSetsTheAuditor() {
        String out = OpTestData.run(
                "load sca_matallocstd [{\"id\":1600,\"billno\":\"S1\",\"org\":100,\"appnum\":\"sca\",\"billstatus\":\"B\",\"allocentry\":[{\"costcenter\":200,\"bmaterial\":400}]}]",
                "operate sca_matallocstd audit 1600", "records sca_matallocstd billstatus,effectdate,expdate,auditor.name");
        // With no dates given, audit fills effectdate 1900-01-01 and expdate 2999-12-31, and the
        // auditor is the runner's user, Tester.
        assertTrue(out.contains("id=1600, billstatus=C, effectdate=1900-01-01, expdate=2999-12-31, auditor.name=Tester"), out);
    }

    @Test
    void deleteIsRefusedUnderEffectiveDateControl() {
        // enableeffect on the sysparam of org 100 and app sca switches on effective-date control,
        // which blocks deleting the audited bill.
        String out = OpTestData.run("load cad_sysparam [{\"accountorg\":100,\"appnum\":\"sca\",\"enableeffect\":true}]",
                "load sca_matallocstd [{\"id\":800,\"billno\":\"S1\",\"org\":100,\"appnum\":\"sca\",\"billstatus\":\"C\",\"effectdate\":\"2024-01-01\"}]",
                "operate sca_matallocstd delete 800");
        assertTrue(out.contains("单据已打开有效期控制，不能删除。 (record 800)"), out);
    }

    @Test
    void unauditUnderEffectiveDateControlKeepsAnAuditedCopyAndRefusesAnExpiredStandard() {
        // Standard 800 is in force until 2999-12-31. Standard 801 expired on 2020-12-31.
        String out = OpTestData.run("load cad_sysparam [{\"accountorg\":100,\"appnum\":\"sca\",\"enableeffect\":true}]",
                "load sca_matallocstd [{\"id\":800,\"billno\":\"S1\",\"org\":100,\"appnum\":\"sca\",\"billstatus\":\"C\",\"effectdate\":\"2024-01-01\","
                        + "\"expdate\":\"2999-12-31\",\"allocentry\":[{\"costcenter\":200,\"bmaterial\":400}]},"
                        + "{\"id\":801,\"billno\":\"S2\",\"org\":100,\"appnum\":\"sca\",\"billstatus\":\"C\",\"effectdate\":\"2020-01-01\",\"expdate\":\"2020-12-31\"}]",
                "operate sca_matallocstd unaudit 800,801", "records sca_matallocstd billno,billstatus,sourceid,allocentry.costcenter.id");
        // The expired standard is refused and stays audited.
        assertTrue(out.contains("反审核失败，数据已经失效，无法进行反审核。 (record 801)") && out.contains("id=801, billno=S2, billstatus=C"), out);
        // The original returns to status A, and sourceid=0 shows it is not itself a copy.
        assertTrue(out.contains("id=800, billno=S1, billstatus=A, sourceid=0, allocentry.costcenter.id=200"), out);
        // the copy keeps the audited version of the standard, numbered with the day and time of the unaudit
        assertTrue(out.matches("(?s).*billno=S1-\\d{8}, billstatus=C, sourceid=800, allocentry.costcenter.id=200.*"), out);
    }
}
