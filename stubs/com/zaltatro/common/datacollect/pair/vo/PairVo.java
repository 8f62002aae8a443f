package com.zaltatro.common.datacollect.pair.vo;

/**
 * Stand-in for the host's data-collection SDK: an event as it is sent for pairing.
 */
public class PairVo {
    private final Payload payload;

    public PairVo(Payload payload) {
        this.payload = payload;
    }

    public Payload getPayload() {
        return payload;
    }
}
