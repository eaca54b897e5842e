package cn.com.dalrevex.fido.bean.uafclient;

import cn.com.dalrevex.fido.bean.Version;

import java.util.List;

/**
 * The trusted facets list fetched from an https appID.
 */
public class TrustApps {
    public List<TrustedFacets> trustedFacets;

    /**
     * One entry per version, with the facet IDs listed for it.
     */
    public static class TrustedFacets {
        public Version version;
        public List<String> ids;
    }
}
