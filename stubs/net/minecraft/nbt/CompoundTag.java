// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A map from names to values. Numbers keep their type (booleans as bytes, UUIDs as int[4]);
 * reading a missing or different-kind key gives the default, as in the game.
 */
public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public CompoundTag() {}

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public Tag put(String key, Tag value) {
        if (value == null) throw new NullPointerException("Null value for " + key);
        Object old = values.put(key, value);
        return old instanceof Tag t ? t : null;
    }

    public void putInt(String key, int v) {
        values.put(key, v);
    }

    public void putLong(String key, long v) {
        values.put(key, v);
    }

    public void putFloat(String key, float v) {
        values.put(key, v);
    }

    public void putDouble(String key, double v) {
        values.put(key, v);
    }

    public void putBoolean(String key, boolean v) {
        values.put(key, (byte) (v ? 1 : 0));
    }

    public void putUUID(String key, UUID id) {
        long most = id.getMostSignificantBits(), least = id.getLeastSignificantBits();
        values.put(key, new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    private Number number(String key) {
        return values.get(key) instanceof Number n ? n : null;
    }

    public int getInt(String key) {
        Number n = number(key);
        return n == null ? 0 : n.intValue();
    }

    public long getLong(String key) {
        Number n = number(key);
        return n == null ? 0L : n.longValue();
    }

    public float getFloat(String key) {
        Number n = number(key);
        return n == null ? 0.0F : n.floatValue();
    }

    public double getDouble(String key) {
        Number n = number(key);
        return n == null ? 0.0 : n.doubleValue();
    }

    public byte getByte(String key) {
        Number n = number(key);
        return n == null ? 0 : n.byteValue();
    }

    public boolean getBoolean(String key) {
        return getByte(key) != 0;
    }

    /** The stored compound, or a new empty one (not added) when absent. */
    public CompoundTag getCompound(String key) {
        return values.get(key) instanceof CompoundTag t ? t : new CompoundTag();
    }

    public boolean hasUUID(String key) {
        return values.get(key) instanceof int[] a && a.length == 4;
    }

    public UUID getUUID(String key) {
        if (!(values.get(key) instanceof int[] a) || a.length != 4) {
            throw new IllegalArgumentException("Expected UUID-Tag to be of length 4, but found " + values.get(key));
        }
        return new UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL));
    }

    @Override
    public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Tag t) v = t.copy();
            else if (v instanceof int[] a) v = a.clone();
            c.values.put(e.getKey(), v);
        }
        return c;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CompoundTag t) || t.values.size() != values.size()) return false;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object other = t.values.get(e.getKey());
            Object v = e.getValue();
            if (v instanceof int[] a ? !(other instanceof int[] b && java.util.Arrays.equals(a, b)) : !v.equals(other)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes only the key names; the game's hashes the whole map, values included.
        return values.keySet().hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            Object v = e.getValue();
            sb.append(e.getKey()).append(':');
            // Strings are printed unescaped and int arrays as [a, b, c, d], where the game's SNBT
            // escapes strings and writes [I;a,b,c,d].
            if (v instanceof String s) sb.append('"').append(s).append('"');
            else if (v instanceof int[] a) sb.append(java.util.Arrays.toString(a));
            else if (v instanceof Byte b) sb.append(b).append('b');
            else if (v instanceof Long l) sb.append(l).append('L');
            else if (v instanceof Float f) sb.append(f).append('f');
            else if (v instanceof Double d) sb.append(d).append('d');
            else sb.append(v);
        }
        return sb.append('}').toString();
    }
}
