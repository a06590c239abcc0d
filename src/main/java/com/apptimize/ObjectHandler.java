/*
 * Method handler whose invoke ignores the method and its arguments and passes the proxy to
 * ListenerHost.dispatchMessage together with the stored host.
 */
package com.apptimize;

import java.lang.reflect.Method;

class ObjectHandler extends BaseMethodHandler
{
    final ListenerHost host;

    ObjectHandler(ListenerHost host)
    {
        this.host = host;
    }

    @Override
    public void invoke(Method method, Object proxy, Object[] args)
    {
        ListenerHost.dispatchMessage(host, proxy);
    }
}
