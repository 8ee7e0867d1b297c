package kd.macc.sca.formplugin.card;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GardHomePluginTest {
    @Test
    void materialCardCountsUnallocatedBillsAndOpensTheirList() {
        String out = AppHomePluginTest.run("100", "embed sca_matalloccard", "controls", "click unallocnum");
        assertTrue(out.contains("unallocnum (Label) {\"text\":\"2\"}"), out);
        assertTrue(out.contains("[opened] bos_list of sca_matalloc") && out.contains("\"source\":\"GardHomePlugin\""), out);
        assertTrue(out.contains("[list] sca_matalloc: 2 row(s)") && out.contains("billno=MA001") && out.contains("billno=MA002"), out);
    }
}
