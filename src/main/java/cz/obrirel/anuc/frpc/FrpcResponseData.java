package cz.obrirel.anuc.frpc;

import cz.obrirel.anuc.MapAnucStruct;
import cz.obrirel.anuc.ResponseData;

/**
 * What FrpcUnmarschaller returns: the top-level struct of the reply, never null.
 */
public class FrpcResponseData extends ResponseData {

    public final MapAnucStruct data;

    public FrpcResponseData(MapAnucStruct data) {
        this.data = data;
    }
}
