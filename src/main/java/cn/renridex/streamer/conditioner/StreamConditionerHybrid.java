package cn.renridex.streamer.conditioner;

/**
 * Halves the bitrate on a loss, climbs back one ladder step after each calm period.
 */
class StreamConditionerHybrid extends StreamConditionerBase {

    StreamConditionerHybrid(int fullBitrate) {
        super(fullBitrate);
    }

    @Override
    int lower(int bitrate) {
        // Halving can go below the lowest step; setBitrate clamps it to the minimum.
        return bitrate / 2;
    }

    @Override
    int raise(int bitrate) {
        return ladderAbove(bitrate);
    }
}
