package com.ralrelix.proximity.core.service.client;

import com.ralrelix.proximity.ProximityCallback;
import com.ralrelix.proximity.core.service.protocol.ResolveTransmittersRequest;
import com.ralrelix.proximity.core.service.protocol.ResolveTransmittersResponse;

public interface ProximityServiceClient {
    void resolveTransmitters(ResolveTransmittersRequest request, ProximityCallback<ResolveTransmittersResponse> callback);

    void refreshTransmitters(ResolveTransmittersRequest request, ProximityCallback<ResolveTransmittersResponse> callback);
}
