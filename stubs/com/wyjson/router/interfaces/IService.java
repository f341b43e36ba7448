// Stand-in for the router library (not served): the contract of a service reached through GoRouter.getService.
package com.wyjson.router.interfaces;

public interface IService {
    /** Called once, when the router first hands out the service. */
    void init();
}
