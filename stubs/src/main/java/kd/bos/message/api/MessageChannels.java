// Stand-in for the platform's kd.bos.message.api.MessageChannels: the message channels; MC is the message center.
package kd.bos.message.api;

public class MessageChannels {
    public static final kd.bos.message.api.MessageChannels MC = new kd.bos.message.api.MessageChannels("MC", "mc");
    private final String name;
    private final String number;
    protected MessageChannels(String name) { this(name, name.toLowerCase()); }
    protected MessageChannels(String name, String number) { this.name = name; this.number = number; }
    public String name() { return name; }
    @Override public String toString() { return name; }
    public String getNumber() {
        return number;
    }
}
