/*
 * Equality and the hash use only ip and id, so a device whose name changes in place can still be
 * found as a HashMap key. Two null ids match when the IPs match.
 */
package app.mirror.sdk.model;

import java.io.Serializable;
import java.util.Objects;

/** A receiver, the same one by its IP and id; its name may change. */
public class DeviceModel implements Serializable {
    public String ip;
    public String id;
    public String name;

    public DeviceModel(String ip, String id) {
        this.ip = ip;
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeviceModel && Objects.equals(ip, ((DeviceModel) o).ip) && Objects.equals(id, ((DeviceModel) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ip, id);
    }
}
