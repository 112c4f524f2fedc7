package com.sap.smp.client.httpc.authflows;

/**
 * Where the SAML2 web login ends (the finish endpoint, reached with its parameter in the query),
 * the header that marks a challenge (optional), and the handler of client-certificate requests
 * (optional).
 */
public class SAML2Config {

    public final String finishEndpoint;
    public final String finishEndpointParam;
    public final String header;
    public final WebCertificateRequestHandler certificateRequestHandler;

    public SAML2Config(final String finishEndpoint, final String finishEndpointParam, final String header,
                       final WebCertificateRequestHandler certificateRequestHandler) {
        this.finishEndpoint = finishEndpoint;
        this.finishEndpointParam = finishEndpointParam;
        this.header = header;
        this.certificateRequestHandler = certificateRequestHandler;
    }
}
