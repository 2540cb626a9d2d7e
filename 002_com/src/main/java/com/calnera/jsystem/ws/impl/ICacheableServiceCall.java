package com.calnera.jsystem.ws.impl;

/**
 * An interface that provides constants useful to implement cache capabilities
 * for service calls.
 */
public interface ICacheableServiceCall
{
    /**
     * A Http request header that, combined with the ETag header of a response,
     * ensures that the client does not overwrites an update that it has not seen.
     */
    String IF_NONE_MATCH = "If-None-Match";

    /**
     * A Http response header that, combined with the If-None-Match header of a
     * request, ensures that the client does not overwrites an update that it
     * has not seen.
     */
    String E_TAG = "ETag";

    /**
     * Set the etag to use to implement optimistic insert checks.
     *
     * @param etag The etag. If null, delete the etag.
     */
    void ifNoneMatch(String etag);

    /**
     * Get the etag to use to implement optimistic update checks.
     *
     * @return The etag, null if none was set.
     */
    String getEtag();
}
