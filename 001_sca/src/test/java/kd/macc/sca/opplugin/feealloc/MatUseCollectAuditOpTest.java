/*
 * Audits a sca_matusecollect bill whose sourcebillid is 0 and checks that audit copies its own
 * audit date-time into srcauditdate.
 */
package kd.macc.sca.opplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.macc.sca.opplugin.OpTestData;

class MatUseCollectAuditOpTest {
    @Test
    void auditCopiesTheAuditDateOfABillWithoutSource() {
        String out = OpTestData.run("load sca_matusecollect [{\"id\":1000,\"billno\":\"MU1\",\"org\":100,\"costcenter\":200,\"appnum\":\"sca\",\"sourcebillid\":0}]",
                "operate sca_matusecollect audit 1000", "records sca_matusecollect billstatus,auditdate,srcauditdate");
        // Each group captures a date and a time separated by one space, so the comparison covers
        // both.
        Matcher m = Pattern.compile("id=1000, billstatus=C, auditdate=(\\S+ \\S+), srcauditdate=(\\S+ \\S+)").matcher(out);
        assertTrue(m.find() && m.group(1).equals(m.group(2)), out);
    }
}
