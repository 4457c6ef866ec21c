// Stand-in: the path proxy of applied web applications, which resolve their paths as WebAppPathProxy does.
package com.e1c.g5rt.server.webflux.support.proxy;

public class DefaultAppPathProxy extends WebAppPathProxy {}
