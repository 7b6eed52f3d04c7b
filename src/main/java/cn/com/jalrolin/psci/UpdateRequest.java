/*
 * Builds an immutable update request from a call's url, sha256, versionCode and size fields. The
 * values must pass UpdateSecurity.request before construction, so an instance exists only for
 * values that passed those checks.
 */
package cn.com.jalrolin.psci;

import com.getcapacitor.PluginCall;

final class UpdateRequest {
    final String address;
    final String hash;
    final long version;
    final long size;

    private UpdateRequest(String address, String hash, long version, long size) {
        this.address = address;
        this.hash = hash;
        this.version = version;
        this.size = size;
    }

    static UpdateRequest from(PluginCall call) throws Exception {
        String address = call.getString("url", "");
        String hash = call.getString("sha256", "");
        // Each number must be a whole value from 1 up to the given maximum: 42 passes, but 3.5
        // fails because rint gives 4.0, and 0 or a string also throws SecurityException.
        long version = integer(call.getData().opt("versionCode"), Integer.MAX_VALUE);
        long size = integer(call.getData().opt("size"), UpdateSecurity.MAX_BYTES);
        UpdateSecurity.request(address, hash, version, size);
        return new UpdateRequest(address, hash, version, size);
    }

    private static long integer(Object value, long max) {
        if (!(value instanceof Number)) throw new SecurityException("Invalid number");
        double parsed = ((Number) value).doubleValue();
        if (!Double.isFinite(parsed) || parsed < 1 || parsed > max || parsed != Math.rint(parsed)) {
            throw new SecurityException("Invalid integer range");
        }
        return (long) parsed;
    }
}
