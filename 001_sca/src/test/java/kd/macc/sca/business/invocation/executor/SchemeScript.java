package kd.macc.sca.business.invocation.executor;

/** Runner lines of the scheme tests: an automatic execution scheme over org 100 and one cost account, and its run. */
final class SchemeScript {
    private SchemeScript() {
    }

    /**
     * Stores scheme 5000 of the app, executed by user 1 over org 100 and the cost account, with the steps (business type,
     * operation, business type, operation, ...), and runs it as the scheduled task does.
     */
    static String[] runScheme(String app, long costAccountId, String... steps) {
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < steps.length; i += 2) {
            entries.append(i == 0 ? "" : ",").append("{\"businesstype\":\"").append(steps[i]).append("\",\"autoexecoper\":{\"number\":\"")
                    .append(steps[i + 1]).append("\"}}");
        }
        return new String[] {
            "load sca_autoexecsheme [{\"id\":5000,\"number\":\"S1\",\"name\":\"S1\",\"enable\":\"1\",\"executor\":1,\"entryentity\":[" + entries
                    + "],\"orgentry\":[{\"org\":100,\"costaccount\":" + costAccountId + ",\"user\":1}]}]",
            "task kd.macc.sca.business.task.ScaAutoExecSchemeTask {\"schemeId\":5000,\"appId\":\"" + app + "\"}" };
    }
}
