/* QuickBlox stand-in (QuickBlox is not served; its sign-in, chat and call services are not rebuilt): a list sent as comma-separated text. */
package com.quickblox.core.helper;

import java.util.ArrayList;

public class StringifyArrayList<T> extends ArrayList<T> {
}
