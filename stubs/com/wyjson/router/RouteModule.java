// Stand-in for the router library's generated route module (not served): registers the app's service implementations.
package com.wyjson.router;

import allen.town.focus.reader.ads.service.AdServiceImpl;
import allen.town.focus_purchase.service.AliPayServiceImpl;
import allen.town.focus_purchase.service.GooglePayServiceImpl;
import allen.town.focus_purchase.service.PayServiceImpl;

final class RouteModule {
    private RouteModule() {
    }

    static void load(GoRouter router) {
        router.addService(PayServiceImpl.class);
        router.addService(GooglePayServiceImpl.class);
        router.addService(AliPayServiceImpl.class);
        router.addService(AdServiceImpl.class);
    }
}
