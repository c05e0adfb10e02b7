// Stand-in for the host chat app's voice call message content (message type 22).
package com.quaviro.sled.model.message;

public class VoiceCallMessageContent extends CallMessageContent {
}
