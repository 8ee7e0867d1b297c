// Stand-in for the platform class kd.bos.message.api.MessageChannels (skeleton; members as the code uses them).
package kd.bos.message.api;

public class MessageChannels {
    public static final kd.bos.message.api.MessageChannels MC = new kd.bos.message.api.MessageChannels("MC");
    private final String name;
    protected MessageChannels(String name) { this.name = name; }
    public String name() { return name; }
    @Override public String toString() { return name; }
    public String getNumber() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
