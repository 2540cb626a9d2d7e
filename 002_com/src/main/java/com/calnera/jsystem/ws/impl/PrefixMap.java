package com.calnera.jsystem.ws.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A map of prefix to uri, 1 to 1 relationship. The class can handle 'duplicate'
 * start/end prefix mapping nodes, i.e. the same prefix can be mapped to several
 * uris, but the map/unmap operation must match.
 */
public class PrefixMap
{
    /**
     * Each prefix holds a stack of URIs, and the last element is the active mapping. An unmapped
     * prefix has no entry, never an empty list.
     */
    Map _prefixToUriList = new HashMap();

    /**
     * Start of a prefix mapping node.
     *
     * @param prefix The prefix.
     * @param uri The uri to which the prefix should be mapped.
     */
    public void startPrefixMapping(String prefix, String uri)
    {
        List uriList = (List) _prefixToUriList.get(prefix);

        if (uriList == null)
        {
            uriList = new ArrayList();
            _prefixToUriList.put(prefix, uriList);
        }

        uriList.add(uri);
    }

    /**
     * End of a prefix mapping node.
     *
     * @param prefix The prefix. The mapping to the current URI is cancelled.
     */
    public void endPrefixMapping(String prefix)
    {
        List uriList = (List) _prefixToUriList.get(prefix);

        if (uriList != null)
        {
            int listSize = uriList.size();

            // Removing the only URI drops the whole entry, so lookups return null. Example: map p
            // to u1, then u2; one end restores u1, a second removes p. Ending an unmapped prefix
            // is ignored.
            if (listSize > 1)
            {
                uriList.remove(listSize - 1);
            }
            else
            {
                _prefixToUriList.remove(prefix);
            }
        }
    }

    /**
     * Given a prefix retrieve the uri currently associated with the prefix.
     *
     * @param prefix The prefix.
     * @return The uri, null if none found,
     */
    public String getUriForPrefix(String prefix)
    {
        String uri = null;

        List uriList = (List) _prefixToUriList.get(prefix);

        if (uriList != null)
        {
            uri = (String) uriList.get(uriList.size() - 1);
        }

        return uri;
    }

    /**
     * Get a map of prefix to uri.
     *
     * @return Map [String (prefix) -> String (uri)].
     */
    public Map getPrefixesToUri()
    {
        Map map = new HashMap();
        Iterator it = _prefixToUriList.keySet().iterator();

        while (it.hasNext())
        {
            String prefix = (String) it.next();
            map.put(prefix, getUriForPrefix(prefix));
        }

        return map;
    }

    /**
     * Get a map of uri to prefix. Only returns mappings that are connected to a valid prefix.
     *
     * @return Map [String (uri) -> String (prefix)].
     */
    public Map getUriToPrefixes()
    {
        Map map = new HashMap();
        Iterator it = _prefixToUriList.keySet().iterator();

        while (it.hasNext())
        {
            String prefix = (String) it.next();
            String uri = getUriForPrefix(prefix);

            // Two prefixes on the same URI keep only one of them, depending on HashMap iteration
            // order.
            if (uri != null)
            {
                map.put(uri, prefix);
            }
        }

        return map;
    }

    /**
     * Given a uri, get the prefix currently associated to the uri.
     *
     * @param uri The uri.
     * @return The prefix. If several prefix map to the same uri, one of them is returned.
     *      Null if no prefix is mapped to that uri
     */
    public String getPrefixForUri(String uri)
    {
        Iterator it = _prefixToUriList.keySet().iterator();

        while (it.hasNext())
        {
            String prefix = (String) it.next();

            // uri must not be null.
            if (uri.equals(getUriForPrefix(prefix)))
            {
                return prefix;
            }
        }

        return null;
    }


}
