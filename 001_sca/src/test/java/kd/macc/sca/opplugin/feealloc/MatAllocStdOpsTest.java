package kd.macc.sca.opplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.opplugin.OpTestData;

class MatAllocStdOpsTest {
    @Test
    void saveRefusesARowWithMaterialAndMaterialGroup() {
        String out = OpTestData.run("load bd_materialgroup [{\"id\":410,\"number\":\"G1\",\"name\":\"Group one\"}]",
                "load sca_matallocstd [{\"id\":1600,\"billno\":\"S1\",\"org\":100,\"appnum\":\"sca\",\"allocentry\":[{\"costcenter\":200,\"bmaterial\":400,\"materialgroup\":410}]}]",
                "operate sca_matallocstd save 1600");
        assertTrue(out.contains("保存失败，第1行物料和物料分类不能同时录入 (record 1600)"), out);
    }

    @Test
    void auditDefaultsTheDatesAndSetsTheAuditor() {
        String out = OpTestData.run(
                "load sca_matallocstd [{\"id\":1600,\"billno\":\"S1\",\"org\":100,\"appnum\":\"sca\",\"billstatus\":\"B\",\"allocentry\":[{\"costcenter\":200,\"bmaterial\":400}]}]",
                "operate sca_matallocstd audit 1600", "records sca_matallocstd billstatus,effectdate,expdate,auditor.name");
        assertTrue(out.contains("id=1600, billstatus=C, effectdate=1900-01-01, expdate=2999-12-31, auditor.name=Tester"), out);
    }

    @Test
    void deleteIsRefusedUnderEffectiveDateControl() {
        String out = OpTestData.run("load cad_sysparam [{\"accountorg\":100,\"appnum\":\"sca\",\"enableeffect\":true}]",
                "load sca_matallocstd [{\"id\":800,\"billno\":\"S1\",\"org\":100,\"appnum\":\"sca\",\"billstatus\":\"C\",\"effectdate\":\"2024-01-01\"}]",
                "operate sca_matallocstd delete 800");
        assertTrue(out.contains("单据已打开有效期控制，不能删除。 (record 800)"), out);
    }
}
