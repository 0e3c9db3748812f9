package cn.renridex.streamer.conditioner;

/**
 * One ladder step down on a loss, one step up after each calm period.
 */
class StreamConditionerLadderAscend extends StreamConditionerBase {

    StreamConditionerLadderAscend(int fullBitrate) {
        super(fullBitrate);
    }

    @Override
    int lower(int bitrate) {
        // At the lowest step this returns that step; check does not lower there.
        return ladderBelow(bitrate);
    }

    @Override
    int raise(int bitrate) {
        return ladderAbove(bitrate);
    }
}
