/*
 * Declares an empty public class with no fields or methods.
 */
package cn.renridex.streamer;

public class VoiceControl {
}
