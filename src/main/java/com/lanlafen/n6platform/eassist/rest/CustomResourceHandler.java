/*
 * Serves the add-in's static UI files from a classpath directory, and wraps every request with a
 * Host check and a fixed set of response headers before Jetty's ResourceHandler handles it. The
 * injected constructor resolves the directory URL from module configuration, and the private
 * constructor turns it into the base resource. In handle, the host is checked first, then the
 * headers are added, then the call goes to super. EAssistRestServer installs the Jersey handler as
 * this handler's child, so requests that match no file fall through to the REST endpoints.
 */
package com.lanlafen.n6platform.eassist.rest;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.markit.n6platform.server.core.config.N6Module;
import com.markit.n6platform.server.core.config.ServerInfoProvider;
import com.markit.n6platform.server.core.config.internal.ModuleConfiguration;
import com.lanlafen.n6platform.eassist.utils.EAssistUrlService;

import java.net.URL;
import java.util.Objects;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.HostPort;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceFactory;

@Singleton
public class CustomResourceHandler extends ResourceHandler {
    private final ServerInfoProvider serverInfoProvider;
    private final EAssistUrlService eAssistUrlService;
    /**
     * Prefix for the three version headers: build number 123 gives "IHSMExcelServer/123".
     */
    private static final String IHSM_EXCEL_SERVER_CONST = "IHSMExcelServer/";

    /**
     * The path must be resolved before this(...) runs, so a static helper computes it and the
     * private constructor receives only the string.
     */
    @Inject
    public CustomResourceHandler(ModuleConfiguration moduleConfiguration, ServerInfoProvider serverInfoProvider, EAssistUrlService eAssistUrlService) {
        this(resolveUiResourcePath(moduleConfiguration), serverInfoProvider, eAssistUrlService);
    }

    private CustomResourceHandler(String uiResourcePath, ServerInfoProvider serverInfoProvider, EAssistUrlService eAssistUrlService) {
        // The factory is tied to this handler, so resources it creates belong to this handler's
        // lifecycle.
        ResourceFactory resourceFactory = ResourceFactory.of(this);
        Resource resource = loadResource(resourceFactory, uiResourcePath);
        // If the resource is missing, no base resource is set and the handler has nothing of its
        // own to serve.
        setBaseResourceIfExists(resource);
        this.serverInfoProvider = serverInfoProvider;
        this.eAssistUrlService = eAssistUrlService;
    }

    /**
     * Takes the first module whose name equals the literal exactly. A missing module or a null
     * path fails with a NullPointerException carrying the first message. A path absent from the
     * class loader fails with the second message. Otherwise the URL's external form gets
     * "/eassist/" appended, so a directory URL ending in "ui" becomes ".../ui/eassist/". The
     * trailing slash marks it as a directory base.
     */
    private static String resolveUiResourcePath(ModuleConfiguration moduleConfiguration) {
        N6Module module = moduleConfiguration.getModules()
            .stream()
            .filter(m -> m.getName().equals("EAssist for Excel Add-in"))
            .findFirst()
            .orElse(null);
        String resourcePath = module != null ? module.getResourcePath() : null;
        Objects.requireNonNull(resourcePath, "Resource path not configured in N6 Module.");

        URL resourceUrl = CustomResourceHandler.class.getClassLoader().getResource(resourcePath);
        Objects.requireNonNull(resourceUrl, "Resource not found in classpath: " + resourcePath);

        return resourceUrl.toExternalForm() + "/eassist/";
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        // A request without a Host header gives null here, and checkHost rejects it.
        String host = request.getHeaders().get("Host");
        // Throws before any header is written, so a rejected request leaves handle by exception
        // and never reaches super.handle.
        checkHost(host);
        // Adding Headers as same as Excel Server Fron end.
        response.getHeaders().add("X-IHSMEX6-REQUUID", "0");

        response.getHeaders().add("Server", IHSM_EXCEL_SERVER_CONST + serverInfoProvider.getBuildNumber());
        response.getHeaders().add("X-IHSMEX6-VERSION", IHSM_EXCEL_SERVER_CONST + serverInfoProvider.getBuildNumber());
        // If DEPLOY_MODULE_VERSION is unset, string concatenation yields "IHSMExcelServer/null".
        response.getHeaders().add("X-IHSMEX6-CVERSION", IHSM_EXCEL_SERVER_CONST + System.getenv("DEPLOY_MODULE_VERSION"));

        // add appends rather than replaces, so a header that a downstream handler also sets would
        // appear twice.
        response.getHeaders().add("Referrer-Policy", "no-referrer");
        response.getHeaders().add("X-Frame-Options", "DENY");

        response.getHeaders().add("X-Content-Type-Options", "nosniff");
        response.getHeaders().add("X-XSS-Protection", "1; mode=block");

        // Add Cache-Control header
        response.getHeaders().add("Cache-control", "no-store, no-cache ");

        // Add Pragma header
        response.getHeaders().add("Pragma", "no-cache");

        // Add Content-Security-Policy header
        response.getHeaders().add(
                "Content-Security-Policy",
               "default-src 'none'; script-src 'self' 'unsafe-inline' 'unsafe-eval'; connect-src 'self'; img-src 'self' https://www.google.com https://cms.jibecdn.com; style-src 'self' 'unsafe-inline'; font-src 'self' https://fonts.gstatic.com; frame-ancestors 'none'");

        // Add Strict-Transport-Security header
        response.getHeaders().add("Strict-Transport-Security", "max-age=31536000; includeSubDomains; preload");

        // Call the super method to handle the request and response
        return super.handle(request, response, callback);
    }

    /**
     * HostPort drops any port, so "localhost:8080" passes as "localhost". Any other name must
     * equal eAssistUrlService.getDns(). If getDns() returns null, only localhost is accepted.
     */
    private void checkHost(String host) {
        String hostName = host == null ? null : new HostPort(host).getHost();
        if (hostName == null || !(hostName.equals("localhost") || hostName.equals(eAssistUrlService.getDns()))) {
            throw new IllegalArgumentException("Not a valid host header value: " + host);
        }
    }

    /**
     * Tries a class-loader lookup first and falls back to the factory's general resolution of the
     * string when that returns null. It is protected so subclasses can change the lookup.
     */
    protected Resource loadResource(ResourceFactory resourceFactory, String uiResourcePath) {
        Resource classLoaderResource = resourceFactory.newClassLoaderResource(uiResourcePath, false);
        if (classLoaderResource != null) return classLoaderResource;
        return resourceFactory.newResource(uiResourcePath);
    }

    protected void setBaseResourceIfExists(Resource resource) {
        if (resource != null && resource.exists()) {
            setBaseResource(resource);
        }
    }
}
