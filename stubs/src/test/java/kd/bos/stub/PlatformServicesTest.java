// Tests of the platform stand-in's in-process services: named locks, operation mutexes and JSON round trips.
package kd.bos.stub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.form.operate.MutexHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

class PlatformServicesTest {

    @Test
    void lockHeldByAnotherHolderIsRefusedUntilClosed() {
        DLock first = DLock.create("CostBomOperExecutor" + 101L, "first");
        DLock second = DLock.create("CostBomOperExecutor" + 101L, "second");
        DLock other = DLock.create("CostBomOperExecutor" + 102L, "other key");
        try {
            assertTrue(first.tryLock());
            assertTrue(first.tryLock(), "the holder may take its own lock again");
            assertFalse(second.tryLock());
            assertTrue(other.tryLock(), "another key is free");
            second.close(); // closing a lock one does not hold releases nothing
            assertFalse(second.tryLock());
            first.close();
            assertTrue(second.tryLock());
        } finally {
            first.close();
            second.close();
            other.close();
        }
    }

    @Test
    void mutexIsExclusiveUntilReleased() {
        StringBuilder message = new StringBuilder();
        assertTrue(MutexHelper.require("sca_factcostreduction", 42, "reductcalc", true, message));
        assertFalse(MutexHelper.require("sca_factcostreduction", 42, "reductcalc", true, message));
        assertTrue(message.length() > 0);
        MutexHelper.release("sca_factcostreduction", "reductcalc", "42");
        assertTrue(MutexHelper.require("sca_factcostreduction", 42, "reductcalc", true, new StringBuilder()));
        MutexHelper.release("sca_factcostreduction", "reductcalc", "42");
    }

    @Test
    void jsonRoundTripKeepsLongsAndNestedBeans() {
        List<Long> ids = Arrays.asList(1L, 5_000_000_000L);
        List<Object> back = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(ids), List.class);
        assertEquals(ids, back);
        assertInstanceOf(Long.class, back.get(0));

        Outer outer = new Outer();
        outer.setOrgId(7L);
        outer.setIds(new ArrayList<>(Arrays.asList(3L, 4L)));
        Inner inner = new Inner();
        inner.setName("acct");
        inner.setValues(Map.of("k", 9L));
        outer.setInner(inner);
        Outer copy = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(outer), Outer.class);
        assertEquals(7L, copy.getOrgId());
        assertEquals(Arrays.asList(3L, 4L), copy.getIds());
        assertEquals("acct", copy.getInner().getName());
        assertInstanceOf(Long.class, copy.getInner().getValues().get("k"));

        List<String> texts = SerializationUtils.fromJsonStringToList("[\"1\",\"2\"]", String.class);
        assertEquals(Arrays.asList("1", "2"), texts);
    }

    @Test
    void dispatchNeedsARegisteredReplacement() {
        KDBizException e = assertThrows(KDBizException.class,
                () -> DispatchServiceHelper.invokeBizService("scmc", "im", "NoSuchService", "anything", 1L));
        assertTrue(e.getMessage().contains("scmc/im/NoSuchService"));
        DispatchServiceHelper.register("test", "app", "Echo", new Echo());
        assertEquals("x:2", DispatchServiceHelper.invokeBizService("test", "app", "Echo", "echo", "x", 2L));
    }

    public static class Echo {
        public String echo(String s, long n) {
            return s + ":" + n;
        }
    }

    public static class Outer {
        private Long orgId;
        private List<Long> ids;
        private Inner inner;

        public Long getOrgId() { return orgId; }
        public void setOrgId(Long orgId) { this.orgId = orgId; }
        public List<Long> getIds() { return ids; }
        public void setIds(List<Long> ids) { this.ids = ids; }
        public Inner getInner() { return inner; }
        public void setInner(Inner inner) { this.inner = inner; }
    }

    public static class Inner {
        private String name;
        private Map<String, Object> values;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public Map<String, Object> getValues() { return values; }
        public void setValues(Map<String, Object> values) { this.values = values; }
    }
}
