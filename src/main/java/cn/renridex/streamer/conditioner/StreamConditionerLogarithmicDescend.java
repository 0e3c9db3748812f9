package cn.renridex.streamer.conditioner;

/**
 * Each loss takes a third off the bitrate; each calm period adds a tenth of the full bitrate.
 */
class StreamConditionerLogarithmicDescend extends StreamConditionerBase {

    StreamConditionerLogarithmicDescend(int fullBitrate) {
        super(fullBitrate);
    }

    @Override
    int lower(int bitrate) {
        // Integer arithmetic: 3,000,000 becomes 2,000,000; setBitrate clamps below the minimum.
        return bitrate * 2 / 3;
    }

    @Override
    int raise(int bitrate) {
        // With full 4,000,000 each step adds 400,000; setBitrate clamps the last one to the full
        // bitrate.
        return bitrate + mFullBitrate / 10;
    }
}
