/*
 * Reads the details member of one element into an AdvisoryDetail; getAdvisoryDetail returns null
 * when the element has no details.
 */
package com.lannebex.aeris.response;

import com.lannebex.aeris.model.AdvisoryDetail;
import com.lannebex.aeris.model.AerisDataJSON;

/**
 * An advisories element: {"details": {"name": ...}}.
 */
public class AdvisoriesResponse {
    private final AdvisoryDetail advisoryDetail;

    public AdvisoriesResponse(AerisDataJSON data) {
        advisoryDetail = data.get("details", AdvisoryDetail.class);
    }

    public AdvisoryDetail getAdvisoryDetail() {
        return advisoryDetail;
    }
}
