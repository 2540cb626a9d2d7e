/*
 * Level-gated wrapper over a CATIMonitor. Error text is always passed on, info needs level INFO or
 * higher, and debug needs DEBUG. Every message also requires the monitor to be tracing at level 1.
 */
package com.calnera.jsystem.ws.utils;

import com.calnera.jsystem.traces.CATIMonitor;

public class Logger {
    public static final int ERROR = 0;
    public static final int INFO = 1;
    public static final int DEBUG = 2;

    private CATIMonitor _monitor;
    private int _level;
    
    public Logger(CATIMonitor monitor, int level) {
        this._monitor = monitor;
        this._level = level;
    }
    
    public void error(String text) {
        if (this._monitor.isTracing(1))
            this._monitor.traceText(text);
    }
    
    public void info(String text) {
        if (this._level < INFO) return;
        if (this._monitor.isTracing(1))
            this._monitor.traceText(text);
    }
    
    public void debug(String text) {
        // For example, a Logger built with INFO (1) drops debug text, since 1 < DEBUG (2).
        if (this._level < DEBUG) return;
        if (this._monitor.isTracing(1))
            this._monitor.traceText(text);
    }
    
    public int getLevel() {
        return this._level;
    }
    
    public CATIMonitor getMonitor() {
        return this._monitor;
    }

}
