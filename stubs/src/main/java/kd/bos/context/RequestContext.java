// Stand-in for the platform's kd.bos.context.RequestContext: the one signed-in user's context (user, current org, account), held in process.
package kd.bos.context;

/**
 * The stand-in has one signed-in user, so there is one context for every thread. The user id, the
 * current org id and the account id start from the system properties {@code stubs.userId},
 * {@code stubs.orgId} and {@code stubs.accountId} (user 1, no current org (0), account "local" when
 * unset); the runner may change them with the setters.
 */
public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    private volatile long userId = Long.getLong("stubs.userId", 1L);
    private volatile long orgId = Long.getLong("stubs.orgId", 0L);
    private volatile String accountId = System.getProperty("stubs.accountId", "local");

    public RequestContext() { }

    public static kd.bos.context.RequestContext get() {
        return CURRENT;
    }

    public static kd.bos.context.RequestContext getOrCreate() {
        return CURRENT;
    }

    /** Puts a context on the current thread; the stand-in's one context is shared by every thread, so it takes over its values. */
    public static void set(RequestContext context) {
        if (context != null && context != CURRENT) {
            CURRENT.userId = context.userId;
            CURRENT.orgId = context.orgId;
            CURRENT.accountId = context.accountId;
        }
    }

    public String getAccountId() {
        return accountId;
    }

    public Long getCurrUserId() {
        return userId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    /** Signs in another user (the runner's choice); the stand-in still has one user at a time. */
    public void setUserId(long userId) {
        this.userId = userId;
    }

    /** Sets the org the user works in (0: none). */
    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
