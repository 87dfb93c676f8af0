/* QuickBlox stand-in (QuickBlox is not served; its sign-in, chat and call services are not rebuilt). */
package com.quickblox.chat.exception;

public class QBChatException extends Exception {
}
