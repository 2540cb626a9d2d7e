/*
 * Hands out one shared WsEngine per class loader. The first context passed decides its resource
 * loader, and later contexts are ignored.
 */
package com.calnera.jsystem.ws.impl.was;

import javax.servlet.ServletContext;

/**
 * Provides static instances / reference to WsEngine
 *
 */
public class WsEngineFactory {

    static private WsEngine _engineSingleton;

    public static synchronized WsEngine createInstance(ServletContext context) {
        if (_engineSingleton == null) {
            _engineSingleton = new WsEngine(context);
        }
        return _engineSingleton;
    }
}
