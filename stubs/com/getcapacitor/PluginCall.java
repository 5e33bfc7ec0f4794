/*
 * Stand-in for Capacitor's PluginCall (see JSObject for why): one call from JavaScript, with its
 * options, settled once by resolve or reject; the host reads back what it was settled with.
 */
package com.getcapacitor;

public class PluginCall {
    private final String methodName;
    private final JSObject data;
    private JSObject result;
    private String rejectMessage;

    public PluginCall(String methodName, JSObject data) {
        this.methodName = methodName;
        this.data = data;
    }

    public String getMethodName() {
        return methodName;
    }

    public boolean hasOption(String name) {
        return data.has(name);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public int getInt(String name, int defaultValue) {
        Object value = data.opt(name);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public double getDouble(String name, double defaultValue) {
        Object value = data.opt(name);
        return value instanceof Number ? ((Number) value).doubleValue() : defaultValue;
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    /**
     * resolve and reject only keep their argument here; in Capacitor they send the result or error
     * back to the JavaScript caller.
     */
    public void resolve(JSObject result) {
        this.result = result;
    }

    public void reject(String message) {
        this.rejectMessage = message;
    }

    /** What resolve was given, or null. */
    public JSObject getResult() {
        return result;
    }

    /** What reject was given, or null. */
    public String getRejectMessage() {
        return rejectMessage;
    }
}
