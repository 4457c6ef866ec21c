/**
 * Declares the HTTP server module: what it requires, the one service it provides, which packages
 * other modules may use, and which are open to reflection. The requires transitive entries make
 * annotations, spring.context and spring.web readable by any module that reads this one. Exports
 * give access to public types. Opens allow deep reflection at run time, which Spring and the
 * lifecycle framework use to build beans and to call annotated package-private methods such as
 * startScheduler and loadApplicationFiles.
 */
module com.e1c.g5rt.server.http.server {
	requires com.e1c.g5rt.server.config;
	requires com.e1c.g5rt.server.instance.lifecycle;
	requires com.e1c.g5rt.server.operations;
	requires com.e1c.g5rt.server.webflux.support;
	requires com.e1c.chassis.app.config.spring.api;
	requires com.e1c.chassis.app.instance.api;
	requires com.e1c.chassis.app.lifecycle.api;
	requires com.e1c.chassis.app.security.keystore.api;
	requires com.e1c.chassis.config;
	requires com.e1c.chassis.http.utils;
	requires com.e1c.g5i18n;
	requires transitive com.e1c.annotations;
	requires com.fasterxml.jackson.databind;
	requires com.fasterxml.jackson.annotation;
	requires com.fasterxml.jackson.core;
	requires spring.beans;
	requires spring.boot;
	requires spring.boot.autoconfigure;
	requires spring.core;
	requires transitive spring.context;
	requires transitive spring.web;
	requires spring.webflux;
	requires reactor.core;
	requires reactor.netty.core;
	requires reactor.netty.http;
	requires io.netty.codec.http;
	requires io.netty.handler;
	requires org.reactivestreams;
	requires com.google.common;
	requires freemarker;
	requires inet.ipaddr;

	// Makes AutoConfigurationDisablingMapper discoverable through ServiceLoader as an
	// IConfigurationMapper implementation.
	provides com.e1c.chassis.app.config.spring.api.IConfigurationMapper
		with com.e1c.g5rt.server.http.server.internal.server.AutoConfigurationDisablingMapper;

	// Qualified export: only the two listed modules can use linkedsessions, while the other
	// exported packages are available to every module.
	exports com.e1c.g5rt.server.http.server.linkedsessions
		to com.e1c.g5rt.server.authmanager.app, spring.aop;
	exports com.e1c.g5rt.server.http.server.webapps;
	exports com.e1c.g5rt.server.http.server.info;
	exports com.e1c.g5rt.server.http.server;

	opens com.e1c.g5rt.server.http.server.internal.controller to
		spring.context,
		spring.beans,
		spring.core,
		spring.web,
		spring.webflux,
		com.e1c.chassis.app.lifecycle,
		com.e1c.g5i18n;
	// g5i18n is among the readers here because LocalizableFactory builds the Messages instance of
	// the package-private IMessageList interface.
	opens com.e1c.g5rt.server.http.server.internal.cors to
		spring.context,
		spring.beans,
		spring.core,
		com.e1c.g5i18n;
	// Unqualified opens: any module may reflect into the dev package, unlike the other packages,
	// which name their readers.
	opens com.e1c.g5rt.server.http.server.internal.dev;
	opens com.e1c.g5rt.server.http.server.internal.info to
		spring.context,
		spring.beans,
		spring.core,
		com.e1c.chassis.app.lifecycle;
	opens com.e1c.g5rt.server.http.server.internal.json to
		spring.context,
		spring.beans,
		spring.core,
		spring.web,
		spring.webflux,
		com.e1c.chassis.app.lifecycle;
	opens com.e1c.g5rt.server.http.server.internal.server to
		spring.context,
		spring.beans,
		spring.core,
		spring.web,
		spring.webflux,
		spring.boot.autoconfigure,
		com.e1c.chassis.app.lifecycle,
		com.e1c.g5i18n;
	opens com.e1c.g5rt.server.http.server.internal.session to
		spring.context,
		spring.beans,
		spring.core,
		com.e1c.chassis.app.lifecycle,
		com.e1c.g5i18n;
	opens com.e1c.g5rt.server.http.server.internal.statics to
		spring.context,
		spring.beans,
		spring.core,
		spring.web,
		spring.webflux,
		com.e1c.g5i18n;
	// Only the templates package is opened to freemarker.
	opens com.e1c.g5rt.server.http.server.internal.templates to
		spring.context,
		spring.beans,
		spring.core,
		spring.web,
		spring.webflux,
		freemarker;
	opens com.e1c.g5rt.server.http.server.internal.webapps to
		spring.context,
		spring.beans,
		spring.core,
		spring.web,
		spring.webflux,
		com.e1c.chassis.app.lifecycle,
		com.e1c.g5i18n;
	opens com.e1c.g5rt.server.http.server.webapps to
		spring.context,
		spring.beans,
		spring.core,
		spring.web,
		spring.webflux;
	opens com.e1c.g5rt.server.http.server to
		com.e1c.chassis.app.lifecycle,
		com.e1c.g5i18n,
		spring.beans,
		spring.boot.autoconfigure,
		spring.context,
		spring.core,
		spring.web,
		spring.webflux;
}
