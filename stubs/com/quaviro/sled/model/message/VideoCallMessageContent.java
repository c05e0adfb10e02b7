// Stand-in for the host chat app's video call message content (message type 15).
package com.quaviro.sled.model.message;

public class VideoCallMessageContent extends CallMessageContent {
}
